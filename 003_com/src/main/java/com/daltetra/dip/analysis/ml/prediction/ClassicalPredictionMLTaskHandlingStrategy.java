/*
 * Chooses the classical prediction training settings from three facts: whether the split is
 * k-fold, whether the task is partitioned, and its backend. These decide the metric name and
 * Python entry point. It checks row counts only for unpartitioned non-k-fold tasks and expands
 * params through ClassicalPredictionParamsExpander.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.Map;

public class ClassicalPredictionMLTaskHandlingStrategy implements PredictionMLTaskHandlingStrategy {
    @Override
    public String getDSSMetricName(PredictionMLTask task) {
        // There are four outcomes: k-fold and partitioned gives stratPyKFoldTrain, k-fold alone
        // gives pyKFoldTrain, and the same two cases without k-fold give the strat and plain
        // pyRegularNoSaveTrain names.
        boolean isPartitioned = task.isPartitioned();
        if (task.splitParams.kfold) {
            if (isPartitioned) {
                return "dku.ml.predictionTrain.stratPyKFoldTrain";
            }
            return "dku.ml.predictionTrain.pyKFoldTrain";
        } else {
            if (isPartitioned) {
                return "dku.ml.predictionTrain.strat.pyRegularNoSaveTrain";
            }
            return "dku.ml.predictionTrain.pyRegularNoSaveTrain";
        }
    }

    @Override
    public void checkSplit(PredictionMLTask task, SplitDesc splitDesc) {
        // Partitioned tasks skip every split check here.
        if (task.isPartitioned()) {
            return;
        }
        // With k-fold, the fixed train and test row counts are not checked.
        if (!task.splitParams.kfold) {
            if (splitDesc.trainRows == 0) {
                throw ErrorContext.iae("Train set is empty. Please check your train & validation settings");
            }
            if (splitDesc.testRows == 0) {
                throw ErrorContext.iae("Test set is empty. Please check your train & validation settings");
            }
        }
    }

    @Override
    public String getPythonFunction(PredictionMLTask task) {
        // K-fold takes precedence over the backend. A Keras task uses train_prediction_keras only
        // when it is unpartitioned and not k-fold; a partitioned Keras task falls through to
        // train_prediction_models_nosave.
        if (task.splitParams.kfold) {
            return "train_prediction_kfold";
        } else if (!task.isPartitioned() && task.backendType == MLTask.BackendType.KERAS) {
            return "train_prediction_keras";
        } else {
            return "train_prediction_models_nosave";
        }
    }

    @Override
    public WorkSet expandPredictionParams(PredictionMLTask task, String sessionId) throws Exception {
        // Casting to ClassicalPredictionMLTask throws ClassCastException for any other task
        // subtype.
        return new ClassicalPredictionParamsExpander((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task, sessionId).expand();
    }

    @Override
    public int getThreadCountToRun(PredictionMLTask task) {
        // Clamps to at least one thread: 0 gives 1.
        return Math.max(1, task.maxConcurrentModelTraining);
    }

    @Override
    public Map<String, String> getForcedEnvVars() {
        return Collections.emptyMap();
    }

}
