/*
 * Converts one angle from radians to degrees and returns a double.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Degrees extends NumericFunction {

    public Degrees() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // For example, Math.PI gives 180.0, and 1 gives about 57.2958.
        return Math.toDegrees(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Degrees.DOCUMENTATION", "Returns the angle <code>angleInRadians</code> in degrees.")
                .withParams("number angleInRadians")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
