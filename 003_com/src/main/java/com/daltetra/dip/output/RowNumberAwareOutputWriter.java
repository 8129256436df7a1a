package com.daltetra.dip.output;

import com.daltetra.dip.datalayer.Row;

/**
 * These writers also receive each row's position, so the output can follow input order.
 */
public abstract class RowNumberAwareOutputWriter extends OutputWriter {
    /*
     * Totally different than the counter "ROWS_WRITTEN".
     * Increments at each passed row (uniquely)
     * this is important because it allows sorting the main dataset output
     * in the order of the input dataset
     */
    public abstract void emitRow(Row row, int row_number) throws Exception;
}
