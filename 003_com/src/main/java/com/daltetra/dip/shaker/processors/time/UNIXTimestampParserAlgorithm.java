package com.daltetra.dip.shaker.processors.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Converts a UNIX timestamp (seconds, or milliseconds, since 1970-01-01 UTC) into an ISO-8601 date
 * in UTC with milliseconds, e.g. "2020-01-01T00:00:00.000Z".
 */
public class UNIXTimestampParserAlgorithm {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private UNIXTimestampParserAlgorithm() {
    }

    /** Null for a null value or one that is not a number */
    public static String parseString(String value, boolean milliseconds) {
        if (value == null) {
            return null;
        }
        double d;
        try {
            d = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return null;
        }
        long ms = Math.round(milliseconds ? d : d * 1000);
        return ISO.format(Instant.ofEpochMilli(ms));
    }
}
