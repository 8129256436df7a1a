package com.daltetra.gh.core.models.search;

/**
 * How a field value filter compares the value with its condition text.
 */
public enum ArtifactFilterFieldConditionType {
    EQUALS,
    CONTAINS,
    START_WITH,
    END_WITH,
    IS_NULL
}
