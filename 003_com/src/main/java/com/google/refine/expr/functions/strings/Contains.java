/*
 * Tests with String.contains whether the first argument's text holds the second's. It calls
 * toString on both, so numbers work too.
 */
package com.google.refine.expr.functions.strings;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * contains(s, sub): whether the text contains the other, as the "contains" filter conditions write it.
 */
public class Contains implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // The test is case-sensitive: contains("Refine", "fin") is true but contains("Refine",
        // "FIN") is false.
        if (args.length == 2 && args[0] != null && args[1] != null) {
            return args[0].toString().contains(args[1].toString());
        }
        // With exactly two arguments, a null on either side gives false instead of an error. Only
        // a wrong argument count gives an EvalError.
        if (args.length == 2) {
            return false;
        }
        return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects two strings");
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Contains.DOCUMENTATION", "Returns whether the string <code>s</code> contains <code>sub</code>.")
                .withParams("string s", "string sub")
                .withReturns("boolean")
                .withCategory("GREL.FUNCTIONS.CATEGORY.STRING", "String functions");
    }
}
