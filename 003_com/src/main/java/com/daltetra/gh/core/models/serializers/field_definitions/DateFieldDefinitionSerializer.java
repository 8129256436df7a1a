/*
 * Presets fieldType DATE and sourceType STORE for field definition JSON that omits them; values
 * present in the JSON win.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads date field definitions, stored or computed.
 */
public class DateFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public DateFieldDefinitionSerializer() {
        super(FieldType.DATE, SourceType.STORE);
    }
}
