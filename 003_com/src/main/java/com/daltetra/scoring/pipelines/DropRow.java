/*
 * Checks the columns in order and marks the observation with an error at the first column whose
 * value is null.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

/**
 * Rejects an observation that has no value for one of the columns.
 */
public class DropRow implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;

    public DropRow(String[] columns) {
        this.columns = columns;
    }

    public String[] getColumns() {
        return columns;
    }

    @Override
    public void process(RawObservation data) {
        for (String column : columns) {
            if (data.get(column) == null) {
                data.setError("Row dropped because of a missing value in " + column);
                // Stops at the first missing column, so the error names only that one and later
                // columns go unchecked.
                return;
            }
        }
    }
}
