/*
 * Bundles what an evaluation used to decide an alert: condition key, rule revision and threshold
 * settings, observed value, evaluation window, value provenance and data quality. Nested records
 * validate their fields and truncate instants to milliseconds, so stored evidence uses one
 * precision.
 */
package com.daltetra.dip.mira.alerting;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Complete evaluation evidence attached to an evaluation-origin alerting history item.
 */
public record AlertEvaluationEvidence(
    @NonNull AlertConditionKey conditionKey,
    @NonNull RuleSnapshot ruleSnapshot,
    @Nullable Observation observation,
    @NonNull Window window,
    @NonNull String provenance,
    @NonNull DataQuality dataQuality) {

    public record RuleSnapshot(
        @NonNull String ruleRevisionId,
        @NonNull TimeBucketedImmediateCrossThreshold thresholdSettings) {}

    public record Observation(
        double value,
        @NonNull Instant computedAt,
        @Nullable Instant latestContributingSourceTimestamp) {

        public Observation {
            // Rejects NaN and infinite values, and truncates the optional source timestamp only
            // when it is present.
            Preconditions.checkArgument(Double.isFinite(value), "Alert observed value must be finite");
            computedAt = computedAt.truncatedTo(ChronoUnit.MILLIS);
            if (latestContributingSourceTimestamp != null) {
                latestContributingSourceTimestamp = latestContributingSourceTimestamp.truncatedTo(ChronoUnit.MILLIS);
            }
        }
    }

    public record Window(
        @NonNull Instant startInclusive,
        @NonNull Instant endExclusive,
        @Nullable ZoneId monitoringTimezone) {

        public Window {
            // Truncation runs before the order check, so a window from 10:00:00.0001 to
            // 10:00:00.0009 collapses to equal bounds and is rejected.
            startInclusive = startInclusive.truncatedTo(ChronoUnit.MILLIS);
            endExclusive = endExclusive.truncatedTo(ChronoUnit.MILLIS);
            Preconditions.checkArgument(startInclusive.isBefore(endExclusive), "Alert evaluation window start must precede its end");
        }
    }

    /**
     * Only status is required here; sample count, completeness and details may each be null.
     */
    public record DataQuality(
        @NonNull String status,
        @Nullable Long sampleCount,
        @Nullable Double completeness,
        @Nullable String details) {}
}
