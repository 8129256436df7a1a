/*
 * Picks the default forecasting algorithms for a time series task on the in-memory Python backend,
 * and throws for any other backend. Ridge regression, the NPTS forecaster and the Torch simple
 * feed-forward model are enabled whether or not the task has time series identifiers. With
 * keepExistingParams those three spaces on task.modeling are replaced in place. Otherwise fresh
 * params are built from the task and passed through initializeAlgorithms.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class DefaultTimeseriesForecastingGuesser extends TimeseriesForecastingGuesser {
    
    protected DefaultTimeseriesForecastingGuesser(SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, MemTable table) {
        super(task, table);
    }
    
    @Override
    protected PredictionModelingParams guessAlgorithms(MemTable table, SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, boolean keepExistingParams) {
        // Checked first, so task.modeling is never altered for a rejected backend.
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException(task.backendType + " not supported.");
        }
        
        PredictionModelingParams params;

        if (keepExistingParams) {        	
            params = task.modeling;
            params.gluonts_npts_timeseries = new PredictionModelingParams.GluonTSNPTSForecasterSpace();
            params.gluonts_torch_simple_feed_forward_timeseries = new PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace();
			params.ridge_regression = new PredictionModelingParams.RidgeRegressionHyperparametersSpace();
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
            initializeAlgorithms(params);
        }
        
        params.ridge_regression.enabled = true;
        params.gluonts_npts_timeseries.enabled = true;
        params.gluonts_torch_simple_feed_forward_timeseries.enabled = true;

        return params;
    }
}
