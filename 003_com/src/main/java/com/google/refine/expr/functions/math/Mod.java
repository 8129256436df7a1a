/*
 * Computes the GREL mod function by narrowing the arguments that NumericFunction has already
 * checked and parsed to either a Java long remainder or a double remainder.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.Documentation;

/**
 * mod(a, b): the remainder of a divided by b, as the % operator gives it.
 */
public class Mod extends NumericFunction {

    public Mod() {
        super(2);
    }

    @Override
    protected Object apply(Number... n) {
        // Any non-integral operand, such as 7.5 or a parsed double, sends both numbers through
        // double %, where a zero divisor yields NaN rather than an error.
        if (!isIntegral(n[0]) || !isIntegral(n[1])) {
            return n[0].doubleValue() % n[1].doubleValue();
        }
        if (n[1].longValue() == 0) {
            return new EvalError("Division by zero");
        }
        // The sign follows the dividend: mod(-7, 3) gives -1.
        return n[0].longValue() % n[1].longValue();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Mod.DOCUMENTATION", "Returns the remainder of <code>a</code> divided by <code>b</code>.")
                .withParams("number a", "number b")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
