/*
 * Preprocessing settings for multi-target prediction, whose getTargets finds the target columns
 * from the per-feature roles.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class ResolvedMultiTargetPredictionPreprocessingParams extends ResolvedPredictionPreprocessingParams {
    public boolean is_multi_target = true;

    public TabularPredictionPreprocessingParams.FeatureSelectionParams feature_selection_params = new TabularPredictionPreprocessingParams.FeatureSelectionParams();

    public List<String> getTargets() {
        // Collects every feature with the TARGET role, in per_feature iteration order;
        // Stream.toList returns an unmodifiable list.
        List<String> targetColumns = this.per_feature.entrySet().stream()
            .filter(e -> e.getValue().role == FeaturePreprocessingParams.Role.TARGET)
            .map(Map.Entry::getKey).toList();
        // Zero targets throw NoSuchElementException and exactly one throws
        // IllegalArgumentException, so a caller always gets at least two names; roles TARGET,
        // INPUT, TARGET give two.
        if(targetColumns.isEmpty()) {
            throw new NoSuchElementException("No target found");
        }
        if(targetColumns.size() < 2) {
            throw new IllegalArgumentException("Only one target found, expecting at least two");
        }
        return targetColumns;
    }
}
