package com.daltetra.scoring.pipelines;

/**
 * Trained and deployed model that takes in an observation and outputs multiple targets.
 */
public interface MultiTargetRegressionPipeline extends Pipeline<double[], MultiTargetRegressionResult> {
    /**
     * Target names, in the order of the predicted values.
     */
    String[] getTargets();
}
