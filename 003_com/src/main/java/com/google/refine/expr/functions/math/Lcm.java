/*
 * Returns the least common multiple of two numbers, after each is truncated to a long. It uses
 * Gcd.gcd and checks for overflow with multiplyExact.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Lcm extends NumericFunction {

    public Lcm() {
        super(2);
    }

    @Override
    protected Object apply(Number... n) {
        long a = n[0].longValue();
        long b = n[1].longValue();
        // A zero input gives 0 directly, which also avoids dividing by gcd(0, 0) = 0. Dividing
        // before multiplying keeps the product small: lcm(4, 6) is 4 / 2 * 6 = 12.
        return a == 0 || b == 0 ? 0L : Math.abs(Math.multiplyExact(a / Gcd.gcd(a, b), b));
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Lcm.DOCUMENTATION", "Returns the least common multiple of the integers <code>a</code> and <code>b</code>.")
                .withParams("number a", "number b")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
