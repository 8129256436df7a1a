package com.google.refine.expr;

/**
 * An error produced while evaluating a formula. It is returned as a value, not thrown.
 */
public class EvalError {

    public final String message;

    public EvalError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
