/*
 * Immutable row holding platform query, error, throttle and latency metrics for one infra and
 * agent in one time bucket; any metric may be null.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;

import javax.annotation.Nullable;

/**
 * Bucket start, timezone, week start day and compute time stay plain strings, since the record
 * neither parses nor validates any component.
 */
public record MiraPlatformOperationalMetricsRow(
    String infraId,
    String agentId,
    OperationalMetricsTimeBucket timeBucket,
    String metricTimezone,
    String weekStartDay,
    String bucketStart,
    @Nullable Long platformQueriesCount,
    @Nullable Long platformErrorsCount,
    @Nullable Long throttlesCount,
    @Nullable Double platformAvgLatencyMs,
    @Nullable Double platformP95LatencyMs,
    String computedAt
) {
}
