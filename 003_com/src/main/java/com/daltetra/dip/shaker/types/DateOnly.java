package com.daltetra.dip.shaker.types;

import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

/**
 * Dates without time, "yyyy-MM-dd". As a number, a date is the epoch milliseconds of its start in
 * UTC.
 */
public class DateOnly extends AbstractLongMeaning {

    public static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();

    @Override
    public String getMeaningId() {
        return "DateOnly";
    }

    /** Long.MAX_VALUE when the value is not a date. */
    public long msSinceEpoch(String v) {
        if (v == null || v.length() != 10 || !Character.isDigit(v.charAt(0))) {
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
