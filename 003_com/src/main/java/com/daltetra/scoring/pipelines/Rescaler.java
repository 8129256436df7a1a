/*
 * Overwrites each listed feature of the observation with a rescaled value, using the shift and
 * inverse scale stored at the same index in two parallel arrays.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

/**
 * Rescales numeric features in place: x becomes (x - shift) * inv_scale. Missing values stay
 * missing.
 */
public class Rescaler implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final double[] shifts;
    private final double[] inv_scales;

    public Rescaler(String[] columns, double[] shifts, double[] inv_scales) {
        this.columns = columns;
        this.shifts = shifts;
        this.inv_scales = inv_scales;
    }

    public String[] getColumns() {
        return columns;
    }

    public double[] getShifts() {
        return shifts;
    }

    public double[] getInv_scales() {
        return inv_scales;
    }

    @Override
    public void process(RawObservation data) {
        // shifts and inv_scales are read at the index of each column, so both must be at least as
        // long as columns.
        for (int i = 0; i < columns.length; i++) {
            Double d = data.getAsDouble(columns[i]);
            if (d != null) {
                // Example: with shift 10 and inverse scale 0.5, a value of 14 becomes (14 - 10) *
                // 0.5 = 2.
                data.put(columns[i], (d - shifts[i]) * inv_scales[i]);
            }
        }
    }
}
