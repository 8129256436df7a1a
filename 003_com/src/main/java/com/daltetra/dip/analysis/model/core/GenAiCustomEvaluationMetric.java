/*
 * Defines an LLM-based custom metric, tagged LLM for the measure adapter, with an optional value
 * range and flags for being enabled and for conversations. The copy constructor takes every field
 * from another metric except isConversation, which comes from its argument.
 */
package com.daltetra.dip.analysis.model.core;

public class GenAiCustomEvaluationMetric extends BaseCustomEvaluationMetric {

    public GenAiCustomEvaluationMetric() {
        super();
        this.type = CustomEvaluationMeasureType.LLM;
    }

    public GenAiCustomEvaluationMetric(GenAiCustomEvaluationMetric metric, boolean isConversation) {
        // Chains to the no-argument constructor so type is set to LLM before the fields are
        // copied.
        this();
        this.name = metric.name;
        this.description = metric.description;
        this.metricCode = metric.metricCode;
        this.greaterIsBetter = metric.greaterIsBetter;
        this.minValue = metric.minValue;
        this.maxValue = metric.maxValue;
        this.enabled = metric.enabled;
        this.isConversation = isConversation;
    }

    /**
     * Both bounds may be null when the metric has no declared range.
     */
    public Double minValue;
    public Double maxValue;
    public boolean enabled = true;
    public boolean isConversation = false;
}
