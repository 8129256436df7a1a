/*
 * Timeline binner whose bin id is the UTC year itself, so ids grow without a fixed count. The
 * column is not truncated in SQL; instead the dialect extracts the year directly.
 * getBinIdFromSqlValue takes that year as the bin id without the parent's seconds conversion.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.chrono.GJChronology;

public class YearTimelineBinner extends AbstractTimelineBinner {

    @Override
    public long getBinId(long timestamp) {
        return new DateTime(timestamp, GJChronology.getInstanceUTC()).getYear();
    }

    @Override
    public long getBinStartTimestamp(long binId) {
        // Starts from the epoch instant and replaces only the year, which gives 1 January of that
        // year at midnight UTC; the inherited end is the next year's start minus 1 ms.
        return new DateTime(0L, GJChronology.getInstanceUTC()).withYear((int)binId).getMillis();
    }

    @Override
    public String getLabel(long binId) {
        return String.valueOf(binId);
    }

    @Override
    public long getBinIdFromSqlValue(long sqlValue) {
        return (int)sqlValue;
    }

    /**
     * Not reached, because the overridden datePartExpression does not truncate and so never asks
     * for a rounding.
     */
    @Override
    DateRounding dateRounding() {
        throw new IllegalStateException("This method should never be called. Year behaves as 'group' types rather than 'timelines'.");
    }

    @Override
    String datePartExpression(String input, SQLDialect dialect) {
        return input;
    }

    @Override
    DatePart datePart() {
        return DatePart.YEAR;
    }

    /**
     * As with grouped binners, materialization is needed only when the bins are not in natural
     * order.
     */
    @Override
    public boolean requireMaterializationForSqlEngine(boolean naturallyOrdered) {
        return !naturallyOrdered;
    }
}
