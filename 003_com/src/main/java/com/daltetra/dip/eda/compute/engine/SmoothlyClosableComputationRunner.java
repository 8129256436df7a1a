/*
 * Wraps a runner so that each open session holds one reference count, taken through the base
 * SmoothlyClosableRunner's incRefCount and decRefCount. The count rises before a computation
 * starts, and it falls either when that computation fails or when the returned session is closed.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.engine.SmoothlyClosableRunner;

public class SmoothlyClosableComputationRunner extends SmoothlyClosableRunner<ComputationRunner> implements ComputationRunner {

    public SmoothlyClosableComputationRunner(final ComputationRunner runner) {
        super(runner);
    }

    @Override
    public boolean isAlive() {
        // Reports dead when the base class's runner field is null as well as when the wrapped
        // runner is dead.
        return runner != null && runner.isAlive();
    }

    @Override
    public ComputationResultSession computeAndOpenSession(Computation computation) throws Exception {
        // The count is taken before computing so the runner stays referenced during the
        // computation, and on failure no session exists, so the count is given back right here.
        incRefCount();
        ComputationResultSession session;
        try {
            session = runner.computeAndOpenSession(computation);
        } catch (Exception e) {
            decRefCount();
            throw e;
        }
        // The returned session gives the count back on close, and each close call decrements it,
        // so callers must close it exactly once.
        return new RefCountAwareComputationResultSession(session);
    }

    private class RefCountAwareComputationResultSession implements ComputationResultSession {

        ComputationResultSession delegate;
        RefCountAwareComputationResultSession(final ComputationResultSession delegate) {
            this.delegate = delegate;
        }

        @Override
        public ComputationResult getComputationResult() {
            return delegate.getComputationResult();
        }

        @Override
        public ComputationResultDataStreamer getDataStreamer() {
            return delegate.getDataStreamer();
        }

        @Override
        public void close() throws Exception {
            // The delegate is closed first, so the count is released only after the underlying
            // session has been closed.
            delegate.close();
            decRefCount();
        }
    }
}
