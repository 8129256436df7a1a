package com.google.refine.expr.functions.booleans;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * not(b): the negation of a condition, as the filters and the pivot's modality conditions write it
 * (e.g. not(isNull(strval('col')))). An error is returned as is.
 */
public class Not implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects one boolean");
        }
        return ExpressionUtils.isError(args[0]) ? args[0] : !ExpressionUtils.isTrue(args[0]);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Not.DOCUMENTATION", "Returns the opposite of a boolean value.")
                .withParams("boolean b")
                .withReturns("boolean")
                .withCategory("GREL.FUNCTIONS.CATEGORY.OTHER", "Other functions");
    }
}
