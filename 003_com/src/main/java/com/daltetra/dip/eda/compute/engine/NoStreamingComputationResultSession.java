/*
 * Exposes an already computed result as a session without data streaming: the streamer it hands
 * out throws UnsupportedOperationException on every request, and closing releases nothing.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.ComputationResult;

import java.io.InputStream;

public class NoStreamingComputationResultSession implements ComputationResultSession {

    private final ComputationResult result;

    public NoStreamingComputationResultSession(final ComputationResult result) {
        this.result = result;
    }

    @Override
    public ComputationResult getComputationResult() {
        return result;
    }

    @Override
    public ComputationResultDataStreamer getDataStreamer() {
        // A new stateless streamer is created on every call, so two calls return different
        // instances.
        return new UnsupportedComputationResultDataStreamer();
    }

    @Override
    public void close() throws Exception {
        // this is a no-op: there is nothing to close in this class
    }

    private static class UnsupportedComputationResultDataStreamer implements ComputationResultDataStreamer {

        @Override
        public InputStream streamData(final DataStreamId sId) {
            // Throws whatever the id is, including null.
            throw new UnsupportedOperationException("Data streaming is not supported for this session");
        }
    }
}
