/*
 * Implements arrayContains. The first argument becomes a list through DKUFormulaUtils.asList, and
 * the loop looks for an element that ExpressionUtils.sameValue matches with the second argument.
 */
package com.google.refine.expr.functions.arrays;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * arrayContains(a, v): whether the array holds the value, as the "in" filter conditions write it
 * (e.g. arrayContains(['a', 'b'], strval('col'))).
 */
public class ArrayContains implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // Any count other than two yields an EvalError value, which is returned rather than
        // thrown.
        if (args.length != 2) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects an array and a value");
        }
        // asList accepts arrays, collections, JSON arrays and JSON text. Null becomes an empty
        // list, so the answer is false. A plain value counts as a one-element list, so
        // arrayContains('a', 'a') is true.
        for (Object item : DKUFormulaUtils.asList(args[0])) {
            if (ExpressionUtils.sameValue(item, args[1])) {
                // The scan stops at the first match, so duplicates in the array do not change the
                // result.
                return true;
            }
        }
        return false;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ArrayContains.DOCUMENTATION", "Returns whether the array <code>a</code> contains the value <code>v</code>.")
                .withParams("array a", "any v")
                .withReturns("boolean")
                .withCategory("GREL.FUNCTIONS.CATEGORY.ARRAY", "Array functions");
    }
}
