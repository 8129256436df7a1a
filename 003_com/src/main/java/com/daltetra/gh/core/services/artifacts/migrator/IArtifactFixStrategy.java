/*
 * Contract for repairing an enriched artifact in place, optionally first dropping given field ids,
 * returning whether it changed.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;
import java.util.List;

public interface IArtifactFixStrategy {
    boolean fixArtifact(final EnrichedArtifact enrichedArtifact) throws IOException;
    boolean fixArtifact(final EnrichedArtifact enrichedArtifact, final List<String> incompatibleFields) throws IOException;
}
