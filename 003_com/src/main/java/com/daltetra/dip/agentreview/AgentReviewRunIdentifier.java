/*
 * Immutable triple that names a run within a review and project. The compact constructor rejects a
 * null component and reports which one it was.
 */
package com.daltetra.dip.agentreview;

import java.util.Objects;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AgentReviewRunIdentifier(String projectKey, String agentReviewId, String runId) {

    public AgentReviewRunIdentifier {
        Objects.requireNonNull(projectKey, "projectKey");
        Objects.requireNonNull(agentReviewId, "agentReviewId");
        Objects.requireNonNull(runId, "runId");
    }
}
