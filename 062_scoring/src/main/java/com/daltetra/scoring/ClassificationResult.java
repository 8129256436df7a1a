package com.daltetra.scoring;

/** The predicted class label of a classification model. */
public interface ClassificationResult {
    String getPrediction();
}
