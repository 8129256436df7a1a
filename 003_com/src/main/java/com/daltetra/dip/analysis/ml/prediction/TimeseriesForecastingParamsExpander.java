/*
 * Expands time series forecasting tasks, allowing only time series k-fold for grid search, and
 * resolves their preprocessing params. Feature handling and sampling settings are deep copied from
 * the task, reduction is always disabled, and the other settings are taken from the task directly.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.utils.JSON;

import java.util.Collections;

public class TimeseriesForecastingParamsExpander extends TabularPredictionParamsExpander {
    public TimeseriesForecastingParamsExpander(SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, String sessionId) {
        // Only TIME_SERIES_KFOLD is passed as a supported cross-validation mode.
        super(task, sessionId, Collections.singleton(PredictionModelingParams.GridSearchCrossValidationMode.TIME_SERIES_KFOLD));
    }

    @Override
    protected ResolvedTimeseriesForecastingPreprocessingParams expandResolvedPredictionPreprocessingParams() {
        TabularPredictionPreprocessingParams ppp = task.getPreprocessingParams();
        // Rejects any preprocessing params that are not time series forecasting params.
        if (!(ppp instanceof TimeseriesForecastingPreprocessingParams)) {
            throw new IllegalArgumentException("Invalid preprocessing params type: " + ppp.getClass().getName());
        }
        TimeseriesForecastingPreprocessingParams tfpp = (TimeseriesForecastingPreprocessingParams) ppp;
        ResolvedTimeseriesForecastingPreprocessingParams rppp = new ResolvedTimeseriesForecastingPreprocessingParams();
        // Deep copied, so later edits to the resolved per-feature params do not reach the task.
        rppp.per_feature = JSON.deepCopy(tfpp.per_feature);
        rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
        // Dimensionality reduction is always off for forecasting.
        rppp.reduce.enabled = false;
        // These fields are assigned by reference, so the resolved params and the task share these
        // objects.
        rppp.target_remapping = tfpp.target_remapping;
        rppp.feature_generation = tfpp.feature_generation;
        // Sampling settings are deep copied as well.
        rppp.timeseriesSampling = JSON.deepCopy(tfpp.timeseriesSampling);
        rppp.feature_selection_params = tfpp.feature_selection_params;
        return rppp;
    }
}
