/*
 * Periodically reads the shared Dropwizard metrics registry and reports what it finds in the
 * "dku.metrics.monitor" log. start registers runCheck as a recurring task. Each run takes one map
 * of all registered metrics and first compares a fixed set of queue sizes against fixed
 * thresholds. It then walks IMPORTANT_METRICS and appends each metric it finds to a single
 * space-separated key=value line through formatImportantMetric, addChunk and logfmt. Nothing is
 * carried between runs besides the static spec list and logger, so each run reflects only the
 * current registry values.
 */
package com.daltetra.dip.server.services;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SuspiciousMetricsMonitoringService {

    /**
     * Only an Integer gauge value is compared. A gauge returning Long, Double or anything else is
     * logged at debug as an unexpected type. The comparison is strict: with threshold 500, a value
     * of 500 logs at trace and 501 logs at info. A missing name gives null from the map, which
     * fails the instanceof test and is reported as not found; a registered metric of another kind
     * is reported the same way.
     */
    private void checkAndLogIntGauge(Map<String, Metric> metrics, String metricName, int threshold) {
        /* Check an integer gauge is not above some threshold (should be somewhat equivalent to alerting but with a different severity) */
        Metric actualMetric = metrics.get(metricName);

        if (actualMetric instanceof Gauge<?> gauge) {
            Object queueSize = gauge.getValue();
            if (queueSize instanceof Integer queueSizeInt) {
                if (queueSizeInt > threshold) {
                    logger.info("High value for metric name=" + metricName + " value=" + queueSizeInt);
                } else {
                    // The supplier form builds the message only when trace is enabled, which
                    // matters because this branch is taken on every check within its threshold.
                    logger.trace(() -> "OK value for metric name=" + metricName + " value=" + queueSizeInt);
                }
            } else {
                logger.debug("Metric to monitor unexpected type: name=" + metricName + " gn=" + actualMetric);
            }
        } else {
            logger.debug("Metric to monitor not found: name=" + metricName + " gn=" + actualMetric);
        }
    }

    /**
     * Same strict rule for a Counter: with threshold 1,000, a count of 1,000 is fine and 1,001 is
     * logged at info. Anything that is not a Counter, including a missing entry, takes the
     * not-found debug branch.
     */
    private void checkAndLogLongCounter(Map<String, Metric> metrics, String metricName, long threshold) {
        /* Check a long counter is not above some threshold (should be somewhat equivalent to alerting but with a different severity) */
        Metric actual = metrics.get(metricName);

        if (actual instanceof Counter counter) {
            long value = counter.getCount();
            if (value > threshold) {
                logger.info("High value for metric name=" + metricName + " value=" + value);
            } else {
                logger.trace(() -> "OK value for metric  name=" + metricName + " value=" + value);
            }
        } else {
            logger.debug("Metric to monitor not found name=" + metricName + " gn=" + actual);
        }
    }

    /**
     * One pass over the registry: threshold checks first, then one summary line. Everything sits
     * inside a single try, so any exception is logged at error and ends the run instead of
     * escaping into the scheduler. A failure in an early check also skips the summary line for
     * that run.
     */
    void runCheck() {
        try {
            // Fetched once and passed to every check in this run.
            final var metrics = DSSMetrics.registry().getMetrics();
            logger.trace("Checking metrics");

            /* This is actually not a gauge but a counter (we could do something about it). */
            checkAndLogLongCounter(metrics, "dku.notifications.queue.size", 1_000L);
            checkAndLogIntGauge(metrics, "dku.asynctasks.queue.size", 500);
            checkAndLogIntGauge(metrics, "dku.catalog.indexing.queue.internal-catalog.size", 1_000);
            checkAndLogIntGauge(metrics, "dku.catalog.indexing.queue.external-catalog.size", 1_000);
            checkAndLogIntGauge(metrics, "dku.catalog.indexing.bufferedQueue.internal-catalog.size", 10_000);
            checkAndLogIntGauge(metrics, "dku.catalog.indexing.bufferedQueue.internal-columns.size", 50_000);
            checkAndLogIntGauge(metrics, "dku.catalog.indexing.bufferedQueue.external-catalog.size", 10_000);

            var sb = new StringBuilder();
            // Specs are visited in list order, so the summary keys appear in that order. A metric
            // that is present may still add nothing if its kind is unhandled or a minimum in its
            // spec filters it out.
            for (ImportantMetricSpec metricSpec : IMPORTANT_METRICS) {
                Metric actual = metrics.get(metricSpec.name());
                if (actual != null) {
                    formatImportantMetric(actual, metricSpec, sb);
                } else {
                    if (metricSpec.alertIfNotFound()) {
                        logger.debug("Unexpected missing important metric: name=" + metricSpec.name());
                    }
                }
            }
            // Logged even when no metric produced a chunk; the line is then just the prefix.
            logger.info("Metrics: " + sb);
        } catch (Exception e) {
            logger.error("Checking metrics failed", e);
        }
    }

    @PostConstruct
    public void start() {
        // Called by Spring once the bean is built. It hands runCheck to
        // DKUtils.easyScheduleRecurring under the given task name, and that method defines what
        // the two numeric arguments mean.
        DKUtils.easyScheduleRecurring("important-metrics-monitor", this::runCheck, 60_000L, 20_000L);
    }

    /**
     * One summary entry: the registry name to look up and the shorter alias written in the log
     * line. minValue hides gauges and counters below it, and minRate hides meters and timers whose
     * five-minute rate is below it. alertIfNotFound decides whether absence is logged at debug.
     */
    private record ImportantMetricSpec(
            String name, String alias, Long minValue, Double minRate, boolean alertIfNotFound) {}

    /**
     * Every entry sets both minimums to null, so each present metric of a handled kind is printed
     * on every run.
     */
    private static final List<ImportantMetricSpec> IMPORTANT_METRICS =
            List.of(
                    new ImportantMetricSpec(
                            "dku.dssdb.external.connectionPool.activeConnections",
                            "runtimeDB.activeConnections",
                            null,
                            null,
                            false),
                    new ImportantMetricSpec(
                            "dku.dssdb.external.connectionPool.idleConnections",
                            "runtimeDB.idleConnections",
                            null,
                            null,
                            false),
                    new ImportantMetricSpec(
                            "dku.dssdb.external.connectionPool.createConnection",
                            "runtimeDB.createConnection",
                            null,
                            null,
                            false),
                    new ImportantMetricSpec(
                            "dku.dssdb.total.acquiredConnections",
                            "runtimeDB.acquiredConnections",
                            null,
                            null,
                            true),
                    new ImportantMetricSpec("dku.jobs.pending", "jobs.pending", null, null, false),
                    new ImportantMetricSpec("dku.jobs.running", "jobs.running", null, null, false),
                    new ImportantMetricSpec("dku.jobs.startJob", "jobs.start", null, null, false),
                    new ImportantMetricSpec(
                            "dku.jobs.pendingTime.overall",
                            "jobs.pendingTime",
                            null,
                            null,
                            false),
                    new ImportantMetricSpec("dku.jobs.runTime.overall", "jobs.runTime", null, null, false),
                    new ImportantMetricSpec(
                            "dku.scenarios.activeTriggers.global",
                            "scenarios.activeTriggers",
                            null,
                            null,
                            true),
                    new ImportantMetricSpec(
                            "dku.notifications.queue.size", "pubsub.queueSize", null, null, true),
                    new ImportantMetricSpec(
                            "dku.notifications.publish", "pubsub.publish", null, null, true),
                    new ImportantMetricSpec(
                            "dku.notifications.websocket.send.sentMessages",
                            "websocket.send",
                            null,
                            null,
                            false),
                    new ImportantMetricSpec(
                            "dku.notifications.process.overall", "pubsub.process", null, null, false),
                    new ImportantMetricSpec(
                            "dku.audit.targets.eventserver.processedSends",
                            "eventServer.processedSends",
                            null,
                            null,
                            false),
                    new ImportantMetricSpec(
                            "dku.asynctasks.queue.size", "asynctasks.queueSize", null, null, true),
                    new ImportantMetricSpec("jvm.threads.count", "jvm.threads", null, null, true));

    private void formatImportantMetric(
            Metric actual, ImportantMetricSpec metricSpec, StringBuilder sb) {
        // Dispatches on the metric kind, and each kind writes different keys, all prefixed with
        // the alias. Metrics of any other kind, and gauges whose value is not a Number, add
        // nothing.
        if (actual instanceof Gauge<?> gauge) {
            Object value = gauge.getValue();
            if (value instanceof Number number) {
                // The gauge value is compared as a double against the minimum converted to long.
                if (metricSpec.minValue() == null
                        || number.doubleValue() >= metricSpec.minValue().longValue()) {
                    addChunk(sb, metricSpec.alias(), number);
                }
            }
        } else if (actual instanceof Counter counter) {
            final var n = counter.getCount();
            if (metricSpec.minValue() == null || n >= metricSpec.minValue().longValue()) {
                addChunk(sb, metricSpec.alias(), n);
            }
        } else if (actual instanceof Meter meter) {
            final var m5 = meter.getFiveMinuteRate();
            if (metricSpec.minRate() == null || m5 >= metricSpec.minRate().doubleValue()) {
                addChunk(sb, metricSpec.alias() + ".count", meter.getCount());
                addChunk(sb, metricSpec.alias() + ".m5_rate", m5);
            }
        } else if (actual instanceof Timer timer) {
            final var m5 = timer.getFiveMinuteRate();
            if (metricSpec.minRate() == null || m5 >= metricSpec.minRate().doubleValue()) {
                final var snapshot = timer.getSnapshot();
                addChunk(sb, metricSpec.alias() + ".count", timer.getCount());
                addChunk(sb, metricSpec.alias() + ".m5_rate", m5);
                // Dropwizard timer snapshots hold nanoseconds, so dividing by 1,000,000 gives
                // milliseconds: a mean of 2,500,000 ns is written as avg=2.500.
                addChunk(sb, metricSpec.alias() + ".avg", snapshot.getMean() / 1_000_000);
                addChunk(sb, metricSpec.alias() + ".p95", snapshot.get95thPercentile() / 1_000_000);
            }
        } else if (actual instanceof Histogram histogram) {
            // Histogram values are written unscaled, and no minimum from the spec applies to them.
            final var snapshot = histogram.getSnapshot();
            addChunk(sb, metricSpec.alias() + ".count", histogram.getCount());
            addChunk(sb, metricSpec.alias() + ".avg", snapshot.getMean());
            addChunk(sb, metricSpec.alias() + ".p95", snapshot.get95thPercentile());
        }
    }

    /**
     * Separates chunks with a single space, added only once the builder already holds something,
     * so the line has no leading space. A null value adds nothing.
     */
    private void addChunk(StringBuilder sb, String key, Number value) {
        if (value == null) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(logfmt(key, value));
    }

    /**
     * Double and Float get three decimals, and every other Number goes through longValue.
     * Locale.ROOT keeps '.' as the decimal mark whatever the JVM default locale is: 0.12345
     * becomes key=0.123 and the Long 42 becomes key=42.
     */
    private String logfmt(String key, Number value) {
        if ((value instanceof Double) || (value instanceof Float)) {
            return String.format(Locale.ROOT, "%s=%.3f", key, value.doubleValue());
        } else {
            return String.format(Locale.ROOT, "%s=%d", key, value.longValue());
        }
    }

    private static final DKULogger logger =
            DKULogger.getLogger("dku.metrics.monitor");
}
