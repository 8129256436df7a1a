/*
 * Returns the greatest common divisor of two numbers, after each is truncated to a long. Lcm
 * reuses the static gcd helper.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Gcd extends NumericFunction {

    public Gcd() {
        super(2);
    }

    @Override
    protected Object apply(Number... n) {
        return gcd(n[0].longValue(), n[1].longValue());
    }

    /** The greatest common divisor of a and b, by Euclid's algorithm; 0 when both are 0. */
    static long gcd(long a, long b) {
        // Trace for gcd(12, 18): (12, 18) becomes (18, 12), then (12, 6), then (6, 0), and the
        // result is 6. If a is smaller than b, the first step just swaps them.
        while (b != 0) {
            long r = a % b;
            a = b;
            b = r;
        }
        // Java's remainder takes the sign of the dividend, so with negative inputs a can end
        // negative. abs makes gcd(-4, 6) give 2.
        return Math.abs(a);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Gcd.DOCUMENTATION", "Returns the greatest common divisor of the integers <code>a</code> and <code>b</code>.")
                .withParams("number a", "number b")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
