/*
 * Picks deep-learning forecasting algorithms for a time series task on the in-memory Python
 * backend, and throws for any other backend. guessAlgorithms branches on whether the task lists
 * any time series identifiers: with none it enables the Torch simple feed-forward model, otherwise
 * the Torch DeepAR model. With keepExistingParams it edits task.modeling in place and replaces
 * only that branch's Torch and MXNet spaces with fresh ones. Otherwise it builds new params from
 * the task and passes them through initializeAlgorithms before enabling the model.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class DeepLearningTimeseriesForecastingGuesser extends TimeseriesForecastingGuesser {
    
    protected DeepLearningTimeseriesForecastingGuesser(SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, MemTable table) {
        super(task, table);
    }
    
    @Override
    protected PredictionModelingParams guessAlgorithms(MemTable table, SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, boolean keepExistingParams) {
        // Checked before any params are touched, so a rejected backend leaves task.modeling
        // unchanged.
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException(task.backendType + " not supported.");
        }
        
        PredictionModelingParams params;
        
        if (task.timeseriesIdentifiers.isEmpty()) {
            // params aliases task.modeling here, so the replacements below change the task's own
            // settings; both feed-forward spaces are reset, but only the Torch one is enabled
            // afterwards.
            if (keepExistingParams) {        	
	            params = task.modeling;
	            params.gluonts_torch_simple_feed_forward_timeseries = new PredictionModelingParams.GluonTSTorchSimpleFeedForwardSpace();
	            params.gluonts_simple_feed_forward_timeseries = new PredictionModelingParams.GluonTSMXNetSimpleFeedForwardSpace();
            } else {
                params = new PredictionModelingParams(task.predictionType, task.modeling);
                initializeAlgorithms(params);
            }
            params.gluonts_torch_simple_feed_forward_timeseries.enabled = true;
        } else {
            // Same in-place reset as the branch with no identifiers, applied to the two DeepAR
            // spaces.
            if (keepExistingParams) {        	
	            params = task.modeling;
	            params.gluonts_torch_deepar_timeseries = new PredictionModelingParams.GluonTSTorchDeepARSpace();
	            params.gluonts_deepar_timeseries = new PredictionModelingParams.GluonTSMXNetDeepARSpace();
            } else {
                params = new PredictionModelingParams(task.predictionType, task.modeling);
                initializeAlgorithms(params);
            }
            params.gluonts_torch_deepar_timeseries.enabled = true;
        }

        return params;
    }
}
