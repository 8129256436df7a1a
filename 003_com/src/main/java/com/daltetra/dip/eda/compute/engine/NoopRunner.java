/*
 * Runner that performs no computation: each call returns a non-streaming session holding a
 * not-computed unavailable result, it always reports itself alive, and close does nothing.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.UnavailableResult;

public class NoopRunner implements ComputationRunner{
    @Override
    public ComputationResultSession computeAndOpenSession(Computation computation) {
        return new NoStreamingComputationResultSession(UnavailableResult.notComputed());
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public void close() {
    }
}
