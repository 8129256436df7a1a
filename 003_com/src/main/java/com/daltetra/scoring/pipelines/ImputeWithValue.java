/*
 * For each mapping entry, writes the imputed value when the observation's value for that column is
 * null. Values that are present stay as they are.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

/**
 * Replaces a missing (absent or null) value of each column by the column's imputed value.
 */
public class ImputeWithValue implements Processor {
    private static final long serialVersionUID = 0L;

    private final Map<String, Object> columnMapping;

    public ImputeWithValue(Map<String, Object> columnMapping) {
        this.columnMapping = columnMapping;
    }

    public Map<String, Object> getColumnMapping() {
        return columnMapping;
    }

    @Override
    public void process(RawObservation data) {
        for (Map.Entry<String, Object> e : columnMapping.entrySet()) {
            // Each entry touches only its own column, so the order of the mapping does not change
            // the result.
            if (data.get(e.getKey()) == null) {
                data.put(e.getKey(), e.getValue());
            }
        }
    }
}
