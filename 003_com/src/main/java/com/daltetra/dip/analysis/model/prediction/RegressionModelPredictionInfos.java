/*
 * Holds three public double arrays of regression prediction data.
 */
package com.daltetra.dip.analysis.model.prediction;

public class RegressionModelPredictionInfos extends PredictionModelPredictionInfos {
    public double[] x;
    public double[] pdf;
    public double[] predictions;
}
