/*
 * Relationship data tied to a field id, whose details object carries the index and its own kind.
 * accept visits the details first, passing the field id along, and then this object, so visitors
 * see the inner details before the outer wrapper.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class FieldRelationshipData extends RelationshipData {
    public final static String TYPE = "field";

    public String fieldId;
    public FieldRelationshipDataDetails details;

    @Override
    public void accept(final IRelationshipDataVisitor v, final Object c) {
        // Needs details to be non-null; getIndex tolerates a null details but this call does not.
        details.accept(v, c, fieldId);
        v.visit(this, c);
    }

    @Override
    public @Nullable Integer getIndex() {
        return details != null ? details.getIndex() : null;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldRelationshipData that = (FieldRelationshipData) o;
        return Objects.equals(fieldId, that.fieldId) && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldId, details);
    }
}
