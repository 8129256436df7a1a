/*
 * Immutable record of one metric value computed over a half-open time window, with its computation
 * time, optional latest source timestamp and optional sample count.
 */
package com.daltetra.dip.mira;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record MonitoringObservation(
        @NonNull String metricId,
        @NonNull TimeBucket granularity,
        double value,
        @NonNull Instant computedAt,
        @Nullable Instant latestContributingSourceTimestamp,
        @NonNull Instant windowStartInclusive,
        @NonNull Instant windowEndExclusive,
        @NonNull ZoneId monitoringTimezone,
        @Nullable Long sampleCount) {
    /**
     * Ensure timestamps have millisecond precision.
     */
    public MonitoringObservation {
        // Truncation drops sub-millisecond digits, so 12:00:00.123456789 becomes 12:00:00.123. A
        // null non-nullable Instant would throw here.
        computedAt = computedAt.truncatedTo(ChronoUnit.MILLIS);
        // This timestamp is nullable, so it is truncated only when set.
        if (latestContributingSourceTimestamp != null) {
            latestContributingSourceTimestamp = latestContributingSourceTimestamp.truncatedTo(ChronoUnit.MILLIS);
        }
        windowStartInclusive = windowStartInclusive.truncatedTo(ChronoUnit.MILLIS);
        windowEndExclusive = windowEndExclusive.truncatedTo(ChronoUnit.MILLIS);
    }
}
