package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * hex2dec(n): the integer that the hexadecimal text n writes. A text that is not hexadecimal
 * throws, which the call turns into an error.
 */
public class Hex2Dec implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a hexadecimal text");
        }
        if (args[0] == null || ExpressionUtils.isError(args[0])) {
            return args[0];
        }
        return Long.parseLong(args[0].toString().trim(), 16);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Hex2Dec.DOCUMENTATION", "Returns the integer written in hexadecimal by <code>n</code>.")
                .withParams("string n")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.MATH", "Math functions");
    }
}
