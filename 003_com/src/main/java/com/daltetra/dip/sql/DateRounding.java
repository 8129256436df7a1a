package com.daltetra.dip.sql;

/**
 * Kind of precision of time
 */
public enum DateRounding {
    /**
     * Units a date can be rounded to. Declaration order does not follow unit size.
     */
    DAY,
    HOUR,
    WEEK,
    QUARTER,
    MONTH,
    YEAR,
    MINUTE,
    SECOND
}
