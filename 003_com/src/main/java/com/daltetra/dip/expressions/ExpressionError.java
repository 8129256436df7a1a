package com.daltetra.dip.expressions;

import com.google.refine.expr.EvalError;

/**
 * The value of a formula whose evaluation failed: Expression returns it in place of the engine's
 * EvalError, and callers test for it to report the message.
 */
public class ExpressionError {
    public final String message;

    public ExpressionError(EvalError e) {
        this.message = e.message;
    }

    @Override
    public String toString() {
        return message;
    }
}
