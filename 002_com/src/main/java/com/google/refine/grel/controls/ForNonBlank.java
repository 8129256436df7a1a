/*
 * Chooses between two bodies according to whether the first argument's value is non-blank data.
 * That value is bound to a local name only in the non-blank branch. The blank branch runs with the
 * caller's bindings untouched, so the name is not bound there.
 */
package com.google.refine.grel.controls;

import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import java.util.Properties;

/**
 * forNonBlank(o, v, eNonBlank, eBlank): eNonBlank with v bound to the value of o when that value
 * is not blank, else eBlank.
 */
public class ForNonBlank extends LocalVariableControl {

    public ForNonBlank() {
        // Four arguments. Only position 1, the variable name, must be a plain name.
        super(4, 1);
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        Object o = args[0].evaluate(bindings);
        // There is no separate error check, so the result of isNonBlankData alone decides which
        // branch an error value takes.
        if (ExpressionUtils.isNonBlankData(o)) {
            return evaluateWith(bindings, args[2], name(args[1]), o);
        }
        // In the documented example the empty string is blank, so 0 is returned and v * 2 is never
        // evaluated.
        return args[3].evaluate(bindings);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ForNonBlank.DOCUMENTATION",
                "Evaluates expression <code>o</code>. If it is non-blank, binds its value to variable name <code>v</code>, evaluates expression <code>eNonBlank</code> and returns the result. Otherwise (if <code>o</code> evaluates to blank), evaluates expression <code>eBlank</code> and returns that result instead.")
                .withParams("expression o, variable v, expression eNonBlank, expression eBlank")
                .withReturns("GREL.FUNCTIONS.RETURNS.DEPENDS_ON_ARGUMENTS", "depends on arguments")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures")
                .withExample(Example.with("\"\"", "v", "v * 2", "0").returns("0"));
    }
}
