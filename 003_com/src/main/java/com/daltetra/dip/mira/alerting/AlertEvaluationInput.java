package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Normalized input required to evaluate one alerting rule and origin dimension.
 */
public record AlertEvaluationInput(
    @NonNull AlertConditionKey conditionKey,
    AlertEvaluationEvidence.@NonNull RuleSnapshot ruleSnapshot,
    AlertEvaluationEvidence.@NonNull Observation observation,
    AlertEvaluationEvidence.@NonNull Window window,
    @NonNull String valueSource,
    @Nullable Long sampleCount) {}
