/*
 * Converts a GREL value to a date. Date values pass through unchanged, and Calendar values are
 * unwrapped with getTime. Long and non-empty String values are turned into text and parsed. When
 * extra arguments are given, each String one is tried in order as a format; otherwise the text
 * goes to formulaUtils.asDate with the current bindings. A successful parse yields a Joda
 * DateTime, so the result type depends on the input type, and every failure comes back as an
 * EvalError instead of being thrown.
 */
package com.google.refine.expr.functions;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;
import com.google.refine.grel.GrelControlFunctionRegistry;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class AsDate implements Function {

    /**
     * Helper used only for the parse without formats. Each function instance holds its own helper.
     */
    DKUFormulaUtils formulaUtils = new DKUFormulaUtils();

    /**
     * Parses in UTC so that text without an offset is read as UTC. For example, "2020-04-15" with
     * "yyyy-MM-dd" gives 2020-04-15T00:00:00.000Z. An invalid pattern and text that does not match
     * both raise IllegalArgumentException. That exception is mapped to null so the caller can go
     * on to the next format.
     */
    private DateTime parseDate(String date, String format) {
        try {
            //parse as UTC to avoid implicit timezone conversion
            DateTimeFormatter formatter = DateTimeFormat.forPattern(format).withZone(DateTimeZone.UTC);
            return formatter.parseDateTime(date);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length == 0 || args[0] == null) {
            return new EvalError(GrelControlFunctionRegistry.getInstance().getFunctionName(this) + " requires at least an argument");
        } else if (args[0] instanceof Date) {
            return args[0];
        } else if (args[0] instanceof Calendar) {
            return ((Calendar) args[0]).getTime();
        } else {
            String strDate;
            // A Long is turned into its decimal text so that a format can match it, for example
            // 20200415 against "yyyyMMdd". Other numeric types, such as Integer or Double, fall
            // through to the "Not a String" error below.
            if (args[0] instanceof Long) {
                strDate = ((Long) args[0]).toString();
            } else if (args[0] instanceof String) {
                strDate = (String) args[0];
                if (strDate.isEmpty()) {
                    return new EvalError("Empty string (in " + GrelControlFunctionRegistry.getInstance().getFunctionName(this) + ")");
                }
            } else {
                return new EvalError("Not a String - cannot parse to date");
            }
            // with more than one argument, the extra arguments are candidate formats
            if (args.length >= 2) {
                //look into each format
                for (int i = 1; i < args.length; i++) {
                    // Format arguments that are not Strings are skipped silently. The first format
                    // that parses wins, so earlier formats take precedence over later ones.
                    if (args[i] instanceof String) {
                        DateTime date = parseDate(strDate, (String) args[i]);
                        if (date != null) {
                            return date;
                        }
                    }
                }
            } else {
                // A null result means the helper could not read the text. It then falls through to
                // the same error as a format list where nothing matched.
                DateTime date = formulaUtils.asDate(strDate, bindings);
                if (date != null) {
                    return date;
                }
            }
            return new EvalError("Unable to parse as date: " + args[0]);
        }
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "GREL.FUNCTION.AsDate.DOCUMENTATION",
                "Returns <code>o</code> converted to a date. If you don't give a format, ISO-8601 is used. You can give an ordered list of possible formats using this syntax: <a href=\"https://docs.oracle.com/javase/8/docs/api/java/text/SimpleDateFormat.html\" target=\"dss_formula\">SimpleDateFormat</a>.")
                .withParams("o, [format1 ...]").withReturns("date").withCategory(
                        "GREL.FUNCTIONS.CATEGORY.DATE",
                        "Date functions"
                ).withExample(
                        Example.with(
                                "\"2020-04-15\"",
                                "\"yyyy-MM-dd\""
                        ).returns("2020-04-15T00:00:00.000Z")
                );
    }

}
