/*
 * Expands a causal prediction task into a work set. For each configured meta learner, every causal
 * base learner produces modeling sets tagged META_LEARNER with that learner. Causal forest is
 * added once afterwards with no meta learner. The grid-search cross-validation modes passed to the
 * superclass hold only KFOLD. Preprocessing is resolved from causal preprocessing params, which
 * adds the treatment variable and the missing-treatment flag and disables reduction.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CausalLearningMethod;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CausalMetaLearner;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class CausalPredictionParamsExpander extends TabularPredictionParamsExpander {

    public CausalPredictionParamsExpander(SingleTargetPredictionMLTask.CausalPredictionMLTask task, String sessionId) {
        // The allowed grid-search cross-validation modes are a single-element set with only KFOLD.
        super(task, sessionId, Collections.singleton(PredictionModelingParams.GridSearchCrossValidationMode.KFOLD));
    }

    private void addCausalModelingSets(WorkSet ws, Algorithm algo, CausalLearningMethod method, @Nullable CausalMetaLearner metaLearner) {
        // The algorithm's meta object turns the task's modeling settings into modeling sets using
        // the grid-search folds.
        List<ModelingSet> modelingSets = algo.meta.expandModeling(task.modeling, task, getGsFolds());
        for (ModelingSet modelingSet : modelingSets) {
            PreTrainPredictionModelingParams predictionModelingParams = (PreTrainPredictionModelingParams) modelingSet.modelingParams;
            // Each set's params are tagged in place before being added, so every added set carries
            // the method and the meta learner, which may be null.
            predictionModelingParams.setCausalMethodFields(method, metaLearner);
            // Per-preprocessing-set algorithms add each modeling set in its own one-element list:
            // 3 sets give 3 calls.
            if (algo.meta.oneModelPerPreprocessingSet()) {
                addModelingSets(Lists.newArrayList(modelingSet), ws, algo.meta.autoCompleter());
            }
        }
        // Otherwise all sets are added together: 3 sets give one call with a list of 3.
        if (!algo.meta.oneModelPerPreprocessingSet()) {
            addModelingSets(modelingSets, ws, algo.meta.autoCompleter());
        }
    }

    @Override
    protected void addModelingSets(WorkSet ws) {
        // With 2 meta learners and B base learners, this makes 2×B calls, plus one causal forest
        // call.
        for (CausalMetaLearner metaLearner : task.modeling.meta_learners) {
            for (Algorithm baseLearner: PreTrainPredictionModelingParams.CAUSAL_BASE_LEARNERS) {
                addCausalModelingSets(ws, baseLearner, CausalLearningMethod.META_LEARNER, metaLearner);
            }
        }
        // Causal forest uses its own method and has no meta learner, so it runs once outside both
        // loops.
        addCausalModelingSets(ws, Algorithm.CAUSAL_FOREST, CausalLearningMethod.CAUSAL_FOREST, null);
    }

    @Override
    protected ResolvedCausalPredictionPreprocessingParams expandResolvedPredictionPreprocessingParams() {
        TabularPredictionPreprocessingParams ppp = task.getPreprocessingParams();
        // Only causal preprocessing params carry the treatment settings, so any other type is
        // rejected, with its class name in the message.
        if ((ppp instanceof CausalPredictionPreprocessingParams) == false) {
            throw new IllegalArgumentException("Invalid preprocessing params type: " + ppp.getClass().getName());
        }
        CausalPredictionPreprocessingParams cppp = (CausalPredictionPreprocessingParams) ppp;

        ResolvedCausalPredictionPreprocessingParams rppp = new ResolvedCausalPredictionPreprocessingParams();
        // per_feature is deep-copied through JSON, so edits to the resolved map leave the task's
        // map untouched.
        rppp.per_feature = (Map) JSON.deepCopy(cppp.per_feature);
        // The treatment variable comes from the task itself, not from the preprocessing params.
        rppp.treatment_variable = ((SingleTargetPredictionMLTask.CausalPredictionMLTask) task).treatmentVariable;
        rppp.drop_missing_treatment_values = cppp.dropMissingTreatmentValues;
        rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
        // Reduction is always disabled for the resolved params.
        rppp.reduce.enabled = false;
        // These three fields are assigned directly rather than copied, so they refer to the same
        // objects as the task's params.
        rppp.target_remapping = cppp.target_remapping;
        rppp.feature_generation = cppp.feature_generation;
        rppp.feature_selection_params = cppp.feature_selection_params;
        return rppp;
    }
}
