/*
 * Single-target preprocessing settings that find the target among the per-feature roles and
 * translate between source class values and their integer codes through target_remapping.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.utils.ErrorContext;

import java.beans.Transient;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class ResolvedSingleTargetPredictionPreprocessingParams extends ResolvedPredictionPreprocessingParams {
    public List<PredictionPreprocessingParams.MappingValue> target_remapping = Collections.emptyList();

    /**
     * Subclasses override this only to change the word in getTarget's error; the causal settings
     * give "No outcome found".
     */
    protected String getTargetRoleName() {
        return "target";
    }

    public String getTarget() {
        // Returns the first TARGET found in per_feature iteration order and ignores any later one;
        // with no target it throws NoSuchElementException.
        for (Map.Entry<String, FeaturePreprocessingParams> e : per_feature.entrySet()) {
            if (e.getValue().role == FeaturePreprocessingParams.Role.TARGET) {
                return e.getKey();
            }
        }
        throw new NoSuchElementException(String.format("No %s found", getTargetRoleName()));
    }

    /**
     * @throws IllegalArgumentException if no source value is mapped to the given value
     */
    @Transient
    public String getSourceValueForMapped(int mapped) {
        // A linear scan that returns the first entry with a matching code; with the default empty
        // list every call throws.
        for (PredictionPreprocessingParams.MappingValue mv : target_remapping) {
            if (mv.mappedValue == mapped) {
                return mv.sourceValue;
            }
        }
        throw ErrorContext.iaef("Unknown value %d", mapped);
    }

    /**
     * @return a Map of source target class to remapped target class
     */
    @Transient
    public Map<String, Integer> getTargetForwardMap() {
        // A source value listed twice keeps its last code because later put calls overwrite
        // earlier ones; an empty remapping gives an empty map.
        Map<String, Integer> targetMap = new HashMap<>();
        for (PredictionPreprocessingParams.MappingValue mv : target_remapping) {
            targetMap.put(mv.sourceValue, mv.mappedValue);
        }
        return targetMap;
    }
}
