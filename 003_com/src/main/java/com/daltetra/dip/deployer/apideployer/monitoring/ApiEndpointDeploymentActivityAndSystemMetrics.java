/*
 * A plain data holder pairing one timestamp with metric values keyed by metric name; the metrics
 * map is declared non-null.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Map;

import org.jspecify.annotations.NonNull;

@UIModel
public class ApiEndpointDeploymentActivityAndSystemMetrics {

    public long timestamp;
    public @NonNull Map<String, Double> metrics;

    public ApiEndpointDeploymentActivityAndSystemMetrics(long timestamp, @NonNull Map<String, Double> metrics) {
        this.timestamp = timestamp;
        this.metrics = metrics;
    }
}
