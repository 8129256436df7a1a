/*
 * A tabular custom metric tagged MODEL, the type the measure adapter also assumes when none is
 * given.
 */
package com.daltetra.dip.analysis.model.core;

public class ModelCustomEvaluationMetric extends TabularCustomEvaluationMetric {

    public ModelCustomEvaluationMetric() {
        super();
        this.type = CustomEvaluationMeasureType.MODEL;
    }
}
