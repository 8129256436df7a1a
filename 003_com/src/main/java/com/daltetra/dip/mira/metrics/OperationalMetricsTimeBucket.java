/*
 * Defines the bucket sizes for operational metrics and the calendar arithmetic on them. A time can
 * be truncated to its bucket's start, and the next bucket's start can be found, in a given
 * timezone and week start day. Convenience overloads default to UTC with Monday-start weeks. The
 * OffsetDateTime overloads convert to Instant, compute, and return the result at UTC offset. Each
 * constant also carries the string used for it in datasets.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public enum OperationalMetricsTimeBucket {
    ONE_HOUR("1HOUR"),
    ONE_DAY("1DAY"),
    ONE_WEEK("1WEEK"),
    ONE_MONTH("1MONTH");

    /**
     * Immutable list of all constants in declaration order, from hourly to monthly.
     */
    public static final List<OperationalMetricsTimeBucket> ALL = List.of(values());
    private static final ZoneId DEFAULT_TIMEZONE = ZoneOffset.UTC;
    private static final DayOfWeek DEFAULT_WEEK_START_DAY = DayOfWeek.MONDAY;

    /**
     * String stored in datasets for this bucket; fromDatasetValue maps it back.
     */
    private final String datasetValue;

    OperationalMetricsTimeBucket(String datasetValue) {
        this.datasetValue = datasetValue;
    }

    public @NonNull String getDatasetValue() {
        return this.datasetValue;
    }

    public @NonNull Instant truncateToBucketStart(@NonNull Instant timestamp) {
        return truncateToBucketStart(timestamp, DEFAULT_TIMEZONE, DEFAULT_WEEK_START_DAY);
    }

    public @NonNull Instant truncateToBucketStart(@NonNull Instant timestamp,
                                                  @NonNull ZoneId timezone,
                                                  @NonNull DayOfWeek weekStartDay) {
        ZonedDateTime zonedTimestamp = timestamp.atZone(timezone);
        // Starts are computed on local wall-clock time, so ONE_HOUR in a half-hour-offset zone
        // such as Asia/Kolkata begins at :30 past the UTC hour. For weeks with a Monday start, a
        // Wednesday timestamp steps back floorMod(3 - 1, 7) = 2 days. With a Sunday start it steps
        // back floorMod(3 - 7, 7) = 3 days, so the result is never later than the input.
        var bucketStart = switch (this) {
            case ONE_HOUR -> zonedTimestamp.truncatedTo(ChronoUnit.HOURS);
            case ONE_DAY -> zonedTimestamp.toLocalDate().atStartOfDay(timezone);
            // Step back to the most recent configured week start day
            case ONE_WEEK -> zonedTimestamp.toLocalDate()
                    .minusDays(Math.floorMod(zonedTimestamp.getDayOfWeek().getValue() - weekStartDay.getValue(), 7))
                    .atStartOfDay(timezone);
            case ONE_MONTH -> zonedTimestamp.toLocalDate().withDayOfMonth(1).atStartOfDay(timezone);
        };
        return bucketStart.toInstant();
    }

    public @NonNull Instant getBucketEndExclusive(@NonNull Instant bucketStart) {
        return getBucketEndExclusive(bucketStart, DEFAULT_TIMEZONE, DEFAULT_WEEK_START_DAY);
    }

    /**
     * Expects an aligned bucket start. The end depends only on the start's local date or time, and
     * weekStartDay is not read here. A ONE_WEEK start that falls off the week start day yields an
     * end seven days after it. ONE_MONTH goes from any day to the first of the following month,
     * for example from the 31st to the 1st of the next month.
     */
    public @NonNull Instant getBucketEndExclusive(@NonNull Instant bucketStart,
                                                  @NonNull ZoneId timezone,
                                                  @NonNull DayOfWeek weekStartDay) {
        var zonedBucketStart = bucketStart.atZone(timezone);
        return switch (this) {
            // Adds one elapsed hour on the instant timeline, so across a DST change the local hour
            // label may repeat or skip.
            case ONE_HOUR -> zonedBucketStart.plusHours(1).toInstant();
            case ONE_DAY -> zonedBucketStart.toLocalDate().plusDays(1).atStartOfDay(timezone).toInstant();
            case ONE_WEEK -> zonedBucketStart.toLocalDate().plusWeeks(1).atStartOfDay(timezone).toInstant();
            case ONE_MONTH -> zonedBucketStart.toLocalDate().plusMonths(1).withDayOfMonth(1).atStartOfDay(timezone)
                    .toInstant();
        };
    }

    /**
     * The result is expressed at UTC offset, whatever offset the input had.
     */
    public @NonNull OffsetDateTime truncateToBucketStart(@NonNull OffsetDateTime timestamp) {
        return OffsetDateTime.ofInstant(truncateToBucketStart(timestamp.toInstant()), ZoneOffset.UTC);
    }

    public @NonNull OffsetDateTime truncateToBucketStart(@NonNull OffsetDateTime timestamp,
                                                         @NonNull ZoneId timezone,
                                                         @NonNull DayOfWeek weekStartDay) {
        return OffsetDateTime.ofInstant(
                truncateToBucketStart(timestamp.toInstant(), timezone, weekStartDay),
                ZoneOffset.UTC
        );
    }

    public @NonNull OffsetDateTime getBucketEndExclusive(@NonNull OffsetDateTime bucketStart) {
        return OffsetDateTime.ofInstant(getBucketEndExclusive(bucketStart.toInstant()), ZoneOffset.UTC);
    }

    public @NonNull OffsetDateTime getBucketEndExclusive(@NonNull OffsetDateTime bucketStart,
                                                         @NonNull ZoneId timezone,
                                                         @NonNull DayOfWeek weekStartDay) {
        return OffsetDateTime.ofInstant(
                getBucketEndExclusive(bucketStart.toInstant(), timezone, weekStartDay),
                ZoneOffset.UTC
        );
    }

    /**
     * Seconds from the start to its bucket end. A UTC ONE_DAY gives 86400, while a local day with
     * a DST shift gives 82800 or 90000. ONE_MONTH varies with the month's length.
     */
    public long getBucketDurationSeconds(@NonNull OffsetDateTime bucketStart) {
        return getBucketDurationSeconds(bucketStart, DEFAULT_TIMEZONE, DEFAULT_WEEK_START_DAY);
    }

    public long getBucketDurationSeconds(@NonNull OffsetDateTime bucketStart,
                                         @NonNull ZoneId timezone,
                                         @NonNull DayOfWeek weekStartDay) {
        return bucketStart.toInstant().until(getBucketEndExclusive(bucketStart.toInstant(), timezone, weekStartDay),
                ChronoUnit.SECONDS);
    }

    /**
     * Trims the input and matches it case-sensitively against datasetValue. Null, blank or unknown
     * input returns null: " 1DAY " gives ONE_DAY, but "1day" gives null.
     */
    public static @Nullable OperationalMetricsTimeBucket fromDatasetValue(@Nullable String rawValue) {
        var normalized = StringUtils.trimToEmpty(rawValue);
        for (var timeBucket : values()) {
            if (StringUtils.equals(timeBucket.datasetValue, normalized)) {
                return timeBucket;
            }
        }
        return null;
    }
}
