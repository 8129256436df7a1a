/*
 * Fixed sampling intervals and retention durations for metrics, with the subsets allowed for
 * activity metrics and for system metrics.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Set;

@UIModel
public enum MetricsAggregation {
    ONE_SECOND_FOR_A_DAY(1L, 86400L),
    ONE_MINUTE_FOR_A_WEEK(60L, 604800L),
    /**
     * A five-minute interval (300 s) kept for 90 days: 60 * 60 * 24 * 90 = 7,776,000 seconds.
     */
    FIVE_MINUTES_FOR_THREE_MONTH(60L * 5L, 60L * 60L * 24L * 90L),
    /**
     * 365 days of 86,400 seconds each.
     */
    ONE_HOUR_FOR_A_YEAR(3600L, 31536000L),
    ONE_DAY_FOR_FIVE_YEAR(86400L, 157680000L);

    /**
     * Activity metrics leave out the one-second aggregation, while system metrics take every
     * constant.
     */
    public static final Set<MetricsAggregation> activityMetricsAggregations = Set.of(ONE_MINUTE_FOR_A_WEEK, FIVE_MINUTES_FOR_THREE_MONTH,
            ONE_HOUR_FOR_A_YEAR, ONE_DAY_FOR_FIVE_YEAR);
    public static final Set<MetricsAggregation> systemMetricsAggregations = Set.of(ONE_SECOND_FOR_A_DAY, ONE_MINUTE_FOR_A_WEEK, FIVE_MINUTES_FOR_THREE_MONTH,
            ONE_HOUR_FOR_A_YEAR, ONE_DAY_FOR_FIVE_YEAR);

    private final long intervalInSeconds;
    private final long durationInSeconds;

    MetricsAggregation(long intervalInSeconds, long durationInSeconds) {
        this.intervalInSeconds = intervalInSeconds;
        this.durationInSeconds = durationInSeconds;
    }

    public long getIntervalInSeconds() {
        return intervalInSeconds;
    }
    public long getDurationInSeconds() {
        return durationInSeconds;
    }
}
