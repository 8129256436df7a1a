/*
 * Immutable row that pairs an infra id and an agent id with a usage bucket and its start, where
 * either count may be null.
 */
package com.daltetra.dip.mira.metrics;

import javax.annotation.Nullable;

public record MiraUsageMetricsRow(
    String infraId,
    String agentId,
    UsageMetricsBucket bucket,
    String bucketStart,
    @Nullable Long activeUsersCount,
    @Nullable Long conversationsCount
) {}
