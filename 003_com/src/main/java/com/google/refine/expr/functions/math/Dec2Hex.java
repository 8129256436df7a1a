/*
 * Writes one number as lowercase hexadecimal text after dropping any fraction.
 */
package com.google.refine.expr.functions.math;

import com.google.refine.grel.Documentation;

public class Dec2Hex extends NumericFunction {

    public Dec2Hex() {
        super(1);
    }

    @Override
    protected Object apply(Number... n) {
        // A fraction is dropped by longValue, so 255.9 gives "ff". A negative number is written in
        // two's complement, so -1 gives "ffffffffffffffff".
        return Long.toHexString(n[0].longValue());
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Dec2Hex.DOCUMENTATION", "Returns the hexadecimal text of the integer <code>n</code>.")
                .withParams("number n")
                .withReturns("string")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
