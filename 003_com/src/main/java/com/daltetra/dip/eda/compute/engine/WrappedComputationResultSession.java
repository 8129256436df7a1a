/*
 * Replaces the result of an underlying session with a different result, while still delegating
 * data streaming and close to that session, so closing this wrapper releases the underlying
 * session.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.ComputationResult;

public class WrappedComputationResultSession implements ComputationResultSession {

    private final ComputationResultSession session;
    private final ComputationResult result;

    public WrappedComputationResultSession(final ComputationResultSession session, final ComputationResult result) {
        this.session = session;
        this.result = result;
    }

    @Override
    public ComputationResult getComputationResult() {
        // Returns the result given to the constructor, never the one the wrapped session holds.
        return result;
    }

    @Override
    public ComputationResultDataStreamer getDataStreamer() {
        return session.getDataStreamer();
    }

    @Override
    public void close() throws Exception {
        session.close();
    }
}
