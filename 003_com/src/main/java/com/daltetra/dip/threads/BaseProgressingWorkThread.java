/*
 * Thread base holding a progress state; setPercentage writes to percentageProgressState, which
 * must be assigned before it is called.
 */
package com.daltetra.dip.threads;

import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.DSSAuthCtx;

public abstract class BaseProgressingWorkThread<T> extends FutureThread<T> {
    public FutureProgressState percentageProgressState;

    public BaseProgressingWorkThread(DSSAuthCtx owner) {
        super(owner);
    }

    public void setPercentage(double percentage) throws InterruptedException {
        percentageProgressState.set(percentage);
    }
}
