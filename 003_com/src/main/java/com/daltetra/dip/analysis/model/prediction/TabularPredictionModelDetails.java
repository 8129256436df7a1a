/*
 * Base for tabular model details. Metric settings come from modeling, which yields null when
 * modeling is null, and subclasses supply perf and core params.
 */
package com.daltetra.dip.analysis.model.prediction;

public abstract class TabularPredictionModelDetails extends PredictionModelDetails {
	public PreTrainPredictionModelingParams modeling;

	public abstract PredictionModelPerf getPerf();

	@Override
	public MetricParams getMetricParams() {
		return modeling == null ? null : modeling.metrics;
	}

	@Override
	public abstract ResolvedSingleTargetPredictionCoreParams getCoreParams();
}
