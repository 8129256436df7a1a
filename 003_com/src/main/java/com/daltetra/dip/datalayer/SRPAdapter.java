/*
 * Wraps an in-place SingleRowProcessor into the streaming chain: warnings and columns go to the
 * wrapped processor, each row passes through it and then to the output, and end of stream and
 * cancellation are relayed in that order.
 */
package com.daltetra.dip.datalayer;

import com.daltetra.dip.warnings.WarningsContext;

/**
 * Runs a SingleRowProcessor, which changes rows in place, as a stream processor: each row is
 * processed and then forwarded, unless the processor deleted it.
 */
public class SRPAdapter extends SingleInputSingleOutputRowProcessor {

    private final SingleRowProcessor processor;

    public SRPAdapter(SingleRowProcessor processor) {
        this.processor = processor;
    }

    public SingleRowProcessor getProcessor() {
        return processor;
    }

    @Override
    public void setWarningsContext(WarningsContext wc) {
        super.setWarningsContext(wc);
        processor.setWarningsContext(wc);
    }

    @Override
    public void init() throws Exception {
        // The column factory is handed over before init, so the wrapped processor already has it
        // during its own init.
        processor.setColumnFactory(getCf());
        processor.init();
    }

    @Override
    public void processRow(Row row) throws Exception {
        processor.processRow(row);
        if (!row.isDeleted()) {
            getProcessorOutput().emitRow(row);
        }
    }

    @Override
    public void postProcess() throws Exception {
        processor.postProcess();
        getProcessorOutput().lastRowEmitted();
    }

    @Override
    public void cancel() throws Exception {
        try {
            processor.cancel();
        } finally {
            // The output is cancelled even when the wrapped cancel throws; the null check covers a
            // cancel before any output was set.
            if (getProcessorOutput() != null) {
                getProcessorOutput().cancel();
            }
        }
    }
}
