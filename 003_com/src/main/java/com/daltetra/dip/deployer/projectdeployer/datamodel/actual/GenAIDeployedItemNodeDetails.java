/*
 * State of one deployed GenAI item on one node: the item, the node id and its automation node URL,
 * plus optional health, health messages and metrics.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class GenAIDeployedItemNodeDetails {
    public GenAIDeployedItem item;
    public @Nullable String nodeId;
    public String automationNodeUrl;

    public @Nullable Health health;
    public InfoMessage.@Nullable InfoMessages healthMessages;
    public @Nullable Metrics metrics;

    @UIModel
    public enum Health {
        HEALTHY,
        WARNING,
        UNHEALTHY
    }

    /**
     * Call and token counters are long totals with an int windowSeconds; average and p95 latency
     * are nullable Doubles in milliseconds.
     */
    @UIModel
    public static class Metrics {
        public int windowSeconds;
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
    }
}
