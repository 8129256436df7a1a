/*
 * Prediction preprocessing settings with a target remapping: each MappingValue pairs a source
 * target value with its integer code and a sample frequency. The three helpers rebuild their
 * result from target_remapping on every call, so changes to the list show up at once.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.utils.ErrorContext;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PredictionPreprocessingParams extends PreprocessingParams {

    public static class MappingValue {
        public String sourceValue;
        public int mappedValue;
        public int sampleFreq;

        public MappingValue() {
        }

        public MappingValue(String sourceValue, int mappedValue, int sampleFreq) {
            super();
            this.sourceValue = sourceValue;
            this.mappedValue = mappedValue;
            this.sampleFreq = sampleFreq;
        }
    }

    public List<MappingValue> target_remapping = new ArrayList<>();

    @Transient
    public String getSourceValueForMapped(int mapped) {
        for (MappingValue mv : target_remapping) {
            if (mv.mappedValue == mapped)
                return mv.sourceValue;
        }
        throw ErrorContext.iaef("Unknown value %d", mapped);
    }

    @Transient
    public Map<String, Integer> getTargetForwardMap() {
        // Built fresh on each call; if two entries share a sourceValue, the later one wins.
        Map<String, Integer> targetMap = new HashMap<>();
        for (MappingValue mv : target_remapping) {
            targetMap.put(mv.sourceValue, mv.mappedValue);
        }
        return targetMap;
    }

    @Transient
    public List<String> getTargetValues() {
        // Keeps list order, so positions follow the remapping list rather than the codes.
        List<String> ret = new ArrayList<>();
        for (MappingValue value : target_remapping) {
            ret.add(value.sourceValue);
        }
        return ret;
    }
}
