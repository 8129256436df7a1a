/*
 * Mutable holder for one bucket of aggregated agent call metrics, keyed by timestampMs; counters
 * default to zero and latency fields may be null.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.common.stereotype.PartOfPublicAPI;

import org.jspecify.annotations.Nullable;

@PartOfPublicAPI
public class AgentOperationalMetricsDataPoint {
    public long timestampMs;
    public long callsTotal;
    public long successesTotal;
    public long promptTokensTotal;
    public long cacheReadInputTokensTotal;
    public long cacheWriteInputTokensTotal;
    public long completionTokensTotal;
    public long reasoningTokensTotal;
    public long totalTokensTotal;
    public @Nullable Double avgLatencyMs;
    public @Nullable Double p95LatencyMs;

    public AgentOperationalMetricsDataPoint() {}

    /**
     * Only the timestamp is set; every counter starts at 0 and both latencies at null.
     */
    public AgentOperationalMetricsDataPoint(long timestampMs) {
        this.timestampMs = timestampMs;
    }
}
