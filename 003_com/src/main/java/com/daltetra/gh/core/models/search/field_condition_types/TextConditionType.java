package com.daltetra.gh.core.models.search.field_condition_types;

/**
 * How a text field logic compares a text value with its condition.
 */
public enum TextConditionType {
    EQUALS,
    CONTAINS,
    START_WITH,
    END_WITH
}
