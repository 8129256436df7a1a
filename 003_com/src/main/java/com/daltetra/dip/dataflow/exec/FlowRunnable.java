/*
 * Contract for running a flow step; run may throw any exception.
 */
package com.daltetra.dip.dataflow.exec;

public interface FlowRunnable {
    
    void run() throws Exception;
}
