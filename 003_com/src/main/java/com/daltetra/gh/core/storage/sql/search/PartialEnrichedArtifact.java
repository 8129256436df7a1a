package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;

/**
 * An artifact as one row of the artifacts tables gives it: the artifact, its signoffs and the
 * mappings details. The blueprint, version and permissions are added later to make an
 * EnrichedArtifact.
 */
public class PartialEnrichedArtifact {
    public Artifact artifact;
    public ArtifactSignoffs artifactSignoffs;
    public EnrichedArtifactDetails enrichedArtifactDetails;

    public static PartialEnrichedArtifact build(Artifact artifact, ArtifactSignoffs artifactSignoffs, EnrichedArtifactDetails enrichedArtifactDetails) {
        PartialEnrichedArtifact partialEnrichedArtifact = new PartialEnrichedArtifact();
        partialEnrichedArtifact.artifact = artifact;
        partialEnrichedArtifact.artifactSignoffs = artifactSignoffs;
        partialEnrichedArtifact.enrichedArtifactDetails = enrichedArtifactDetails;
        return partialEnrichedArtifact;
    }
}
