/*
 * Training strategy for multi-target regression tasks. It gives the metric name and checks that
 * the split is not empty unless k-fold is used. It picks the Python training function by the kfold
 * flag and hands parameter expansion to MultiTargetPredictionParamsExpander. It also sets the
 * thread count and forces no environment variables.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.Map;

public class MultiTargetPredictionMLTaskHandlingStrategy implements PredictionMLTaskHandlingStrategy {

    @Override
    public String getDSSMetricName(PredictionMLTask task) {
        return "dku.ml.predictionTrain.multiTargetRegressionTrain";
    }

    @Override
    public void checkSplit(PredictionMLTask task, SplitDesc splitDesc) {
        // With k-fold cross-validation the train and test sizes are not checked at all.
        if (task.splitParams.kfold) {
            return;
        }
        // Train is checked before test, so when both are empty the train-set message is reported.
        if(splitDesc.trainRows == 0) {
            throw ErrorContext.iae("Train set is empty. Please check your train & validation settings");
        }
        if(splitDesc.testRows == 0) {
            throw ErrorContext.iae("Test set is empty. Please check your train & validation settings");
        }
    }

    @Override
    public String getPythonFunction(PredictionMLTask task) {
        if (task.splitParams.kfold) {
            return "train_prediction_multitarget_kfold";
        }
        return "train_prediction_multitarget";
    }

    @Override
    public WorkSet expandPredictionParams(PredictionMLTask task, String sessionId) throws Exception {
        // The cast throws ClassCastException for any task that is not a
        // MultiTargetRegressionPredictionMLTask.
        return new MultiTargetPredictionParamsExpander((MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) task, sessionId).expand();
    }

    @Override
    public int getThreadCountToRun(PredictionMLTask task) {
        // A max of 0 or less is raised to 1, so at least one training thread always runs.
        return Math.max(1, task.maxConcurrentModelTraining);
    }

    @Override
    public Map<String, String> getForcedEnvVars() {
        return Collections.emptyMap();
    }
}
