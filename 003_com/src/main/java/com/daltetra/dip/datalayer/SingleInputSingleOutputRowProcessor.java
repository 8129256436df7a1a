package com.daltetra.dip.datalayer;

import com.daltetra.dip.warnings.WarningsContext;

/**
 * A processor reading one row stream and writing one: the runner gives it its factories and its
 * output, calls init(), then processRow() on each input row and postProcess() at the end (or
 * cancel()). Rows it writes are made with getRf() and sent to getProcessorOutput().
 */
public abstract class SingleInputSingleOutputRowProcessor implements Processor, SingleInputRowProcessor,
        SingleOutputRowProcessor, ProcessorWithFactories {

    private ColumnFactory cf;
    private RowFactory rf;
    private ProcessorOutput processorOutput;
    protected WarningsContext warningsContext = new WarningsContext();

    @Override
    public void setFactories(ColumnFactory cf, RowFactory rf) {
        this.cf = cf;
        this.rf = rf;
    }

    public ColumnFactory getCf() {
        return cf;
    }

    public RowFactory getRf() {
        return rf;
    }

    @Override
    public void setProcessorOutput(ProcessorOutput processorOutput) {
        this.processorOutput = processorOutput;
    }

    public ProcessorOutput getProcessorOutput() {
        return processorOutput;
    }

    /**
     * Null is ignored, so the context created with the instance is kept.
     */
    public void setWarningsContext(WarningsContext wc) {
        if (wc != null) {
            warningsContext = wc;
        }
    }

    public abstract void init() throws Exception;

    @Override
    public abstract void processRow(Row row) throws Exception;

    @Override
    public abstract void postProcess() throws Exception;

    /**
     * Does nothing by default.
     */
    @Override
    public void cancel() throws Exception {
    }
}
