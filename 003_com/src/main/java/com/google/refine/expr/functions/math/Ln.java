/*
 * Returns the natural logarithm of one number as a double.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Ln extends NumericFunction {

    public Ln() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // Math.log gives -Infinity for 0 and NaN for a negative number. For example, Math.E gives
        // 1.0.
        return Math.log(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Ln.DOCUMENTATION", "Returns the natural logarithm of <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
