package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.jspecify.annotations.NonNull;

/** Defines the possible time resolutions for uptime metrics displayed by MIRA. */
@UIModel
public enum UptimeMetricsTimeBucket {
    HOUR,
    DAY,
    /** By default, the week starts on Monday. */
    WEEK;

    /** The timezone used for bucketing timestamps. See comment on {@link #truncateToBucketStart(Instant)} */
    private static final ZoneId DEFAULT_TIMEZONE = ZoneOffset.UTC;

    /** The first day of the week used when truncating to {@link #WEEK}. See comment on {@link #truncateToBucketStart(Instant)} */
    private static final DayOfWeek DEFAULT_WEEK_START_DAY = DayOfWeek.MONDAY;

    /**
     * Truncates a timestamp to the start of its time bucket.
     *
     * Time buckets are fixed coordinates on the calendar grid, not relative to a specific insertion time. Therefore the timezone and the week first day are defined
     * statically.
     */
    public @NonNull Instant truncateToBucketStart(@NonNull Instant timestamp) {
        // The default zone and week start are fixed so a timestamp maps to the same bucket
        // whatever the caller's locale.
        return truncateToBucketStart(timestamp, DEFAULT_TIMEZONE, DEFAULT_WEEK_START_DAY);
    }

    /**
     * Truncates a timestamp to the start of its time bucket, in the given timezone and with weeks starting on {@code weekStartDay}.
     */
    public @NonNull Instant truncateToBucketStart(@NonNull Instant timestamp, @NonNull ZoneId timezone, @NonNull DayOfWeek weekStartDay) {
        var zonedTimestamp = timestamp.atZone(timezone);
        var bucketStart = switch (this) {
            // Truncates the local wall-clock time, so in a zone with a half-hour offset such as
            // +05:30 the bucket starts on the local hour, not the UTC hour.
            case HOUR -> zonedTimestamp.truncatedTo(ChronoUnit.HOURS);
            // atStartOfDay(timezone) is used because midnight may fall in a daylight saving gap;
            // the bucket then starts at the first valid instant of that date.
            case DAY -> zonedTimestamp.toLocalDate().atStartOfDay(timezone);
            case WEEK -> {
                var date = zonedTimestamp.toLocalDate();
                // floorMod keeps the offset in 0..6 when the week start comes later in the week
                // than the date. Example: Tuesday (2) with a Wednesday (3) start gives 2 - 3 = -1,
                // and floorMod 7 turns that into 6, so the week starts the previous Wednesday.
                var daysFromWeekStart = Math.floorMod(date.getDayOfWeek().getValue() - weekStartDay.getValue(), DayOfWeek.values().length);
                yield date.minusDays(daysFromWeekStart).atStartOfDay(timezone);
            }
        };
        return bucketStart.toInstant();
    }

    /**
     * Returns the exclusive end of the bucket starting at {@code bucketStart}.
     *
     * <p> Variable-length buckets are calculated per bucket, not by multiplying a fixed number of days. For example, spring daylight saving time makes a two-day span
     * crossing this boundary shorter than 48 hours whereas the autumn daylight saving time makes it longer.
     */
    public @NonNull Instant getBucketEndExclusive(@NonNull Instant bucketStart) {
        return getBucketEndExclusive(bucketStart, DEFAULT_TIMEZONE, DEFAULT_WEEK_START_DAY);
    }

    /**
     * Returns the exclusive end of the bucket starting at {@code bucketStart}.
     *
     * <p> Variable-length buckets are calculated per bucket, not by multiplying a fixed number of days. For example, spring daylight saving time makes a two-day span
     * crossing this boundary shorter than 48 hours whereas the autumn daylight saving time makes it longer.
     */
    public @NonNull Instant getBucketEndExclusive(@NonNull Instant bucketStart, @NonNull ZoneId timezone, @NonNull DayOfWeek weekStartDay) {
        var zonedBucketStart = bucketStart.atZone(timezone);
        return switch (this) {
            // One hour of elapsed time, so an hour bucket is always 60 minutes, even across a
            // daylight saving change.
            case HOUR -> zonedBucketStart.plusHours(1).toInstant();
            // Next local midnight instead of 24 hours, so a 23- or 25-hour day ends exactly where
            // the following day bucket starts.
            case DAY -> zonedBucketStart.toLocalDate().plusDays(1).atStartOfDay(timezone).toInstant();
            // Seven calendar days after the start's local date, not 168 hours, for the same
            // daylight saving reason.
            case WEEK -> zonedBucketStart.toLocalDate().plusWeeks(1).atStartOfDay(timezone).toInstant();
        };
    }
}
