package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.ProbabilisticClassifier;

public interface BinaryProbabilisticPipeline extends ProbabilisticClassificationPipeline {

    @Override
    ProbabilisticClassifier getModel();

    /**
     * Cut-off on the probability of the second class.
     */
    double getThreshold();

    /**
     * Computes percentile of the probability.
     * @param result the classification result
     * @return The percentile of the probability
     */
    Try<Short> getProbaPercentile(ClassificationResult result);
}
