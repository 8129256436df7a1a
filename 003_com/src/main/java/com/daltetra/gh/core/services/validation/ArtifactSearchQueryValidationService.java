package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.services.validation.validators.ArtifactFilterValidator;

import org.springframework.stereotype.Service;

@Service
public class ArtifactSearchQueryValidationService implements IArtifactSearchQueryValidationService {

    /**
     * Each filter of the query, nested ones included, goes through the artifact filter validator.
     */
    @Override
    public void validateArtifactSearchQuery(ArtifactSearchQuery artifactSearchQuery) {
        artifactSearchQuery.artifactFilters.forEach(artifactFilter -> artifactFilter.accept(new ArtifactFilterValidator()));
    }
}
