package com.daltetra.dip.datalayer;

/**
 * Connects an output to the input of a processor: emitted rows are processed by the target, the
 * end of the stream post-processes it.
 */
public class ProcessorOutputToSIP implements ProcessorOutput {

    private final SingleInputRowProcessor target;

    public ProcessorOutputToSIP(SingleInputRowProcessor target) {
        this.target = target;
    }

    public SingleInputRowProcessor getTarget() {
        return target;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        target.processRow(row);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        target.postProcess();
    }

    @Override
    public void cancel() throws Exception {
        target.cancel();
    }

    /**
     * Passed on to the output of the target when the target forwards rows to one.
     */
    @Override
    public void setMaxMemoryUsed(long max) {
        if (target instanceof SingleInputSingleOutputRowProcessor) {
            ProcessorOutput next = ((SingleInputSingleOutputRowProcessor) target).getProcessorOutput();
            if (next != null) {
                next.setMaxMemoryUsed(max);
            }
        }
    }
}
