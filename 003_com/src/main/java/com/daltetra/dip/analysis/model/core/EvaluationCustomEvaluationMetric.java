/*
 * A tabular custom metric tagged EVALUATION_RECIPE, so the measure adapter reads it back as this
 * class.
 */
package com.daltetra.dip.analysis.model.core;

public class EvaluationCustomEvaluationMetric extends TabularCustomEvaluationMetric {

    public EvaluationCustomEvaluationMetric() {
        super();
        this.type = CustomEvaluationMeasureType.EVALUATION_RECIPE;
    }
}
