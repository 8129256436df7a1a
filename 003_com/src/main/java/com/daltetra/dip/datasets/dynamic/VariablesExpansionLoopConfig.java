/*
 * Mutable settings for the variable expansion loop: whether it is on, which dataset supplies its
 * rows, and how columns become variables.
 */
package com.daltetra.dip.datasets.dynamic;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class VariablesExpansionLoopConfig{

    public @Nullable String datasetRef;

    public boolean isEnabled() {
        return this.enabled;
    }

    public enum  Mode {
        CREATE_VARIABLE_FOR_EACH_COLUMN,
        MULTIPLE_REPLACEMENTS
    }

    public Mode mode = Mode.CREATE_VARIABLE_FOR_EACH_COLUMN;

    public boolean enabled;

    public static class VariableReplacement {
        public String variableName;
        public String column;
    }

    /**
     * This list is read only in MULTIPLE_REPLACEMENTS mode. Each entry copies one column's cell
     * into one named variable.
     */
    public List<VariableReplacement> replacements = new ArrayList<>();
}
