/*
 * Subtype of the integer hyperparameter dimension that adds no fields or behaviour of its own.
 */
package com.daltetra.dip.analysis.model.prediction;

public class OddIntegerHyperparameterDimension extends IntegerHyperparameterDimension {
    public OddIntegerHyperparameterDimension(Long limitMin, Long limitMax, Long min, Long max,
            NumericalHyperparameterDimension.Scaling scaling, Long... values) {
        // All bounds, scaling and values pass to the parent unchanged.
        super(limitMin, limitMax, min, max, scaling, values);
    }
}
