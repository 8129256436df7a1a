package com.daltetra.dip.datalayer;

public interface SingleInputRowProcessor {
    void processRow(Row row) throws Exception;

    /**
     * Separate from processRow: a hook for work after the row stream ends.
     */
    void postProcess() throws Exception;

    // called by the producer if it's cancelled, can be called by a coordinator too
    void cancel() throws Exception;
}
