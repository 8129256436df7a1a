/*
 * Pairs a timeline search config with optional pagination, and the static build factory sets both
 * in one call.
 */
package com.daltetra.gh.core.models.history.timeline;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactTimelineSearchQuery {
    public ArtifactTimelineSearchConfig timelineSearchConfig;
    public @Nullable TimelinePagination timelinePagination;

    public static ArtifactTimelineSearchQuery build(ArtifactTimelineSearchConfig searchConfig, @Nullable TimelinePagination timelinePagination) {
        ArtifactTimelineSearchQuery searchQuery = new ArtifactTimelineSearchQuery();
        searchQuery.timelineSearchConfig = searchConfig;
        // Pagination may be null, and the config is stored as the same reference with no null
        // check.
        searchQuery.timelinePagination = timelinePagination;
        return searchQuery;
    }
}
