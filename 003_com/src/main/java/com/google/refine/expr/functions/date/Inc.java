/*
 * Moves a date forward or back by n units and keeps the date's kind. The date argument goes
 * through DateTrunc.asTemporal, and a switch per kind applies the shift with Joda's plus methods.
 * A quarter is three months. A LocalDate has no time, so units below the day return it unchanged.
 */
package com.google.refine.expr.functions.date;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.date.DateTrunc.DateUnit;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * inc(d, n, unit): the date d moved by n units. A date without time is left as is by units below
 * the day.
 */
public class Inc implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // n must already be a Number, so a numeric text such as "2" is rejected here.
        if (args.length != 3 || !(args[1] instanceof Number) || args[2] == null) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a date, a number and a unit");
        }
        if (ExpressionUtils.isError(args[0])) {
            return args[0];
        } else if (args[0] == null) {
            return null;
        }
        // A fractional n is truncated toward zero, so 1.9 days moves by 1 day.
        int n = ((Number) args[1]).intValue();
        DateUnit unit = DateUnit.parse(args[2].toString());
        Object d = DateTrunc.asTemporal(args[0]);
        // Only a DateTime goes here, and it keeps its zone. Month-based shifts clamp the day to
        // the target month, so 2020-01-31 plus 1 month gives 2020-02-29.
        if (d instanceof DateTime) {
            DateTime t = (DateTime) d;
            switch (unit) {
            case YEARS: return t.plusYears(n);
            // For example, n = 2 quarters becomes plusMonths(6).
            case QUARTERS: return t.plusMonths(3 * n);
            case MONTHS: return t.plusMonths(n);
            case WEEKS: return t.plusWeeks(n);
            case DAYS: return t.plusDays(n);
            case HOURS: return t.plusHours(n);
            case MINUTES: return t.plusMinutes(n);
            default: return t.plusSeconds(n);
            }
        } else if (d instanceof LocalDateTime) {
            LocalDateTime t = (LocalDateTime) d;
            switch (unit) {
            case YEARS: return t.plusYears(n);
            case QUARTERS: return t.plusMonths(3 * n);
            case MONTHS: return t.plusMonths(n);
            case WEEKS: return t.plusWeeks(n);
            case DAYS: return t.plusDays(n);
            case HOURS: return t.plusHours(n);
            case MINUTES: return t.plusMinutes(n);
            default: return t.plusSeconds(n);
            }
        } else if (d instanceof LocalDate) {
            LocalDate t = (LocalDate) d;
            switch (unit) {
            case YEARS: return t.plusYears(n);
            case QUARTERS: return t.plusMonths(3 * n);
            case MONTHS: return t.plusMonths(n);
            case WEEKS: return t.plusWeeks(n);
            case DAYS: return t.plusDays(n);
            // HOURS, MINUTES and SECONDS cannot change a date without time, so the value is
            // returned as is.
            default: return t;
            }
        }
        // This covers any other value, including an instant that is not a DateTime.
        return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a date, got " + args[0]);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Inc.DOCUMENTATION",
                "Returns the date <code>d</code> changed by <code>n</code> units: years, quarters, months, weeks, days, hours, minutes or seconds.")
                .withParams("date d, number n, string unit")
                .withReturns("date")
                .withCategory("GREL.FUNCTIONS.CATEGORY.DATE", "Date functions")
                .withExample(Example.with("\"2020-04-15T00:00:00Z\"", "2", "\"days\"").returns("2020-04-17T00:00:00.000Z"));
    }
}
