/*
 * A single no-op default callback for search pagination settings.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchPagination;

public interface IArtifactSearchPaginationVisitor {
    default void visit(ArtifactSearchPagination artifactSearchPagination) {}
}
