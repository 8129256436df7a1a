/*
 * Holds one numeric system measurement tagged by a fixed metric type, plus the containers that
 * group such measurements by timestamp and by deployment. A TimeAndMetrics pairs a timestamp in
 * seconds with a map from metric type to SystemMetric, a TimeAndMetricsForDeployment pairs that
 * with a deployment id, and TimeAndMetricsByDeployment maps strings to those pairs. Equality in
 * each class is by value and compares every field.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public class SystemMetric implements MonitoringMetric<SystemMetric.Type> {
    private final @NonNull Type type;
    /**
     * Mutable through setValue, unlike the type; because equals and hashCode include it, changing
     * it while the metric sits in a hash-based collection changes its hash.
     */
    private double value;

    public SystemMetric(@NonNull Type type, double value) {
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

    @Override
    public boolean equals(Object o) {
        // Uses a class comparison rather than instanceof, so an instance of a subclass never
        // equals a SystemMetric; there is no identity shortcut, but the field checks give the same
        // answer for this.
        if (o == null || getClass() != o.getClass()) return false;
        SystemMetric that = (SystemMetric) o;
        // Double.compare instead of == makes NaN equal to NaN and tells 0.0 from -0.0, matching
        // how Double.hashCode treats them below.
        return Double.compare(getValue(), that.getValue()) == 0 && getType() == that.getType();
    }

    @Override
    public int hashCode() {
        int result = getType().hashCode();
        // Combines the same two fields that equals compares, so equal metrics always hash alike.
        result = 31 * result + Double.hashCode(getValue());
        return result;
    }


    /**
     * Each constant carries its own rrd field name string; all eight strings differ, so the
     * reverse lookup in byRrdFieldName is one-to-one.
     */
    public enum Type implements MetricType {
        CPU_USAGE_ABSOLUTE_IN_MILLICORES("cpuUsageAbsoluteMillis"),
        CPU_USAGE_RELATIVE("cpuUsageRelative"),
        CPU_CAPACITY_IN_MILLICORES("cpuCapacityMillis"),
        MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES("memoryUsageAbsoluteMB"),
        MEMORY_USAGE_RELATIVE("memoryUsageRelative"),
        MEMORY_CAPACITY_IN_MEGABYTES("memoryCapacityMB"),
        NODE_COUNT("nodeCount"),
        POD_COUNT("podCount")
        ;

        private final String rrdFieldName;

        Type(String rrdFieldName) {
            this.rrdFieldName = rrdFieldName;
        }

        @Override
        public String getRrdFieldName() {
            return rrdFieldName;
        }

        /**
         * Package-visible reverse index filled once when the enum initializes; e.g. "podCount"
         * maps to POD_COUNT, and a string that no constant uses gets null from get.
         */
        static final Map<String, Type> byRrdFieldName = new HashMap<>();

        static {
            // Enum constants are constructed before the enum's other static fields and blocks run,
            // so values() already holds all eight here.
            for (Type mt: values()) {
                byRrdFieldName.put(mt.getRrdFieldName(), mt);
            }
        }
    }
    /**
     * A plain string-keyed map of per-deployment metrics; None adds no members, so it behaves as
     * an ordinary map but can be told apart by its class.
     */
    public static class TimeAndMetricsByDeployment extends HashMap<String, TimeAndMetricsForDeployment> {
        public static class None extends TimeAndMetricsByDeployment { }
    }
    public static class TimeAndMetricsForDeployment {
        public @NonNull String deploymentId;
        public @NonNull TimeAndMetrics timeAndMetrics;

        public TimeAndMetricsForDeployment(@NonNull String deploymentId, @NonNull TimeAndMetrics timeAndMetrics) {
            this.deploymentId = deploymentId;
            this.timeAndMetrics = timeAndMetrics;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            TimeAndMetricsForDeployment that = (TimeAndMetricsForDeployment) o;
            // Calls equals directly on both fields, relying on the non-null annotations; a null
            // deploymentId or timeAndMetrics throws NullPointerException here and in hashCode.
            return deploymentId.equals(that.deploymentId) && timeAndMetrics.equals(that.timeAndMetrics);
        }

        @Override
        public int hashCode() {
            int result = deploymentId.hashCode();
            result = 31 * result + timeAndMetrics.hashCode();
            return result;
        }
    }

    public static class TimeAndMetrics {
        public long timestampInSeconds;
        public @NonNull Map<Type, SystemMetric> systemMetricsByType;

        /**
         * Starts with an empty EnumMap, which iterates in Type declaration order and rejects null
         * keys.
         */
        public TimeAndMetrics(long timestampInSeconds) {
            this.timestampInSeconds = timestampInSeconds;
            this.systemMetricsByType = new EnumMap<>(Type.class);
        }

        public TimeAndMetrics(long timestampInSeconds, @NonNull Map<Type, SystemMetric> systemMetricsByType) {
            this.timestampInSeconds = timestampInSeconds;
            // Keeps the caller's map itself, so later changes the caller makes to that map show
            // through this object.
            this.systemMetricsByType = systemMetricsByType;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            TimeAndMetrics that = (TimeAndMetrics) o;
            // Map equality compares entries whatever the implementation, so an EnumMap and a
            // HashMap with the same entries count as equal here.
            return timestampInSeconds == that.timestampInSeconds && systemMetricsByType.equals(that.systemMetricsByType);
        }
        @Override
        public int hashCode() {
            int result = Long.hashCode(timestampInSeconds);
            result = 31 * result + systemMetricsByType.hashCode();
            return result;
        }
    }
}
