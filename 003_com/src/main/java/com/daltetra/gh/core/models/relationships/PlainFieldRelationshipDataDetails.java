/*
 * Relationship details for a single-valued field, which has no position. getIndex returns null,
 * any two instances are equal, and so they all share one hash taken from the class object.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import org.jspecify.annotations.Nullable;

/**
 * The details of a relationship held by a single-valued field: no position.
 */
public class PlainFieldRelationshipDataDetails extends FieldRelationshipDataDetails {

    @Override
    public void accept(final IFieldRelationshipDataDetailsVisitor v, final Object c, final String fieldId) {
        v.visit(this, c, fieldId);
    }

    @Override
    public @Nullable Integer getIndex() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass rather than using instanceof keeps an instance of a subclass unequal
        // to this one.
        return this == o || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return PlainFieldRelationshipDataDetails.class.hashCode();
    }
}
