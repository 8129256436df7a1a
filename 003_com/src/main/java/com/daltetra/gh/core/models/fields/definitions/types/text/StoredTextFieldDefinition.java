/*
 * A text field definition with stored values: it passes source type STORE to its parent and sends
 * visitors to their overload for this class.
 */
package com.daltetra.gh.core.models.fields.definitions.types.text;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

//@formatter:off
public class StoredTextFieldDefinition extends TextFieldDefinition {
//@formatter:on

    public StoredTextFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        fieldDefinitionVisitor.visit(this, fieldId);
    }
}
