/*
 * Tracks the smallest and largest millisecond timestamps passed to addTimestamp, and exposes them
 * as UTC instants or as a two-element list.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;

import gnu.trove.list.array.TLongArrayList;

/**
 * Time interval to describe an "automatic time range"
 */
public class TimeInterval {
    /**
     * The sentinels are start at Long.MAX_VALUE and end at Long.MIN_VALUE, so the first
     * addTimestamp sets both. Until then, startTime and endTime report these extremes.
     */
    private long start = Long.MAX_VALUE;
    private long end = Long.MIN_VALUE;

    public void addTimestamp(long timestamp) {
        start = Math.min(timestamp, start);
        end = Math.max(timestamp, end);
    }

    public ReadableInstant startTime() {
        return toUTCReadableInstant(start);
    }

    public ReadableInstant endTime() {
        return toUTCReadableInstant(end);
    }

    @Override
    public String toString() {
        return String.format("[start=%s, end=%s]", startTime(), endTime());
    }

    private ReadableInstant toUTCReadableInstant(long timestamp) {
        // The epoch milliseconds are read in UTC, whatever the default zone is.
        return new DateTime(timestamp, DateTimeZone.UTC);
    }

    public TLongArrayList toTLongArrayList() {
        TLongArrayList result = new TLongArrayList();
        // If both sentinels are still in place, no timestamp was added, so an empty list is
        // returned instead of [MAX, MIN].
        if (start == Long.MAX_VALUE && end == Long.MIN_VALUE) {
            return result;
        }
        result.add(this.start);
        result.add(this.end);
        return result;
    }
}
