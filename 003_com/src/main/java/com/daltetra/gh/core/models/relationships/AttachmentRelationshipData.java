/*
 * Relationship data for an attachment, identified only by its position index; it carries no field
 * id, so getFieldId always returns null.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class AttachmentRelationshipData extends RelationshipData {
    public final static String TYPE = "attachment";

    public int index;

    /**
     * Visits just this object, passing the caller's context through unchanged.
     */
    @Override
    public void accept(final IRelationshipDataVisitor v, final Object c) {
        v.visit(this, c);
    }

    /**
     * Boxes the primitive index, so this never returns null, unlike the field variant.
     */
    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public @Nullable String getFieldId() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AttachmentRelationshipData that = (AttachmentRelationshipData) o;
        return Objects.equals(index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index);
    }
}
