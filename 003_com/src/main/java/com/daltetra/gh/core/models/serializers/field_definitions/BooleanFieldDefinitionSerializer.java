/*
 * Presets fieldType BOOLEAN and sourceType STORE for field definition JSON that leaves them out;
 * values in the JSON still win.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads boolean field definitions, stored or computed.
 */
public class BooleanFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public BooleanFieldDefinitionSerializer() {
        super(FieldType.BOOLEAN, SourceType.STORE);
    }
}
