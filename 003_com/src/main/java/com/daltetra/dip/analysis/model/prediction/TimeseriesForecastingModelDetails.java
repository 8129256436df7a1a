/*
 * Details of a trained forecasting model, holding its resolved params, preprocessing, performance
 * and evaluation metrics. The constructor marks every scoring and export path as not compatible
 * except Python API node scoring.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;

public class TimeseriesForecastingModelDetails extends TabularPredictionModelDetails {

	public ResolvedTimeseriesForecastingCoreParams coreParams;
	public ResolvedTimeseriesForecastingPreprocessingParams preprocessing;
	public TimeseriesForecastingModelPerf perf;
	public TimeseriesForecastingModelIntrinsicPerf iperf;

	public DataEvaluationMetrics dataEvaluationMetrics;

	public TimeseriesForecastingModelDetails() {
		// Each rejection carries a reason string telling which scoring or export path is
		// unavailable.
		this.javaScoreCompatibility = CompatibilityWithReason.nok("Timeseries forecasting is not compatible with Java scoring");
		this.javaExportCompatibility = CompatibilityWithReason.nok("Timeseries forecasting is not compatible with Java exporting");
		this.sqlCompatibility = CompatibilityWithReason.nok("Timeseries forecasting is not compatible with SQL scoring");
		this.pmmlCompatibility = CompatibilityWithReason.nok("Timeseries forecasting is not compatible with PMML scoring");
		this.pythonCompatibility = CompatibilityWithReason.nok("Timeseries forecasting is not compatible with Python scoring");
		this.pythonApiNodeScoreCompatibility = CompatibilityWithReason.ok();
		// Runs after the other compatibility fields have been set.
		this.apiNodeScoreCompatibility = resolveApiNodeScoreCompatibility();
	}

	@Override
	public ResolvedTimeseriesForecastingCoreParams getCoreParams() {
		return coreParams;
	}

	@Override
	public ResolvedTimeseriesForecastingPreprocessingParams getPreprocessing() {
		return preprocessing;
	}

	@Override
	public TimeseriesForecastingModelPerf getPerf() {
		return perf;
	}

	/**
	 * Requires modeling and its algorithm to be non-null, since switching on a null enum throws
	 * NullPointerException. The seven listed algorithms report no external feature support, and
	 * any other algorithm reports support.
	 */
	public boolean supportsExternalFeatures() {
		PreTrainPredictionModelingParams.Algorithm algorithm = this.modeling.algorithm;
		return switch (algorithm) {
			case TRIVIAL_IDENTITY_TIMESERIES, SEASONAL_NAIVE, SEASONAL_LOESS, CROSTON, GLUONTS_SIMPLE_FEEDFORWARD,
				 GLUONTS_TORCH_SIMPLE_FEEDFORWARD, ETS -> false;
			default -> true;
		};
	}
}
