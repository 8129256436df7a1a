/*
 * Defines an uploaded-file field whose value is stored on the artifact. It passes SourceType.STORE
 * to the superclass and dispatches visitors to the overload for this type along with the field id.
 */
package com.daltetra.gh.core.models.fields.definitions.types.file;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

//@formatter:off
public class StoredUploadedFileFieldDefinition extends UploadedFileFieldDefinition {
//@formatter:on

    public StoredUploadedFileFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        fieldDefinitionVisitor.visit(this, fieldId);
    }
}
