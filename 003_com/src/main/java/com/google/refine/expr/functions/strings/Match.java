/*
 * Collects every match of a regular expression in a text as a list of strings, for use in formulas
 * and in regex filter conditions.
 */
package com.google.refine.expr.functions.strings;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * match(s, regex): the parts of the text that the regular expression finds, as the regex filter
 * conditions write it (arrayLen(match(strval('col'), 'regex')) > 0). Null text finds nothing.
 */
public class Match implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // A null pattern counts as a caller error, unlike null text, which falls through to an
        // empty result below.
        if (args.length != 2 || args[1] == null) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects a string and a regular expression");
        }
        List<String> found = new ArrayList<>();
        // This runs after the arity test, so a null text with a bad argument count still reports
        // the error.
        if (args[0] == null) {
            return found;
        }
        try {
            // The pattern is compiled anew on every call, and any syntax error in it surfaces here
            // as a PatternSyntaxException.
            Matcher m = Pattern.compile(args[1].toString()).matcher(args[0].toString());
            // Each find starts after the previous match, so matches never overlap: the text a1b22
            // with the pattern \d+ gives ["1", "22"].
            while (m.find()) {
                found.add(m.group());
            }
        } catch (PatternSyntaxException e) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + ": invalid regular expression: " + e.getDescription());
        }
        return found;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Match.DOCUMENTATION", "Returns the parts of <code>s</code> that the regular expression <code>regex</code> finds.")
                .withParams("string s", "string regex")
                .withReturns("array")
                .withCategory("GREL.FUNCTIONS.CATEGORY.STRING", "String functions");
    }
}
