package com.daltetra.scoring.builders;

/**
 * How a partitioning dimension turns a value into a partition name: as is, or as the UTC period
 * of a date.
 */
public enum DimensionType {
    DISCRETE,
    YEAR,
    MONTH,
    DAY,
    HOUR
}
