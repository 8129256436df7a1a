/*
 * Gives the training settings for deep-learning prediction tasks: the metric name, a split check,
 * the Python entry function, parameter expansion through DeepHubParamsExpander, one thread and no
 * forced environment variables.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.DeepHubParamsExpander;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.DeepHubPredictionMLTask;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.Map;

public class DeephubMLTaskHandlingStrategy implements PredictionMLTaskHandlingStrategy {

    @Override
    public String getDSSMetricName(PredictionMLTask task) {
        // The assert, when assertions are enabled, requires a non-partitioned task.
        assert (task.isPartitioned() == false);
        return "dku.ml.predictionTrain.deepHubTrain";
    }

    @Override
    public void checkSplit(PredictionMLTask task, SplitDesc splitDesc) {
        // Both sets must be non-empty; zero train rows or zero test rows raises an
        // IllegalArgumentException built by ErrorContext.
        if (splitDesc.trainRows == 0) {
            throw ErrorContext.iae("Train set is empty. Please check your train & validation settings");
        }
        if (splitDesc.testRows == 0) {
            throw ErrorContext.iae("Test set is empty. Please check your train & validation settings");
        }
    }

    @Override
    public String getPythonFunction(PredictionMLTask task) {
        return "train_prediction_deephub";
    }

    @Override
    public WorkSet expandPredictionParams(PredictionMLTask task, String sessionId) throws Exception {
        // The task must be a DeepHubPredictionMLTask or the cast throws ClassCastException.
        return new DeepHubParamsExpander((DeepHubPredictionMLTask) task, sessionId).expand();
    }

    @Override
    public int getThreadCountToRun(PredictionMLTask task) {
        // Training always runs on a single thread, whatever the task.
        return 1;
    }

    @Override
    public Map<String, String> getForcedEnvVars() {
        return Collections.emptyMap();
    }
}
