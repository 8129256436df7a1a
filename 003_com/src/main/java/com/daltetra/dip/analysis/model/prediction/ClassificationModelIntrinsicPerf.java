package com.daltetra.dip.analysis.model.prediction;

/**
 * Intrinsic performance of a classification model: what every prediction model has, plus whether
 * the model outputs class probabilities.
 */
public class ClassificationModelIntrinsicPerf extends PredictionModelIntrinsicPerf {
    public boolean probaAware;
}
