package com.google.refine.grel;

import java.util.Map;
import java.util.Properties;

/**
 * A formula function: receives its arguments already evaluated.
 */
public interface Function {

    Object call(Properties bindings, Object[] args);

    Documentation getDocumentation();

    /**
     * True when the first argument names a column, as in val("my column").
     */
    default boolean treatFirstArgumentAsColumnName() {
        return false;
    }

    default boolean requirePreviousRows() {
        return false;
    }

    /**
     * Number of previous rows needed for each column, given the literal arguments (null for the
     * others).
     */
    default Map<String, Integer> getNumberOfPreviousRowsRequiredByColumns(Object[] args) {
        return null;
    }
}
