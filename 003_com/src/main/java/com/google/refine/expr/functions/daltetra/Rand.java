/*
 * Implements a GREL random-number function. With no arguments it returns a double in [0, 1); with
 * two arguments it returns an int in [min, max). It reuses one Random per instance for every call.
 */
package com.google.refine.expr.functions.daltetra;

import com.google.refine.expr.EvalError;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.Function;

import java.util.Properties;
import java.util.Random;

public class Rand implements Function {

    /**
     * The generator is created once and shared by all calls on this instance.
     */
    private Random rand = new Random();

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length == 0) {
            return rand.nextDouble();
        } else if (args.length == 2) {
            // Each bound is parsed from its toString, so the number 3 and the string "3" both
            // work. Text that is not a whole number throws NumberFormatException.
            Integer min = Integer.valueOf(args[0].toString());
            Integer max = Integer.valueOf(args[1].toString());
            // nextInt requires max greater than min; for example, min 0 and max 24 give 0 plus
            // 0..23, so 24 is never returned.
            return min + rand.nextInt(max - min);
        } else {
            // A single argument, or more than two, ends up here.
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects weither no argument or two ints");
        }

    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("Without arguments, returns a random float between 0 and 1.<br/>"
                + "With positive min and max arguments, returns a random integer between min (inclusive) and max (exclusive)")
                .withParams("[int min]", "[int max]")
                .withReturns("double or int")
                .withCategory("Math functions")
                .withExample(Example.with("0", "24")
                        .returns("17"));
    }

}
