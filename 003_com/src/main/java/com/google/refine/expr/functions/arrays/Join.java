/*
 * Implements a GREL array function that joins the items of an array into one string using a
 * separator. The first argument is turned into a list, and Commons Lang's StringUtils joins it;
 * any bad argument count or argument type yields an EvalError instead.
 */
package com.google.refine.expr.functions.arrays;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class Join implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // The function takes exactly two arguments; any other count goes straight to the error at
        // the end.
        if (args.length == 2) {
            Object v = args[0];
            Object s = args[1];
            // The separator must be a String, so a numeric separator is rejected rather than
            // converted.
            if (v != null && s != null && s instanceof String) {
                String separator = (String) s;
                List<?> list = DKUFormulaUtils.asList(v);
                // Commons Lang writes null elements as empty strings, so with separator "-" the
                // array [2007,7,15] becomes "2007-7-15".
                return StringUtils.join(list, separator);
            }
        }
        return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects an array and a string");
    }

    @Override
    public Documentation getDocumentation() {
        // The params list names only the array, though call also needs the separator.
        return new Documentation("Returns the string obtained by joining the elements of array <code>a</code> with the separator <code>sep</code>.")
                .withParams("array a")
                .withReturns("string")
                .withCategory("Array functions")
                .withExample(Example.with("[2007,7,15]", "-")
                        .returns("\"2007-7-15\""));
    }

}
