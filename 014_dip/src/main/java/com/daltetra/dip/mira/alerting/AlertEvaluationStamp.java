/*
 * Captures what is needed to order two alert evaluations by recency: the configuration, the window
 * end, the timezone and when the evaluation run started. isOlderThan() trusts window ends only
 * when both stamps share configuration parameters and timezone; otherwise it falls back to run
 * start times.
 */
package com.daltetra.dip.mira.alerting;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Orders alert evaluations by recency. */
public record AlertEvaluationStamp(
        @NonNull AlertConfigurationSnapshot configurationSnapshot,
        @Nullable Instant windowEndExclusive,
        @Nullable ZoneId monitoringTimezone,
        @NonNull Instant evaluationRunStartedAt
) {

    /**
     * Truncates to milliseconds so stamps compare at the same precision as the evidence
     * timestamps. A null run start throws NullPointerException here.
     */
    public AlertEvaluationStamp {
        windowEndExclusive = windowEndExclusive == null ? null : windowEndExclusive.truncatedTo(ChronoUnit.MILLIS);
        evaluationRunStartedAt = evaluationRunStartedAt.truncatedTo(ChronoUnit.MILLIS);
    }

    /**
     * For example, on a shared timeline ends of 10:00 and 11:00 give true. Equal ends fall through
     * to the run starts, and equal run starts give false in both directions. Two null timezones
     * count as the same timeline.
     */
    public boolean isOlderThan(@NonNull AlertEvaluationStamp other) {
        // Compare window ends on a shared timeline, otherwise fall back to the run start.
        if (windowEndExclusive != null
                && other.windowEndExclusive != null
                && isSameTimelineAs(other)) {
            if (windowEndExclusive.isBefore(other.windowEndExclusive)) {
                return true;
            }
            if (windowEndExclusive.isAfter(other.windowEndExclusive)) {
                return false;
            }
        }
        return evaluationRunStartedAt.isBefore(other.evaluationRunStartedAt);
    }

    private boolean isSameTimelineAs(AlertEvaluationStamp other) {
        return configurationSnapshot.hasSameParameters(other.configurationSnapshot)
                && Objects.equals(monitoringTimezone, other.monitoringTimezone);
    }
}
