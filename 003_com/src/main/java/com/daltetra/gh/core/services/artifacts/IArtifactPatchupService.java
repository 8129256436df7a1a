package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

/**
 * Brings an artifact in line with its blueprint version, in place, before it is handed to hooks.
 */
public interface IArtifactPatchupService {
    void patchupArtifact(EnrichedArtifact enrichedArtifact) throws IOException;
}
