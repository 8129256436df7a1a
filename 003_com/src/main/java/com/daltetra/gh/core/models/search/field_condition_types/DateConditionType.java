package com.daltetra.gh.core.models.search.field_condition_types;

/**
 * How a date field logic compares a date value with its condition.
 */
public enum DateConditionType {
    EQUALS,
    BEFORE,
    BEFORE_OR_EQUAL,
    AFTER,
    AFTER_OR_EQUAL
}
