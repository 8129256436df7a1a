package com.daltetra.gh.core.visitors;

/**
 * Visits a relationship through its data; the value handed on is the linked entity id.
 */
public interface IRelationshipVisitor extends IRelationshipDataVisitor {
}
