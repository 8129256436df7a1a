/*
 * Maps each bucket size to the string used for it in datasets and computes bucket boundaries for a
 * given time zone and week start day. truncateToBucketStart finds the start of the bucket
 * containing a timestamp, getBucketEndExclusive finds the next bucket's start, and
 * firstBucketStartOnOrAfter and getBucketDurationSeconds are built on those two. Hourly buckets
 * are cut at zone offset transitions, while day, week and month buckets begin at the local start
 * of day. The OffsetDateTime overloads delegate to the Instant ones and always return UTC offsets;
 * the overloads without a zone use UTC and Monday.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public enum TimeBucket {
    HOUR("1HOUR"),
    DAY("1DAY"),
    WEEK("1WEEK"),
    MONTH("1MONTH");

    public static final List<TimeBucket> ALL = List.of(values());

    private static final ZoneId DEFAULT_TIMEZONE = ZoneOffset.UTC;
    private static final DayOfWeek DEFAULT_WEEK_START_DAY = DayOfWeek.MONDAY;

    private final String datasetValue;

    TimeBucket(String datasetValue) {
        this.datasetValue = datasetValue;
    }

    public @NonNull String getDatasetValue() {
        return datasetValue;
    }

    public @NonNull Instant truncateToBucketStart(@NonNull Instant timestamp) {
        return truncateToBucketStart(timestamp, DEFAULT_TIMEZONE, DEFAULT_WEEK_START_DAY);
    }

    public @NonNull Instant truncateToBucketStart(
        @NonNull Instant timestamp,
        @NonNull ZoneId timezone,
        @NonNull DayOfWeek weekStartDay
    ) {
        ZonedDateTime zonedTimestamp = timestamp.atZone(timezone);
        ZonedDateTime bucketStart = switch (this) {
            case HOUR -> hourlyBucketStart(zonedTimestamp);
            case DAY -> zonedTimestamp.toLocalDate().atStartOfDay(timezone);
            // Steps back to the most recent week start day. For a Wednesday (3) with a Monday (1)
            // start, floorMod(2, 7) goes back 2 days; with a Sunday (7) start, floorMod(-4, 7) = 3
            // goes back to Sunday.
            case WEEK -> zonedTimestamp.toLocalDate().minusDays(
                Math.floorMod(zonedTimestamp.getDayOfWeek().getValue() - weekStartDay.getValue(), 7)
            ).atStartOfDay(timezone);
            case MONTH -> zonedTimestamp.toLocalDate().withDayOfMonth(1).atStartOfDay(timezone);
        };
        return bucketStart.toInstant();
    }

    public @NonNull Instant firstBucketStartOnOrAfter(
        @NonNull Instant timestamp,
        @NonNull ZoneId timezone,
        @NonNull DayOfWeek weekStartDay
    ) {
        Instant bucketStart = truncateToBucketStart(timestamp, timezone, weekStartDay);
        // An aligned timestamp is its own answer; otherwise the next bucket's start is used. For
        // HOUR in UTC, 10:00 stays 10:00 and 10:15 gives 11:00.
        return bucketStart.equals(timestamp) ? bucketStart : getBucketEndExclusive(bucketStart, timezone);
    }

    public @NonNull Instant getBucketEndExclusive(@NonNull Instant bucketStart, @NonNull ZoneId timezone) {
        ZonedDateTime zonedBucketStart = bucketStart.atZone(timezone);
        return switch (this) {
            case HOUR -> hourlyBucketEnd(zonedBucketStart);
            case DAY -> zonedBucketStart.toLocalDate().plusDays(1).atStartOfDay(timezone).toInstant();
            // Adds 7 days to the start's local date, so it is a bucket end only when bucketStart
            // is itself a week start.
            case WEEK -> zonedBucketStart.toLocalDate().plusWeeks(1).atStartOfDay(timezone).toInstant();
            // Any day of the month gives the first day of the next month, so the start need not be
            // the 1st.
            case MONTH -> zonedBucketStart.toLocalDate().plusMonths(1).withDayOfMonth(1).atStartOfDay(timezone).toInstant();
        };
    }

    /**
     * previousTransition is asked about one nanosecond past the timestamp, so a transition exactly
     * at the timestamp is found. If the last transition falls after the truncated hour start, the
     * bucket begins at that transition instead, so no hourly bucket spans an offset change.
     */
    private static ZonedDateTime hourlyBucketStart(ZonedDateTime timestamp) {
        ZonedDateTime start = timestamp.truncatedTo(ChronoUnit.HOURS);
        ZoneOffsetTransition transition = timestamp.getZone()
            .getRules()
            .previousTransition(timestamp.toInstant().plusNanos(1));
        if (transition != null && transition.getInstant().isAfter(start.toInstant())) {
            return transition.getInstant().atZone(timestamp.getZone());
        }
        return start;
    }

    /**
     * ofLocal prefers the start's own offset, which picks the matching instant when the next local
     * hour is ambiguous in an overlap. The bucket ends at the next local hour, or earlier if a
     * transition comes first.
     */
    private static Instant hourlyBucketEnd(ZonedDateTime start) {
        Instant end = ZonedDateTime.ofLocal(
            start.toLocalDateTime().truncatedTo(ChronoUnit.HOURS).plusHours(1),
            start.getZone(),
            start.getOffset()
        ).toInstant();
        ZoneOffsetTransition transition = start.getZone().getRules().nextTransition(start.toInstant());
        if (transition != null && transition.getInstant().isBefore(end)) {
            return transition.getInstant();
        }
        return end;
    }

    public @NonNull OffsetDateTime truncateToBucketStart(@NonNull OffsetDateTime timestamp) {
        return OffsetDateTime.ofInstant(truncateToBucketStart(timestamp.toInstant()), ZoneOffset.UTC);
    }

    public @NonNull OffsetDateTime truncateToBucketStart(
        @NonNull OffsetDateTime timestamp,
        @NonNull ZoneId timezone,
        @NonNull DayOfWeek weekStartDay
    ) {
        return OffsetDateTime.ofInstant(
            truncateToBucketStart(timestamp.toInstant(), timezone, weekStartDay),
            ZoneOffset.UTC
        );
    }

    public @NonNull OffsetDateTime getBucketEndExclusive(@NonNull OffsetDateTime bucketStart, @NonNull ZoneId timezone) {
        return OffsetDateTime.ofInstant(
            getBucketEndExclusive(bucketStart.toInstant(), timezone),
            ZoneOffset.UTC
        );
    }

    /**
     * For example, a DAY bucket in UTC is 86400 seconds and an HOUR bucket in UTC is 3600. A day
     * that contains an offset change in the given zone differs from 86400.
     */
    public long getBucketDurationSeconds(@NonNull OffsetDateTime bucketStart, @NonNull ZoneId timezone) {
        return bucketStart.toInstant().until(
            getBucketEndExclusive(bucketStart.toInstant(), timezone),
            ChronoUnit.SECONDS
        );
    }

    /**
     * Input is trimmed and then matched exactly and case-sensitively. " 1DAY " gives DAY, while
     * "1day", blank input or null give null.
     */
    public static @Nullable TimeBucket fromDatasetValue(@Nullable String rawValue) {
        String normalized = StringUtils.trimToEmpty(rawValue);
        for (TimeBucket timeBucket : values()) {
            if (StringUtils.equals(timeBucket.datasetValue, normalized)) {
                return timeBucket;
            }
        }
        return null;
    }
}
