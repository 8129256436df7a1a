/*
 * Wraps a ParallelStreamer as a FlowRunnable; run hands control to the streamer, and any exception
 * it throws passes through unchanged.
 */
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.input.stream.ParallelStreamer;

public class ParallelStreamControlRunnable implements FlowRunnable {
    ParallelStreamer streamer;
    public ParallelStreamControlRunnable(ParallelStreamer streamer) {
        this.streamer = streamer;
    }
    
    @Override
    public void run() throws Exception {
        streamer.run();
    }
}
