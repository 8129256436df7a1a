/*
 * Activity metrics for an endpoint named within an external endpoints scope. Adds only the scope
 * name to the shared figures. The list passed as internalEndpointStats becomes the base class's
 * counts series.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dss.shadelib.javax.annotation.Nonnull;

import java.time.Period;
import java.util.List;

public class ExternalApiEndpointActivityMetrics extends AbstractApiEndpointActivityMetrics {
    public @Nonnull String externalEndpointsScopeName;

    public ExternalApiEndpointActivityMetrics(String externalEndpointsScopeName, String endpointName,
            Period period, double periodAllRequestsCount, double periodErrorRate,
            double periodAvgResponseTimeMs, double periodP95ResponseTimeMs, List<AbstractApiEndpointActivityMetrics.TimeAndCount> internalEndpointStats) {
        // endpointName is passed to the base class unchanged, while the scope name is stored only
        // in this subclass.
        super(endpointName, period, periodAllRequestsCount, periodErrorRate, periodAvgResponseTimeMs, periodP95ResponseTimeMs, internalEndpointStats);
        this.externalEndpointsScopeName = externalEndpointsScopeName;
    }
}
