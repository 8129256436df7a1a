/*
 * Fixes the causal prediction training choices: one metric name, one Python function, no forced
 * environment variables and at least one training thread. It expects a non-k-fold split, rejects
 * an empty train or test set, and expands params through CausalPredictionParamsExpander.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.Map;

public class CausalPredictionMLTaskHandlingStrategy implements PredictionMLTaskHandlingStrategy {
    @Override
    public String getDSSMetricName(PredictionMLTask task) {
        // K-fold is not expected for causal tasks; the assert only fires with assertions enabled.
        assert !task.splitParams.kfold;
        return "dku.ml.predictionTrain.causalPredictionTrain";
    }

    @Override
    public void checkSplit(PredictionMLTask task, SplitDesc splitDesc) {
        assert !task.splitParams.kfold;
        // Both sets must be non-empty: 0 train rows fails first, and 0 test rows fails next.
        if (splitDesc.trainRows == 0) {
            throw ErrorContext.iae("Train set is empty. Please check your train & validation settings");
        }
        if (splitDesc.testRows == 0) {
            throw ErrorContext.iae("Test set is empty. Please check your train & validation settings");
        }
    }

    @Override
    public String getPythonFunction(PredictionMLTask task) {
        return "train_causal_prediction";
    }

    @Override
    public WorkSet expandPredictionParams(PredictionMLTask task, String sessionId) throws Exception {
        // Casting to CausalPredictionMLTask throws ClassCastException for any other task subtype.
        return new CausalPredictionParamsExpander((SingleTargetPredictionMLTask.CausalPredictionMLTask) task, sessionId).expand();
    }

    @Override
    public int getThreadCountToRun(PredictionMLTask task) {
        // Clamps to at least one thread: 0 or -2 gives 1, while 4 stays 4.
        return Math.max(1, task.maxConcurrentModelTraining);
    }

    @Override
    public Map<String, String> getForcedEnvVars() {
        return Collections.emptyMap();
    }
}
