package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.search.ArtifactSearchQuery;

public interface IArtifactSearchQueryValidationService {
    /**
     * Throws a ValidationException on the first malformed filter of the query.
     */
    void validateArtifactSearchQuery(ArtifactSearchQuery artifactSearchQuery);
}
