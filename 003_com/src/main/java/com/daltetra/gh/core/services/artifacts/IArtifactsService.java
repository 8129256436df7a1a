package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Artifact operations for users. Methods marked NoLicenseCheck skip the license check, so the
 * caller must have done it already.
 */
public interface IArtifactsService {
    UIArtifact createArtifact(AuthCtx authCtx, Artifact partialArtifactInCreation) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    UIArtifact saveArtifact(AuthCtx authCtx, Artifact partialArtifact) throws IOException, DKUSecurityException;

    void deleteArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    UIArtifact getArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    /**
     * The result has one entry per distinct requested id. Missing or unreadable artifacts appear
     * as Left entries instead of failing the call. A null archived applies no archived filter.
     */
    List<Either<UIArtifactException, UIArtifact>> getArtifactsOrArtifactExceptions(AuthCtx authCtx, List<String> artifactIds, @Nullable Boolean archived) throws IOException, DKUSecurityException;

    /**
     * Throws DKUSecurityException if the user may not read the artifact.
     */
    UIArtifact checkArtifactReadPermissionsAndMapToUIArtifact(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException, DKUSecurityException;

    /**
     * Never throws a checked exception. A permission failure is returned as Left, and an
     * IOException is thrown wrapped in UncheckedIOException.
     */
    Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact);

    UIArtifactSearchResults search(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery) throws IOException, DKUSecurityException;
}
