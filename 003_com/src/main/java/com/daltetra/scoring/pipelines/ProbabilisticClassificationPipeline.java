package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.ProbabilisticClassifier;

/**
 * Classification pipeline whose results carry one probability per class.
 */
public interface ProbabilisticClassificationPipeline extends ClassificationPipeline<ClassificationResult> {
    @Override
    ProbabilisticClassifier getModel();
}
