/*
 * Declares the caller-facing artifact operations. Every method takes an AuthCtx, and all but one
 * may throw DKUSecurityException. They return UI models or descriptions rather than the enriched
 * artifacts of the data layer. Creation and the dry-run save may also fail on a license limit.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IArtifactsService {
    /**
     * Takes a partial artifact and returns only its description, not the full UI artifact.
     */
    ArtifactDescription createArtifact(AuthCtx authCtx, Artifact partialArtifactInCreation) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Unlike prepareSaveArtifact, this declares no license-limit exception.
     */
    UIArtifact saveArtifact(AuthCtx authCtx, Artifact partialArtifact) throws IOException, DKUSecurityException;

    /**
     * The artifact as it would be saved, hooks applied, without saving it.
     */
    UIArtifact prepareSaveArtifact(AuthCtx authCtx, Artifact partialArtifact) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void deleteArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    UIArtifact getArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    /**
     * Each element holds either a UIArtifactException or a UIArtifact, so failures can travel as
     * values inside the list; archived may be null.
     */
    List<Either<UIArtifactException, UIArtifact>> getArtifactsOrExceptions(AuthCtx authCtx, List<String> artifactIds, @Nullable Boolean archived) throws IOException, DKUSecurityException;

    /**
     * Takes an enriched artifact that is already loaded instead of an id, and subscription may be
     * null.
     */
    UIArtifact checkArtifactReadPermissionsAndMapToUIArtifact(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable Subscription subscription) throws IOException, DKUSecurityException;

    /**
     * Declares no checked exceptions, so a failure reaches the caller either unchecked or as the
     * exception side of the returned Either; subscriptionLevel may be null.
     */
    Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, @Nullable Subscription.SubscriptionLevel subscriptionLevel);

    /**
     * Returns full artifact results, while searchWithProjection is the reduced counterpart.
     */
    UIArtifactSearchResults.UIFullArtifactSearchResults search(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery) throws IOException, DKUSecurityException;

    /**
     * Like search, each artifact reduced to the projections of the query.
     */
    UIArtifactSearchResults.UIProjectedArtifactSearchResults searchWithProjection(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery) throws IOException, DKUSecurityException;
}
