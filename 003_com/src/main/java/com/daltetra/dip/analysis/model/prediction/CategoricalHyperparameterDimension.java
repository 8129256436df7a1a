/*
 * Holds one categorical hyperparameter as a sorted map from option key to a value flagged enabled
 * or disabled. The factory enables only the selected key, withValue adds or overrides options and
 * returns this for chaining, and getLength counts the enabled options.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;
import java.util.TreeMap;

public class CategoricalHyperparameterDimension {
    public Map<String, CategoricalHyperparameterValue> values = new TreeMap<String, CategoricalHyperparameterValue>();

    CategoricalHyperparameterDimension() {}

    CategoricalHyperparameterDimension(String[] keys, String selected) {
        for (String key : keys) {
            // If selected is null or not among keys, no option starts enabled. Duplicate keys
            // collapse into one entry.
            values.put(key, new CategoricalHyperparameterValue(key.equals(selected)));
        }
    }

    public static CategoricalHyperparameterDimension create(String selected, String... keys) {
        return new CategoricalHyperparameterDimension(keys, selected);
    }

    public CategoricalHyperparameterDimension withValue(String key, boolean enabled) {
        values.put(key, new CategoricalHyperparameterValue(enabled));
        return this;
    }

    /**
     * For example, create("b", "a", "b", "c") gives a length of 1.
     */
    public int getLength() {
        int count = 0;
        for (CategoricalHyperparameterValue val : values.values()) {
            if (val.enabled) {
                count++;
            }
        }
        return count;
    }
}
