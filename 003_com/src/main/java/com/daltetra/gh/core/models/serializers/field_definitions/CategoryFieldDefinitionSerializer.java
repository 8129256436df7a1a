/*
 * Presets fieldType CATEGORY and sourceType STORE for field definition JSON that omits them; any
 * value the JSON gives takes precedence.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads category field definitions, stored or computed.
 */
public class CategoryFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public CategoryFieldDefinitionSerializer() {
        super(FieldType.CATEGORY, SourceType.STORE);
    }
}
