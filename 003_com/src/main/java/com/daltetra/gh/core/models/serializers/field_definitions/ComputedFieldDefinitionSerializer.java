package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads computed field definitions; their type and computation come from the JSON.
 */
public class ComputedFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public ComputedFieldDefinitionSerializer() {
        super(null, SourceType.COMPUTE);
    }
}
