/*
 * Lists aggregation kinds by name only, from MIN to CUSTOM, with no data or behavior.
 */
package com.daltetra.dip.server.cobuild.models;

public enum ColumnAggregationType {

    MIN,
    MAX,
    COUNT,
    COUNT_DISTINCT,
    SUM,
    AVG,
    STD_DEV,
    MEDIAN,
    MODE,
    CONCAT,
    FIRST,
    LAST,
    VALUE,
    LEAD,
    LEAD_DIFF,
    LAG,
    LAG_DIFF,
    CUSTOM
}
