/*
 * Evaluates the first argument once, turns it into a list, and evaluates the body once per element
 * with two local names bound. The results are collected in order into an array of the same length
 * as that list. Binding and restoring the names is left to LocalVariableControl.evaluateWith, so
 * each body evaluation sees the current index and element, and the outer bindings are back in
 * place after each call.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.List;
import java.util.Properties;

/**
 * forEachIndex(a, i, v, e): the values of e for each element of the array a, bound to v, with its
 * index bound to i.
 */
public class ForEachIndex extends LocalVariableControl {

    public ForEachIndex() {
        // Four arguments. Positions 1 and 2, the index and value names, must be plain variable
        // names; the base class's checkArguments enforces this.
        super(4, 1, 2);
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        Object o = args[0].evaluate(bindings);
        // An error from the array expression is returned as it is. A null value becomes a new
        // error, since there is nothing to iterate over.
        if (ExpressionUtils.isError(o)) {
            return o;
        } else if (o == null) {
            return new EvalError("forEachIndex expects an array");
        }
        String[] names = {name(args[1]), name(args[2])};
        List<?> elements = DKUFormulaUtils.asList(o);
        Object[] results = new Object[elements.size()];
        for (int i = 0; i < results.length; i++) {
            // Names and values are paired by position, so the index comes first and is boxed as a
            // long. For [3,4] the body i + v sees (0,3) and then (1,4), which gives [3,5].
            results[i] = evaluateWith(bindings, args[3], names, new Object[] {(long) i, elements.get(i)});
        }
        return results;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ForEachIndex.DOCUMENTATION",
                "Evaluates expression <code>a</code> to an array. Then for each array element, binds its index to variable <code>i</code> and its value to variable name <code>v</code>, evaluates expression <code>e</code>, and pushes the result onto the result array.")
                .withParams("expression a, variable i, variable v, expression e")
                .withReturns("GREL.FUNCTIONS.RETURNS.ARRAY", "array")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                .withExample(Example.with("[3,4]", "i", "v", "i + v").returns("[3,5]"));
    }
}
