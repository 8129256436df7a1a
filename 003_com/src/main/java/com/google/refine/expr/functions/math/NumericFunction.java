package com.google.refine.expr.functions.math;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Function;

import java.util.Properties;

/**
 * A function of a fixed number of numbers. Numeric texts are read as numbers; a null argument
 * gives null and an error argument is handed on.
 */
abstract class NumericFunction implements Function {

    private final int arity;

    NumericFunction(int arity) {
        this.arity = arity;
    }

    /** The result for the arguments, all numbers. */
    protected abstract Object apply(Number... n);

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length != arity) {
            return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects " + arity + (arity == 1 ? " number" : " numbers"));
        }
        Number[] numbers = new Number[arity];
        for (int i = 0; i < arity; i++) {
            if (args[i] == null || ExpressionUtils.isError(args[i])) {
                return args[i];
            }
            Object n = args[i] instanceof Number ? args[i] : ExpressionUtils.parseNumber(args[i].toString());
            if (!(n instanceof Number)) {
                return new EvalError(ControlFunctionRegistry.getFunctionName(this) + " expects numbers, got " + args[i]);
            }
            numbers[i] = (Number) n;
        }
        return apply(numbers);
    }

    static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
