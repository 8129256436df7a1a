/*
 * Resolves a multi-target regression task's modeling and preprocessing settings for training. The
 * constructor passes a set holding only the KFOLD grid-search cross-validation mode to the base
 * expander. Preprocessing takes the per-feature, feature-generation and feature-selection settings
 * from the task's tabular preprocessing params, with reduction always turned off.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.utils.JSON;

import java.util.Map;
import java.util.Set;

public class MultiTargetPredictionParamsExpander extends PredictionParamsExpander<MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask> {

    public MultiTargetPredictionParamsExpander(MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task, String sessionId) {
        super(task, sessionId, Set.of(PredictionModelingParams.GridSearchCrossValidationMode.KFOLD));
    }

    @Override
    protected PredictionModelingParams getModelingParams() {
        return ((PredictionModelingParams) task.getModeling());
    }

    @Override
    protected ResolvedMultiTargetPredictionPreprocessingParams expandResolvedPredictionPreprocessingParams() {
        TabularPredictionPreprocessingParams ppp = ((TabularPredictionPreprocessingParams) task.getPreprocessingParams());
        ResolvedMultiTargetPredictionPreprocessingParams rppp = new ResolvedMultiTargetPredictionPreprocessingParams();
        // Per-feature and feature-selection settings are deep-copied, so changing the resolved
        // params leaves the task's settings untouched.
        rppp.per_feature = (Map) JSON.deepCopy(ppp.per_feature);
        rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
        rppp.reduce.enabled = false; // Reduction is always disabled for multi-target
        // Feature generation is assigned by reference and not copied, so it stays shared with the
        // task's preprocessing params.
        rppp.feature_generation = ppp.feature_generation;
        rppp.feature_selection_params = JSON.deepCopy(ppp.feature_selection_params);

        return rppp;
    }
}
