/*
 * Pairs a custom evaluation metric with its values and valuesstd double arrays.
 */
package com.daltetra.dip.analysis.model.core;

public class MultiCutCustomMetricResult {

	public CustomEvaluationMetric metric;
	public double[] values;
	public double[] valuesstd;
}
