/*
 * Builds dotted metric names from a service id, an optional endpoint id and a metric name, then
 * gets or creates the matching counter, meter or timer in the registry from DSSMetrics.registry().
 * Every name starts with servicePrefix, so all metrics of one service can be found by that prefix.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;

/**
 * Names and creates the API node's metrics in the shared registry: "dku.lambda.service.SERVICE.NAME"
 * for a service and "dku.lambda.service.SERVICE.ENDPOINT.NAME" for an endpoint.
 */
public class APINodeMetrics {
    private static final String PREFIX = "dku.lambda.service.";

    /** Common start of the names of all metrics of a service */
    public static String servicePrefix(String serviceId) {
        return PREFIX + serviceId + ".";
    }

    private static String serviceName(String serviceId, String name) {
        return servicePrefix(serviceId) + name;
    }

    private static String endpointName(String serviceId, String endpointId, String name) {
        // With service "s1", endpoint "predict" and name "requests" this gives
        // "dku.lambda.service.s1.predict.requests".
        return servicePrefix(serviceId) + endpointId + "." + name;
    }

    public static Counter serviceCounter(String serviceId, String name) {
        return DSSMetrics.registry().counter(serviceName(serviceId, name));
    }

    public static Meter serviceMeter(String serviceId, String name) {
        return DSSMetrics.registry().meter(serviceName(serviceId, name));
    }

    public static Meter endpointMeter(String serviceId, String endpointId, String name) {
        return DSSMetrics.registry().meter(endpointName(serviceId, endpointId, name));
    }

    public static Timer endpointTimer(String serviceId, String endpointId, String name) {
        return DSSMetrics.registry().timer(endpointName(serviceId, endpointId, name));
    }

    public static DSSMetrics.TimeCtx endpointTimeCtx(String serviceId, String endpointId, String name) {
        // Wraps the endpoint's timer, so the name is built again and the timer looked up on each
        // call before timing starts.
        return DSSMetrics.timeCtx(endpointTimer(serviceId, endpointId, name));
    }
}
