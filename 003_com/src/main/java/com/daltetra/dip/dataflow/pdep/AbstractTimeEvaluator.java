/*
 * Shared helpers for time-partition dependency evaluators. They turn a partition id into a
 * calendar cut down to its day or month, and turn a calendar back into a partition value for a
 * given time dimension. Subclasses anchor on the target with getDayLevelCalendar or
 * getMonthLevelCalendar and walk the calendar. They skip instants found in the blacklist and emit
 * values through getValueFromCalendar. That method asserts the calendar is in UTC, so walked
 * calendars should come from the same UTC helper used here.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for time-based partitions dependencies
 */
public abstract class AbstractTimeEvaluator extends DimensionDependencyEvaluator {
    /**
     * Set of instants to exclude. Matching is exact Date equality, so against the day-level
     * calendars built here an entry only matches if it is that day's midnight to the millisecond.
     */
    protected Set<Date> blacklist;

    AbstractTimeEvaluator(Set<Date> blacklist) {
        this.blacklist = blacklist;
    }

    /**
     * Requires a non-null blacklist, since the set given to the constructor is used as is.
     */
    protected boolean isBlacklisted(Date d) {
        return blacklist.contains(d);
    }

    /**
     * Compares only the YEAR and MONTH fields, so the same month in different years counts as
     * different. Both calendars should share a time zone for their fields to agree.
     */
    protected static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    protected static Date parseyyyyMMDDHH(TimeDimensionValue tdv) {
        return parseyyyyMMDDHH(tdv.id());
    }
    protected static Date parseyyyyMMDD(TimeDimensionValue tdv) {
        return parseyyyyMMDD(tdv.id());
    }
    protected static Date parseyyyyMM(TimeDimensionValue tdv) {
        return parseyyyyMM(tdv.id());
    }
    protected static Date parseyyyy(TimeDimensionValue tdv) {
        return parseyyyy(tdv.id());
    }

    /**
     * Non-lenient parsing rejects out-of-range fields, such as month 13 or hour 24, instead of
     * rolling them into the next year or day.
     */
    protected static Date parseyyyyMMDDHH(String tdvValue) {
        SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd-HH");
        sdf.setLenient(false);
        try {
            return sdf.parse(tdvValue);
        } catch (ParseException e) {
            // A bad id raises Error rather than an exception, so callers catching Exception will
            // not intercept it. Ids are expected to already match the dimension's period.
            throw new Error("The impossible happened : invalid partition id", e);
        }
    }

    protected static Date parseyyyyMMDD(String tdvValue) {
        SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");
        sdf.setLenient(false);
        try {
            return sdf.parse(tdvValue);
        } catch (ParseException e) {
            throw new Error("The impossible happened : invalid partition id", e);
        }
    }

    protected static Date parseyyyyMM(String tdvValue) {
        SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM");
        sdf.setLenient(false);
        try {
            return sdf.parse(tdvValue);
        } catch (ParseException e) {
            throw new Error("The impossible happened : invalid partition id", e);
        }
    }

    protected static Date parseyyyy(String tdvValue) {
        SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy");
        sdf.setLenient(false);
        try {
            return sdf.parse(tdvValue);
        } catch (ParseException e) {
            throw new Error("The impossible happened : invalid partition id", e);
        }
    }

    /**
     * Returns a calendar set at beginning of the day mentioned by the target
     */
    public Calendar getDayLevelCalendar(DimensionValue target) {
        // Accepts day- and hour-level targets. An hourly id of the form yyyy-MM-dd-HH, say hour
        // 17, is parsed to that hour and then cut back below to midnight of the same day.
        Preconditions.checkArgument(target instanceof TimeDimensionValue, "Partitioning dimension is not a time dimension");
        Calendar cal = DKUtils.getUTCCalendar();

        TimeDimensionValue ttarget = (TimeDimensionValue) target;
        // Month and year partitions have no single day to anchor on, so they are rejected.
        switch (ttarget.getDimension().mappedPeriod) {
        case DAY:
            cal.setTime(parseyyyyMMDD(ttarget));
            break;
        case HOUR:
            cal.setTime(parseyyyyMMDDHH(ttarget));
            break;
        case MONTH:
            throw new IllegalArgumentException("Cannot compute dependency of type " + getClass().getName() + " on a month-level partitioning");
        case YEAR:
            throw new IllegalArgumentException("Cannot compute dependency of type " + getClass().getName() + " on a year-level partitioning");
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Start of the current day in the calendar returned by getUTCCalendar. It is the clock-based
     * counterpart of getDayLevelCalendar.
     */
    public Calendar getDayLevelCalendarNOW() {
        Calendar cal = DKUtils.getUTCCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Like getDayLevelCalendar, but it also accepts month targets (pattern yyyy-MM) and then moves
     * to day 1 at midnight. Any day or hour of a month therefore maps to that month's first
     * instant; year targets are rejected.
     */
    public Calendar getMonthLevelCalendar(DimensionValue target) {
        Preconditions.checkArgument(target instanceof TimeDimensionValue, "Partitioning dimension is not a time dimension");
        Calendar cal = DKUtils.getUTCCalendar();

        TimeDimensionValue ttarget = (TimeDimensionValue) target;
        switch (ttarget.getDimension().mappedPeriod) {
        case DAY:
            cal.setTime(parseyyyyMMDD(ttarget));
            break;
        case HOUR:
            cal.setTime(parseyyyyMMDDHH(ttarget));
            break;
        case MONTH:
            cal.setTime(parseyyyyMM(ttarget));
            break;
        case YEAR:
            throw new IllegalArgumentException("Cannot compute dependency of type " + getClass().getName() + " on a year-level partitioning");
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }



    /**
     * Builds the value for dim from only the fields its period needs. Calendar.MONTH is
     * zero-based, hence the +1: field value 11 becomes month 12. For an HOUR dimension fed a
     * day-level calendar, the hour is 0, giving the first hour of that day.
     */
    public static TimeDimensionValue getValueFromCalendar(Calendar cal, TimeDimension dim) {
        assert cal.getTimeZone().getID().equals("UTC");
        switch (dim.mappedPeriod) {
        case DAY:
            return new TimeDimensionValue(dim, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
        case HOUR:
            return new TimeDimensionValue(dim, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY));
        case MONTH:
            return new TimeDimensionValue(dim, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
        case YEAR:
            return new TimeDimensionValue(dim, cal.get(Calendar.YEAR));
        default:
            throw new Error("unreachable");
        }
    }

    /**
     * Logger shared by all time evaluators through the static field.
     */
    protected static Logger logger = Logger.getLogger("dku.pdep.time");
}
