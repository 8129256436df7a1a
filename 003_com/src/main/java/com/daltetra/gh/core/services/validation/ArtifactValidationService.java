/*
 * Validates an enriched artifact in two stages: an ArtifactValidator, built from the artifact, an
 * optional previous state and the workflow service, is passed to the artifact's accept method, and
 * then the relationships service checks the artifact's relationships. The single-argument form
 * delegates with a null previous state.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactWorkflowService;
import com.daltetra.gh.core.services.relationships.IRelationshipsService;
import com.daltetra.gh.core.services.validation.validators.ArtifactValidator;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactValidationService implements IArtifactValidationService {
  @Autowired
  private IRelationshipsService relationshipsService;
  @Autowired
  private IArtifactWorkflowService artifactWorkflowService;

  @Override
  public void validateArtifact(EnrichedArtifact enrichedArtifact) throws IOException {
    validateArtifact(enrichedArtifact, null);
  }

  @Override
  public void validateArtifact(EnrichedArtifact enrichedArtifact, @Nullable EnrichedArtifact previousEnrichedArtifact)
      throws IOException {
    ArtifactValidator validator = new ArtifactValidator(enrichedArtifact, previousEnrichedArtifact, artifactWorkflowService);
    enrichedArtifact.accept(validator);

    // Reached only if the visitor pass returned without throwing, so relationship checks never run
    // on an artifact that failed the first stage.
    relationshipsService.validateRelationships(enrichedArtifact);
  }
}
