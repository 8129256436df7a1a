/*
 * Declares storage-level access to enriched artifacts: lookup by id, filtered search as a stream
 * or a count, store and delete. No signature takes an authorization context, unlike the other
 * artifact services here.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IArtifactsDataService {
    EnrichedArtifact getArtifact(String artifactId) throws IOException;

    EnrichedArtifact getArtifactOrNull(String artifactId) throws IOException;

    /**
     * Sort and lastArtifactId may both be null, and matches come back as a Stream rather than a
     * list.
     */
    Stream<EnrichedArtifact> searchArtifactsStream(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
                                                   List<ArtifactFilter> artifactFilters,
                                                   @Nullable ArtifactSearchSort artifactSearchSort,
                                                   @Nullable String lastArtifactId) throws IOException;

    /**
     * Unlike the stream search, the filter list itself may be null here.
     */
    long searchArtifactsCount(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters) throws IOException;

    /**
     * The isCreation flag separates a create from an update, and the method returns an
     * EnrichedArtifact.
     */
    EnrichedArtifact storeArtifact(EnrichedArtifact enrichedArtifact, boolean isCreation) throws IOException;

    /**
     * Deletion needs the blueprint version id as well as the artifact id.
     */
    void deleteArtifact(String artifactId, BlueprintVersionId blueprintVersionId) throws IOException;
}
