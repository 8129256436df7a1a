package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Encodes the position of a date within each period as a point on the circle: for a date column
 * holding seconds since 1900-01-01 UTC, the angle is 2 pi times the seconds elapsed since the
 * start of the period divided by the period's duration, and the features
 * "datetime_cyclical:column:period:sin" and "...:cos" are set.
 */
public class DatetimeCyclicalEncoder implements Processor {
    private static final long serialVersionUID = 0L;

    /** Periods, each with its longest duration, so that an offset never exceeds it. */
    public enum Period {
        MINUTE(60),
        HOUR(3600),
        DAY(86400),
        WEEK(7 * 86400),
        MONTH(31 * 86400),
        QUARTER(92 * 86400),
        YEAR(366 * 86400);

        public final long durationInSeconds;

        Period(long durationInSeconds) {
            this.durationInSeconds = durationInSeconds;
        }
    }

    private static final LocalDateTime ORIGIN = LocalDateTime.of(1900, 1, 1, 0, 0, 0);

    /** Date column to the periods it is encoded on. */
    public final Map<String, Set<Period>> mapping;

    public DatetimeCyclicalEncoder(Map<String, Set<Period>> mapping) {
        this.mapping = mapping;
    }

    /** The start of the period that holds dateTime; weeks start on Monday. */
    public static LocalDateTime getTruncatedDateTime(Period period, LocalDateTime dateTime) {
        switch (period) {
            case MINUTE:
                return dateTime.truncatedTo(ChronoUnit.MINUTES);
            case HOUR:
                return dateTime.truncatedTo(ChronoUnit.HOURS);
            case DAY:
                return dateTime.truncatedTo(ChronoUnit.DAYS);
            case WEEK:
                return dateTime.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTH:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
            case QUARTER:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1)
                        .withMonth((dateTime.getMonthValue() - 1) / 3 * 3 + 1);
            case YEAR:
            default:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
        }
    }

    @Override
    public void process(RawObservation data) {
        for (Map.Entry<String, Set<Period>> entry : mapping.entrySet()) {
            Double seconds = data.getAsDouble(entry.getKey());
            if (seconds == null || seconds.isNaN()) {
                continue;
            }
            LocalDateTime dateTime = ORIGIN.plus(Math.round(seconds * 1000), ChronoUnit.MILLIS);
            for (Period period : entry.getValue()) {
                double elapsed = ChronoUnit.MILLIS.between(getTruncatedDateTime(period, dateTime), dateTime) / 1000.;
                double angle = 2 * Math.PI * elapsed / period.durationInSeconds;
                String prefix = "datetime_cyclical:" + entry.getKey() + ":" + period.name().toLowerCase(Locale.ROOT) + ":";
                data.put(prefix + "sin", Math.sin(angle));
                data.put(prefix + "cos", Math.cos(angle));
            }
        }
    }
}
