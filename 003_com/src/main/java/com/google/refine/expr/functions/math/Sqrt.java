/*
 * Computes the square root of one number as a double, after NumericFunction's checks.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Sqrt extends NumericFunction {

    public Sqrt() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // A negative argument gives NaN, not an EvalError, so sqrt(-4) returns NaN while sqrt(9)
        // returns 3.0.
        return Math.sqrt(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Sqrt.DOCUMENTATION", "Returns the square root of <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
