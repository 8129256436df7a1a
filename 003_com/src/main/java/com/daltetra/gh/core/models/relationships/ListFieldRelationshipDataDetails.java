package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import java.util.Objects;

/**
 * The details of a relationship held by a list field: the position of the value in the list.
 */
public class ListFieldRelationshipDataDetails extends FieldRelationshipDataDetails {

    public int index;

    @Override
    public void accept(final IFieldRelationshipDataDetailsVisitor v, final Object c, final String fieldId) {
        v.visit(this, c, fieldId);
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListFieldRelationshipDataDetails that = (ListFieldRelationshipDataDetails) o;
        return index == that.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }
}
