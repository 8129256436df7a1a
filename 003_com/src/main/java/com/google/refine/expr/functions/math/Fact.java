/*
 * Computes n! as a long for a whole number n of zero or more. It multiplies with overflow checks,
 * so a result too large for a long throws ArithmeticException instead of wrapping.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;

/**
 * fact(n): n! for an integer n from 0 up; past the range of a long it answers the overflow.
 */
public class Fact extends NumericFunction {

    public Fact() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // A fractional input is truncated toward zero first, so 5.7 is read as 5 and gives 120.
        long x = n[0].longValue();
        if (x < 0) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a number from 0 up, got " + n[0]);
        }
        // The loop starts at 2, so 0! and 1! both keep the initial 1.
        long result = 1;
        for (long i = 2; i <= x; i++) {
            // 20! = 2432902008176640000 still fits in a long. At 21, multiplyExact throws.
            result = Math.multiplyExact(result, i);
        }
        return result;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Fact.DOCUMENTATION", "Returns the factorial of <code>n</code>.")
                .withParams("number n")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
