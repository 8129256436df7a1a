/*
 * Holds a list of named overrides for a model. Each override pairs a filter of generic type T with
 * an Outcome, whose Type is INTERVAL, CATEGORY or DECLINED and whose fields hold a category or
 * minimum and maximum values.
 */
package com.daltetra.scoring.models.overrides;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class MLOverridesParamsBase<T> implements Serializable {
    public List<MLOverride<T>> overrides = new ArrayList<>();
    protected  MLOverridesParamsBase(){

    }
    public boolean hasOverrides() {
        // False when the list is null or empty.
        return (overrides != null) && (!overrides.isEmpty());
    }

    public static class MLOverride<T> implements Serializable {
        public String name = "Override";
        public T filter;
        public Outcome outcome;

        public static class Outcome implements Serializable {
            public Type type;
            public String category;
            public Double minValue;
            public Double maxValue;

            public enum Type { INTERVAL, CATEGORY, DECLINED }
        }

        @Override
        public String toString() {
            return "MLOverride(" + name + ")";
        }
    }
}
