/*
 * The array expression is evaluated once; an error from it is returned unchanged and null is
 * rejected. Each element that DKUFormulaUtils.asList gives is then bound under the variable name
 * from the second argument while e is evaluated. The result array has one slot per element, in
 * input order, and holds whatever e returned, error values included.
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
 * forEach(a, v, e): the values of e for each element of the array a bound to v.
 */
public class ForEach extends LocalVariableControl {

    public ForEach() {
        super(3, 1);
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        Object o = args[0].evaluate(bindings);
        if (ExpressionUtils.isError(o)) {
            return o;
        } else if (o == null) {
            return new EvalError("forEach expects an array");
        }
        String name = name(args[1]);
        // The list is fetched once, so the array size and each get use the same elements.
        List<?> elements = DKUFormulaUtils.asList(o);
        Object[] results = new Object[elements.size()];
        for (int i = 0; i < results.length; i++) {
            // For [3,4] with v * 2, slot 0 gets 6 and slot 1 gets 8.
            results[i] = evaluateWith(bindings, args[2], name, elements.get(i));
        }
        return results;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ForEach.DOCUMENTATION",
                "Evaluates expression <code>a</code> to an array. Then for each array element, binds its value to variable name <code>v</code>, evaluates expression <code>e</code>, and pushes the result onto the result array.")
                .withParams("expression a, variable v, expression e")
                .withReturns("GREL.FUNCTIONS.RETURNS.ARRAY", "array")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                .withExample(Example.with("[3,4]", "v", "v * 2").returns("[6,8]"));
    }
}
