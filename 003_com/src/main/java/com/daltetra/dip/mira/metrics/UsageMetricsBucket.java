/*
 * Names the three usage-metric bucket kinds: day, week and month.
 */
package com.daltetra.dip.mira.metrics;

public enum UsageMetricsBucket {
    DAY,
    WEEK,
    MONTH
}
