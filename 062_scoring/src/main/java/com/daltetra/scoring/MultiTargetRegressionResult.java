package com.daltetra.scoring;

/** The predicted values of a multi-target regression model, in target order. */
public interface MultiTargetRegressionResult {
    double[] getPredictions();
}
