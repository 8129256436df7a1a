/*
 * Implements a three-argument conditional control. checkArguments rejects any count other than
 * three, and call evaluates the condition first, then evaluates only the chosen branch, so the
 * other branch never runs. An error from the condition is returned as is, before either branch is
 * touched.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Control;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.GrelControlFunctionRegistry;

import java.util.Properties;

public class If implements Control {

    @Override
    public String checkArguments(Evaluable[] args) {
        // A null return means the arguments are acceptable; any other string is the message, built
        // from the name the registry holds for this control.
        if (args.length != 3) {
            return GrelControlFunctionRegistry.getInstance().getControlName(this) + " expects 3 arguments";
        }
        return null;

    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        // call reads args[0] to args[2] directly, so it depends on the count enforced by
        // checkArguments.
        Object o = args[0].evaluate(bindings);
        if (ExpressionUtils.isError(o)) {
            return o;
        } else if (ExpressionUtils.isTrue(o)) {
            return args[1].evaluate(bindings);
        } else {
            return args[2].evaluate(bindings);
        }
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation(
                "GREL.FUNCTION.If.DOCUMENTATION",
                "Evaluates to <code>expression_true</code> if the condition is true, to <code>expression_false</code> otherwise.")
                        .withParams("boolean condition, expression_true, expression_false")
                        .withReturns("GREL.FUNCTIONS.RETURNS.DEPENDS_ON_ARGUMENTS", "depends on arguments")
                        .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                        .withExample(Example.with("3>2", "\"I heart #s\"", "\"my brain hurts\"").returns("\"I heart #s\""));
    }

}
