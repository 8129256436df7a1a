/*
 * Defines a boolean field whose value is stored on the artifact. It passes SourceType.STORE to the
 * superclass and dispatches visitors to the overload for this type along with the field id.
 */
package com.daltetra.gh.core.models.fields.definitions.types.bool;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

//@formatter:off
public class StoredBooleanFieldDefinition extends BooleanFieldDefinition {
//@formatter:on

    public StoredBooleanFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        fieldDefinitionVisitor.visit(this, fieldId);
    }
}
