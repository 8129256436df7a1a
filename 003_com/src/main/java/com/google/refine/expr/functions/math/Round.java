/*
 * Rounds one number to the nearest whole value and returns it as a long.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Round extends NumericFunction {

    public Round() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // Integral types pass through as longs. Doubles go through Math.round, which rounds halves
        // upward, so 2.5 gives 3, -2.5 gives -2 and NaN gives 0.
        return isIntegral(n[0]) ? n[0].longValue() : Math.round(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Round.DOCUMENTATION", "Returns <code>a</code> rounded to the nearest integer.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
