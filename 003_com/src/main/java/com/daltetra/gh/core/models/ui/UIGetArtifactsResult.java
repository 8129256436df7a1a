/*
 * Splits a list of per-artifact outcomes into successes and errors for the UI. build makes two
 * passes over the Either list. Right values become uiArtifacts, and Left failures become
 * ArtifactAPIError entries keyed by artifact id. Both keep their input order. The private
 * constructor copies both into mutable lists and turns null into empty.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.common.server.APIError;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIGetArtifactsResult {

    public final List<UIArtifact> uiArtifacts;
    public final List<ArtifactAPIError> errors;

    private UIGetArtifactsResult(final @Nullable List<UIArtifact> uiArtifacts,
                                 final @Nullable List<ArtifactAPIError> errors) {
        this.uiArtifacts = uiArtifacts != null ? new ArrayList<>(uiArtifacts) : new ArrayList<>();
        this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
    }

    public static UIGetArtifactsResult build(final List<Either<UIArtifactException, UIArtifact>> artifactsOrExceptions) {
        // Example: for [R1, L1, R2], uiArtifacts is [R1, R2] and errors has one entry from L1.
        final List<UIArtifact> uiArtifacts = artifactsOrExceptions.stream()
                                                                  .filter(Either::isRight)
                                                                  .map(Either::getRight)
                                                                  .toList();
        final List<ArtifactAPIError> errors = artifactsOrExceptions.stream()
                                                                   .filter(Either::isLeft)
                                                                   .map(item -> ArtifactAPIError.build(item.getLeft()))
                                                                   .toList();
        return new UIGetArtifactsResult(uiArtifacts, errors);
    }

    public static class ArtifactAPIError {

        public final String artifactId;
        public final APIError error;

        /**
         * The exception is wrapped into an APIError, with the artifact id stored beside it.
         */
        private ArtifactAPIError(final String artifactId, final Exception exception) {
            this.artifactId = artifactId;
            this.error = new APIError(exception, false);
        }

        public static ArtifactAPIError build(final UIArtifactException uiArtifactException) {
            return new ArtifactAPIError(uiArtifactException.artifactId, uiArtifactException.exception);
        }
    }
}
