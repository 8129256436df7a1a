package com.daltetra.gh.core.utils;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.jspecify.annotations.Nullable;

/**
 * ISO dates as Govern stores them: a plain date (yyyy-MM-dd), an offset date-time, or a zoned
 * date-time with a region id in brackets.
 */
public class DateUtils {

    /**
     * The current instant as an ISO offset date-time in UTC.
     */
    public static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    public static boolean isValidDateString(@Nullable String value) {
        if (value == null) {
            return false;
        }
        try {
            parseDate(value);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * The shape picks the parser: a 10-character value is a plain date (right), a value with '['
     * a zoned date-time and anything else an offset date-time (left).
     * Throws DateTimeParseException when the value is none of these.
     */
    public static Either<OffsetDateTime, LocalDate> parseDate(String value) {
        if (value.length() == 10) {
            return Either.right(LocalDate.parse(value));
        } else if (value.contains("[")) {
            return Either.left(ZonedDateTime.parse(value).toOffsetDateTime());
        } else {
            return Either.left(OffsetDateTime.parse(value));
        }
    }
}
