package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dss.shadelib.javax.annotation.Nonnull;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A single activity metric value of a given {@link Type}.
 */
public class ActivityMetric {
    /**
     * Each type carries the rrdFieldName it is stored under. Names must stay unique, because
     * byRrdFieldName keeps only the last type put for a given name.
     */
    public enum Type {
        ALL_REQUESTS_IN_COUNT_PER_S("allRequestsInCountPerSecond"),
        ERROR_REQUESTS_IN_COUNT_PER_S("errorRequestsInCountPerSecond"),
        AVG_PROCESSING_TIME_IN_MS_PER_REQUEST("processingTimeInMsPerRequest"),
        P95_PROCESSING_TIME_IN_MS_PER_REQUEST("p95ProcessingTimeInMsPerRequest");

        public final String rrdFieldName;

        Type(String rrdFieldName) {
            this.rrdFieldName = rrdFieldName;
        }

        /**
         * Filled in the static block below because an enum constructor cannot reach the enum's own
         * static fields. It is not modified after class initialisation.
         */
        static final Map<String, Type> byRrdFieldName = new HashMap<>();

        static {
            for (Type mt : Type.values()) {
                byRrdFieldName.put(mt.rrdFieldName, mt);
            }
        }
    }

    @Nonnull
    public Type type;

    public double value;

    public ActivityMetric(@Nonnull Type type, double value) {
        this.type = type;
        this.value = value;
    }

    /** Metrics for each deployment. A deployment may have one or more endpoints. */
    public static class TimeAndMetricsByDeploymentAndEndpoint extends HashMap<String /*deployment id*/, TimeAndMetricsForDeployment> {

        /** Used to signal no data. */
        public static class None extends TimeAndMetricsByDeploymentAndEndpoint {
        }
    }

    /** Metrics for each endpoint of a deployment. */
    public static class TimeAndMetricsForDeployment {
        @Nonnull
        public String deploymentId;

        @Nonnull
        public Map<String /*endpoint id*/, TimeAndMetricsForEndpoint> timeAndMetricsForEndpoint;

        public TimeAndMetricsForDeployment(@Nonnull String deploymentId) {
            this.deploymentId = deploymentId;
            this.timeAndMetricsForEndpoint = new HashMap<>();
        }
    }

    /** Metrics for each endpoint. */
    public static class TimeAndMetricsByEndpoint extends HashMap<String /*endpoint id*/, TimeAndMetricsForEndpoint> {

        /** Used to signal no data. */
        public static class None extends TimeAndMetricsByEndpoint {
        }
    }

    /** Metrics, ordered by timestamp. */
    public static class TimeAndMetricsForEndpoint {
        @Nonnull
        public String endpointId;

        @Nonnull
        public TimeAndMetricsByTime timeAndMetricsOrderedByTime;

        public TimeAndMetricsForEndpoint(@Nonnull String endpointId) {
            this.endpointId = endpointId;
            this.timeAndMetricsOrderedByTime = new TimeAndMetricsByTime();
        }
    }

    /** Metrics by time, ordered by time. */
    public static class TimeAndMetricsByTime extends TreeMap<Long /* time in seconds since epoch */, TimeAndMetrics> {
    }

    /**
     * One point in time for one endpoint. The EnumMap holds at most one metric per Type and
     * iterates in Type declaration order.
     */
    public static class TimeAndMetrics {
        public long timestampInSeconds;

        @Nonnull
        public Map<Type, ActivityMetric> activityMetricsByType;

        /**
         * Callers create this through computeIfAbsent(key, TimeAndMetrics::new), so
         * timestampInSeconds equals its key in TimeAndMetricsByTime.
         */
        public TimeAndMetrics(long timestampInSeconds) {
            this.timestampInSeconds = timestampInSeconds;
            this.activityMetricsByType = new EnumMap<>(Type.class);
        }
    }
}
