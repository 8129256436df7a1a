/*
 * Declares a classification pipeline with a probabilistic model, a numeric threshold, and a
 * per-result lookup returning a Try of short.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.ProbabilisticClassifier;

public interface BinaryProbabilisticPipeline extends ClassificationPipeline {
    @Override
    public ProbabilisticClassifier getModel();
    public double getThreshold();
    public Try<Short> getProbaPercentile(Result result);
}
