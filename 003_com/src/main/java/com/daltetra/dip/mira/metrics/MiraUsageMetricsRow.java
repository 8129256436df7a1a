/*
 * One usage-metrics result row per bucket for an agent; either count may be null.
 */
package com.daltetra.dip.mira.metrics;

import org.jspecify.annotations.Nullable;

public record MiraUsageMetricsRow(
        String infraId,
        String agentId,
        UsageMetricsBucket bucket,
        String bucketStart,
        @Nullable Long activeUsersCount,
        @Nullable Long conversationsCount
) {
}
