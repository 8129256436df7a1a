/*
 * Setter for the one ProcessorOutput a processor is attached to.
 */
package com.daltetra.dip.datalayer;

public interface SingleOutputRowProcessor {
    void setProcessorOutput(ProcessorOutput processor);
}
