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
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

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
     * Metric filter for the JSON output. A metric is written only if it has the requested type and
     * passes both the exact-name and prefix tests.
     */
    private static class MetricNameFilter implements  MetricFilter {
        private final String name;
        private final String prefix;
        private final Class<? extends Metric> metricType;

        private MetricNameFilter(String name, String prefix, String metricType) {
            this.name = name;
            this.prefix = prefix;
            // The type is case-insensitive, so "timers" equals "TIMERS". Empty or unknown text
            // falls back to Metric.class, which every metric matches.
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
            // An empty name or prefix disables that test. Both tests must hold, so name "a.b" with
            // prefix "x" matches nothing.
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
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // Rates are per second and durations in milliseconds. false leaves histogram and timer
        // samples out of the output.
        ObjectMapper om = new ObjectMapper().registerModule(
                new MetricsModule(TimeUnit.SECONDS,TimeUnit.MILLISECONDS, false,
                        new MetricNameFilter(name, prefix, type)));
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    /**
     * Any resolved caller may call this; admin status only changes what is returned.
     */
    @AuditedCall({"msgType", "instance-info-get"})
    @RequestMapping(value="/publicapi/instance-info")
    @ResponseBody
    public InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Set inside the read transaction and used after the transaction closes.
        boolean isAdmin = false;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            isAdmin = authCtx.isAdmin();
        }
        return instanceInfoService.get(isAdmin);
    }
}
