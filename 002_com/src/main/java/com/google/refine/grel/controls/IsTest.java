/*
 * Base for one-argument tests that return a boolean. call evaluates the argument and passes the
 * resulting value, error or not, to the subclass's test method. The subclass also supplies the
 * description used in the documentation.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;
import com.google.refine.expr.Evaluable;
import com.google.refine.grel.Control;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.GrelControlFunctionRegistry;

import java.util.Properties;

/**
 * A control testing one value. It is a control so that an error in its argument reaches the test
 * as a value.
 */
abstract class IsTest implements Control {

    @Override
    public String checkArguments(Evaluable[] args) {
        if (args.length != 1) {
            // The message uses the name under which this control is registered, so each subclass
            // reports its own name.
            return GrelControlFunctionRegistry.getInstance().getControlName(this) + " expects one argument";
        }
        return null;
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        // There is no error check here, so an error value reaches test unchanged.
        return test(args[0].evaluate(bindings));
    }

    protected abstract LocalizedString getDescription();

    protected abstract boolean test(Object o);

    @Override
    public Documentation getDocumentation() {
        LocalizedString description = getDescription();
        // The translation id and default text come from the subclass. The parameter, return type
        // and category are shared by every test.
        return new Documentation(description.translationId, description.defaultValue)
                .withParams("expression o")
                .withReturns("GREL.FUNCTIONS.RETURNS.BOOLEAN", "boolean")
                .withCategory("GREL.FUNCTIONS.CATEGORY.CONTROL_STRUCTURES", "Control structures");
    }
}
