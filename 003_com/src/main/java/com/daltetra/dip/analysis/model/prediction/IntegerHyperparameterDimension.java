/*
 * Long-valued counterpart of the float dimension, with the same constructor shape and fixed 3. Its
 * single-value pinning also accepts an int.
 */
package com.daltetra.dip.analysis.model.prediction;

public class IntegerHyperparameterDimension extends NumericalHyperparameterDimension<Long> {

    public IntegerHyperparameterDimension(
            Long limitMin,
            Long limitMax,
            Long min,
            Long max,
            Scaling scaling,
            Long... values) {
        super(limitMin, limitMax, min, max, 3, scaling, values);
    }

    public void updateValues(Long... values) { this.values = values; }

    public void setToSingleValueGrid(Long value) {
        // Replaces values with a one-element array, then marks the grid as explicit.
        updateValues(value);
        gridMode = ValueMode.EXPLICIT;
    }

    public void setToSingleValueGrid(int value) {
        setToSingleValueGrid((long) value);
    }
}
