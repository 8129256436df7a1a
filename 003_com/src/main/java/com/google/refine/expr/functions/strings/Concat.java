/*
 * Joins the texts of any number of arguments into one string, with no arity check.
 */
package com.google.refine.expr.functions.strings;

import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * concat(a, b, ...): the texts of the arguments one after the other; null gives nothing.
 */
public class Concat implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        StringBuilder sb = new StringBuilder();
        // Arguments are visited left to right. The first error value found is returned as it is,
        // and any text built so far is dropped.
        for (Object arg : args) {
            if (ExpressionUtils.isError(arg)) {
                return arg;
            }
            sb.append(ExpressionUtils.toStringOrEmpty(arg));
        }
        // With no arguments the loop never runs, and the result is a string of length zero.
        return sb.toString();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Concat.DOCUMENTATION", "Returns the concatenation of the arguments as a string.")
                .withParams("a, b, ...")
                .withReturns("string")
                .withCategory("GREL.FUNCTIONS.CATEGORY.STRING", "String functions")
                .withExample(Example.with("\"a\"", "1").returns("\"a1\""));
    }
}
