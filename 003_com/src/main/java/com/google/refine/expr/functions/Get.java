/*
 * Implements indexed access for formulas: the argument types decide whether a call reads a named
 * field, one element or character, or a slice. Positions are clamped into range instead of raising
 * errors, so an out-of-range single index yields null and an empty range yields an empty string or
 * array.
 */
package com.google.refine.expr.functions;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.List;
import java.util.Properties;

/**
 * get(o, from[, to]), also written o[from] and o[from, to]: a field of an object, an element or a
 * slice of an array, a character or a substring of a string. Negative positions count from the
 * end.
 */
public class Get implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length < 2 || args.length > 3) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects 2 or 3 arguments");
        }
        Object v = args[0];
        Object from = args[1];
        // Errors pass through unchanged, and a null object or position yields null rather than an
        // error.
        if (ExpressionUtils.isError(v)) {
            return v;
        } else if (v == null || from == null) {
            return null;
        }
        // A text position on a non-string goes to field lookup; a text position on a string, or in
        // any three-argument call, reaches the numeric check below and gets an error.
        if (from instanceof String && args.length == 2 && !(v instanceof String)) {
            return ExpressionUtils.getField(v, (String) from);
        }
        // A null third argument is accepted and means up to the end.
        if (!(from instanceof Number) || (args.length == 3 && args[2] != null && !(args[2] instanceof Number))) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects numeric positions");
        }
        if (v instanceof String) {
            String s = (String) v;
            int start = position(((Number) from).intValue(), s.length());
            if (args.length == 2) {
                // position never exceeds the length, so a start equal to the length means out of
                // range: "abc" with 5 gives null, with -1 gives "c".
                return start < s.length() ? s.substring(start, start + 1) : null;
            }
            int end = args[2] == null ? s.length() : position(((Number) args[2]).intValue(), s.length());
            // Example: "abcd" with 1 and -1 gives start 1 and end 3, so "bc"; reversed bounds give
            // an empty string.
            return start < end ? s.substring(start, end) : "";
        }
        // Any other value is turned into a list by DKUFormulaUtils.asList and indexed the same
        // way; a slice comes back as a new array.
        List<?> list = DKUFormulaUtils.asList(v);
        int start = position(((Number) from).intValue(), list.size());
        if (args.length == 2) {
            return start < list.size() ? list.get(start) : null;
        }
        int end = args[2] == null ? list.size() : position(((Number) args[2]).intValue(), list.size());
        return start < end ? list.subList(start, end).toArray() : new Object[0];
    }

    /** A position within [0, length], negative ones counting from the end. */
    private static int position(int p, int length) {
        // Example: length 4 and p = -6 gives -2, clamped to 0; p = 9 is clamped to 4.
        return Math.min(length, Math.max(0, p < 0 ? length + p : p));
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Get.DOCUMENTATION",
                "If <code>o</code> has fields, returns the field named <code>from</code> of <code>o</code>. If <code>o</code> is an array or a string, returns the element or character at position <code>from</code>, or, with <code>to</code>, the sub-array or substring from <code>from</code> up to <code>to</code> excluded. Negative positions count from the end.")
                .withParams("o, number or string from, [number to]")
                .withReturns("GREL.FUNCTIONS.RETURNS.DEPENDS_ON_ARGUMENTS", "depends on arguments")
                .withCategory("GREL.FUNCTIONS.CATEGORY.OBJECT", "Object functions")
                .withExample(Example.with("[1,2,3]", "-1").returns("3"))
                .withExample(Example.with("\"abcd\"", "1", "3").returns("\"bc\""));
    }
}
