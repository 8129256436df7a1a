package com.daltetra.dip.shaker.types;

import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatterBuilder;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeParser;

/**
 * Date and time without time zone, "yyyy-MM-ddTHH:mm:ss" with optional milliseconds (a space may
 * stand for the "T"). As a number, the epoch milliseconds of that time read in UTC.
 */
public class DatetimeNoTz extends AbstractLongMeaning {

    /** The form written for this meaning, "yyyy-MM-ddTHH:mm:ss.SSS", in UTC. */
    public static final DateTimeFormatter CANONICAL_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZoneUTC();

    public static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
            .append(null, new DateTimeParser[] {
                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").getParser(),
                    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser()})
            .toFormatter().withZoneUTC();

    @Override
    public String getMeaningId() {
        return "DatetimeNoTz";
    }

    /** Long.MAX_VALUE when the value is not a date and time without zone. */
    public long msSinceEpoch(String v) {
        if (v == null || v.length() < 19 || v.length() > 23 || !Character.isDigit(v.charAt(0))) {
            return Long.MAX_VALUE;
        }
        try {
            return FORMATTER.parseMillis(v);
        } catch (IllegalArgumentException e) {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public long longValue(String v) {
        return msSinceEpoch(v);
    }

    @Override
    public double detects(String val) {
        return msSinceEpoch(val) == Long.MAX_VALUE ? 0 : 0.9;
    }
}
