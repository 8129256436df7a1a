package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;

/**
 * Callbacks for the details of a field relationship, with the visited value and the field id.
 * No-ops by default.
 */
public interface IFieldRelationshipDataDetailsVisitor {
    default void visit(PlainFieldRelationshipDataDetails details, Object value, String fieldId) {}
    default void visit(ListFieldRelationshipDataDetails details, Object value, String fieldId) {}
}
