/*
 * Rounds one number up to an integer and always returns a long.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Ceil extends NumericFunction {

    public Ceil() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // A value for which isIntegral holds is returned as a long without rounding. Otherwise
        // Math.ceil is cast, so -1.5 gives -1 and 1.2 gives 2.
        return isIntegral(n[0]) ? n[0].longValue() : (long) Math.ceil(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Ceil.DOCUMENTATION", "Returns the smallest integer not less than <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
