/*
 * Holds one revision inside a history action. It links to its parent action through actionId and
 * records the operation, the kind of entity changed, the time and the user, who may be null.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class HistoryRevision {
    public long id;
    public long actionId;
    public long timestamp;
    public RevisionType operation;
    public EntityType entityType;
    public @Nullable String user;

    public static HistoryRevision build(long revisionId, long actionId, long timestamp, RevisionType operation, EntityType entityType, @Nullable String user) {
        HistoryRevision revision = new HistoryRevision();
        // The revisionId parameter is stored in the id field.
        revision.id = revisionId;
        revision.actionId = actionId;
        revision.timestamp = timestamp;
        revision.operation = operation;
        revision.entityType = entityType;
        revision.user = user;
        return revision;
    }
}
