/*
 * Holds the data returned for an API endpoint deployment: two time series, one of request activity
 * and one of system resource usage, each a list of points keyed by a long timestamp. The outer
 * class is marked with UIModel. Every measured value is a double that carries the
 * GsonNanToNullTypeAdaptorFactory adapter and the UINullable marking. Objects are built in one
 * step through constructors and have no setters.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.utils.GsonNanToNullTypeAdaptorFactory;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.annotations.JsonAdapter;

import java.util.List;

import javax.annotation.Nonnull;

@UIModel
public class ApiEndpointDeploymentActivityAndSystemMetrics {

    /**
     * Must not be null, matching the constructor parameter's annotation.
     */
    @Nonnull
    private List<ActivityMetricsAtTimestamp> activityMetrics;
    /**
     * Unlike activityMetrics this list has no Nonnull marking, so a caller may pass null.
     */
    private List<SystemMetricsAtTimestamp> systemMetrics;

    /**
     * One activity point: the request count and 95th-percentile response time for the interval
     * ending or starting at timestamp.
     */
    public static class ActivityMetricsAtTimestamp {
        long timestamp;
        /**
         * Each double here is paired with the NaN-to-null adapter factory and marked nullable for
         * the UI model, so a missing sample can be held as a double without a sentinel field.
         */
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double requestsCount;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double p95ResponseTimeMs;

        public ActivityMetricsAtTimestamp(long timestamp, double requestsCount, double p95ResponseTimeMs) {
            this.timestamp = timestamp;
            this.requestsCount = requestsCount;
            this.p95ResponseTimeMs = p95ResponseTimeMs;
        }
    }

    /**
     * One system point, combining usage in absolute units and as a relative share with cluster
     * capacity and node and pod counts.
     */
    public static class SystemMetricsAtTimestamp {
        long timestamp;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double cpuUsageAbsoluteInMillicores;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double cpuUsageRelative;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double memoryUsageAbsoluteInMegabytes;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double memoryUsageRelative;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double clusterCpuCapacityInMillicores;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double clusterMemoryCapacityInMegabytes;
        /**
         * Node and pod counts are doubles like the other values, so they take the same adapter and
         * nullable marking as the other fields.
         */
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double nodeCount;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        @UINullable
        double podCount;

        public SystemMetricsAtTimestamp(long timestamp,
                                        double cpuUsageAbsoluteInMillicores,
                                        double cpuUsageRelative,
                                        double memoryUsageAbsoluteInMegabytes,
                                        double memoryUsageRelative,
                                        double clusterCpuCapacityInMillicores, double clusterMemoryCapacityInMegabytes, double nodeCount, double podCount) {
            this.timestamp = timestamp;
            this.cpuUsageAbsoluteInMillicores = cpuUsageAbsoluteInMillicores;
            this.cpuUsageRelative = cpuUsageRelative;
            this.memoryUsageAbsoluteInMegabytes = memoryUsageAbsoluteInMegabytes;
            this.memoryUsageRelative = memoryUsageRelative;
            this.clusterCpuCapacityInMillicores = clusterCpuCapacityInMillicores;
            this.clusterMemoryCapacityInMegabytes = clusterMemoryCapacityInMegabytes;
            this.nodeCount = nodeCount;
            this.podCount = podCount;
        }
    }

    /**
     * Stores both list references as given, without copying or checking them.
     */
    public ApiEndpointDeploymentActivityAndSystemMetrics(@Nonnull List<ActivityMetricsAtTimestamp> activityMetrics, List<SystemMetricsAtTimestamp> systemMetrics) {
        this.activityMetrics = activityMetrics;
        this.systemMetrics = systemMetrics;
    }


}
