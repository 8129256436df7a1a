/*
 * Overloaded visit callback for a single field sort column field.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSort;

public interface IFieldSortColumnFieldVisitor {
    default void visit(ArtifactSearchSort.FieldSortColumnField field) {}
}
