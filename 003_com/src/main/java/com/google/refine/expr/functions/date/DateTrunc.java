/*
 * Truncates a date to the start of the year, quarter, month, ISO week, day, hour, minute or second
 * that contains it. DateUnit reads the unit name, and truncate floors an instant in that instant's
 * own zone. call turns the date argument into a temporal with asTemporal, which Diff and Inc also
 * use, and then picks a path by kind. An instant keeps its zone. A LocalDateTime is truncated in
 * UTC and returned without a zone. A LocalDate is returned unchanged for units below the day.
 */
package com.google.refine.expr.functions.date;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * trunc(d, unit): the date d truncated to the start of its year, quarter, month, week (Monday),
 * day, hour, minute or second. A date keeps its zone; dates without zone or time stay so.
 */
public class DateTrunc implements Function {

    public enum DateUnit {
        YEARS, QUARTERS, MONTHS, WEEKS, DAYS, HOURS, MINUTES, SECONDS;

        /**
         * A unit from its name, singular or plural, any case: "days", "Day", "h", "min"...
         */
        public static DateUnit parse(String unit) {
            // The unit is matched by prefix after trimming and lowercasing, so "Years", "yr" and
            // "y" all give YEARS. Months and minutes both start with "m", so a bare "m" matches
            // neither and throws. Locale.ENGLISH keeps the lowercasing independent of the default
            // locale.
            String u = unit.trim().toLowerCase(Locale.ENGLISH);
            if (u.startsWith("y")) {
                return YEARS;
            } else if (u.startsWith("q")) {
                return QUARTERS;
            } else if (u.startsWith("mon")) {
                return MONTHS;
            } else if (u.startsWith("w")) {
                return WEEKS;
            } else if (u.startsWith("d")) {
                return DAYS;
            } else if (u.startsWith("h")) {
                return HOURS;
            } else if (u.startsWith("min")) {
                return MINUTES;
            } else if (u.startsWith("s")) {
                return SECONDS;
            }
            // The exception is not caught in call, so it leaves call as it is.
            throw new IllegalArgumentException("Unknown date unit: " + unit);
        }

        /**
         * call uses this to return a LocalDate unchanged, since a date without time has nothing to
         * truncate below the day.
         */
        boolean isBelowDay() {
            return this == HOURS || this == MINUTES || this == SECONDS;
        }
    }

    /**
     * The instant truncated in its own zone.
     */
    public static DateTime truncate(ReadableInstant instant, DateUnit unit) {
        // Rebuilding a DateTime in the instant's own zone makes each floor happen in local time.
        // For example, 2020-04-15T10:20:30+02:00 floored to MONTHS gives 2020-04-01T00:00+02:00,
        // not midnight UTC.
        DateTime d = new DateTime(instant.getMillis(), instant.getZone());
        switch (unit) {
        case YEARS:
            return d.year().roundFloorCopy();
        case QUARTERS:
            // The month is first moved to the first month of its quarter and then floored. For
            // month 5: (4 / 3) * 3 + 1 = 4, so April 1. For month 12: (11 / 3) * 3 + 1 = 10, so
            // October 1.
            return d.withMonthOfYear(((d.getMonthOfYear() - 1) / 3) * 3 + 1).monthOfYear().roundFloorCopy();
        case MONTHS:
            return d.monthOfYear().roundFloorCopy();
        case WEEKS:
            // The week is floored with Joda's ISO week fields, so it starts on Monday. Near the
            // new year this can land in the previous calendar year.
            return d.weekOfWeekyear().roundFloorCopy();
        case DAYS:
            // withTimeAtStartOfDay gives the first valid instant of the day in the zone, which
            // still works on a day where midnight falls in a DST gap.
            return d.withTimeAtStartOfDay();
        case HOURS:
            return d.hourOfDay().roundFloorCopy();
        case MINUTES:
            return d.minuteOfHour().roundFloorCopy();
        default:
            // Only SECONDS reaches here. It drops the milliseconds.
            return d.secondOfMinute().roundFloorCopy();
        }
    }

    @Override
    public Object call(Properties bindings, Object[] args) {
        // The argument count and the unit are checked before the date, so an error value in the
        // date with no unit gives this message and not the error.
        if (args.length != 2 || args[1] == null) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a date and a unit");
        }
        // An error in the date passes through unchanged, and a null date gives null.
        if (ExpressionUtils.isError(args[0])) {
            return args[0];
        } else if (args[0] == null) {
            return null;
        }
        // The unit is parsed before the date is read, so an unknown unit throws even when the date
        // is not readable.
        DateUnit unit = DateUnit.parse(args[1].toString());
        Object d = asTemporal(args[0]);
        if (d instanceof ReadableInstant) {
            return truncate((ReadableInstant) d, unit);
        } else if (d instanceof LocalDateTime) {
            // The LocalDateTime is read as UTC, truncated and converted back. UTC has no DST, so
            // the wall-clock fields are kept exactly.
            return truncate(((LocalDateTime) d).toDateTime(DateTimeZone.UTC), unit).toLocalDateTime();
        } else if (d instanceof LocalDate) {
            // For example, 2020-05-20 with QUARTERS gives 2020-04-01, while with HOURS it is
            // returned as is.
            return unit.isBelowDay() ? d : truncate(((LocalDate) d).toDateTimeAtStartOfDay(DateTimeZone.UTC), unit).toLocalDate();
        }
        // This covers any other value that asTemporal returns for the argument.
        return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a date, got " + args[0]);
    }

    /**
     * A date of any kind, or a text read as one; the value itself when it is neither.
     */
    static Object asTemporal(Object o) {
        // A Date is read as an instant in UTC. A Calendar keeps its own time zone. A String is
        // handed to DKUFormulaUtils, and call checks the kind of its result.
        if (o instanceof Date) {
            return new DateTime(((Date) o).getTime(), DateTimeZone.UTC);
        } else if (o instanceof Calendar) {
            return new DateTime(((Calendar) o).getTimeInMillis(), DateTimeZone.forTimeZone(((Calendar) o).getTimeZone()));
        } else if (o instanceof String) {
            return new DKUFormulaUtils().asTemporal((String) o);
        }
        return o;
    }

    @Override
    public Documentation getDocumentation() {
        // The example truncates 2020-04-15T10:20:30Z to the month, which gives the first of April
        // at midnight UTC.
        return new Documentation("GREL.FUNCTION.DateTrunc.DOCUMENTATION",
                "Returns the date <code>d</code> truncated to the start of its year, quarter, month, week, day, hour, minute or second.")
                .withParams("date d, string unit")
                .withReturns("date")
                .withCategory("GREL.FUNCTIONS.CATEGORY.DATE", "Date functions")
                .withExample(Example.with("\"2020-04-15T10:20:30Z\"", "\"month\"").returns("2020-04-01T00:00:00.000Z"));
    }
}
