/*
 * Turns a GREL value into text, optionally using a format pattern given as the second argument.
 * call picks one formatter for each input type. Date and Calendar values use java.text formatting,
 * Joda DateTime uses Joda formatting, and every other value uses toString. The shared base class
 * decides between the pattern and the default, so all types check the pattern argument in the same
 * way. A missing or null value gives null.
 */
package com.google.refine.expr.functions;

import com.daltetra.dip.shaker.DateTimeFormatterFix;
import com.daltetra.dss.shadelib.com.google.common.base.Optional;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class ToString implements Function {

    @Override
    public String call(Properties bindings, Object[] args) {
        if (args.length == 0) {
            return null;
        }

        Object o1 = args[0];

        if (o1 == null) {
            return null;
        } else {
            final ToStringFormatter formatter;
            if (o1 instanceof Date) {
                formatter = new DateToStringFormatter((Date) o1);
            } else if (o1 instanceof Calendar) {
                formatter = new DateToStringFormatter(((Calendar) o1).getTime());
            } else if (o1 instanceof DateTime) {
                formatter = new DateTimeToStringFormatter((DateTime) o1);
            } else {
                formatter = new OtherToStringFormatter(o1);
            }
            return formatter.format(args);
        }
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "GREL.FUNCTION.ToString.DOCUMENTATION",
                "Returns <code>o</code> converted to a string."
        ).withParams("o, [string format]").withReturns("string").withCategory(
                "GREL.FUNCTIONS.CATEGORY.STRING",
                "String functions"
        ).withExample(
                Example.with("5").returns("\"5\"")
        );
    }
    
    /**
     * format reads the optional pattern from args and then calls one of the two abstract methods.
     * Each subclass implements these for the value type it wraps.
     */
    private static abstract class ToStringFormatter {

        protected abstract String formatWithDefaultPattern();

        protected abstract String formatWithPattern(String pattern);

        String format(final Object[] args) {
            final Optional<String> pattern = getPattern(args);
            if (pattern.isPresent()) {
                return formatWithPattern(pattern.get());
            } else {
                return formatWithDefaultPattern();
            }
        }

        private Optional<String> getPattern(final Object[] args) {
            // A pattern is used only when exactly two arguments are given. With three or more
            // arguments, the second argument is ignored and the default format applies. A second
            // argument that is not a String, including null, throws IllegalArgumentException
            // instead of returning an error value.
            if (args.length == 2) {
                final Object o2 = args[1];
                if (o2 instanceof String) {
                    return Optional.of((String) o2);
                } else {
                    throw new IllegalArgumentException(String.format(
                            "Invalid format %s. Expecting a string but got: %s", o2, o2 == null ? "null" : o2.getClass().getSimpleName()
                    ));
                }
            } else {
                return Optional.absent();
            }
        }
    }
    
    private static class DateToStringFormatter extends ToStringFormatter {

        private final Date dateToFormat;

        private DateToStringFormatter(Date dateToFormat) {
            this.dateToFormat = dateToFormat;
        }

        @Override
        protected String formatWithDefaultPattern() {
            // Uses the default java.text date style for the default locale. This style shows only
            // the date, so the time of day is dropped.
            return DateFormat.getDateInstance() .format(dateToFormat);
        }

        @Override
        protected String formatWithPattern(String pattern) {
            // Builds a new SimpleDateFormat on each call. A malformed pattern throws
            // IllegalArgumentException.
            return new SimpleDateFormat(pattern).format(dateToFormat);
        }
    }

    private static class DateTimeToStringFormatter extends ToStringFormatter {

        private final DateTime dateTimeToFormat;

        private DateTimeToStringFormatter(DateTime dateTimeToFormat) {
            this.dateTimeToFormat = dateTimeToFormat;
        }

        @Override
        protected String formatWithDefaultPattern() {
            // The cast selects the DateTimeFormatter overload, because a bare null would be
            // ambiguous with toString(String). Joda treats a null formatter as plain toString,
            // which gives ISO-8601 text such as 2020-04-15T00:00:00.000Z.
            return dateTimeToFormat.toString((DateTimeFormatter) null);
        }

        @Override
        protected String formatWithPattern(String pattern) {
            return DateTimeFormatterFix.forPattern(pattern).print(dateTimeToFormat);
        }
    }

    private static class OtherToStringFormatter extends ToStringFormatter {

        private final Object objectToFormat;

        private OtherToStringFormatter(Object objectToFormat) {
            this.objectToFormat = objectToFormat;
        }

        @Override
        protected String formatWithDefaultPattern() {
            return objectToFormat.toString();
        }

        @Override
        protected String formatWithPattern(String pattern) {
            // The pattern is accepted but ignored, so toString(5, "0.00") still returns "5".
            return objectToFormat.toString();
        }
    }
}
