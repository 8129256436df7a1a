/*
 * Abstract base for tabular custom metrics; needsProbability starts false unless set.
 */
package com.daltetra.dip.analysis.model.core;

public abstract class TabularCustomEvaluationMetric extends BaseCustomEvaluationMetric {
    public boolean needsProbability = false;
}
