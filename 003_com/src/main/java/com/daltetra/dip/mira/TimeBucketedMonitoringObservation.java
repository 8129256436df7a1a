/*
 * Holds one computed metric value for a time bucket window from start inclusive to end exclusive
 * in a given timezone, with an optional sample count and newest contributing source timestamp.
 */
package com.daltetra.dip.mira;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public record TimeBucketedMonitoringObservation(
    @NonNull String metricId,
    @NonNull TimeBucketGranularity granularity,
    double value,
    @NonNull Instant computedAt,
    @Nullable Instant latestContributingSourceTimestamp,
    @NonNull Instant windowStartInclusive,
    @NonNull Instant windowEndExclusive,
    @NonNull ZoneId monitoringTimezone,
    @Nullable Long sampleCount
) {
    /**
     * Truncates each instant to milliseconds, so 10:00:00.123456789Z becomes 10:00:00.123Z and
     * equals compares at that precision. The required instants must be non-null here, while a null
     * latestContributingSourceTimestamp is kept as null.
     */
    public TimeBucketedMonitoringObservation {
        computedAt = computedAt.truncatedTo(ChronoUnit.MILLIS);
        if (latestContributingSourceTimestamp != null) {
            latestContributingSourceTimestamp =
                latestContributingSourceTimestamp.truncatedTo(ChronoUnit.MILLIS);
        }
        windowStartInclusive = windowStartInclusive.truncatedTo(ChronoUnit.MILLIS);
        windowEndExclusive = windowEndExclusive.truncatedTo(ChronoUnit.MILLIS);
    }
}
