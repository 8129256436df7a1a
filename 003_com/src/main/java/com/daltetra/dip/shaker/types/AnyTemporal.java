package com.daltetra.dip.shaker.types;

/**
 * Any of the temporal meanings: dates with a time zone (Date), dates and times without one
 * (DatetimeNoTz) and dates only (DateOnly).
 */
public class AnyTemporal extends AbstractLongMeaning {

    private final Date date = new Date();
    private final DatetimeNoTz datetimeNoTz = new DatetimeNoTz();
    private final DateOnly dateOnly = new DateOnly();

    @Override
    public String getMeaningId() {
        return "AnyTemporal";
    }

    /** The epoch milliseconds of the first meaning that reads the value, else Long.MAX_VALUE. */
    public long msSinceEpoch(String v) {
        long ms = date.msSinceEpoch(v);
        if (ms == Long.MAX_VALUE) {
            ms = datetimeNoTz.msSinceEpoch(v);
        }
        if (ms == Long.MAX_VALUE) {
            ms = dateOnly.msSinceEpoch(v);
        }
        return ms;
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
