/*
 * Splits a list of per-artifact outcomes at a timestamp into successes and errors for the UI.
 * build makes two passes over the Either list. Right values become uiArtifactsAtTimestamp. Left
 * failures become ArtifactAtTimestampAPIError entries that keep the artifact id and timestamp.
 * Each list keeps the input order of its kind. The private constructor copies both into mutable
 * lists and turns null into empty.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.common.server.APIError;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIGetArtifactsAtTimestampResult {

    public final List<UIArtifactAtTimestamp> uiArtifactsAtTimestamp;
    public final List<ArtifactAtTimestampAPIError> errors;

    private UIGetArtifactsAtTimestampResult(final @Nullable List<UIArtifactAtTimestamp> uiArtifactsAtTimestamp,
                                            final @Nullable List<ArtifactAtTimestampAPIError> errors) {
        // Stream.toList() returns an unmodifiable list, and copying into ArrayList makes the
        // fields mutable.
        this.uiArtifactsAtTimestamp = uiArtifactsAtTimestamp != null ? new ArrayList<>(uiArtifactsAtTimestamp) : new ArrayList<>();
        this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
    }

    public static UIGetArtifactsAtTimestampResult build(final List<Either<UIArtifactAtTimestampException, UIArtifactAtTimestamp>> artifactsOrExceptions) {
        // Example: for input [R1, L1, R2], successes are [R1, R2] and errors hold one entry built
        // from L1. Empty input gives two empty lists.
        final List<UIArtifactAtTimestamp> uiArtifacts = artifactsOrExceptions.stream()
                                                                             .filter(Either::isRight)
                                                                             .map(Either::getRight)
                                                                             .toList();
        final List<ArtifactAtTimestampAPIError> errors = artifactsOrExceptions.stream()
                                                                              .filter(Either::isLeft)
                                                                              .map(item -> ArtifactAtTimestampAPIError.build(item.getLeft()))
                                                                              .toList();
        return new UIGetArtifactsAtTimestampResult(uiArtifacts, errors);
    }

    public static class ArtifactAtTimestampAPIError {

        public final String artifactId;
        public final long timestamp;
        public final APIError error;

        /**
         * The exception is wrapped into an APIError, and the artifact id and timestamp are kept
         * beside it to identify which entry failed.
         */
        private ArtifactAtTimestampAPIError(final String artifactId, final long timestamp, final Exception exception) {
            this.artifactId = artifactId;
            this.timestamp = timestamp;
            this.error = new APIError(exception, false);
        }

        /**
         * Reads artifactId, timestamp and exception straight from the failure object.
         */
        public static ArtifactAtTimestampAPIError build(final UIArtifactAtTimestampException uiArtifactException) {
            return new ArtifactAtTimestampAPIError(uiArtifactException.artifactId, uiArtifactException.timestamp, uiArtifactException.exception);
        }
    }
}
