/*
 * Activity metrics of one external endpoint, adding the name of its monitoring scope to the fields
 * the base class holds.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import java.time.Period;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class ExternalApiEndpointUnifiedMonitoringActivityMetrics extends AbstractApiEndpointUnifiedMonitoringActivityMetrics {
    public @NonNull String externalEndpointsScopeName;

    /**
     * Every other argument goes unchanged to the superclass constructor; only the scope name is
     * stored here.
     */
    public ExternalApiEndpointUnifiedMonitoringActivityMetrics(String externalEndpointsScopeName, String endpointName, Period period, double periodAllRequestsCount, double periodErrorRate, double periodAvgResponseTimeMs, double periodP95ResponseTimeMs, List<TimeAndCount> counts) {
        super(endpointName, period, periodAllRequestsCount, periodErrorRate, periodAvgResponseTimeMs, periodP95ResponseTimeMs, counts);
        this.externalEndpointsScopeName = externalEndpointsScopeName;
    }
}
