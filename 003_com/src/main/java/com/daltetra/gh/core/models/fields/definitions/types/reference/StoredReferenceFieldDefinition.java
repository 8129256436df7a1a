/*
 * A reference field definition with stored values and a list of allowed blueprints. It passes
 * source type STORE to its parent, sends visitors to their overload for this class, and adds
 * allowedBlueprints to the parent's equality and hash.
 */
package com.daltetra.gh.core.models.fields.definitions.types.reference;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

//@formatter:off
public class StoredReferenceFieldDefinition extends ReferenceFieldDefinition {
//@formatter:on

    public List<String> allowedBlueprints = new ArrayList<>();

    public StoredReferenceFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor fieldDefinitionVisitor, String fieldId) {
        fieldDefinitionVisitor.visit(this, fieldId);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // Reached only when super.equals holds. The list compares in order, so [a, b] and [b, a]
        // are unequal.
        StoredReferenceFieldDefinition that = (StoredReferenceFieldDefinition) o;
        return Objects.equals(allowedBlueprints, that.allowedBlueprints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), allowedBlueprints);
    }
}
