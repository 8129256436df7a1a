/*
 * Implements datePart. call checks the arguments, maps the unit name to a DateUnit with parseUnit,
 * and turns the date into a temporal value with DateTrunc.asTemporal. It then builds one DateTime
 * and lets part pick the field. Values that carry an instant are viewed in the requested zone, UTC
 * by default. Zone-less date-times and plain dates are pinned to UTC, so their written fields come
 * back unchanged.
 */
package com.google.refine.expr.functions.date;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeConstants;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Locale;
import java.util.Properties;

/**
 * datePart(d, unit, [timezone]): a part of the date d, read in the given time zone (UTC by
 * default) when d has one.
 */
public class DatePart implements Function {

    /**
     * These are the units part can extract. parseUnit maps names onto them, part has a branch for
     * each, and TIME falls to part's default branch.
     */
    public enum DateUnit {
        YEAR, QUARTER_OF_YEAR, MONTH_OF_YEAR, WEEK_OF_YEAR, WEEK_OF_YEAR_ISO, DAY_OF_YEAR, DAY_OF_MONTH, DAY_OF_WEEK,
        HOUR_OF_DAY, MINUTE_OF_HOUR, SECOND_OF_MINUTE, MILLISECOND_OF_SECOND, UNIX_TIME, TIME
    }

    /**
     * A unit from its name, any case, spaces and underscores ignored: "years", "month",
     * "dayOfWeek", "weekday", "weekISO", "time" (milliseconds from epoch), "unixTime" (seconds)...
     */
    public static DateUnit parseUnit(String unit) {
        // Spaces, underscores and hyphens are removed after lowercasing, so 'Day_Of-Week', 'day of
        // week' and 'dayOfWeek' all become 'dayofweek' and reach the DAY_OF_WEEK case.
        String u = unit.trim().toLowerCase(Locale.ENGLISH).replaceAll("[ _-]", "");
        switch (u) {
        case "year": case "years":
            return DateUnit.YEAR;
        case "quarter": case "quarters": case "quarterofyear":
            return DateUnit.QUARTER_OF_YEAR;
        case "month": case "months": case "monthofyear":
            return DateUnit.MONTH_OF_YEAR;
        case "week": case "weeks": case "weekofyear":
            return DateUnit.WEEK_OF_YEAR;
        case "weekiso": case "isoweek": case "weekofyeariso":
            return DateUnit.WEEK_OF_YEAR_ISO;
        case "dayofyear":
            return DateUnit.DAY_OF_YEAR;
        case "day": case "days": case "dayofmonth":
            return DateUnit.DAY_OF_MONTH;
        case "weekday": case "dayofweek":
            return DateUnit.DAY_OF_WEEK;
        case "hour": case "hours": case "h": case "hourofday":
            return DateUnit.HOUR_OF_DAY;
        case "minute": case "minutes": case "min": case "minuteofhour":
            return DateUnit.MINUTE_OF_HOUR;
        case "second": case "seconds": case "s": case "sec": case "secondofminute":
            return DateUnit.SECOND_OF_MINUTE;
        case "millisecond": case "milliseconds": case "ms": case "millis": case "millisecondofsecond":
            return DateUnit.MILLISECOND_OF_SECOND;
        case "unixtime":
            return DateUnit.UNIX_TIME;
        case "time":
            return DateUnit.TIME;
        default:
            // call does not catch this exception, so an unknown unit reaches datePart's caller as
            // an exception rather than as an EvalError.
            throw new IllegalArgumentException("Unknown date part: " + unit);
        }
    }

    @Override
    public Object call(Properties bindings, Object[] args) {
        // The unit must be present and non-null; the time zone is the optional third argument.
        if (args.length < 2 || args.length > 3 || args[1] == null) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a date, a unit and an optional time zone");
        }
        // An error date is passed on and a null date gives null, both before the unit is parsed.
        // So datePart(null, 'bogus') returns null instead of throwing.
        if (ExpressionUtils.isError(args[0])) {
            return args[0];
        } else if (args[0] == null) {
            return null;
        }
        DateUnit unit = parseUnit(args[1].toString());
        // The branches below accept an instant, a date-time without a zone, or a plain date;
        // anything else becomes an EvalError.
        Object d = DateTrunc.asTemporal(args[0]);
        DateTime t;
        if (d instanceof ReadableInstant) {
            // Only a value with an instant is shifted into the zone argument. For example,
            // 2020-04-15T23:30Z with 'Europe/Paris' gives day 16 and hour 1. DateTimeZone.forID
            // throws on an unknown ID.
            DateTimeZone zone = args.length == 3 && args[2] != null ? DateTimeZone.forID(args[2].toString()) : DateTimeZone.UTC;
            t = new DateTime(((ReadableInstant) d).getMillis(), zone);
        } else if (d instanceof LocalDateTime) {
            // Zone-less values ignore the zone argument and are pinned to UTC, so their own fields
            // are read back as written: 10:20 stays hour 10.
            t = ((LocalDateTime) d).toDateTime(DateTimeZone.UTC);
        } else if (d instanceof LocalDate) {
            t = ((LocalDate) d).toDateTimeAtStartOfDay(DateTimeZone.UTC);
        } else {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a date, got " + args[0]);
        }
        return part(t, unit);
    }

    /**
     * Every unit yields a long, so callers always get the same numeric type.
     */
    private static long part(DateTime t, DateUnit unit) {
        switch (unit) {
        case YEAR: return t.getYear();
        // Months 1 to 3 give 1 and months 4 to 6 give 2; April is (4-1)/3+1 = 2.
        case QUARTER_OF_YEAR: return (t.getMonthOfYear() - 1) / 3 + 1;
        case MONTH_OF_YEAR: return t.getMonthOfYear();
        case WEEK_OF_YEAR: {
            // Weeks starting on Sunday, the first one holding January 1st.
            int jan1 = t.withDayOfYear(1).getDayOfWeek() % 7;
            // In 2020, January 1st is a Wednesday, so jan1 = 3. January 5th, day 5, gives
            // (4+3)/7+1 = 2, because the first Sunday starts week 2.
            return (t.getDayOfYear() - 1 + jan1) / 7 + 1;
        }
        // ISO weeks start on Monday and week 1 holds the first Thursday, so late-December days can
        // fall in week 1 and early-January days in week 52 or 53.
        case WEEK_OF_YEAR_ISO: return t.getWeekOfWeekyear();
        case DAY_OF_YEAR: return t.getDayOfYear();
        case DAY_OF_MONTH: return t.getDayOfMonth();
        // This remaps Joda's Monday=1..Sunday=7 to Sunday=1..Saturday=7: Monday becomes 2 and
        // Saturday (6) becomes 7.
        case DAY_OF_WEEK: return t.getDayOfWeek() == DateTimeConstants.SUNDAY ? 1 : t.getDayOfWeek() + 1;
        case HOUR_OF_DAY: return t.getHourOfDay();
        case MINUTE_OF_HOUR: return t.getMinuteOfHour();
        case SECOND_OF_MINUTE: return t.getSecondOfMinute();
        case MILLISECOND_OF_SECOND: return t.getMillisOfSecond();
        // floorDiv rounds toward negative infinity, so -1500 ms before the epoch gives -2 seconds,
        // where plain division would give -1.
        case UNIX_TIME: return Math.floorDiv(t.getMillis(), 1000L);
        // Only TIME reaches this default, which returns the epoch milliseconds.
        default: return t.getMillis();
        }
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.DatePart.DOCUMENTATION",
                "Returns a part of the date <code>d</code>: years, quarter, month, week, weekISO, dayOfYear, day, dayOfWeek (1 for Sunday), hours, minutes, seconds, milliseconds, unixTime (seconds from epoch) or time (milliseconds from epoch).")
                .withParams("date d, string unit, [string timezone]")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.DATE", "Date functions")
                .withExample(Example.with("\"2020-04-15T10:20:30Z\"", "\"month\"").returns("4"));
    }
}
