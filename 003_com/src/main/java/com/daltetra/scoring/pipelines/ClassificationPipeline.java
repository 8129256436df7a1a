/*
 * Classification pipeline contract: the model, its class labels, and mapping result probabilities
 * to labels.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Classifier;

import java.util.Map;

public interface ClassificationPipeline<Y extends Result<String>> extends Pipeline<String, Y> {
    Classifier getModel();

    String[] getClasses();

    Map<String, Double> remapProbabilities(ClassificationResult rawResult);
}
