package com.daltetra.scoring.pipelines;

/**
 * This class represents results from the model scoring in multi-target regression.
 *
 */
public class MultiTargetRegressionResult extends Result<double[]> {

    /**
     * Holds one predicted value per target, in target order.
     */
    public MultiTargetRegressionResult(double[] prediction) {
        super(prediction);
    }
}
