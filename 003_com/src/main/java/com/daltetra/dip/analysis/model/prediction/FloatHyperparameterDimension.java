/*
 * Double-valued hyperparameter dimension that passes a fixed 3 to its parent constructor. It can
 * be pinned to a single explicit value, and a float overload widens that value to double.
 */
package com.daltetra.dip.analysis.model.prediction;

public class FloatHyperparameterDimension extends NumericalHyperparameterDimension<Double> {
    static Double minPositive = 1e-23;

    public FloatHyperparameterDimension(
            Double limitMin,
            Double limitMax,
            Double min,
            Double max,
            Scaling scaling,
            Double... values) {
        super(limitMin, limitMax, min, max, 3, scaling, values);
    }

    public void updateValues(Double... values) { this.values = values; }

    public void setToSingleValueGrid(Double value) {
        // values is replaced before gridMode switches to EXPLICIT, so the grid then holds exactly
        // one value.
        updateValues(value);
        gridMode = ValueMode.EXPLICIT;
    }

    public void setToSingleValueGrid(float value) {
        setToSingleValueGrid((double) value);
    }

}
