/*
 * Declares only the column roles: input column or output column.
 */
package com.daltetra.dip.datalayer;

public interface Processor {
    public enum ProcessorRole {
        INPUT_COLUMN,
        OUTPUT_COLUMN
    }
}
