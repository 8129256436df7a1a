package com.daltetra.gh.core.models.search.field_condition_types;

/**
 * Which boolean value a boolean field logic matches.
 */
public enum BooleanConditionType {
    IS_TRUE,
    IS_FALSE
}
