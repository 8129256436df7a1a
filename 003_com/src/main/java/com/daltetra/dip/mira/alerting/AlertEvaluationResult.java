package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;

/**
 * Pure evaluation outcome, before any alert-condition state is persisted.
 */
public record AlertEvaluationResult(
    AlertEvaluationResult.@NonNull Outcome outcome,
    @NonNull AlertEvaluationInput evaluationInput) {

    /**
     * Only the two TRIGGER outcomes reach the alerting state; HEALTHY writes nothing.
     */
    public enum Outcome {
        HEALTHY,
        TRIGGER_WARNING,
        TRIGGER_ERROR
    }
}
