/*
 * Computes the sine of one number, read as radians, after NumericFunction's checks.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Sin extends NumericFunction {

    public Sin() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // The result is not exact at multiples of pi: sin(PI()) gives about 1.22e-16 rather than
        // 0.
        return Math.sin(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Sin.DOCUMENTATION", "Returns the sine of the angle <code>a</code>, in radians.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
