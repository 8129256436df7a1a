/*
 * Converts one number from degrees to radians after NumericFunction has checked and parsed it.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Radians extends NumericFunction {

    public Radians() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // The result is always a double: radians(180) gives 3.141592653589793, and a numeric text
        // such as "90" is accepted too.
        return Math.toRadians(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Radians.DOCUMENTATION", "Returns the angle <code>angleInDegrees</code> in radians.")
                .withParams("number angleInDegrees")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
