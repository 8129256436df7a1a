/*
 * Returns the absolute value of one number. It gives a long when isIntegral holds for the argument
 * and a double otherwise.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Abs extends NumericFunction {

    public Abs() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // Without the (Object) casts, the conditional would promote the long branch to double, and
        // integers would come back as doubles.
        return isIntegral(n[0]) ? (Object) Math.abs(n[0].longValue()) : (Object) Math.abs(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Abs.DOCUMENTATION", "Returns the absolute value of <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
