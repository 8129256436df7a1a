/*
 * Implements a GREL function that adds the elements of one Java array or Iterable in a single
 * pass. It keeps a long total and a double total side by side, then returns the long unless a
 * Double or Float element was seen.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * sum(a): the sum of the numbers of the array a; null elements are skipped. Any other argument
 * throws IllegalArgumentException, which lets the aggregation sum take over.
 */
public class Sum implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1 || args[0] == null || args[0] instanceof String || !isArray(args[0])) {
            throw new IllegalArgumentException(ControlFunctionRegistry.getFunctionName(this) + " expects an array of numbers");
        }
        boolean integral = true;
        long longSum = 0;
        double doubleSum = 0;
        for (Object o : DKUFormulaUtils.asList(args[0])) {
            if (o == null) {
                continue;
            }
            // Elements that are not Numbers, such as the text "4", go through parseNumber.
            // Anything that still is not a Number stops the call with an exception.
            Object n = o instanceof Number ? o : ExpressionUtils.parseNumber(o.toString());
            if (!(n instanceof Number)) {
                throw new IllegalArgumentException(ControlFunctionRegistry.getFunctionName(this) + " expects an array of numbers, got " + o);
            }
            // Only Double and Float switch to the double total; Integer, Long and other Number
            // types keep the result integral.
            if (n instanceof Double || n instanceof Float) {
                integral = false;
            }
            longSum += ((Number) n).longValue();
            doubleSum += ((Number) n).doubleValue();
        }
        // Example: [1, 2.5, null] skips the null, turns integral off at 2.5, and returns 3.5.
        // [1,2,3] returns the long 6.
        return integral ? (Object) longSum : (Object) doubleSum;
    }

    private static boolean isArray(Object o) {
        // Any Java array, of any component type, and any Iterable pass this test.
        return o.getClass().isArray() || o instanceof Iterable;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Sum.DOCUMENTATION", "Returns the sum of the numbers of array <code>a</code>.")
                .withParams("array a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions")
                .withExample(Example.with("[1,2,3]").returns("6"));
    }
}
