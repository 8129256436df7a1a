/*
 * Adds a no-op callback for sort settings to those inherited from ISortColumnVisitor.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSort;

public interface IArtifactSearchSortVisitor extends ISortColumnVisitor {
    default void visit(ArtifactSearchSort artifactSearchSort) {}
}
