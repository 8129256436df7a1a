/*
 * Raises the first number to the power of the second, after NumericFunction's two-argument checks.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Pow extends NumericFunction {

    public Pow() {
        super(2);
    }

    @Override
    protected Object apply(Number... n) {
        // The result is always a double, even for integers: pow(2, 3) gives 8.0, and pow(-8, 0.5)
        // gives NaN.
        return Math.pow(n[0].doubleValue(), n[1].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Pow.DOCUMENTATION", "Returns <code>a</code> raised to the power of <code>b</code>.")
                .withParams("number a", "number b")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
