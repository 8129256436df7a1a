/*
 * Managed-endpoint variant of the polymorphic payload, registered under MANAGED_API_ENDPOINT in
 * the base class mapping. It pairs the endpoint's monitoring description with its activity
 * metrics. The two-argument constructor stores its arguments as given, and the no-argument one
 * leaves both fields null until assigned.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import com.daltetra.dip.deployer.apideployer.monitoring.ManagedApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.MonitoredManagedApiEndpoint;

import org.jspecify.annotations.NonNull;

public class MonitoredManagedApiEndpointWithActivityMetrics extends AbstractMonitoredApiEndpointWithActivityMetrics{

    public @NonNull MonitoredManagedApiEndpoint endpointMonitoring;
    public @NonNull ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics;

    public MonitoredManagedApiEndpointWithActivityMetrics(
            MonitoredManagedApiEndpoint endpointMonitoring,
            ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics) {
        this.endpointMonitoring = endpointMonitoring;
        this.activityMetrics = activityMetrics;
    }

    public MonitoredManagedApiEndpointWithActivityMetrics() {}
}
