/*
 * Lower-cases the text form of one argument and passes null through unchanged.
 */
package com.google.refine.expr.functions.strings;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * toLowercase(s): the text in lower case, as the case-insensitive filter conditions compare it.
 */
public class ToLowercase implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // Only the count is checked. A missing or extra argument gives an EvalError, but a number
        // is accepted and converted, so toLowercase(12) gives "12".
        if (args.length != 1) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects one string");
        }
        // A null input yields null rather than an error, so later null checks still see it.
        return args[0] == null ? null : args[0].toString().toLowerCase();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ToLowercase.DOCUMENTATION", "Returns the string <code>s</code> in lower case.")
                .withParams("string s")
                .withReturns("string")
                .withCategory("GREL.FUNCTIONS.CATEGORY.STRING", "String functions");
    }
}
