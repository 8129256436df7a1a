package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;

/**
 * Callbacks for the data of a relationship (an attachment or a field, with its details), with
 * the visited value. No-ops by default.
 */
public interface IRelationshipDataVisitor extends IFieldRelationshipDataDetailsVisitor {
    default void visit(AttachmentRelationshipData relationshipData, Object value) {}
    default void visit(FieldRelationshipData relationshipData, Object value) {}
}
