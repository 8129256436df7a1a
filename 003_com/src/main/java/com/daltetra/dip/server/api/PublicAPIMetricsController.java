/*
 * Exposes instance monitoring over the public API: the Dropwizard metrics registry as filtered
 * JSON, the same registry in Prometheus text exposition format, and instance information. Both
 * metrics endpoints require instance admin; the instance-info endpoint only reads whether the
 * caller is admin and passes that flag on. Each handler authenticates inside a short read
 * transaction that is closed before any output is produced.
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
import com.daltetra.dip.maintainance.InstanceInfoService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMetricsController extends PublicAPIControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private InstanceInfoService instanceInfoService;

    /**
     * Dropwizard filter built from the JSON endpoint's query parameters; an empty name, prefix or
     * type leaves that criterion unrestricted.
     */
    private static class MetricNameFilter implements  MetricFilter {
        private final String name;
        private final String prefix;
        private final Class<? extends Metric> metricType;

        /**
         * The type match ignores case, so "timers" and "Timers" both select Timer; any
         * unrecognised value, including the empty default, falls back to Metric.class, which
         * matches every metric.
         */
        private MetricNameFilter(String name, String prefix, String metricType) {
            this.name = name;
            this.prefix = prefix;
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
                    this.metricType = Metric.class;  // match all
                    break;
            }
        }

        @Override
        public boolean matches(String name, Metric metric) {
            // All three criteria must hold. For example, with an empty name, prefix "jvm." and
            // type "gauges", a gauge "jvm.memory.used" matches, while a counter "jvm.threads" and
            // a gauge "http.active" do not.
            return metricType.isInstance(metric) &&
                    (this.name.isEmpty() || name.equals(this.name)) &&
                    (this.prefix.isEmpty() || name.startsWith(this.prefix));
        }
    }

    @AuditedCall({"msgType", "internal-metrics-list"})
    @RequestMapping(value = "/publicapi/internal-metrics", method = RequestMethod.GET)
    public void showMetrics(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(defaultValue="") String name,
                            @RequestParam(defaultValue = "") String prefix,
                            @RequestParam(defaultValue = "") String type) throws Exception {
        // Admin is checked before the mapper is built, so a non-admin gets an exception and no
        // metrics output.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // MetricsModule arguments: rates are in per-second units, durations in milliseconds, raw
        // histogram samples are omitted, and the name filter limits which metrics are serialised.
        ObjectMapper om = new ObjectMapper().registerModule(
                new MetricsModule(TimeUnit.SECONDS,TimeUnit.MILLISECONDS, false,
                        new MetricNameFilter(name, prefix, type)));
        // The JSON is written straight to the response stream with no explicit content type set
        // here.
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    @AuditedCall({"msgType", "instance-info-get"})
    @RequestMapping(value="/publicapi/instance-info")
    @ResponseBody
    public InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Stays false unless authentication succeeds and reports admin; an authentication
        // exception propagates instead.
        boolean isAdmin = false;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            isAdmin = authCtx.isAdmin();
        }
        // No privilege is demanded, so any authenticated caller gets an answer, and the service
        // decides what a non-admin may see.
        return instanceInfoService.get(isAdmin);
    }

    /**
     * Endpoint that can be scraped from Prometheus
     */
    @AuditedCall({"msgType", "metrics-prometheus-get"})
    @RequestMapping("/publicapi/metrics-prometheus")
    public void getMetricsForPrometheus(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam(name="name", defaultValue = "") final String nameToMatch,
                                        @RequestParam(required = false, defaultValue = "DEFAULT") final DKUDebugUtils.MetricsVerbosity verbosity
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // A fresh registry per request keeps these exports out of Prometheus's global default
        // registry, so repeated scrapes do not register duplicate collectors.
        final CollectorRegistry collector = new CollectorRegistry();
        collector.register(new DropwizardExports(DSSMetrics.registry()));

        // The name parameter is compiled as a regular expression on every request, and an invalid
        // pattern throws before any output. find() matches anywhere in the name, so "jvm" keeps
        // "jvm_memory_used", and the empty default keeps every family.
        final Pattern pattern = Pattern.compile(nameToMatch);
        final Enumeration<Collector.MetricFamilySamples> samples = collector.metricFamilySamples();
        final List<Collector.MetricFamilySamples> filteredSamples = new ArrayList<>();
        while(samples.hasMoreElements()) {
            final Collector.MetricFamilySamples sample = samples.nextElement();
            // A family is kept only if it passes the verbosity check and either has an empty name
            // or matches the pattern.
            if(DKUDebugUtils.prometheusSamplesMatchVerbosity(sample, verbosity)
                    && (sample.name.isEmpty() || pattern.matcher(sample.name).find())) {
                filteredSamples.add(sample);
            }
        }

        // Status and content type are set before the body because writing the body can commit the
        // response.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(TextFormat.CONTENT_TYPE_004);
        // Closing this writer also closes the response output stream.
        try (Writer writer = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8)) {
            // Emits the filtered families in Prometheus text format version 0.0.4, matching the
            // content type set above.
            TextFormat.write004(writer, Collections.enumeration(filteredSamples));
            writer.flush();
        }
    }
}
