/*
 * External-endpoint variant of the polymorphic payload, registered under EXTERNAL_API_ENDPOINT in
 * the base class mapping. It pairs the endpoint's monitoring description with its activity
 * metrics. The two-argument constructor stores its arguments as given, and the no-argument one
 * leaves both fields null until assigned.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import com.daltetra.dip.deployer.apideployer.monitoring.ExternalApiEndpointUnifiedMonitoringActivityMetrics;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;

import org.jspecify.annotations.NonNull;

public class MonitoredExternalApiEndpointWithActivityMetrics extends AbstractMonitoredApiEndpointWithActivityMetrics{

    public @NonNull MonitoredExternalApiEndpoint endpointMonitoring;
    public @NonNull ExternalApiEndpointUnifiedMonitoringActivityMetrics activityMetrics;

    public MonitoredExternalApiEndpointWithActivityMetrics(
            MonitoredExternalApiEndpoint endpointMonitoring,
            ExternalApiEndpointUnifiedMonitoringActivityMetrics activityMetrics) {
        this.endpointMonitoring = endpointMonitoring;
        this.activityMetrics = activityMetrics;
    }

    public MonitoredExternalApiEndpointWithActivityMetrics() {}
}
