/*
 * Serves one admin-only endpoint that writes the process metrics registry as pretty-printed JSON.
 * Optional query parameters name, prefix and type narrow which metrics appear. The handler checks
 * admin rights in a short read transaction, then builds an ObjectMapper whose Codahale
 * MetricsModule uses a MetricNameFilter built from those parameters. While serializing the
 * registry, the module asks that filter about each metric.
 */
package com.daltetra.dip.server.api;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIMetricsController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Filter applied by MetricsModule to every metric in the registry; an empty name or prefix
     * places no limit on that part of the match.
     */
    private static class MetricNameFilter implements MetricFilter {

        private final String name;
        private final String prefix;
        private final Class<? extends Metric> metricType;

        private MetricNameFilter(String name, String prefix, String metricType) {
            this.name = name;
            this.prefix = prefix;
            // The type match ignores case, so "timers" selects Timer; an empty or unknown type
            // falls to Metric.class, which matches every metric.
            switch (metricType.toUpperCase()) {
            case "GAUGES":
                this.metricType = Gauge.class;
                break;
            case "COUNTERS":
                this.metricType = Counter.class;
                break;
            case "HISTOGRAMS":
                this.metricType = Histogram.class;
                break;
            case "METERS":
                this.metricType = Meter.class;
                break;
            case "TIMERS":
                this.metricType = Timer.class;
                break;
            default:
                this.metricType = Metric.class;
            }
        }

        @Override
        public boolean matches(String name, Metric metric) {
            // All three conditions must hold, so giving both name and prefix needs a name that
            // also starts with the prefix: name "jvm.heap" with prefix "db." matches nothing.
            return metricType.isInstance(metric)
                    && (this.name.isEmpty() || name.equals(this.name))
                    && (prefix.isEmpty() || name.startsWith(prefix));
        }

    }

    @AuditedCall(value={"msgType", "internal-metrics-list"})
    @RequestMapping(value = "/publicapi/internal-metrics", method = RequestMethod.GET)
    public void showMetrics(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam(defaultValue = "") String name,
                                @RequestParam(defaultValue = "") String prefix,
                                @RequestParam(defaultValue = "") String type
                            ) throws Exception {
        
        // The transaction covers only the auth lookup and admin check and is closed before
        // serialization.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // MetricsModule reports rates per second and durations in milliseconds, and false leaves
        // out raw histogram and timer samples; a new mapper is built for each request because the
        // filter depends on the parameters.
        ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false, new MetricNameFilter(name, prefix, type)));
        // The registry is serialized straight to the response stream with no buffering in between.
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }
}
