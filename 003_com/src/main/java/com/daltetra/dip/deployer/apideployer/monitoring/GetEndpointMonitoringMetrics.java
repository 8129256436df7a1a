package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Class to fetch the metrics from Databricks for 1 endpoint and parse them to be returned as {@code TimeAndMetricsByTime}
 * It is run in parallel by {@code DatabricksActivityMetricsFetchingService} through an {@code ExecutorService}.
 * See {@code DatabricksMetricTypeMap} to visualize how metrics from Databricks are mapped to the metrics fetched by DSS.
 */
public class GetEndpointMonitoringMetrics<E extends EndpointOrigin> implements Callable<Pair<E, ActivityMetric.TimeAndMetricsByTime>> {

    DatabricksHTTPClient client;
    E endpoint;

    public GetEndpointMonitoringMetrics(DatabricksHTTPClient client, E endpoint) {
        this.client = client;
        this.endpoint = endpoint;
    }

    @Override
    public Pair<E, ActivityMetric.TimeAndMetricsByTime> call() throws Exception {
        String rawResp = client.getEndpointMonitoringMetrics(endpoint.getExternalEndpointName());
        ActivityMetric.TimeAndMetricsByTime timeAndMetricsByTime = new ActivityMetric.TimeAndMetricsByTime();
        if (StringUtils.isEmpty(rawResp)) {
            logger.infoV("No metrics for %s", endpoint.describeForLogs());
        } else {
            parseMetrics(timeAndMetricsByTime, rawResp);
        }
        return new Pair(endpoint, timeAndMetricsByTime);
    }

    @VisibleForTesting
    public void parseMetrics(ActivityMetric.TimeAndMetricsByTime timeAndMetricsByTime, String rawResp) {
        // one metric per line, with the following syntax:
        // <metric_name>{<key=value pairs>} <decimal_value> <timestamp_ms>
        // lines starting with # are skipped

        String[] metricLines = rawResp.split("\n");
        // Each line is handled on its own, so one bad line never drops the others.
        for (String metricLine : metricLines) {

            if (metricLine.startsWith("#")) {
                continue;
            }

            // A line needs a label block in braces and a value with a decimal point; "5" or "1e3"
            // are reported as unmatched.
            Matcher matcher = METRIC_LINE_PATTERN.matcher(metricLine);
            if (!matcher.find()) {
                logger.warnV("Unmatched metric line for %s: %s", endpoint.describeForLogs(), metricLine);
                continue;
            }

            String metricNameStr = matcher.group(1);

            DatabricksActivityMetricsFetchingService.DatabricksMetricTypeMap dbxMetricType;
            try {
                // valueOf is case-sensitive, so any name that is not an exact enum constant is
                // skipped.
                dbxMetricType = DatabricksActivityMetricsFetchingService.DatabricksMetricTypeMap.valueOf(metricNameStr);
            } catch (IllegalArgumentException iae) {
                // not a metric needed to compute the activity metrics - we can skip it
                logger.debugV("Unknown metric name %s of %s. Full metric line is: %s", metricNameStr, endpoint.describeForLogs(), metricLine);
                continue;
            }

            if (null == dbxMetricType.metricType) {
                // not a metric needed to compute the activity metrics - we can skip it
                continue;
            }

            // parse metric value and time stamp
            String valueStr = matcher.group(2);
            double value;
            try {
                // Converted through the map, so a per-minute count of 120.0 becomes 2.0 per
                // second.
                value = dbxMetricType.convertValueToDSSMetrics(Double.parseDouble(valueStr));
            } catch (NumberFormatException nfe) {
                logger.errorV(nfe, "Bad value for metric %s of %s. Full metric line is: %s", metricNameStr, endpoint.describeForLogs(), metricLine);
                continue;
            }
            String timestampAsString = matcher.group(3);
            try {
                // A timestamp beyond the unsigned long range throws, and only that line is
                // dropped.
                long timestamp = Long.parseUnsignedLong(timestampAsString);

                // Milliseconds are floored to whole seconds: 61500 goes to bucket 61, so all lines
                // within one second share a bucket.
                ActivityMetric.TimeAndMetrics metrics = timeAndMetricsByTime.computeIfAbsent(timestamp/1000, ActivityMetric.TimeAndMetrics::new);
                // get existing metric summing up if necessary - as we can have multiple lines with the same timestamp
                // for the endpoint
                ActivityMetric metric = metrics.activityMetricsByType.computeIfAbsent(dbxMetricType.metricType, t -> new ActivityMetric(t, 0.0));
                metric.setValue(metric.getValue() + value);

            } catch (NumberFormatException nfe) {
                logger.errorV(nfe, "Invalid timestamp for metric %s of %s. Full metric line is: %s", metricNameStr, endpoint.describeForLogs(), metricLine);
            }
        }
    }

    /**
     * Group 1 is the metric name, group 2 the value and group 3 the millisecond timestamp. The
     * anchors make find match the whole line.
     */
    private static final Pattern METRIC_LINE_PATTERN = Pattern.compile("^(\\w+)\\{.*?\\} (\\d+\\.\\d+) (\\d+)$");
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.monitoring.databricksActivityMetricsFetchingService");
}
