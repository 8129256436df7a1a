/*
 * Serves three endpoints: an internal metrics dump, instance information, and a Prometheus export
 * of metrics. Each handler authenticates the caller inside a read transaction and does its actual
 * work after that transaction closes. Both metrics endpoints require admin rights before anything
 * is written. Instance info is open to any authenticated caller, and the caller's admin flag is
 * passed on to the service. The Prometheus handler wraps the shared Dropwizard registry in a fresh
 * collector registry, filters the metric families by verbosity and a name regex, and writes them
 * in text format 0.0.4.
 */
package com.daltetra.gh.server.api;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.gh.maintainance.InstanceInfoService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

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
public class PublicAPIMetricsController extends PublicAPIControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private InstanceInfoService instanceInfoService;

    @AuditedCall({"msgType", "internal-metrics-list"})
    @RequestMapping(value = "/publicapi/internal-metrics", method = RequestMethod.GET)
    public void showMetrics(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false, defaultValue = "DEFAULT") DKUDebugUtils.MetricsVerbosity verbosity) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // checkAdmin throws for non-admins, so no metrics reach the response in that case.
            permissionsService.checkAdmin(authCtx);
        }
        // Output is written directly to the response stream after the transaction has closed.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), false, verbosity);
    }

    @AuditedCall({ "msgType", "instance-info-get" })
    @RequestMapping("/publicapi/instance-info")
    public @ResponseBody
    InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        boolean isAdmin = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Only the admin flag is carried out of the transaction, and it is read from the auth
            // context rather than from permissionsService.
            isAdmin = authCtx.isAdmin();
        }
        return instanceInfoService.get(isAdmin);
    }

    @AuditedCall({ "msgType", "metrics-prometheus-get"})
    @RequestMapping("/publicapi/metrics-prometheus")
    public void getMetricsForPrometheus(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(name = "name", defaultValue = "") String nameToMatch,
            @RequestParam(required = false, defaultValue = "DEFAULT") DKUDebugUtils.MetricsVerbosity verbosity
            ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // A new registry is built per request, so nothing registered here carries over between
        // calls; DropwizardExports adapts the shared DSSMetrics registry into Prometheus metric
        // families.
        CollectorRegistry collector = new CollectorRegistry();
        collector.register(new DropwizardExports(DSSMetrics.registry()));

        // The name parameter defaults to an empty string, and an empty regex finds a match in any
        // name, so by default only verbosity filters the output. A malformed regex throws
        // PatternSyntaxException.
        Pattern pattern = Pattern.compile(nameToMatch);

        Enumeration<Collector.MetricFamilySamples> samples = collector.metricFamilySamples();
        List<Collector.MetricFamilySamples> filteredSamples = new ArrayList<>();
        while (samples.hasMoreElements()) {
            Collector.MetricFamilySamples sample = samples.nextElement();
            // A family is kept if it passes the verbosity check and either has an empty name or
            // the pattern occurs anywhere in its name; for example, "jvm" keeps "dku_jvm_heap".
            if (DKUDebugUtils.prometheusSamplesMatchVerbosity(sample, verbosity)
                && (sample.name.isEmpty() || pattern.matcher(sample.name).find())) {
                filteredSamples.add(sample);
            }
        }
        resp.setStatus(HttpServletResponse.SC_OK);
        // This is the content type Prometheus expects for text exposition format 0.0.4.
        resp.setContentType("text/plain; version=0.0.4; charset=utf-8");
        // The writer encodes UTF-8 to match the declared charset, and closing it also closes the
        // response output stream.
        try (Writer writer = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8)) {
            TextFormat.write004(writer, Collections.enumeration(filteredSamples));
            writer.flush();
        }
    }
}
