/*
 * Base preprocessing settings: a map of per-feature settings plus shared feature-generation
 * settings. validate delegates to feature_generation. validateWindowsAndShifts runs its
 * time-series checks only when a model that uses shifts is enabled, then reports the collected
 * warnings as one warning, shortened when there are many. codeEnvSentenceEmbeddedFeaturesAndModels
 * scans per_feature for text inputs whose sentence-embedding model is named directly rather than
 * by a structured reference.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.ParameterChecks;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PreprocessingParams {
    public void validate(ParameterChecks checks) {
        feature_generation.validate(checks, this);
    }

    public void validateWindowsAndShifts(ParameterChecks checks, SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task) {
        // only check shifts/windows when at least one algo using them is active
        final boolean atLeastOneAlgoSupportsShifts = task.modeling.xgboost.enabled
                || task.modeling.random_forest_regression.enabled
                || task.modeling.ridge_regression.enabled
                || task.modeling.lightgbm_regression.enabled;

        if (!atLeastOneAlgoSupportsShifts){
            return;
        }

        // All four validators append to this one list in this order, so the combined warning shows
        // their messages in that sequence.
        final List<String> warnings = new ArrayList<>();
        feature_generation.validateAutoShiftsParams(checks, warnings, this, task);
        feature_generation.validateShifts(warnings, this, task);
        feature_generation.validateWindows(checks, warnings, this, task);
        feature_generation.checkAtLeastOneWindowOrShift(warnings, this);

        if(!warnings.isEmpty()){
            // More than 10 warnings are cut to the first MAXIMUM_WARNING_NB plus a count, so 13
            // give 10 lines and "And 3 hidden warnings."; exactly 10 are all shown. The literal 10
            // and the constant must stay equal, or the loop could index past the end of the list.
            if (warnings.size() > 10) {
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < MAXIMUM_WARNING_NB; i++) {
                    sb.append(warnings.get(i)).append("\n");
                }
                sb.append("And ").append(warnings.size() - MAXIMUM_WARNING_NB).append(" hidden warnings.");
                checks.addWarning("Time-aware feature generation", sb.toString());
            } else {
                // Up to 10 warnings are joined with newlines into a single warning under the same
                // title.
                checks.addWarning("Time-aware feature generation", String.join("\n",warnings));
            }
        }
    }

    public static final int MAXIMUM_WARNING_NB = 10;


    /**
     * Keys are passed through unchanged as the keys of codeEnvSentenceEmbeddedFeaturesAndModels'
     * result.
     */
    public Map<String, FeaturePreprocessingParams> per_feature = new HashMap<String, FeaturePreprocessingParams>();
    
    public FeatureGenerationParams feature_generation = new FeatureGenerationParams();

    public Map<String, String> codeEnvSentenceEmbeddedFeaturesAndModels() {
        final Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, FeaturePreprocessingParams> entry: per_feature.entrySet()) {
            FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
            // Only the INPUT role counts here, not INPUT_PAST_ONLY, and instanceof guards the cast
            // even when the type field says TEXT.
            if (FeaturePreprocessingParams.Role.INPUT.equals(featurePreprocessingParams.role) && FeaturePreprocessingParams.FeatureType.TEXT.equals(featurePreprocessingParams.type)) {
                if (featurePreprocessingParams instanceof TextFeaturePreprocessingParams) {
                    TextFeaturePreprocessingParams textFeaturePreprocessingParams = (TextFeaturePreprocessingParams) featurePreprocessingParams;
                    // Features with no model or with isStructuredRef set are skipped; the result
                    // maps each feature key to its model string.
                    if (TextFeaturePreprocessingParams.TextHandlingMethod.SENTENCE_EMBEDDING.equals(textFeaturePreprocessingParams.text_handling) && textFeaturePreprocessingParams.sentenceEmbeddingModel != null && !textFeaturePreprocessingParams.isStructuredRef) {
                        res.put(entry.getKey(), textFeaturePreprocessingParams.sentenceEmbeddingModel);
                    }
                }
            }
        }
        return res;
    }
}
