package com.daltetra.gh.core.storage.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Ids are Strings, and reads return EnrichedArtifact, not the stored Artifact.
 */
public interface IArtifactDAO extends IItemBasedDAO<String, Artifact, EnrichedArtifact> {
    Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException;
}
