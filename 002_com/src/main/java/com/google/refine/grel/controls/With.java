/*
 * Evaluates one expression, binds its value to a local name and returns the body's value under
 * that binding. The base class restores the name's former binding afterwards.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.Properties;

/**
 * with(o, v, e): evaluates e with the name v bound to the value of o.
 */
public class With extends LocalVariableControl {

    public With() {
        // Three arguments. Position 1 must be a plain variable name.
        super(3, 1);
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        Object o = args[0].evaluate(bindings);
        // Only errors stop here, so the body never runs with an error bound to the name. Any other
        // value, null included, is passed on to evaluateWith.
        if (ExpressionUtils.isError(o)) {
            return o;
        }
        // For example, with(3, x, x * 2) binds x to 3 and yields 6.
        return evaluateWith(bindings, args[2], name(args[1]), o);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.With.DOCUMENTATION",
                "Evaluates expression <code>o</code> and binds its value to variable name <code>v</code>. Then evaluates expression <code>e</code> and returns that result.")
                .withParams("expression o, variable v, expression e")
                .withReturns("GREL.FUNCTIONS.RETURNS.DEPENDS_ON_ARGUMENTS", "depends on arguments")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                .withExample(Example.with("3", "x", "x * 2").returns("6"));
    }
}
