/*
 * Counts the whole number of units from d2 to d1 as a signed long. Both arguments go through
 * DateTrunc.asTemporal and then to a UTC DateTime. Years, quarters and months are counted in
 * calendar months with Joda's Months. Weeks and smaller units divide the millisecond difference by
 * a fixed length. Both kinds of count truncate toward zero.
 */
package com.google.refine.expr.functions.date;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.Months;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.date.DateTrunc.DateUnit;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * diff(d1, d2, unit): the whole number of units from d2 to d1 (negative when d1 is before d2), as
 * the date filter conditions write it (diff(val('col'), asDate(...), 'seconds') >= 0). The unit
 * defaults to days. Dates without zone are read in UTC.
 */
public class Diff implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // The unit is optional, but a unit passed explicitly as null is an error rather than the
        // default.
        if (args.length < 2 || args.length > 3 || (args.length == 3 && args[2] == null)) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects two dates and a unit");
        }
        // Errors are checked in argument order, so an error in d1 is returned ahead of one in d2.
        if (ExpressionUtils.isError(args[0])) {
            return args[0];
        } else if (ExpressionUtils.isError(args[1])) {
            return args[1];
        } else if (args[0] == null || args[1] == null) {
            return null;
        }
        // asDateTime gives null when asTemporal did not produce a date, and that is reported below
        // as an error naming both inputs.
        DateTime d1 = asDateTime(DateTrunc.asTemporal(args[0]));
        DateTime d2 = asDateTime(DateTrunc.asTemporal(args[1]));
        if (d1 == null || d2 == null) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects two dates, got " + args[0] + " and " + args[1]);
        }
        DateUnit unit = DateUnit.parse(args.length == 3 ? args[2].toString() : "days");
        // With both sides in UTC, a day is always 24 hours. Java's long division truncates toward
        // zero, so -36 hours counts as -1 day.
        long millis = d1.getMillis() - d2.getMillis();
        switch (unit) {
        // For example, from d2 = 2020-01-15 to d1 = 2021-04-14 there are 14 whole months, because
        // April 14 is before the 15th. That gives 1 year, 4 quarters or 14 months.
        case YEARS: return (long) Months.monthsBetween(d2, d1).getMonths() / 12;
        case QUARTERS: return (long) Months.monthsBetween(d2, d1).getMonths() / 3;
        case MONTHS: return (long) Months.monthsBetween(d2, d1).getMonths();
        case WEEKS: return millis / (7L * 24 * 3600 * 1000);
        case DAYS: return millis / (24L * 3600 * 1000);
        case HOURS: return millis / (3600L * 1000);
        case MINUTES: return millis / (60L * 1000);
        default: return millis / 1000L;
        }
    }

    /**
     * An instant keeps its millis but moves to UTC. A LocalDateTime is read as UTC, and a
     * LocalDate becomes midnight UTC. Any other value gives null.
     */
    private static DateTime asDateTime(Object d) {
        if (d instanceof ReadableInstant) {
            return new DateTime(((ReadableInstant) d).getMillis(), DateTimeZone.UTC);
        } else if (d instanceof LocalDateTime) {
            return ((LocalDateTime) d).toDateTime(DateTimeZone.UTC);
        } else if (d instanceof LocalDate) {
            return ((LocalDate) d).toDateTimeAtStartOfDay(DateTimeZone.UTC);
        }
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Diff.DOCUMENTATION",
                "Returns the whole number of units from the date <code>d2</code> to <code>d1</code>: years, quarters, months, weeks, days (the default), hours, minutes or seconds.")
                .withParams("date d1, date d2, string unit")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.DATE", "Date functions");
    }
}
