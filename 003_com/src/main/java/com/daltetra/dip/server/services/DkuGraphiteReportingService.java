package com.daltetra.dip.server.services;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Pushes the metrics of the process registry to a Graphite server, as the settings say. The
 * settings are read again, and the reporter restarted when they changed, on each
 * restartReporterIfNeeded.
 */
public abstract class DkuGraphiteReportingService {
    public static final int DEFAULT_GRAPHITE_PORT = 2003;

    /**
     * The server as "host" or "host:port", the prefix of the metric names, and the reporting
     * period in seconds.
     */
    public static class GraphiteSettings {
        public final String serverUrl;
        public final String metricPrefix;
        public final int reportingDelay;

        public GraphiteSettings(String serverUrl, String metricPrefix, int reportingDelay) {
            this.serverUrl = serverUrl;
            this.metricPrefix = metricPrefix;
            this.reportingDelay = reportingDelay;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GraphiteSettings)) return false;
            GraphiteSettings other = (GraphiteSettings) o;
            return Objects.equals(serverUrl, other.serverUrl) && Objects.equals(metricPrefix, other.metricPrefix) && reportingDelay == other.reportingDelay;
        }

        @Override
        public int hashCode() {
            return Objects.hash(serverUrl, metricPrefix, reportingDelay);
        }
    }

    private GraphiteSettings currentSettings;
    private GraphiteReporter reporter;

    protected abstract GraphiteSettings loadGraphiteSettings() throws IOException;

    /**
     * Stops the running reporter and starts one with the new settings when they changed. No
     * reporter runs while the server is blank.
     */
    public synchronized void restartReporterIfNeeded() throws IOException {
        GraphiteSettings settings = loadGraphiteSettings();
        if (settings.equals(currentSettings)) {
            return;
        }
        if (reporter != null) {
            logger.info("Stopping Graphite reporter");
            reporter.stop();
            reporter = null;
        }
        currentSettings = settings;
        Pair<String, Integer> hostPort = getUrl(settings.serverUrl);
        if (StringUtils.isBlank(hostPort.first)) {
            return;
        }
        if (settings.reportingDelay <= 0) {
            logger.warn("Graphite reporting delay must be positive, not reporting to " + settings.serverUrl);
            return;
        }
        logger.info("Starting Graphite reporter to " + settings.serverUrl + " every " + settings.reportingDelay + "s");
        reporter = GraphiteReporter.forRegistry(DSSMetrics.registry())
                .prefixedWith(getPrefix(settings.metricPrefix))
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .filter(MetricFilter.ALL)
                .build(new Graphite(hostPort.first, hostPort.second));
        reporter.start(settings.reportingDelay, TimeUnit.SECONDS);
    }

    /**
     * The prefix of the metric names, without leading or trailing dots; "dss" when none is set.
     */
    public static String getPrefix(String metricPrefix) {
        String prefix = StringUtils.strip(StringUtils.trimToEmpty(metricPrefix), ".");
        return prefix.isEmpty() ? "dss" : prefix;
    }

    /**
     * Splits "host:port" (or "host", for the default port); a blank url gives a null host.
     */
    public static Pair<String, Integer> getUrl(String serverUrl) {
        if (StringUtils.isBlank(serverUrl)) {
            return new Pair<>(null, DEFAULT_GRAPHITE_PORT);
        }
        String url = serverUrl.trim();
        int colon = url.lastIndexOf(':');
        if (colon < 0) {
            return new Pair<>(url, DEFAULT_GRAPHITE_PORT);
        }
        return new Pair<>(url.substring(0, colon), Integer.parseInt(url.substring(colon + 1).trim()));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.graphite");
}
