/*
 * Returns the base-10 logarithm of one number as a double.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Log extends NumericFunction {

    public Log() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // For example, 1000 gives 3.0. As with Math.log, 0 gives -Infinity and a negative number
        // gives NaN.
        return Math.log10(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Log.DOCUMENTATION", "Returns the base 10 logarithm of <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
