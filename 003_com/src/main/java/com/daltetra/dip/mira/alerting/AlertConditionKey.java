package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;

/**
 * Stable identity of an alert condition.
 *
 * <p>A condition is the result of one current rule revision evaluated against one target for one origin dimension. The identity is deliberately independent from the
 * rule revision, so updating threshold settings updates the current condition instead of creating a new condition.</p>
 */
public record AlertConditionKey(
    @NonNull String ruleId,
    @NonNull AlertTargetRef target,
    @NonNull AlertOriginDimension originDimension) {}
