/*
 * Preprocessing settings for causal prediction, adding feature selection, the treatment column and
 * a flag for dropping rows with missing treatment values. The target role is named "outcome", so
 * getTarget fails with "No outcome found".
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;

// TODO Causal ML : Must be different?
public class ResolvedCausalPredictionPreprocessingParams extends ResolvedSingleTargetPredictionPreprocessingParams {
    public TabularPredictionPreprocessingParams.FeatureSelectionParams feature_selection_params = new TabularPredictionPreprocessingParams.FeatureSelectionParams();
    public String treatment_variable;
    public boolean drop_missing_treatment_values;

    @Override
    protected String getTargetRoleName() {
        return "outcome";
    }

    public String getTreatmentVariable() {
        return treatment_variable;
    }
}
