/*
 * Serves admin-only monitoring endpoints. It exports the shared DSSMetrics registry either as
 * pretty-printed JSON or as Prometheus text. It also returns per-service statistics from
 * MonitoringService and provides two switches that set the node's alive state in AliveService.
 * Every handler calls checkAdmin before doing anything else. The two switches write no response
 * body.
 */
package com.daltetra.lambda.admin;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class MonitoringController extends LambdaAPIControllerBase {
    @Autowired private ApiNodeAuthVerificationService authService;

    @Autowired private AliveService aliveService;
    @Autowired private MonitoringService monitoringService;

    @AuditedCall({"msgType", "apinode-get-metrics"})
    @RequestMapping("/admin/api/metrics")
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // A new ObjectMapper is built on each call. MetricsModule renders rates per second and
        // durations in milliseconds, and the false flag leaves out the raw sample values of
        // histograms and timers.
        ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    @AuditedCall({"msgType", "apinode-get-metrics"})
    @RequestMapping("/admin/api/metrics-prometheus")
    public void dumpMetricsPrometheus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // Expose the Dropwizard registry in Prometheus text format
        CollectorRegistry collector = new CollectorRegistry();
        collector.register(new DropwizardExports(DSSMetrics.registry()));
        // The writer wraps the servlet stream as UTF-8 and buffers its output. Since it is never
        // closed here, the flush below is what actually sends the text.
        Writer out = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8);
        // write004 produces the Prometheus 0.0.4 text exposition format from the exported samples.
        TextFormat.write004(out, collector.metricFamilySamples());
        out.flush();
    }

    @RequestMapping("/admin/api/services/{serviceId}/stats")
    public void getServiceStats(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);

        writeJSON(resp, monitoringService.getAPIServiceStats(serviceId));
    }

    @RequestMapping("/admin/api/set-not-alive")
    public void setNotAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // Nothing is written to the response; the caller gets an empty body.
        aliveService.setNotAlive();
    }

    @RequestMapping("/admin/api/set-alive")
    public void setAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        aliveService.setAlive();
    }

}
