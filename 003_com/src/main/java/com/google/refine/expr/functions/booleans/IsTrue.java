package com.google.refine.expr.functions.booleans;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * isTrue(b): whether the value is true, as the "is true" filter conditions write it
 * (isTrue(asBool(val('col')))). Null and an error are not true.
 */
public class IsTrue implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects one value");
        }
        return !ExpressionUtils.isError(args[0]) && ExpressionUtils.isTrue(args[0]);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.IsTrue.DOCUMENTATION", "Returns whether the value is true.")
                .withParams("boolean b")
                .withReturns("boolean")
                .withCategory("GREL.FUNCTIONS.CATEGORY.BOOLEAN", "Boolean functions");
    }
}
