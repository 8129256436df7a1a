/*
 * Converts a formula value to a number: numbers, null and errors pass through, booleans map to 0
 * or 1, and any other value is parsed from its text.
 */
package com.google.refine.expr.functions;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * toNumber(o): a number as is, a text parsed as an integer or a decimal number.
 */
public class ToNumber implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects one argument");
        }
        Object o = args[0];
        // Errors are returned as they are, so they keep propagating through the formula.
        if (o == null || o instanceof Number || ExpressionUtils.isError(o)) {
            return o;
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1L : 0L;
        }
        String s = o.toString();
        // Blank or whitespace-only text means no value, so it yields null rather than an error.
        if (s.trim().isEmpty()) {
            return null;
        }
        // parseNumber tries an integer first: "12" gives the Long 12, "12.5" the Double 12.5, and
        // "abc" an EvalError quoting the text.
        Number n = ExpressionUtils.parseNumber(s);
        return n != null ? n : new EvalError("Cannot parse to number: " + s);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ToNumber.DOCUMENTATION", "Returns <code>o</code> converted to a number.")
                .withParams("o")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions")
                .withExample(Example.with("\"12.5\"").returns("12.5"));
    }
}
