/*
 * Expands a classical prediction task into a work set. The grid-search cross-validation modes
 * passed to the superclass are KFOLD and TIME_SERIES_KFOLD. Resolved preprocessing params are
 * built from the task's tabular preprocessing params.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Map;

public class ClassicalPredictionParamsExpander extends TabularPredictionParamsExpander {

    public ClassicalPredictionParamsExpander(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, String sessionId) {
        // Unlike the causal expander's single KFOLD mode, both KFOLD and TIME_SERIES_KFOLD are
        // allowed here.
        super(task, sessionId, Sets.newHashSet(PredictionModelingParams.GridSearchCrossValidationMode.TIME_SERIES_KFOLD, PredictionModelingParams.GridSearchCrossValidationMode.KFOLD));
    }

    @Override
    protected ResolvedClassicalPredictionPreprocessingParams expandResolvedPredictionPreprocessingParams() {
        TabularPredictionPreprocessingParams ppp = task.getPreprocessingParams();
        ResolvedClassicalPredictionPreprocessingParams rppp = new ResolvedClassicalPredictionPreprocessingParams();
        // per_feature is deep-copied through JSON, so changes to the resolved map do not reach the
        // task.
        rppp.per_feature = (Map) JSON.deepCopy(ppp.per_feature);
        rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
        // Reduction is disabled regardless of the task settings.
        rppp.reduce.enabled = false;
        // The following fields are shared by reference with the task's params, not copied.
        rppp.target_remapping = ppp.target_remapping;
        rppp.feature_generation = ppp.feature_generation;
        rppp.feature_selection_params = ppp.feature_selection_params;
        // The fit sample ratio and seed are carried over here, whereas the causal expander does
        // not set them.
        rppp.preprocessingFitSampleRatio = ppp.preprocessingFitSampleRatio;
        rppp.preprocessingFitSampleSeed = ppp.preprocessingFitSampleSeed;
        return rppp;
    }
}
