/*
 * Picks the algorithms for statistical time series forecasting, which are only accepted on the
 * in-memory Python backend. The choice depends on whether the task has time series identifiers. A
 * single series enables ARIMA, AutoARIMA and the NPTS forecaster, while several identified series
 * enable seasonal LOESS and NPTS. When keepExistingParams is true, the task's own modeling object
 * is edited in place and returned. Otherwise, fresh params are built from the prediction type and
 * the current modeling, and then initializeAlgorithms runs on them.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class StatisticalTimeseriesForecastingGuesser extends TimeseriesForecastingGuesser {

    protected StatisticalTimeseriesForecastingGuesser(SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, MemTable table) {
        super(task, table);
    }

    @Override
    protected PredictionModelingParams guessAlgorithms(MemTable table, SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        // Any other backend fails immediately, before the task is modified.
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException(task.backendType + " not supported.");
        }
        if (task.timeseriesIdentifiers.isEmpty()) {
            if (keepExistingParams) {
                // This is the task's own object, so everything set below also changes
                // task.modeling directly.
                params = task.modeling;
                // These two search spaces are replaced with new default instances, which drops any
                // earlier settings for them; arima_timeseries is kept as it is and only enabled.
                params.autoarima_timeseries = new PredictionModelingParams.AutoArimaSpace();
                params.gluonts_npts_timeseries = new PredictionModelingParams.GluonTSNPTSForecasterSpace();
            } else {
                params = new PredictionModelingParams(task.predictionType, task.modeling);
                initializeAlgorithms(params);
            }
            params.arima_timeseries.enabled = true;
            params.autoarima_timeseries.enabled = true;
            params.gluonts_npts_timeseries.enabled = true;
        } else {
            if (keepExistingParams) {
                params = task.modeling;
                // In the multi-series branch, the seasonal LOESS and NPTS spaces are reset in
                // place of the AutoARIMA and NPTS spaces.
                params.seasonal_loess_timeseries = new PredictionModelingParams.SeasonalLoessSpace();
                params.gluonts_npts_timeseries = new PredictionModelingParams.GluonTSNPTSForecasterSpace();
            } else {
                params = new PredictionModelingParams(task.predictionType, task.modeling);
                initializeAlgorithms(params);
            }
            params.seasonal_loess_timeseries.enabled = true;
            params.gluonts_npts_timeseries.enabled = true;
        }
        return params;
    }
}
