package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableSet;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.NonNull;
import org.rrd4j.ConsolFun;

/**
 * One metric value tagged with its type. The value is mutable through setValue, so a shared
 * instance changes for every map that holds it.
 */
public class ActivityMetric implements MonitoringMetric<ActivityMetric.Type> {

    private final @NonNull Type type;

    /**
     * Each type pairs an RRD data source name with the rrd4j consolidation function used to read
     * it: AVERAGE for per-second and per-request rates, TOTAL for summed processing times.
     */
    public enum Type implements MetricType {
        /**
         * Number of requests received, per second.
         */
        ALL_REQUESTS_IN_COUNT_PER_S("allRequestsInCountPerSecond", ConsolFun.AVERAGE),
        /**
        * Number of requests in error, per second.
        */
        ERROR_REQUESTS_IN_COUNT_PER_S("errorRequestsInCountPerSecond", ConsolFun.AVERAGE),
        /**
         * Average value for average call processing time.
         */
        AVG_PROCESSING_TIME_IN_MS_PER_REQUEST("processingTimeInMsPerRequest", ConsolFun.AVERAGE),
        /**
         * Average value for P95 call processing time.
         */
        P95_PROCESSING_TIME_IN_MS_PER_REQUEST("p95ProcessingTimeInMsPerRequest", ConsolFun.AVERAGE),
        /**
         * Sum of the call processing time.
         */
        TOTAL_PROCESSING_TIME_IN_MS("totalProcessingTimeInMs", ConsolFun.TOTAL),
        /**
         * Total P95 processing time : sum of all p95.
         */
        TOTAL_P95_PROCESSING_TIME_IN_MS("p95ProcessingTimeInMs", ConsolFun.TOTAL);
        ;

        private final String rrdFieldName;

        public final ConsolFun consolidationToUse;

        /**
         * Reverse lookup from RRD field name to type. Field names must stay unique; a duplicate
         * would silently replace the earlier entry.
         */
        static final Map<String, Type> byRrdFieldName = new HashMap<>();

        static {
            // Enum constants are created before this static block runs, so values() is complete
            // here. The map is filled only once, at class initialization.
            for (Type mt : values()) {
                byRrdFieldName.put(mt.rrdFieldName, mt);
            }
        }

        Type(String rrdFieldName, ConsolFun aggregationToUse) {
            this.rrdFieldName = rrdFieldName;
            this.consolidationToUse = aggregationToUse;
        }

        @Override
        public String getRrdFieldName() {
            return rrdFieldName;
        }

        /**
         * The two per-request average types are not in this set. Code that iterates rrdMetrics
         * never handles them.
         */
        public static final Set<Type> rrdMetrics = ImmutableSet.of(ALL_REQUESTS_IN_COUNT_PER_S,
                ERROR_REQUESTS_IN_COUNT_PER_S, TOTAL_PROCESSING_TIME_IN_MS, TOTAL_P95_PROCESSING_TIME_IN_MS);
    }

    private double value;

    public ActivityMetric(@NonNull Type type, double value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public @NonNull Type getType() {
        return type;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public void setValue(double value) {
        this.value = value;
    }

    //
    // View classes for the JSON response
    //

    /**
     * Top-level container of measures
     */
    public static class TimeAndMetricsByDeploymentAndEndpoint
            extends HashMap<String, TimeAndMetricsForDeployment> {

        /**
         * Empty subtype with no members of its own. It is still a distinct class, so instanceof
         * can tell it apart from an ordinary result.
         */
        public static class None extends TimeAndMetricsByDeploymentAndEndpoint {
        }
    }

    /**
     * Metrics for a full deployment.
     */
    public static class TimeAndMetricsForDeployment {
        public @NonNull String deploymentId;
        /**
         * A HashMap, so the order of endpoints sent to the client is unspecified.
         */
        public @NonNull Map<String, TimeAndMetricsForEndpoint> timeAndMetricsForEndpoint;

        public TimeAndMetricsForDeployment(@NonNull String deploymentId) {
            this.deploymentId = deploymentId;
            this.timeAndMetricsForEndpoint = new HashMap<>();
        }
    }

    /**
     * Metrics by endpoint, without deployment.
     */
    public static class TimeAndMetricsByEndpoint
            extends HashMap<String, ActivityMetric.TimeAndMetricsForEndpoint> {

        public static class None extends TimeAndMetricsByEndpoint{}
    }

    /**
     * Metrics for a full endpoint.
     */
    public static class TimeAndMetricsForEndpoint {
        public @NonNull String endpointId;
        public @NonNull TimeAndMetricsByTime timeAndMetricsOrderedByTime;

        public TimeAndMetricsForEndpoint(@NonNull String endpointId) {
            this.endpointId = endpointId;
            this.timeAndMetricsOrderedByTime = new TimeAndMetricsByTime();
        }
    }

    /**
     * A TreeMap, so points always iterate in ascending timestamp order, whatever order they were
     * inserted in.
     */
    public static class TimeAndMetricsByTime
            extends TreeMap<Long, ActivityMetric.TimeAndMetrics> {
    }

    /**
     * A set of ActivityMetrics for a given time.
     */
    public static class TimeAndMetrics {
        /**
         * In seconds, matching the QUERY_TIME_STEP_SECONDS spacing used when gaps are filled.
         */
        public long timestampInSeconds;
        // an EnumMap keeps the metrics in the same order each time they are sent to the client
        public @NonNull Map<ActivityMetric.Type, ActivityMetric> activityMetricsByType;

        public TimeAndMetrics(long timestampInSeconds) {
            this.timestampInSeconds = timestampInSeconds;
            this.activityMetricsByType = new EnumMap<>(ActivityMetric.Type.class);
        }
    }
}
