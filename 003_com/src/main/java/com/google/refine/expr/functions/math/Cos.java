/*
 * Returns the cosine of one number, read as an angle in radians, as a double.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Cos extends NumericFunction {

    public Cos() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // The argument is converted to a double first. For example, 0 gives 1.0 and Math.PI gives
        // -1.0.
        return Math.cos(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Cos.DOCUMENTATION", "Returns the cosine of the angle <code>a</code>, in radians.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
