/*
 * Fetches one endpoint's monitoring text from Databricks and turns it into a time-ordered series
 * of activity metrics. call makes the HTTP request through the client and returns null when the
 * response is empty, which the fan-out in DatabricksActivityMetricsFetchingService treats as no
 * data. parseMetrics reads each line as a name, a brace-enclosed label set, a decimal value and a
 * millisecond timestamp. It keeps only names mapped to an ActivityMetric.Type and adds each value
 * into the point for its second.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.apideployer.monitoring.DatabricksActivityMetricsFetchingService.DatabricksMetricTypeMap;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GetEndpointMonitoringMetrics implements Callable<TimeAndMetricsForEndpoint> {

    // Example: request_2xx_count_total{served_model_name="my_model",endpoint_name="my-endpoint"} 17223.0 1709781700000
    private static final Pattern METRIC_LINE_PATTERN = Pattern.compile("^(\\w+)\\{.*?\\} (\\d+\\.\\d+) (\\d+)$");

    /**
     * Set once by the constructor; the same client is handed to every task of a scope, and those
     * tasks run in parallel.
     */
    DatabricksHTTPClient client;
    MonitoredExternalApiEndpoint endpoint;

    public GetEndpointMonitoringMetrics(DatabricksHTTPClient client, MonitoredExternalApiEndpoint endpoint) {
        this.client = client;
        this.endpoint = endpoint;
    }

    @Override
    public TimeAndMetricsForEndpoint call() throws Exception {
        String rawResp = client.getEndpointMonitoringMetrics(endpoint);
        // Null and empty responses both count as no metrics.
        if (StringUtils.isEmpty(rawResp)) {
            logger.infoV("No metrics for endpoint %s of scope %s", endpoint.endpointName, endpoint.externalEndpointsScope.name);
            return null;
        }
        // The endpoint name doubles as the id, which becomes the key in the scope's result map.
        TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = new TimeAndMetricsForEndpoint(endpoint.endpointName);

        parseMetrics(timeAndMetricsForEndpoint, rawResp);
        return timeAndMetricsForEndpoint;
    }

    @VisibleForTesting
    public void parseMetrics(TimeAndMetricsForEndpoint timeAndMetricsForEndpoint, String rawResp) {
        // Lines are split on newline only; blank lines in the middle fail the pattern and are
        // logged as unmatched.
        final String[] metricLines = rawResp.split("\n");
        for (String metricLine : metricLines) {
            // Comment lines start with '#'
            if (metricLine.startsWith("#")) {
                continue;
            }
            Matcher matcher = METRIC_LINE_PATTERN.matcher(metricLine);
            // The pattern is anchored at both ends, so the whole line must match; e.g. the example
            // line gives name request_2xx_count_total, value 17223.0 and timestamp 1709781700000.
            if (!matcher.find()) {
                logger.warnV("Unmatched metric line for endpoint %s of scope %s: %s", endpoint.endpointName, endpoint.externalEndpointsScope.name, metricLine);
                continue;
            }
            String metricNameStr = matcher.group(1);
            DatabricksMetricTypeMap dbxMetricType;
            try {
                // valueOf is exact and case-sensitive; the example's request_2xx_count_total is
                // not a constant, so it throws and the line is skipped at debug level.
                dbxMetricType = DatabricksMetricTypeMap.valueOf(metricNameStr);
            } catch (IllegalArgumentException iae) {
                logger.debugV("Unknown metric name %s of endpoint %s of scope %s. Full metric line is: %s", metricNameStr, endpoint.endpointName, endpoint.externalEndpointsScope.name, metricLine);
                continue;
            }

            // Recognized names without an activity type, such as the 4xx count, are dropped
            // silently.
            if (null == dbxMetricType.metricType) {
                continue;
            }

            double value;
            String valueStr = matcher.group(2);
            try {
                value = Double.parseDouble(valueStr);
            } catch (NumberFormatException nfe) {
                logger.errorV(nfe, "Bad value for metric %s of endpoint %s of scope %s. Full metric line is: %s", metricNameStr, endpoint.endpointName, endpoint.externalEndpointsScope.name, metricLine);

                continue;
            }

            String timestampAsString = matcher.group(3);
            try {
                // Timestamps arrive in milliseconds and are truncated to whole seconds for the
                // key; e.g. 1709781700000 becomes 1709781700.
                final long timestamp = Long.parseUnsignedLong(timestampAsString);
                TimeAndMetrics metrics = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime.computeIfAbsent(timestamp / 1000, TimeAndMetrics::new);
                // Values with the same second and type are summed, so lines that differ only in
                // their labels, such as several served models, add up into one metric.
                ActivityMetric metric = metrics.activityMetricsByType.computeIfAbsent(dbxMetricType.metricType, t -> new ActivityMetric(t, 0));
                metric.value += value;
            } catch (NumberFormatException nfe) {
                logger.errorV(nfe, "Invalid timestamp for metric %s of endpoint %s of scope %s. Full metric line is: %s", metricNameStr, endpoint.endpointName, endpoint.externalEndpointsScope.name, metricLine);
            }

        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.databricksActivityMetricsFetchingService");

}
