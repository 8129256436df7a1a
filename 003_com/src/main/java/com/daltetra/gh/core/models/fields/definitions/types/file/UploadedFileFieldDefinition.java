/*
 * Abstract base for every field definition of the uploaded-file kind. It pins the field type to
 * UPLOADED_FILE and leaves the source type to each subclass constructor.
 */
package com.daltetra.gh.core.models.fields.definitions.types.file;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.UploadedFileFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

//@formatter:off
@JsonAdapter(UploadedFileFieldDefinitionSerializer.class)
public abstract class UploadedFileFieldDefinition extends FieldDefinition {
//@formatter:on

    protected UploadedFileFieldDefinition(SourceType sourceType) {
        // The field type is fixed here, so a subclass can choose only the source type and can
        // never change the field type.
        super(FieldType.UPLOADED_FILE, sourceType);
    }

}
