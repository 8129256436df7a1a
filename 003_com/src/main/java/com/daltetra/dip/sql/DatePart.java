/*
 * Enumerates calendar fields and epoch counts, from milliseconds within a second up to years.
 */
package com.daltetra.dip.sql;

/**
 * Kind of date part
 */
public enum DatePart {
    DAY_OF_MONTH,
    MONTH_OF_YEAR,
    YEAR,
    SECOND_FROM_EPOCH,
    MILLIS_FROM_EPOCH,
    DAY_OF_WEEK,
    HOUR_OF_DAY,
    WEEK_OF_YEAR,
    QUARTER_OF_YEAR,
    MINUTE_OF_HOUR,
    SECOND_OF_MINUTE,
    MILLISECOND_OF_SECOND
}
