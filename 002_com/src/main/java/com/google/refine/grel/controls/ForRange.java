/*
 * Evaluates three numeric bounds, then walks from the start towards the end, which is excluded, by
 * the step. At each number it evaluates the body with that number bound to a local name and
 * collects the results into an array. Long arithmetic is used unless any bound is a Double, in
 * which case all three are read as doubles. A zero step, or one pointing away from the end, is
 * reported as an error before any body evaluation.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * forRange(from, to, step, v, e): the values of e with v bound to from, from + step, ... up to to,
 * excluded.
 */
public class ForRange extends LocalVariableControl {

    public ForRange() {
        // Five arguments. Position 3 is the loop variable name.
        super(5, 3);
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        Object[] bounds = new Object[3];
        // Bounds are checked in order, so the first error or non-number stops the later bounds
        // from being evaluated.
        for (int i = 0; i < 3; i++) {
            bounds[i] = args[i].evaluate(bindings);
            if (ExpressionUtils.isError(bounds[i])) {
                return bounds[i];
            } else if (!(bounds[i] instanceof Number)) {
                return new EvalError("forRange expects numbers as its first three arguments");
            }
        }
        String name = name(args[3]);
        List<Object> results = new ArrayList<>();
        // A single Double among the bounds selects the double path. For example, forRange(0, 1,
        // 0.25, ...) binds 0.0, 0.25, 0.5 and 0.75.
        boolean integral = !(bounds[0] instanceof Double || bounds[1] instanceof Double || bounds[2] instanceof Double);
        if (integral) {
            long from = ((Number) bounds[0]).longValue();
            long to = ((Number) bounds[1]).longValue();
            long step = ((Number) bounds[2]).longValue();
            // The step must move from the start towards the end. With from 0, to 6 and step 2 the
            // check passes; with from 6, to 0 and step 2 it fails. When from equals to the check
            // passes, but the loop test is false at once, so the result is an empty array.
            if (step == 0 || (step > 0 ? from > to : from < to)) {
                return new EvalError("forRange step must lead from the start to the end");
            }
            // The direction of the comparison follows the sign of step. For 0, 6, 2 the variable
            // takes 0, 2 and 4, so v * 10 gives [0,20,40].
            for (long v = from; step > 0 ? v < to : v > to; v += step) {
                results.add(evaluateWith(bindings, args[4], name, v));
            }
        } else {
            double from = ((Number) bounds[0]).doubleValue();
            double to = ((Number) bounds[1]).doubleValue();
            double step = ((Number) bounds[2]).doubleValue();
            // NaN is refused explicitly because it is neither above nor below zero and would
            // otherwise fall through to the descending check.
            if (step == 0 || Double.isNaN(step) || (step > 0 ? from > to : from < to)) {
                return new EvalError("forRange step must lead from the start to the end");
            }
            // Each value is a running sum of the step, so with fractional steps the number of
            // iterations follows the rounded floating-point sums.
            for (double v = from; step > 0 ? v < to : v > to; v += step) {
                results.add(evaluateWith(bindings, args[4], name, v));
            }
        }
        // The list is returned as an Object array.
        return results.toArray();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ForRange.DOCUMENTATION",
                "Iterates over the numbers from <code>from</code> (included) to <code>to</code> (excluded) by <code>step</code>, binds each to variable name <code>v</code>, evaluates expression <code>e</code>, and pushes the result onto the result array.")
                .withParams("number from, number to, number step, variable v, expression e")
                .withReturns("GREL.FUNCTIONS.RETURNS.ARRAY", "array")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                .withExample(Example.with("0", "6", "2", "v", "v * 10").returns("[0,20,40]"));
    }
}
