/*
 * Holds activity metrics for one endpoint of a managed deployment, adding the deployment id to the
 * base activity metrics.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import java.time.Period;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class ManagedApiEndpointUnifiedMonitoringActivityMetrics extends AbstractApiEndpointUnifiedMonitoringActivityMetrics {
    public @NonNull String deploymentId;
    public @NonNull String endpointId;

    public ManagedApiEndpointUnifiedMonitoringActivityMetrics(String deploymentId, String endpointId, Period days,
                                                        double periodAllRequestsCount,
                                                        double periodErrorRate,
                                                        double periodAverageResponseTimeMs,
                                                        double periodP95ResponseTimeMs,
                                                        List<TimeAndCount> counts) {
        // endpointId is passed as the base constructor's first argument and is also stored in this
        // class's own field, beside deploymentId.
        super(endpointId, days, periodAllRequestsCount, periodErrorRate, periodAverageResponseTimeMs, periodP95ResponseTimeMs, counts);
        this.endpointId = endpointId;
        this.deploymentId = deploymentId;
    }
}
