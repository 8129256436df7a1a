package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;

/**
 * A processor that passes every row on unchanged, for pipelines that have no step.
 */
public class Forwarder extends SingleInputSingleOutputRowProcessor {

    @Override
    public void init() {
    }

    @Override
    public void processRow(Row row) throws Exception {
        getProcessorOutput().emitRow(row);
    }

    @Override
    public void postProcess() throws Exception {
        getProcessorOutput().lastRowEmitted();
    }

    @Override
    public void cancel() throws Exception {
        getProcessorOutput().cancel();
    }
}
