package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.datalayer.ProcessorOutput;

/** If a runner expects a push output instead of an autonomous in-runner return, a FlowRunnable will implement this interface */
public interface WithPushOutputs {
    /**
     * Rows for the named output are pushed into this processor output.
     */
    void setOutput(String outputName, ProcessorOutput rowOutputStream);
}
