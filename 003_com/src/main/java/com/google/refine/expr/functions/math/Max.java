/*
 * Returns the greatest of the arguments. Extremum walks the values and asks better whether each
 * candidate should replace the current best.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

public class Max extends Extremum {

    @Override
    protected boolean better(int comparison) {
        // Only a strictly greater candidate replaces the best, so among equal values the earliest
        // one is kept.
        return comparison > 0;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Max.DOCUMENTATION", "Returns the greatest of the arguments.")
                .withParams("a, b ...")
                .withReturns("number or string")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions")
                .withExample(Example.with("3", "1.5", "2").returns("3"));
    }
}
