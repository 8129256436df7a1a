/*
 * Returns the constant pi for the formula function PI, with no arity check.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

public class Pi implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // Arguments are ignored, so PI(1, 2) also returns 3.141592653589793 as a double.
        return Math.PI;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Pi.DOCUMENTATION", "Returns the value of pi.")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
