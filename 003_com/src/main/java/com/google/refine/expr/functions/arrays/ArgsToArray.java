/*
 * Backs the array literal: the evaluated arguments are handed back as one array, with no check on
 * their count or types.
 */
package com.google.refine.expr.functions.arrays;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * The array literal [a, b, ...]: an array of the arguments.
 */
public class ArgsToArray implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // This returns a clone, not args itself, so the returned array shares no storage with the
        // argument array; a later write to either leaves the other unchanged. The copy is shallow.
        return args.clone();
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.ArgsToArray.DOCUMENTATION", "Returns an array of its arguments, as written <code>[a, b, ...]</code>.")
                .withParams("a, b, ...")
                .withReturns("array")
                .withCategory("GREL.FUNCTIONS.CATEGORY.ARRAY", "Array functions")
                .withExample(Example.with("1", "\"a\"").returns("[1,\"a\"]"));
    }
}
