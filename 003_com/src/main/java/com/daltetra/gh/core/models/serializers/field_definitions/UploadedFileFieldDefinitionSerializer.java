/*
 * Ties the shared field definition serializer to uploaded file fields by passing UPLOADED_FILE and
 * STORE to its constructor.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;

/**
 * Reads uploaded file field definitions, stored or computed.
 */
public class UploadedFileFieldDefinitionSerializer extends FieldDefinitionSerializer {
    public UploadedFileFieldDefinitionSerializer() {
        super(FieldType.UPLOADED_FILE, SourceType.STORE);
    }
}
