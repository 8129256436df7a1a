/*
 * Activity metrics for an endpoint of a deployment, identified by deploymentId and endpointId. The
 * shared figures and counts series are handed to the base class.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dss.shadelib.javax.annotation.Nonnull;

import java.time.Period;
import java.util.List;

public class ManagedApiEndpointActivityMetrics extends AbstractApiEndpointActivityMetrics {
    public @Nonnull String deploymentId;
    public @Nonnull String endpointId;

    public ManagedApiEndpointActivityMetrics(String deploymentId, String endpointId,
            Period period, double periodAllRequestsCount, double periodErrorRate,
            double periodAverageResponseTimeMs, double periodP95ResponseTimeMs, List<AbstractApiEndpointActivityMetrics.TimeAndCount> internalEndpointStats) {
        // endpointId is also passed as the base class's endpointName, so both fields always hold
        // the same value for these metrics.
        super(endpointId, period, periodAllRequestsCount, periodErrorRate, periodAverageResponseTimeMs, periodP95ResponseTimeMs, internalEndpointStats);
        this.endpointId = endpointId;
        this.deploymentId = deploymentId;
    }
}
