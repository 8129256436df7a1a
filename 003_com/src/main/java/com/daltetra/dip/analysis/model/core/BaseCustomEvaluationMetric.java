/*
 * Adds the metric's code and its sort direction to the shared measure fields; greaterIsBetter
 * defaults to false.
 */
package com.daltetra.dip.analysis.model.core;

public abstract class BaseCustomEvaluationMetric extends BaseCustomEvaluationMeasure {
    public String metricCode;
    public boolean greaterIsBetter = false;
}
