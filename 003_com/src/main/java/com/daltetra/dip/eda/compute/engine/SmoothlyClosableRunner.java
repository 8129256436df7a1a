/*
 * Wraps a ComputationRunner with a reference count so the wrapped runner is closed only after its
 * owner and every in-flight use have let go. The count starts at 1 for the owner; compute holds
 * one extra for the length of the call, computeAndOpenSession holds one until the returned session
 * is closed, and close drops the owner's one. When the count reaches 0 the wrapped runner is
 * closed and set to null, after which isAlive is false and new work throws IllegalStateException.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;

public class SmoothlyClosableRunner implements ComputationRunner {

    private ComputationRunner runner;
    /**
     * Example: the owner closes while one session is open, so the count goes from 2 to 1 and the
     * runner stays open; closing the session brings it to 0 and closes the runner.
     */
    private int refCount;


    public SmoothlyClosableRunner(ComputationRunner runner) {
        this.runner = runner;
        this.refCount = 1;
    }

    @Override
    public ComputationResult compute(Computation computation) throws Exception {
        incRefCount();
        try {
            return runner.compute(computation);
        } finally {
            decRefCount();
        }
    }

    /**
     * The count is held until the returned session is closed, so the wrapped runner stays open
     * while the session's data is read.
     */
    @Override
    public ComputationResultSession computeAndOpenSession(Computation computation) throws Exception {
        incRefCount();
        final ComputationResultSession session;
        try {
            session = runner.computeAndOpenSession(computation);
        } catch (Exception e) {
            // Release the count taken above, since no session will exist to release it.
            decRefCount();
            throw e;
        }
        return new ComputationResultSession() {
            @Override
            public ComputationResult getComputationResult() {
                return session.getComputationResult();
            }

            @Override
            public ComputationResultDataStreamer getDataStreamer() {
                return session.getDataStreamer();
            }

            @Override
            public void close() throws Exception {
                try {
                    session.close();
                } finally {
                    decRefCount();
                }
            }
        };
    }

    @Override
    public boolean isAlive() {
        return runner != null && runner.isAlive();
    }

    private void decRefCount() throws Exception {
        synchronized (this) {
            assertNotClosed();
            refCount -= 1;
        }

        if (refCount == 0) {
            if (runner != null) {
                try {
                    runner.close();
                } finally {
                    runner = null;
                }
            }
        }
    }

    synchronized public void incRefCount() {
        assertNotClosed();
        refCount += 1;
    }

    private void assertNotClosed() {
        if (refCount == 0) {
            throw new IllegalStateException("Computation runner is dead");
        }
    }

    @Override
    public void close() throws Exception {
        synchronized (this) {
            // Makes repeated close calls return quietly instead of failing in decRefCount.
            if (refCount == 0) {
                return;
            }
        }

        decRefCount();
    }
}
