/*
 * Contract for validating an enriched artifact, either alone or against its previous state, which
 * may be null.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface IArtifactValidationService {
  void validateArtifact(EnrichedArtifact enrichedArtifact) throws IOException;

  void validateArtifact(EnrichedArtifact enrichedArtifact, @Nullable EnrichedArtifact previousEnrichedArtifact) throws IOException;

}
