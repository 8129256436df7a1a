package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.datalayer.memimpl.MemTable;

/** If set by a runner, a FlowRunnable with this interface will be discouraged from subqueries */
public interface WithLoadedInputs {
    /**
     * Gives the whole content of the named input as an in-memory table.
     */
    void setInputContent(String inputName, MemTable content);
}
