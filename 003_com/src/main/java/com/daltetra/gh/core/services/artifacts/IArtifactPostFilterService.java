package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;

/**
 * Applies the post filters of an artifact search to each artifact found, with the permissions of
 * the current user on it.
 */
public interface IArtifactPostFilterService {
    /**
     * @return true if the artifact is kept
     */
    boolean filter(EnrichedArtifact enrichedArtifact, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, ArtifactPostFilter artifactPostFilter);
}
