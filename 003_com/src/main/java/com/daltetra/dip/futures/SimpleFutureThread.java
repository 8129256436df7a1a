/*
 * Base for future threads whose work is one compute() call: execute() stores the value,
 * getResult() returns it, and dangerosity is fixed at zero.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;

/**
 * A simple FutureThread.
 */
public abstract class SimpleFutureThread<T> extends FutureThread<T> {

    public SimpleFutureThread(AuthCtx owner) {
        // The owner must be a DSSAuthCtx; any other AuthCtx throws ClassCastException.
        super((DSSAuthCtx) owner);
    }

    public SimpleFutureThread(AuthCtx owner, String prefix) {
        super((DSSAuthCtx) owner, prefix);
    }

    @Override
    public double getDangerosity() {
        return 0;
    }

    @Override
    public T getResult() {
        return _result;
    }

    public void execute() throws Exception {
        _result = compute();
    }

    protected abstract T compute() throws Exception;

    private T _result;
}
