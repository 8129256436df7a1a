/*
 * Combines the source, filter, sort, pagination, post-filter and projection callbacks of an
 * artifact search query into one visitor type, and adds an entry point for the query itself.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;

public interface IArtifactSearchQueryVisitor
        extends
            IArtifactSearchSourceVisitor,
            ArtifactFilter.IArtifactFilterVisitor,
            IArtifactSearchSortVisitor,
            IArtifactSearchPaginationVisitor,
            ArtifactPostFilter.IArtifactPostFilterVisitor,
            IArtifactProjectionVisitor
{
    /**
     * This method has no default body, so every implementation must supply it.
     */
    void visit(ArtifactSearchQuery query);
}
