/*
 * Regressor that returns the first raw output of the network for a feature vector.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/** Network whose single output is the predicted value. */
public class MLPRegressor extends GenericMLP implements Regressor {
    private static final long serialVersionUID = 1L;

    public MLPRegressor(Activation activation, double[][] biases, double[][][] weights) {
        super(activation, biases, weights);
    }

    @Override
    public Try<Double> predict(Vector v) {
        return Try.success(getRawOutputs(v)[0]);
    }
}
