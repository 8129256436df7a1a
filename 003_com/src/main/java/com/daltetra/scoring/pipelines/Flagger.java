package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

/**
 * Sets the output feature of each column to 1 when the column has a value; it stays unrecorded
 * otherwise.
 */
public class Flagger implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final String[] outputNames;

    public Flagger(String[] columns, String[] outputNames) {
        this.columns = columns;
        this.outputNames = outputNames;
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getOutputNames() {
        return outputNames;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            if (data.get(columns[i]) != null) {
                data.put(outputNames[i], 1.0);
            }
        }
    }
}
