/*
 * Builds the prediction training handler for a task from its backend type and, for in-memory
 * Python, from whether k-fold splitting is requested and whether partitioned models are enabled.
 * Both overloads apply the same decision table. One passes a caller's list of model ids through to
 * the handler; the other gives the MLlib handler a fresh empty list and builds the Python handlers
 * without a list. Any backend outside H2O, MLlib, in-memory Python and Keras raises an
 * illegal-argument error.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class PredictionTrainHandlerFactory {

    private PredictionTrainHandlerFactory() {
    }

    public static PredictionMLTaskHandler build(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, AuthCtx user) throws Exception {
        // Switching on a null enum throws NullPointerException, so the backend type is checked
        // before the switch.
        ErrorContext.checkNotNull(task.backendType);
        switch (task.backendType) {

            case H2O:
            // H2O falls through to the same MLlib handler.
            case MLLIB:
                return new MLLibPredictionHandler(acp, taskLoc, task, sessionId, new ArrayList<>(), user);

            case PY_MEMORY:
                // The split and partition settings are read only on this branch. K-fold is tested
                // first; with partitioned models enabled, each mode gets its Strat variant.
                if (task.splitParams.kfold) {
                    if (task.partitionedModel.isEnabled()) {
                        return new StratPyKFoldPredictionHandler(acp, taskLoc, task, sessionId, user);
                    } else {
                        return new PyKFoldPredictionHandler(acp, taskLoc, task, sessionId, user);
                    }
                } else {
                    if (task.partitionedModel.isEnabled()) {
                        return new StratPyRegularNoSavePredictionHandler(acp, taskLoc, task, sessionId, user);
                    } else {
                        return new PyRegularNoSavePredictionHandler(acp, taskLoc, task, sessionId, user);
                    }
                }

            case KERAS:
                // Keras ignores the k-fold and partitioned-model flags and always gets the regular
                // no-save Python handler.
                return new PyRegularNoSavePredictionHandler(acp, taskLoc, task, sessionId, user);

            default:
                throw ErrorContext.iaef("Unsupported prediction ML backend: %s", task.backendType);
        }
    }

    /**
     * Same selection as the overload above, except every handler receives fullModelIds as given.
     */
    public static PredictionMLTaskHandler build(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) throws Exception {
        ErrorContext.checkNotNull(task.backendType);
        switch (task.backendType) {

            case H2O:
            case MLLIB:
                return new MLLibPredictionHandler(acp, taskLoc, task, sessionId, fullModelIds, user);

            case PY_MEMORY:
                if (task.splitParams.kfold) {
                    if (task.partitionedModel.isEnabled()) {
                        return new StratPyKFoldPredictionHandler(acp, taskLoc, task, sessionId, fullModelIds, user);
                    } else {
                        return new PyKFoldPredictionHandler(acp, taskLoc, task, sessionId, fullModelIds, user);
                    }
                } else {
                    if (task.partitionedModel.isEnabled()) {
                        return new StratPyRegularNoSavePredictionHandler(acp, taskLoc, task, sessionId, fullModelIds, user);
                    } else {
                        return new PyRegularNoSavePredictionHandler(acp, taskLoc, task, sessionId, fullModelIds, user);
                    }
                }

            case KERAS:
                return new PyRegularNoSavePredictionHandler(acp, taskLoc, task, sessionId, fullModelIds, user);

            default:
                throw ErrorContext.iaef("Unsupported prediction ML backend: %s", task.backendType);
        }
    }


}
