/*
 * Maps epoch-millisecond timestamps to fixed-width bins whose width and label pattern come from
 * subclasses. A bin id can be turned back into its start timestamp or into a UTC label. It also
 * builds an SQL expression that truncates a date to the second, except on Oracle, where the input
 * is returned unchanged.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

abstract class AbstractDateTimelineBinner extends AbstractTimelineBinner {
    /**
     * This initializer runs before subclass fields are set, so dateTemplate() must not read
     * subclass instance fields.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(dateTemplate());
    abstract int durationInMillis();
    abstract String dateTemplate();

    @Override
    public long getBinId(long timestamp) {
        // Floor division rounds toward negative infinity, so with a 1000 ms duration -999 falls
        // into bin -1 and 999 into bin 0.
        return Math.floorDiv(timestamp, durationInMillis());
    }

    @Override
    public long getBinStartTimestamp(long binId) {
        // Inverse of getBinId: with a 1000 ms width, bin 3 starts at 3000.
        return binId * durationInMillis();
    }

    @Override
    public String getLabel(long binId) {
        // The label shows the bin's start instant, read in UTC rather than the local zone.
        return dateFormat.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(binId * durationInMillis()), ZoneOffset.UTC));
    }

    static String secondDatePartExpression(String input, SQLDialect dialect) {
        if (dialect instanceof OracleSQLDialect) {
            return input;
        }
        return dialect.dateTrunc(input, DateRounding.SECOND);
    }
}
