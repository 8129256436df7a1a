/*
 * Time series metrics for one deployed agent or RA model over a Period, with an overall
 * aggregation plus one series per node.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.j2ts.annotations.UIModel;

import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class GenAIDeployedItemMetrics {
    public String itemId; // agent id or ra model id
    public Period period;
    public AgentOperationalMetricsAggregation metricsAggregation;

    public List<NodeMetricsSeries> nodeSeries = new ArrayList<>();

    /**
     * One point in a series: a request count and a p95 latency in milliseconds that may be null.
     */
    @UIModel
    public static class MetricsAtTimestamp {
        public long timestamp;
        public long requests;
        public @Nullable Double latencyP95Ms;
    }

    @UIModel
    public static class NodeMetricsSeries {
        /**
         * nodeId may be null; the points start as an empty list.
         */
        public @Nullable String nodeId;
        public List<MetricsAtTimestamp> metricsAtTimestamps = new ArrayList<>();
    }
}
