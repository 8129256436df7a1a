package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public interface ClassificationPipeline extends Pipeline {
    Classifier getModel();

    String[] getClasses();

    /**
     * Pairs each class label with the probability at the same index.
     */
    Map<String, Double> remapProbabilities(ClassificationResult rawResult);

    /**
     * Errors come back as a failed Try rather than as an exception.
     */
    Try<ClassificationResult> getPredictionResults(RawObservation raw);
}
