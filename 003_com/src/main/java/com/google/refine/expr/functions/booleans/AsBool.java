package com.google.refine.expr.functions.booleans;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * asBool(v): the value as a boolean: a boolean as is, a number true when not zero, a text true when
 * it reads "true" whatever its case. Null and an error are returned as is.
 */
public class AsBool implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects one value");
        }
        if (args[0] == null || ExpressionUtils.isError(args[0])) {
            return args[0];
        } else if (args[0] instanceof Number) {
            return ((Number) args[0]).doubleValue() != 0;
        }
        return ExpressionUtils.isTrue(args[0]);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.AsBool.DOCUMENTATION", "Returns the value as a boolean.")
                .withParams("value v")
                .withReturns("boolean")
                .withCategory("GREL.FUNCTIONS.CATEGORY.BOOLEAN", "Boolean functions");
    }
}
