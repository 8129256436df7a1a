/*
 * Combines a history action's id, time, user and type with snapshots of an artifact after and
 * before that action. The static factory sets every field in one call, and either snapshot may be
 * null.
 */
package com.daltetra.gh.core.models.history.artifact;

import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.ActionType;

import org.jspecify.annotations.Nullable;

public class ArtifactFullHistoryAction {
    public long actionId;
    public long timestamp;
    public @Nullable String actionUser;
    public ActionType actionType;

    public boolean isForeignRevisionsOnly; // Defines if action has only revisions relative to other artifacts than the one selected

    /**
     * Both snapshots are nullable, and nothing here ties their presence to actionType or to
     * isForeignRevisionsOnly.
     */
    public @Nullable EnrichedArtifactWithoutPermissions after;
    public @Nullable EnrichedArtifactWithoutPermissions before;

    /**
     * The parameters take after ahead of before. Both have the same type, so swapping the two
     * arguments still compiles and silently reverses the snapshots.
     */
    public static ArtifactFullHistoryAction build(long actionId,
                                                  long timestamp,
                                                  @Nullable String actionUser,
                                                  ActionType actionType,
                                                  boolean isForeignRevisionsOnly,
                                                  @Nullable EnrichedArtifactWithoutPermissions after,
                                                  @Nullable EnrichedArtifactWithoutPermissions before) {
        ArtifactFullHistoryAction fullActionHistory = new ArtifactFullHistoryAction();
        fullActionHistory.actionId = actionId;
        fullActionHistory.timestamp = timestamp;
        fullActionHistory.actionUser = actionUser;
        fullActionHistory.actionType = actionType;

        fullActionHistory.isForeignRevisionsOnly = isForeignRevisionsOnly;

        fullActionHistory.after = after;
        fullActionHistory.before = before;

        return fullActionHistory;
    }
}
