/*
 * Returns the mean of the numeric values. It takes the arguments themselves, or the elements of a
 * single array argument as Extremum.values picks them. Nulls are skipped, texts are parsed as
 * numbers, and the first error or non-number stops the loop.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * The mean of the numbers among the arguments, or among the elements of a single array argument;
 * nulls are skipped, and with no number the result is null.
 */
public class Avg implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // With no arguments it gives an error, while arguments that are all null give null at the
        // end.
        if (args.length == 0) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects at least one argument");
        }
        double sum = 0;
        int count = 0;
        // An error value among the inputs is returned at once, ahead of any later bad value.
        for (Object v : Extremum.values(args)) {
            if (ExpressionUtils.isError(v)) {
                return v;
            } else if (v == null) {
                continue;
            }
            // A non-Number is passed to parseNumber as text, and it counts only if that returns a
            // Number.
            Object n = v instanceof Number ? v : ExpressionUtils.parseNumber(v.toString());
            if (!(n instanceof Number)) {
                return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects numbers, got " + v);
            }
            sum += ((Number) n).doubleValue();
            count++;
        }
        // The sum is divided as a double, so avg(1, 2) gives 1.5. When every value was null, count
        // is 0 and the result is null.
        return count == 0 ? null : sum / count;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Avg.DOCUMENTATION", "Returns the average of the arguments.")
                .withParams("a, b ...")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
