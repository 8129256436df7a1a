/*
 * Custom evaluation metric whose constructor tags its type as a standalone evaluation recipe
 * measure.
 */
package com.daltetra.dip.analysis.model.core;

public class StandaloneEvaluationCustomEvaluationMetric extends TabularCustomEvaluationMetric {
    public StandaloneEvaluationCustomEvaluationMetric() {
        this.type = BaseCustomEvaluationMeasure.CustomEvaluationMeasureType.STANDALONE_EVALUATION_RECIPE;
    }
}
