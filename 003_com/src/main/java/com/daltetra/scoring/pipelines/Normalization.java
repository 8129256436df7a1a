package com.daltetra.scoring.pipelines;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * Turns the date columns used as features into the form the model was trained on: a number of
 * seconds for numeric features, a date string for categorical ones. Dates are read
 * as ISO-8601 instants, local date-times or dates, all in UTC.
 */
public class Normalization implements Serializable {
    private static final long serialVersionUID = 0L;

    public enum Action {
        /** Seconds since 1900-01-01T00:00:00Z, with milliseconds as the fraction. */
        TO_EPOCH,
        /** Whole seconds since 1970-01-01T00:00:00Z, as Spark casts a timestamp to a number. */
        TO_MLLIB_EPOCH,
        /** ISO-8601 UTC date, such as 2024-03-05T10:20:30.000Z. */
        TO_STRING,
        /** Date as Spark casts a timestamp to a string, such as 2024-03-05 10:20:30. */
        TO_MLLIB_STRING
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter MLLIB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Origin of the TO_EPOCH seconds. */
    public static final Instant EPOCH_1900 = Instant.parse("1900-01-01T00:00:00Z");

    public final Map<String, Action> actions;

    public Normalization(Map<String, Action> actions) {
        this.actions = actions;
    }

    /**
     * The normalized value of the column; values of other columns, nulls and values that are not
     * dates are returned unchanged.
     */
    public String normalize(String name, String value) {
        Action action = actions.get(name);
        if (action == null || value == null) {
            return value;
        }
        Instant instant = parseDate(value.trim());
        if (instant == null) {
            return value;
        }
        switch (action) {
            case TO_EPOCH:
                return Double.toString((instant.toEpochMilli() - EPOCH_1900.toEpochMilli()) / 1000.0);
            case TO_MLLIB_EPOCH:
                return Long.toString(instant.getEpochSecond());
            case TO_STRING:
                return ISO.format(instant);
            case TO_MLLIB_STRING:
                return MLLIB.format(instant);
            default:
                return value;
        }
    }

    private static Instant parseDate(String s) {
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException e) {
            // not an instant with a zone
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            // not a local date-time
        }
        try {
            return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
