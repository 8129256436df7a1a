package com.daltetra.gh.core.models.history.timeline;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class TimelinePagination {

    /**
     * Defaults for the nullable pageSize and maxEntriesPerAction fields.
     */
    public final static int DEFAULT_PAGE_SIZE = 10;
    public final static int DEFAULT_MAX_ENTRIES_PER_ACTION = 5;

    public @Nullable Long lastActionId; // Pagination based on this entry of the timeline (cursor-based pagination)
    public @Nullable String lastInnerArtifactId; // Inner Artifact Id if two entries have the same actionId
    public @Nullable Integer pageSize;
    public @Nullable Integer maxEntriesPerAction; // Maximum number of entries for a single action

    public TimelinePagination() {
    }

    /**
     * Arguments are boxed, so any may be null, and none are checked. pageSize and
     * maxEntriesPerAction are both Integer, so swapping them compiles unnoticed.
     */
    public TimelinePagination(Long lastActionId, String lastInnerArtifactId, Integer pageSize, Integer maxEntriesPerAction) {
        this.lastActionId = lastActionId;
        this.lastInnerArtifactId = lastInnerArtifactId;
        this.pageSize = pageSize;
        this.maxEntriesPerAction = maxEntriesPerAction;
    }
}
