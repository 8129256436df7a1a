package com.daltetra.gh.core.models.history.artifact;

import org.jspecify.annotations.Nullable;

/**
 * One artifact changed by one history action, as listed in an artifact timeline.
 */
public class ArtifactAndHistoryActionEntry {
    public long actionId;
    public String artifactId;
    public @Nullable Integer foreignEntity;

    public static ArtifactAndHistoryActionEntry build(long actionId, String artifactId, @Nullable Integer foreignEntity) {
        ArtifactAndHistoryActionEntry entry = new ArtifactAndHistoryActionEntry();
        entry.actionId = actionId;
        entry.artifactId = artifactId;
        entry.foreignEntity = foreignEntity;
        return entry;
    }
}
