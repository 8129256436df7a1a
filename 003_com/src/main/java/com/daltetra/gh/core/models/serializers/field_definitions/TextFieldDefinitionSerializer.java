/*
 * Ties the shared field definition serializer to text fields by passing TEXT and STORE to its
 * constructor.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads text field definitions, stored or computed.
 */
public class TextFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public TextFieldDefinitionSerializer() {
        super(FieldType.TEXT, SourceType.STORE);
    }
}
