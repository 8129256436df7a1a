package com.daltetra.gh.core.models.search.field_condition_types;

/**
 * How a number field logic compares a number value with its condition.
 */
public enum NumberConditionType {
    EQUALS,
    UNEQUALS,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL
}
