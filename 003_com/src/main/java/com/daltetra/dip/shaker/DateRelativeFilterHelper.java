/*
 * Turns a relative date option into a concrete interval around a reference instant.
 * computeInterval builds start and end bounds from the option's flags. Each bound comes from
 * getDatePart, which truncates the instant to the chosen calendar unit and shifts it by whole
 * units. Ends are the following boundary minus one millisecond, so both bounds are inclusive.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.Interval;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInterval;
import com.google.refine.expr.functions.date.DateTrunc;

public class DateRelativeFilterHelper {
    public static ReadableInterval computeInterval(ChartFilter.DateFilterPart part, ChartFilter.DateRelativeOption option, ReadableInstant now) {
        ReadableInstant start = null, end = null;
        if (option.containsCurrentDatePart) {
            start = getDatePart(part, now, 0);
            if (option.isUntilNow)
                end = now;
            else
                end = getDatePart(part, now, 1).minusMillis(1);
        }
        // Last replaces any start set above but keeps an end already set. Alone, last=2 with now
        // in month M gives the start of M-2 to the end of M-1. With the current part also set, the
        // interval runs from M-2 through M.
        if (option.last > 0) {
            start = getDatePart(part, now, -option.last);
            if (end == null)
                end = getDatePart(part, now, 0).minusMillis(1);
        }
        // Next is ignored when isUntilNow is set; otherwise it always replaces the end and keeps
        // an earlier start.
        if (option.next > 0 && !option.isUntilNow) {
            if (start == null)
                start = getDatePart(part, now, 1);
            end = getDatePart(part, now, 1 + option.next).minusMillis(1);
        }

        // Reached when no flag gives both bounds, for example last and next both 0 without the
        // current part.
        if (start == null || end == null)
            throw new IllegalArgumentException("Unknown option: " + option);

        return new Interval(start, end);
    }

    private static DateTime getDatePart(ChartFilter.DateFilterPart part, ReadableInstant date, int offset) {
        switch(part) {
        case YEAR:
            return DateTrunc.truncate(date, DateTrunc.DateUnit.YEARS).plusYears(offset);
        case QUARTER_OF_YEAR:
            // An offset of n quarters moves 3n months from the quarter's start.
            return DateTrunc.truncate(date, DateTrunc.DateUnit.QUARTERS).plusMonths(offset * 3);
        case MONTH_OF_YEAR:
            return DateTrunc.truncate(date, DateTrunc.DateUnit.MONTHS).plusMonths(offset);
        case WEEK_OF_YEAR:
            return DateTrunc.truncate(date, DateTrunc.DateUnit.WEEKS).plusWeeks(offset);
        case DAY_OF_MONTH:
            return DateTrunc.truncate(date, DateTrunc.DateUnit.DAYS).plusDays(offset);
        case HOUR_OF_DAY:
            return DateTrunc.truncate(date, DateTrunc.DateUnit.HOURS).plusHours(offset);
        default:
            throw new IllegalArgumentException("Date part in not valid: " + part);
        }
    }
}
