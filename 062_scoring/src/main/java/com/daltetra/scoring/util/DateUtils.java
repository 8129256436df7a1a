package com.daltetra.scoring.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * UTC date helpers for time-based partitions and date columns.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Calendar getUTCCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Epoch milliseconds of an ISO-8601 UTC instant such as "2024-03-05T10:20:30.123456Z"; digits
     * below the millisecond are dropped.
     */
    public static long parseISOUTCWithMicroseconds(String value) throws ParseException {
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new ParseException("Not an ISO UTC date: " + value, e.getErrorIndex());
        }
    }
}
