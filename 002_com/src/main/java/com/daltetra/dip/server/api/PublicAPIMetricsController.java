/*
 * Serves three read-only HTTP endpoints over the process metrics and the instance details. Each
 * handler first opens a read transaction only long enough to resolve the caller's ticket or key
 * and check rights. It closes that transaction before doing its real work. Both metrics endpoints
 * require an admin, while the instance-info endpoint accepts any resolved caller and passes on
 * only whether it is an admin. The Prometheus endpoint bridges the Dropwizard registry into a
 * fresh Prometheus registry, filters the metric families by verbosity and by a name pattern, and
 * writes them in text format 0.0.4.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.maintainance.InstanceInfoService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@SuppressWarnings("unused")
public class PublicAPIMetricsController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private InstanceInfoService instanceInfoService;

    /**
     * Admin-only dump of the internal metrics.
     */
    @AuditedCall({"msgType", "internal-metrics-list"})
    @RequestMapping(value = "/publicapi/internal-metrics", method = RequestMethod.GET)
    public void showMetrics(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(required = false, defaultValue = "DEFAULT") final DKUDebugUtils.MetricsVerbosity verbosity) throws Exception {
        // The read transaction covers only the auth lookup and the admin check. A failed check
        // throws before any metrics bytes are written, and the transaction is closed either way.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // Output starts only after the transaction has closed and goes straight to the raw
        // response stream; the false flag and the verbosity are passed on as they stand.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), false, verbosity);
    }

    @AuditedCall({"msgType", "instance-info-get"})
    @RequestMapping("/publicapi/instance-info")
    @ResponseBody
    @SuppressWarnings("resource")
    public InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The flag is captured inside the transaction and used after it closes, so the info
        // service call runs without holding the transaction.
        boolean isAdmin = false;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            isAdmin = authCtx.isAdmin();
        }
        // Non-admin callers still get a result; the admin flag only selects what the info service
        // returns.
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

        // Register dropwizard registry
        final CollectorRegistry collector = new CollectorRegistry();
        // A new registry is built on each request, so the export holds only the Dropwizard metrics
        // from DSSMetrics and nothing is registered twice across calls.
        collector.register(new DropwizardExports(DSSMetrics.registry()));

        // The name parameter is a regular expression that is searched anywhere in the family name
        // with find(). For example, name=jvm keeps both "jvm_memory_used" and "app_jvm_x", and the
        // default empty pattern keeps every family. An invalid regex throws here, before the
        // status or any body is written.
        final Pattern pattern = Pattern.compile(nameToMatch);
        final Enumeration<Collector.MetricFamilySamples> samples = collector.metricFamilySamples();
        final List<Collector.MetricFamilySamples> filteredSamples = new ArrayList<>();
        while(samples.hasMoreElements()) {
            final Collector.MetricFamilySamples sample = samples.nextElement();
            if(DKUDebugUtils.prometheusSamplesMatchVerbosity(sample, verbosity)) {
                // The verbosity test runs first; families with an empty name then pass whatever
                // the pattern is.
                if(sample.name.isEmpty() || pattern.matcher(sample.name).find()) {
                    filteredSamples.add(sample);
                }
            }
        }


        // The status and content type are set before the stream is opened, because headers must be
        // in place before the body starts.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(TextFormat.CONTENT_TYPE_004);
        // Closing the writer also closes the servlet output stream, and the flush pushes the
        // writer's buffered characters out as UTF-8 bytes before that.
        try (Writer writer = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8)) {
            TextFormat.write004(writer, Collections.enumeration(filteredSamples));
            writer.flush();
        }
    }
}
