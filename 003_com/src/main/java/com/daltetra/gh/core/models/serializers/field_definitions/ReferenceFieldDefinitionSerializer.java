/*
 * Ties the shared field definition serializer to reference fields by passing REFERENCE and STORE
 * to its constructor.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads reference field definitions, stored or computed (backreferences).
 */
public class ReferenceFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public ReferenceFieldDefinitionSerializer() {
        super(FieldType.REFERENCE, SourceType.STORE);
    }
}
