/*
 * Lists the sizes of time buckets, from an hour up to a month.
 */
package com.daltetra.dip.mira;

public enum TimeBucketGranularity {
    HOUR,
    DAY,
    WEEK,
    MONTH
}
