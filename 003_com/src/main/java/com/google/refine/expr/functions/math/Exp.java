/*
 * Returns e raised to the power of one number, as a double.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Exp extends NumericFunction {

    public Exp() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // For example, 0 gives 1.0 and 1 gives about 2.71828. Large inputs give Infinity.
        return Math.exp(n[0].doubleValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Exp.DOCUMENTATION", "Returns <i>e</i> raised to the power of <code>a</code>.")
                .withParams("number a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
