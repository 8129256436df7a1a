/*
 * Multi-target regressor that returns the network's raw outputs, one value per unit of the last
 * layer, as its predictions.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class MultiTargetMLPRegressor extends GenericMLP implements MultiTargetRegressor {

    private static final long serialVersionUID = 1l;

    public MultiTargetMLPRegressor(Activation activation, double[][] biases, double[][][] weights) {
        super(activation, biases, weights);
    }

    @Override
    public Try<double[]> predict(Vector v) {
        return Try.success(getRawOutputs(v));
    }
}
