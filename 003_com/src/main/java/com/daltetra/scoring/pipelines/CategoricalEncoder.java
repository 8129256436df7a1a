package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.List;
import java.util.Map;

/**
 * Replaces each category by its encoding (target or frequency encoding, for example): the output
 * features outputNames[i] of column i get the values of the category in encodings[i], or
 * defaults[i] for a missing or unknown category.
 */
public class CategoricalEncoder implements Processor {
    private static final long serialVersionUID = 0L;

    /** Key of the encodings that holds the default, not a category. */
    private static final String DEFAULT_KEY = "_default_";

    private final String[] columns;
    private final List<Map<String, double[]>> encodings;
    private final double[][] defaults;
    private final String[][] outputNames;

    public CategoricalEncoder(String[] columns, List<Map<String, double[]>> encodings, double[][] defaults, String[][] outputNames) {
        this.columns = columns;
        this.encodings = encodings;
        this.defaults = defaults;
        this.outputNames = outputNames;
    }

    public String[] getColumns() {
        return columns;
    }

    public List<Map<String, double[]>> getEncodings() {
        return encodings;
    }

    public double[][] getDefaults() {
        return defaults;
    }

    public String[][] getOutputNames() {
        return outputNames;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String value = data.getAsString(columns[i]);
            double[] values = value == null || DEFAULT_KEY.equals(value) ? null : encodings.get(i).get(value);
            if (values == null) {
                values = defaults[i];
            }
            for (int j = 0; j < outputNames[i].length; j++) {
                data.put(outputNames[i][j], values[j]);
            }
        }
    }
}
