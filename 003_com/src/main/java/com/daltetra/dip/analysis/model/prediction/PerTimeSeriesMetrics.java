package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

/**
 * Holder for performance metrics by timeseries in the case of a timeseries forecasting model
 */
public class PerTimeSeriesMetrics {
	public Map<String, TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics> perTimeseries;

	public PerTimeSeriesMetrics() {
	}

	/**
	 * Stores the model's own map reference, not a copy, and a null modelPerf throws
	 * NullPointerException.
	 */
	public PerTimeSeriesMetrics(TimeseriesForecastingModelPerf modelPerf) {
		this.perTimeseries = modelPerf.perTimeseriesMetrics;
	}
}
