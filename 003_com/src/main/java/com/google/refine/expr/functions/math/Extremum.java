package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Function;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The least or greatest of the arguments, or of the elements of a single array argument. Numbers
 * compare by value, texts alphabetically; nulls are skipped.
 */
abstract class Extremum implements Function {

    /** True when the candidate is to replace the current best for this comparison result. */
    protected abstract boolean better(int comparison);

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length == 0) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects at least one argument");
        }
        Object best = null;
        for (Object v : values(args)) {
            if (ExpressionUtils.isError(v)) {
                return v;
            } else if (v == null) {
                continue;
            }
            if (best == null) {
                best = v;
                continue;
            }
            Integer c = ExpressionUtils.compare(v, best);
            if (c == null) {
                return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " cannot compare " + v + " and " + best);
            }
            if (better(c)) {
                best = v;
            }
        }
        return best;
    }

    /** The arguments, or the elements of a single array argument. */
    static List<?> values(Object[] args) {
        return args.length == 1 && args[0] != null && !(args[0] instanceof String)
                ? DKUFormulaUtils.asList(args[0]) : Arrays.asList(args);
    }
}
