/*
 * Concrete computed reference field definition that holds a list of blueprint-and-field id pairs.
 * It sends visitors to the visit overload for this exact class.
 */
package com.daltetra.gh.core.models.fields.definitions.types.reference.backreference;

import com.daltetra.gh.core.models.fields.definitions.types.reference.ComputedReferenceFieldDefinition;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.util.ArrayList;
import java.util.List;

//@formatter:off
public class BackreferenceFieldDefinition extends ComputedReferenceFieldDefinition {
//@formatter:on

    public List<FieldReference> references = new ArrayList<>();

    /**
     * One entry of references: a blueprint id paired with a field id, both plain strings that stay
     * null unless assigned.
     */
    public static class FieldReference {
        public String blueprintId;
        public String fieldId;
    }

    @Override
    public void accept(IFieldDefinitionVisitor visitor, String fieldId) {
        // Because this is typed as BackreferenceFieldDefinition here, the overload taking that
        // class is chosen, and fieldId is passed through unchanged.
        visitor.visit(this, fieldId);
    }

}
