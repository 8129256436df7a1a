package com.daltetra.scoring.pipelines;

import java.io.Serializable;
import java.util.Map;

/**
 * The type of each input feature: numeric features are read as numbers, the others stay text.
 */
public class Coercion implements Serializable {
    private static final long serialVersionUID = 0L;

    /** Feature name to true for a numeric feature, false for any other. */
    public final Map<String, Boolean> mapping;

    public Coercion(Map<String, Boolean> mapping) {
        this.mapping = mapping;
    }

    /** TRUE or FALSE for an input feature, null for a column the model does not use as input. */
    public Boolean isNumeric(String name) {
        return mapping.get(name);
    }

    /**
     * The value as the model reads it: a Double for a numeric feature (null when empty or not a
     * number), the text itself otherwise.
     */
    public Object coerce(String name, String value) {
        if (value == null || !Boolean.TRUE.equals(isNumeric(name))) {
            return value;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
