package com.daltetra.scoring;

/** The predicted value of a regression model. */
public interface RegressionResult {
    double getPrediction();
}
