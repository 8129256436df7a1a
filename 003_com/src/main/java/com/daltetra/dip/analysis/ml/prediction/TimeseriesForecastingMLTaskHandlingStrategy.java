/*
 * Defines how time series forecasting prediction tasks are trained: the metric name, split
 * validation, the Python entry point, parameter expansion, the thread count and environment
 * variables forced on training processes. Partitioned tasks get their own metric name and skip the
 * empty train set check.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.Map;

public class TimeseriesForecastingMLTaskHandlingStrategy implements PredictionMLTaskHandlingStrategy {

    /**
     * Immutable map limiting OpenMP to one thread per training process; handed to each training
     * thread through getForcedEnvVars.
     */
    public static final Map<String,String> FORCED_ENV_VARS = Collections.singletonMap("OMP_NUM_THREADS", "1");

    @Override
    public String getDSSMetricName(PredictionMLTask task) {
        if (task.isPartitioned()) {
            return "dku.ml.predictionTrain.strat.timeseriesTrain";
        }
        return "dku.ml.predictionTrain.timeseriesTrain";
    }

    @Override
    public void checkSplit(PredictionMLTask task, SplitDesc splitDesc){
        if (task.isPartitioned()) {
            return;
        }
        if (splitDesc.fullRows == 0) {
            throw ErrorContext.iae("Train set is empty. Please check your train & validation settings");
        }
    }

    @Override
    public String getPythonFunction(PredictionMLTask task) {
        return "train_prediction_timeseries";
    }

    @Override
    public WorkSet expandPredictionParams(PredictionMLTask task, String sessionId) throws Exception {
        SingleTargetPredictionMLTask.TimeseriesForecastingMLTask timeseriesForecastingMLTask = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) task;
        // With no hyperparameter search space, fold offset is turned off on the task itself before
        // the params are expanded.
        if (!PredictionService.isHPSearchNeeded(timeseriesForecastingMLTask) && timeseriesForecastingMLTask.modeling.gridSearchParams.foldOffset) {
            logger.warn("No hyperparameter search space: disabling fold offset");
            timeseriesForecastingMLTask.modeling.gridSearchParams.foldOffset = false;
        }

        return new TimeseriesForecastingParamsExpander(timeseriesForecastingMLTask, sessionId)
                .expand();
    }

    @Override
    public int getThreadCountToRun(PredictionMLTask task) {
        // Trains at least one model at a time: 0 or a negative value gives 1, while 4 gives 4.
        return Math.max(1, task.maxConcurrentModelTraining);
    }

    @Override
    public Map<String, String> getForcedEnvVars() {
        return FORCED_ENV_VARS;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");
}
