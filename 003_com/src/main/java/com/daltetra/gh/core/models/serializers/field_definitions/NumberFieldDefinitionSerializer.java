/*
 * Ties the shared field definition serializer to number fields by passing NUMBER and STORE to its
 * constructor.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads number field definitions, stored or computed.
 */
public class NumberFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public NumberFieldDefinitionSerializer() {
        super(FieldType.NUMBER, SourceType.STORE);
    }
}
