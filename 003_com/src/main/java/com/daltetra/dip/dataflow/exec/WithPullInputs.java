package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.datalayer.RowInputStream;

/** If a runner expects a lazy pull interface, a FlowRunnable will implement this interface */
public interface WithPullInputs {
    /**
     * Gives a lazily pulled row stream for the named input.
     */
    void setInputStream(String inputName, RowInputStream inputStream);
}
