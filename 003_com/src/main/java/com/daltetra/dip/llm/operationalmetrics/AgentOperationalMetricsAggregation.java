package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.j2ts.annotations.UIModel;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

/**
 * bucketIntervalMs is read only by the SQLite expression for fixed-length buckets. WEEK and MONTH
 * have their own branches everywhere, so their -1 never enters arithmetic.
 */
@UIModel
public enum AgentOperationalMetricsAggregation {
    MINUTE(TimeUnit.MINUTES.toMillis(1)),
    FIVE_MINUTES(TimeUnit.MINUTES.toMillis(5)),
    HOUR(TimeUnit.HOURS.toMillis(1)),
    DAY(TimeUnit.DAYS.toMillis(1)),
    WEEK(-1L),
    MONTH(-1L); //variable length buckets

    private final long bucketIntervalMs;

    AgentOperationalMetricsAggregation(long bucketIntervalMs) {
        this.bucketIntervalMs = bucketIntervalMs;
    }

    /**
     * Compute the start of the bucket containing the provided event timestamp.
     *
     * @param timestampMs represents a timestamp in epoch millis.
     * @param timezone    is used to segment days/weeks/months in the appropriate user timezone.
     * @return a timestamp in epoch millis representing the start of the bucket containing timestampMs, adapted to the given timezone.
     */
    public long alignBucketStart(long timestampMs, ZoneId timezone) {
        return alignBucketStart(timestampMs, timezone, DayOfWeek.MONDAY);
    }

    /**
     * Compute the start of the bucket containing the provided event timestamp.
     *
     * @param timestampMs  represents a timestamp in epoch millis.
     * @param timezone     is used to segment days/weeks/months in the appropriate user timezone.
     * @param weekStartDay determines when the week actually starts. Semantic is the same as for Locale and first-day-of-week.
     * @return a timestamp in epoch millis representing the start of the bucket containing timestampMs, adapted to the given timezone.
     * @see java.util.Locale
     */
    public long alignBucketStart(long timestampMs, ZoneId timezone, DayOfWeek weekStartDay) {
        final var ts = toDateTime(timestampMs, timezone);
        // Calendar buckets go through atStartOfDay(timezone) instead of zeroing time fields. This
        // gives a valid start even when local midnight falls in a DST gap.
        if (this == MONTH) {
            return toTimestampMs(ts.withDayOfMonth(1).toLocalDate().atStartOfDay(timezone));
        } else if (this == DAY) {
            return toTimestampMs(ts.toLocalDate().atStartOfDay(timezone));
        } else if (this == WEEK) {
            //Computed the number of days we must subtract to get to the first day of week,
            //in the weird case where the first day is Sunday we get a 6 or a 0 as the delta
            final int weekdayDeltaFirst = ts.getDayOfWeek().getValue() - weekStartDay.getValue();

            //Enforce the range between 0 and 6, because getValue() is in the 1-7 range and
            // we don't want to have to shift the week-days to recompute when weeks start.
            final int daysToSubtract = Math.floorMod(weekdayDeltaFirst, 7);

            // Example: on a Wednesday (3) with weeks starting Monday (1), the delta is 2, so
            // subtract 2 days. With a Sunday (7) start, 3 - 7 = -4, and floorMod gives 3.
            return toTimestampMs(ts.toLocalDate().minusDays(daysToSubtract).atStartOfDay(timezone));
        } else if (this == HOUR) {
            // Truncation happens in local time. In zones with a non-whole-hour offset, hour
            // buckets do not line up with UTC hours.
            return toTimestampMs(ts.withMinute(0).withSecond(0).withNano(0));
        } else if (this == FIVE_MINUTES) {
            // Round minute to the nearest lower multiple of 5 because 12*5 == 60 minutes.
            final int bucketStartMinute = ts.getMinute() - Math.floorMod(ts.getMinute(), 5);
            // Example: 10:37:42 becomes 10:35:00.
            return toTimestampMs(ts.withMinute(bucketStartMinute).withSecond(0).withNano(0));
        } else {
            // Default fallback: minute bucket.
            return toTimestampMs(ts.withSecond(0).withNano(0));
        }
    }

    /**
     * Compute the exclusive end of the bucket containing the provided event timestamp.
     *
     * @param timestampMs represents a timestamp in epoch millis. This is the same arg as {@link #alignBucketStart(long, ZoneId)}.
     * @param timezone    is used to segment days/weeks/months in the appropriate user timezone.
     * @return a timestamp in epoch millis representing the end of the bucket containing timestampMs, adapted to the given timezone.
     */
    public long alignBucketEndExclusive(long timestampMs, ZoneId timezone) {
        return alignBucketEndExclusive(timestampMs, timezone, DayOfWeek.MONDAY);
    }

    /**
     * Compute the exclusive end of the bucket containing the provided event timestamp.
     *
     * @param timestampMs  represents a timestamp in epoch millis. This is the same arg as {@link #alignBucketStart(long, ZoneId)}.
     * @param timezone     is used to segment days/weeks/months in the appropriate user timezone.
     * @param weekStartDay determines when the week actually starts. Semantic is the same as for Locale and first-day-of-week.
     * @return a timestamp in epoch millis representing the end of the bucket containing timestampMs, adapted to the given timezone.
     * @see java.util.Locale
     */
    public long alignBucketEndExclusive(long timestampMs, ZoneId timezone, DayOfWeek weekStartDay) {
        // Compute the end of the bucket by first finding the start and then finding the next start.
        // Note the end of the bucket is an exclusive boundary.
        final long startTs = alignBucketStart(timestampMs, timezone, weekStartDay);
        // A timestamp exactly on a bucket start yields end == start, an empty range, rather than
        // the next bucket's start.
        if (startTs == timestampMs) {
            //This covers the most straight-forward case of a zero spread bucket that is computed with
            //millisecond granularity for timestamps that are already at the bucket boundary.
            return startTs;
        } else {
            return nextBucketStart(startTs, timezone);
        }
    }

    /**
     * Expects an already aligned start. The sub-day cases only clear lower fields, so 10:37 under
     * FIVE_MINUTES gives 10:42. WEEK adds seven days without realigning to the week start day.
     * MONTH forces day 1 after adding, so Jan 31 becomes Feb 1.
     */
    public long nextBucketStart(long bucketStartTimestampMs, ZoneId timezone) {
        return switch (this) {
            case MINUTE ->
                toTimestampMs(toDateTime(bucketStartTimestampMs, timezone).plusMinutes(1).withSecond(0).withNano(0));
            case FIVE_MINUTES ->
                toTimestampMs(toDateTime(bucketStartTimestampMs, timezone).plusMinutes(5).withSecond(0).withNano(0));
            case HOUR ->
                toTimestampMs(toDateTime(bucketStartTimestampMs, timezone).plusHours(1).withMinute(0).withSecond(0).withNano(0));
            case DAY ->
                toTimestampMs(toDateTime(bucketStartTimestampMs, timezone).toLocalDate().plusDays(1).atStartOfDay(timezone));
            case WEEK ->
                toTimestampMs(toDateTime(bucketStartTimestampMs, timezone).toLocalDate().plusWeeks(1).atStartOfDay(timezone));
            case MONTH ->
                toTimestampMs(toDateTime(bucketStartTimestampMs, timezone).plusMonths(1).withDayOfMonth(1).toLocalDate().atStartOfDay(timezone));
        };
    }

    /**
     * Retention window by granularity, counted back in calendar units in the given zone. Finer
     * buckets are kept for less time.
     */
    public long getOldestRetainedTimestampMs(long toExclusiveTimestampMs, ZoneId timezone) {
        return switch (this) {
            case MINUTE -> toTimestampMs(toDateTime(toExclusiveTimestampMs, timezone).minusDays(7));
            case FIVE_MINUTES -> toTimestampMs(toDateTime(toExclusiveTimestampMs, timezone).minusMonths(3));
            case HOUR -> toTimestampMs(toDateTime(toExclusiveTimestampMs, timezone).minusYears(1));
            case DAY, WEEK -> toTimestampMs(toDateTime(toExclusiveTimestampMs, timezone).minusYears(2));
            case MONTH -> toTimestampMs(toDateTime(toExclusiveTimestampMs, timezone).minusYears(5));
        };
    }

    public static ZoneId parseTimezone(String timezone) {
        try {
            // Null or blank falls back to UTC. An unknown or malformed ID is rethrown as
            // IllegalArgumentException.
            return timezone == null || timezone.isBlank() ? ZoneOffset.UTC : ZoneId.of(timezone);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid timezone: " + timezone, e);
        }
    }

    /**
     * The SQL works in UTC, ignores any timezone, and always starts weeks on Monday. It can
     * therefore differ from alignBucketStart for other zones or week start days.
     */
    public String getSQLiteBucketStartExpression(String timestampColumnName) {
        if (this == MONTH) {
            return "(CAST(strftime('%s', " + timestampColumnName + " / 1000, 'unixepoch', 'start of month') AS INTEGER) * 1000)";
        } else if (this == WEEK) {
            // strftime('%w') gives 0 for Sunday, so (w + 6) % 7 is the number of days since
            // Monday. For example, Sunday 0 becomes 6 and Monday 1 becomes 0.
            return "(CAST(strftime('%s', datetime("
                + timestampColumnName
                + " / 1000, 'unixepoch', '-' || ((CAST(strftime('%w', "
                + timestampColumnName
                + " / 1000, 'unixepoch') AS INTEGER) + 6) % 7) || ' days', 'start of day')) AS INTEGER) * 1000)";
        } else {
            //Everything else has a fixed length. Hence we can compute the bucket start with some simple arithmetic.
            return "((" + timestampColumnName + " / " + bucketIntervalMs + ") * " + bucketIntervalMs + ")";
        }
    }

    private static ZonedDateTime toDateTime(long timestampMs, ZoneId timezone) {
        return Instant.ofEpochMilli(timestampMs).atZone(timezone);
    }

    private static long toTimestampMs(ZonedDateTime dateTime) {
        return dateTime.toInstant().toEpochMilli();
    }
}
