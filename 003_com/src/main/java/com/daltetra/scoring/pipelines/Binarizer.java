/*
 * For each index i, reads columns[i] as a double and compares it with thresholds[i], writing 1.0
 * to outputColumns[i]. The three arrays are parallel: thresholds and outputColumns need at least
 * columns.length entries.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

/**
 * Sets the output feature of each column to 1 when the value is strictly above the column's
 * threshold; it stays unrecorded otherwise.
 */
public class Binarizer implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final String[] outputColumns;
    private final double[] thresholds;

    public Binarizer(String[] columns, String[] outputColumns, double[] thresholds) {
        this.columns = columns;
        this.outputColumns = outputColumns;
        this.thresholds = thresholds;
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getOutputColumns() {
        return outputColumns;
    }

    public double[] getThresholds() {
        return thresholds;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            Double d = data.getAsDouble(columns[i]);
            // Strict comparison: with threshold 0.5, a value of 0.5 writes nothing, while 0.51
            // writes 1.0. A null or NaN value also writes nothing.
            if (d != null && d > thresholds[i]) {
                data.put(outputColumns[i], 1.0);
            }
        }
    }
}
