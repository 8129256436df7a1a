/*
 * Base prediction preprocessing settings with a raw categorical data flag, off by default, which
 * the classical SQL and PMML checks reject.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;

import java.util.Arrays;
import java.util.List;

public class ResolvedPredictionPreprocessingParams extends ResolvedPreprocessingParams {
    public boolean useRawCategoricalData = false;

    @Override
    public List<FeaturePreprocessingParams.Role> skippableRolesForScoring() {
        // Target, reject, weight, profiling and treatment roles are reported as skippable for
        // scoring; Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return Arrays.asList(FeaturePreprocessingParams.Role.TARGET, FeaturePreprocessingParams.Role.REJECT,
                FeaturePreprocessingParams.Role.WEIGHT, FeaturePreprocessingParams.Role.PROFILING,
                FeaturePreprocessingParams.Role.TREATMENT);
    }
}
