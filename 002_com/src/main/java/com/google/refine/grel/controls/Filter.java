/*
 * The array expression is evaluated once; an error from it is returned unchanged and null is
 * rejected. Then, for each element that DKUFormulaUtils.asList gives, test is evaluated with the
 * element bound under the variable name from the second argument, and the element is kept when
 * ExpressionUtils.isTrue accepts the result. The result is a new array in input order.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * filter(a, v, test): the elements of the array a for which test, with v bound to the element,
 * is true.
 */
public class Filter extends LocalVariableControl {

    public Filter() {
        super(3, 1);
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        Object o = args[0].evaluate(bindings);
        if (ExpressionUtils.isError(o)) {
            return o;
        } else if (o == null) {
            return new EvalError("filter expects an array");
        }
        // The second argument is used only for its name; it is never evaluated.
        String name = name(args[1]);
        List<Object> results = new ArrayList<>();
        for (Object element : DKUFormulaUtils.asList(o)) {
            // test is evaluated once per element: for [3,4,8,7,9] with v > 5 it is false for 3 and
            // 4, so 8, 7 and 9 are kept.
            if (ExpressionUtils.isTrue(evaluateWith(bindings, args[2], name, element))) {
                results.add(element);
            }
        }
        // When nothing passes, or the input is empty, the result is an empty array, not null.
        return results.toArray();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Filter.DOCUMENTATION",
                "Evaluates expression <code>a</code> to an array. Then for each array element, binds its value to variable name <code>v</code>, evaluates expression <code>test</code> which should return a boolean. If the boolean is true, pushes <code>v</code> onto the result array.")
                .withParams("expression a, variable v, expression test")
                .withReturns("GREL.FUNCTIONS.RETURNS.ARRAY", "array")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                .withExample(Example.with("[3,4,8,7,9]", "v", "v > 5").returns("[8,7,9]"));
    }
}
