/*
 * Implements arrayLen by counting the elements of the list that DKUFormulaUtils.asList builds from
 * the single argument.
 */
package com.google.refine.expr.functions.arrays;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * arrayLen(a): the number of elements of the array, as the empty-array filter conditions write it.
 */
public class ArrayLen implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects one array");
        }
        // The size is taken after conversion by asList. Null gives 0, a scalar such as 5 gives 1,
        // and a text such as '[1,2]' is parsed as JSON and gives 2.
        return DKUFormulaUtils.asList(args[0]).size();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ArrayLen.DOCUMENTATION", "Returns the number of elements of the array <code>a</code>.")
                .withParams("array a")
                .withReturns("number")
                .withCategory("GREL.FUNCTIONS.CATEGORY.ARRAY", "Array functions");
    }
}
