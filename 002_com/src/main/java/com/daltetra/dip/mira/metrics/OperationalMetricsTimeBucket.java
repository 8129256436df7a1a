/*
 * Defines hour, day and calendar-month granularities, each mapped to a string stored in datasets,
 * and computes bucket boundaries in UTC. truncateToBucketStart gives the start of the bucket
 * holding a timestamp, and getBucketEndExclusive gives the start of the next one. The
 * OffsetDateTime overloads go through the Instant versions and return UTC-offset values.
 * fromDatasetValue maps a stored string back to a constant.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.j2ts.annotations.UIModel;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Time-bucket granularities supported for operational metrics.
 */
@UIModel
public enum OperationalMetricsTimeBucket {

    /** One-hour bucket. */
    ONE_HOUR("1HOUR"),

    /** One-day bucket. */
    ONE_DAY("1DAY"),

    /** One calendar-month bucket (UTC month boundaries). */
    ONE_MONTH("1MONTH");


    public static final List<OperationalMetricsTimeBucket> ALL = List.of(values());

    private final String datasetValue;

    OperationalMetricsTimeBucket(String datasetValue) {
        this.datasetValue = datasetValue;
    }

    @Nonnull
    public String getDatasetValue() {
        return this.datasetValue;
    }

    @Nonnull
    public Instant truncateToBucketStart(@Nonnull Instant timestamp) {
        OffsetDateTime utcTimestamp = timestamp.atOffset(ZoneOffset.UTC);
        // Works on the UTC view, so days and months begin at UTC midnight whatever the offset of
        // the caller's value; 10:45 on the 15th becomes 10:00 that day for ONE_HOUR, midnight of
        // the 15th for ONE_DAY, and midnight of the 1st for ONE_MONTH.
        var bucketStart = switch (this) {
            case ONE_HOUR -> utcTimestamp.truncatedTo(java.time.temporal.ChronoUnit.HOURS);
            case ONE_DAY -> utcTimestamp.toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC);
            case ONE_MONTH -> utcTimestamp.toLocalDate().withDayOfMonth(1).atStartOfDay().atOffset(ZoneOffset.UTC);
        };
        return bucketStart.toInstant();
    }

    @Nonnull
    public Instant getBucketEndExclusive(@Nonnull Instant bucketStart) {
        return switch (this) {
            case ONE_HOUR -> bucketStart.plus(1, ChronoUnit.HOURS);
            case ONE_DAY -> bucketStart.plus(1, ChronoUnit.DAYS);
            // Months differ in length, so the end is found by calendar addition in UTC;
            // Instant.plus does not accept ChronoUnit.MONTHS.
            case ONE_MONTH -> bucketStart.atOffset(ZoneOffset.UTC).plusMonths(1).toInstant();
        };
    }

    @Nonnull
    public OffsetDateTime truncateToBucketStart(@Nonnull OffsetDateTime timestamp) {
        return OffsetDateTime.ofInstant(truncateToBucketStart(timestamp.toInstant()), ZoneOffset.UTC);
    }

    @Nonnull
    public OffsetDateTime getBucketEndExclusive(@Nonnull OffsetDateTime bucketStart) {
        return OffsetDateTime.ofInstant(getBucketEndExclusive(bucketStart.toInstant()), ZoneOffset.UTC);
    }

    /** Bucket duration in seconds. For monthly buckets, this depends on {@code bucketStart}. */
    public long getBucketDurationSeconds(@Nonnull OffsetDateTime bucketStart) {
        // The start is not truncated first, so the span is measured from the given value: 3600 for
        // an hour, 86400 for a day, and 2592000 for a 30-day month.
        return bucketStart.until(getBucketEndExclusive(bucketStart), ChronoUnit.SECONDS);
    }

    @Nullable
    public static OperationalMetricsTimeBucket fromDatasetValue(@Nullable String rawValue) {
        // Null trims to empty and matches no constant, so it returns null. Matching is
        // case-sensitive after trimming: " 1DAY " gives ONE_DAY, but "1day" gives null.
        String normalized = StringUtils.trimToEmpty(rawValue);
        for (OperationalMetricsTimeBucket timeBucket : values()) {
            if (StringUtils.equals(timeBucket.datasetValue, normalized)) {
                return timeBucket;
            }
        }
        return null;
    }
}
