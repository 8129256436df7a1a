/*
 * Turns a prediction task's settings into a WorkSet of preprocessing and modeling sets for one
 * session. expand first checks the task as a whole. On failure it returns a WorkSet that carries
 * only that error. Otherwise it validates the preprocessing params and every algorithm's params
 * into one PredictionParameterChecks, so all problems are collected rather than stopping at the
 * first. It then expands modeling sets per algorithm and stamps task-level settings onto every
 * set. Subclasses supply the modeling params and the resolved preprocessing params, and
 * expandPreprocessing always yields exactly one preprocessing set.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.shared.ParamsExpander;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class PredictionParamsExpander<T extends PredictionMLTask> extends ParamsExpander {

    final protected T task;
    final protected String sessionId;
    /**
     * Grid-search cross-validation modes for which the configured fold count is honoured.
     */
    final protected Set<PredictionModelingParams.GridSearchCrossValidationMode> supportedGsKFoldModes;

    protected PredictionParamsExpander(T task, String sessionId,
                                       Set<PredictionModelingParams.GridSearchCrossValidationMode> supportedGsKFoldModes) {
        this.task = task;
        this.sessionId = sessionId;
        this.supportedGsKFoldModes = supportedGsKFoldModes;
    }

    protected abstract PredictionModelingParams getModelingParams();

    /**
     * Returns nFolds only when grid search params exist and their mode is supported. Otherwise it
     * returns 1, so an unsupported mode configured with nFolds 5 still gives 1.
     */
    protected int getGsFolds() {
        if (getModelingParams().gridSearchParams != null &&
                supportedGsKFoldModes.contains(getModelingParams().gridSearchParams.mode)) {
            return getModelingParams().gridSearchParams.nFolds;
        }
        return 1;
    }

    protected void addModelingSets(WorkSet ws) {
        for (PreTrainPredictionModelingParams.Algorithm algo : PreTrainPredictionModelingParams.Algorithm.values()) {
            List<WorkSet.ModelingSet> modelingSets = algo.meta.expandModeling(getModelingParams(), task, getGsFolds());
            // Algorithms that need one model per preprocessing set have each modeling set passed
            // on its own as a singleton list. Other algorithms pass all their sets in a single
            // call.
            if (algo.meta.oneModelPerPreprocessingSet()) {
                for (WorkSet.ModelingSet modelingSet : modelingSets) {
                    addModelingSets(Lists.newArrayList(modelingSet), ws, algo.meta.autoCompleter());
                }
            } else {
                addModelingSets(modelingSets, ws, algo.meta.autoCompleter());
            }
        }
    }

    public WorkSet expand() throws Exception {
        // Only checked when assertions are enabled with -ea.
        assert this.task.predictionType != null;

        WorkSet ws = new WorkSet(this.sessionId);

        PredictionParameterChecks checks = new PredictionParameterChecks(getModelingParams(), task.getPreprocessingParams());
        // A failed task check short-circuits: the WorkSet goes back with the exception message as
        // its only error and no preprocessing or modeling sets.
        try {
            DKUMLUtils.checkPredictionTaskBeforeTraining(task);
        } catch (Exception e) {
            logger.warn("Check task failed", e);
            checks.addError(e.getMessage(), null);
            ws.messages = checks.getMessages();
            return ws;
        }

        // Validation adds to checks instead of throwing, so later algorithm checks still run.
        task.getPreprocessingParams().validate(checks);

        for (PreTrainPredictionModelingParams.Algorithm algo : PreTrainPredictionModelingParams.Algorithm.values()) {
            algo.meta.validateParameters(getModelingParams(), task, checks);
        }

        addModelingSets(ws);

        for (WorkSet.PreprocessingSet ps : ws.preprocessingSets) {
            // Assertions and overrides are copied only when the task has them; otherwise the set's
            // existing values stay.
            task.getAssertionsParams().ifPresent(mlAssertionsParams -> ps.assertionsParams = mlAssertionsParams);
            task.getOverridesParams().ifPresent(mlOverridesParams -> ps.overridesParams = mlOverridesParams);
            for (WorkSet.ModelingSet ms : ps.modelingSets) {
                // Assumes every expanded modeling params object is a
                // PreTrainPredictionModelingParams; anything else throws ClassCastException.
                PreTrainPredictionModelingParams rpmp = (PreTrainPredictionModelingParams) ms.modelingParams;
                // Every modeling set shares the task-level metrics object.
                rpmp.metrics = getModelingParams().metrics;
                // Threshold auto-optimization is disabled for causal models
                rpmp.autoOptimizeThreshold = !(task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask);
            }
        }

        logger.info("At the end, have " + ws.preprocessingSets.size());

        // Messages are attached on success too, so warnings from validation reach the caller
        // alongside the sets.
        ws.messages = checks.getMessages();
        return ws;
    }

    protected abstract ResolvedPredictionPreprocessingParams expandResolvedPredictionPreprocessingParams();

    @Override
    protected List<WorkSet.PreprocessingSet> expandPreprocessing() {
        List<WorkSet.PreprocessingSet> ret = new ArrayList<>();
        WorkSet.PreprocessingSet ps = new WorkSet.PreprocessingSet(expandResolvedPredictionPreprocessingParams(), "");
        ret.add(ps);
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.models");
}
