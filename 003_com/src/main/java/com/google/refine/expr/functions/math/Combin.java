package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;

/**
 * combin(n, k): the number of ways to choose k items among n, for 0 &lt;= k &lt;= n.
 */
public class Combin extends NumericFunction {

    public Combin() {
        super(2);
    }

    @Override
    protected Object apply(Number... n) {
        long total = n[0].longValue();
        long k = n[1].longValue();
        if (k < 0 || k > total) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects 0 <= k <= n, got n=" + n[0] + " and k=" + n[1]);
        }
        // after step i, result is the number of ways to choose i items among total - k + i
        long result = 1;
        for (long i = 1; i <= k; i++) {
            result = Math.multiplyExact(result, total - k + i) / i;
        }
        return result;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Combin.DOCUMENTATION", "Returns the number of combinations of <code>k</code> items among <code>n</code>.")
                .withParams("number n", "number k")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
