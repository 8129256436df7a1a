/*
 * Rounds one number down to an integer and always returns a long.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Floor extends NumericFunction {

    public Floor() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // A value for which isIntegral holds is returned as a long without rounding. Otherwise
        // Math.floor is cast, so -1.5 gives -2 and 1.8 gives 1.
        return isIntegral(n[0]) ? n[0].longValue() : (long) Math.floor(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Floor.DOCUMENTATION", "Returns the greatest integer not greater than <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
