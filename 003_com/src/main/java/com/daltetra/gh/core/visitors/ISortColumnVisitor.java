package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSort;

/**
 * A field sort column hands this visitor on to each of its fields.
 */
public interface ISortColumnVisitor extends IFieldSortColumnFieldVisitor {
    default void visit(ArtifactSearchSort.NameSortColumn column) {}
    default void visit(ArtifactSearchSort.WorkflowSortColumn column) {}
    default void visit(ArtifactSearchSort.FieldSortColumn column) {}
}
