/*
 * Declares a probabilistic classification pipeline whose getModel is narrowed to return a
 * ProbabilisticClassifier.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.ProbabilisticClassifier;

public interface MulticlassProbabilisticPipeline extends ProbabilisticClassificationPipeline {
    @Override
    public ProbabilisticClassifier getModel();
}
