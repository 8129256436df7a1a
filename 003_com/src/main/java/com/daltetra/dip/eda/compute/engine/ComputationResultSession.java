/*
 * Pairs a computation result with a streamer for its data; callers release the session through
 * close, which may throw.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.ComputationResult;

public interface ComputationResultSession extends AutoCloseable {

    ComputationResult getComputationResult();

    ComputationResultDataStreamer getDataStreamer();

    @Override
    void close() throws Exception;
}
