/*
 * Time series forecasting preprocessing settings: the single-target target lookup and remapping,
 * plus time series sampling and feature selection parameters, both created with defaults.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TimeseriesForecastingPreprocessingParams;

public class ResolvedTimeseriesForecastingPreprocessingParams extends ResolvedSingleTargetPredictionPreprocessingParams {
    public TimeseriesForecastingPreprocessingParams.TimeseriesSamplingParams timeseriesSampling = new TimeseriesForecastingPreprocessingParams.TimeseriesSamplingParams();
    public TabularPredictionPreprocessingParams.FeatureSelectionParams feature_selection_params = new TabularPredictionPreprocessingParams.FeatureSelectionParams();
}
