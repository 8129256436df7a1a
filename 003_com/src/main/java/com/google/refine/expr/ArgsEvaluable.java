package com.google.refine.expr;

/**
 * A node that has sub-expressions as arguments: function, control and operator calls.
 */
public abstract class ArgsEvaluable implements Evaluable {

    public final Evaluable[] _args;

    protected ArgsEvaluable(Evaluable[] args) {
        this._args = args;
    }
}
