/*
 * Adds the name of the single target column to the prediction core settings.
 */
package com.daltetra.dip.analysis.model.prediction;

public abstract class ResolvedSingleTargetPredictionCoreParams extends ResolvedPredictionCoreParams {
    public String target_variable;
}
