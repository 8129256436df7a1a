/*
 * Holds one aggregated platform-metrics bucket for an agent, identified by infra, agent, bucket
 * size, timezone, week start day and bucket start; each metric may be null.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.mira.TimeBucket;

import org.jspecify.annotations.Nullable;

public record MiraPlatformOperationalMetricsRow(
    String infraId,
    String agentId,
    TimeBucket timeBucket,
    String metricTimezone,
    String weekStartDay,
    String bucketStart,
    @Nullable Long platformQueriesCount,
    @Nullable Long platformErrorsCount,
    @Nullable Long throttlesCount,
    @Nullable Double platformAvgLatencyMs,
    @Nullable Double platformP95LatencyMs,
    @Nullable Long platformLatencySampleCount,
    String computedAt
) {}
