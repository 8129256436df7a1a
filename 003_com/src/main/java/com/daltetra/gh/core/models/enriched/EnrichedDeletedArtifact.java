/*
 * Records an artifact as last known before deletion, beside the blueprint and role assignments
 * that exist for it now, either of which may be absent. build stores the three values by reference
 * without checks.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import org.jspecify.annotations.Nullable;

public class EnrichedDeletedArtifact {
    public EnrichedArtifactWithoutPermissions lastKnownEnrichedArtifact;
    public @Nullable EnrichedBlueprint                 currentEnrichedBlueprint;
    public @Nullable ArtifactRoleAssignments           currentArtifactRoleAssignments;

    /**
     * The two nullable arguments may be null; they are kept as given, and no argument is copied.
     */
    public static EnrichedDeletedArtifact build(
        EnrichedArtifactWithoutPermissions lastKnownEnrichedArtifact,
        @Nullable EnrichedBlueprint currentEnrichedBlueprint,
        @Nullable ArtifactRoleAssignments currentArtifactRoleAssignments
    ) {
        EnrichedDeletedArtifact enrichedDeletedArtifact = new EnrichedDeletedArtifact();
        enrichedDeletedArtifact.lastKnownEnrichedArtifact = lastKnownEnrichedArtifact;
        enrichedDeletedArtifact.currentEnrichedBlueprint = currentEnrichedBlueprint;
        enrichedDeletedArtifact.currentArtifactRoleAssignments = currentArtifactRoleAssignments;
        return enrichedDeletedArtifact;
    }
}
