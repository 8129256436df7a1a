/*
 * Writes metric samples into rrd4j round-robin database files and reads them back over a time
 * window. Every write or fetch first takes a NamedLock keyed by the file's absolute path and then
 * opens the database, so access to one file goes through that lock. Periods are turned into whole
 * days measured back from today, then into seconds or into evenly spaced timestamps at the
 * aggregation interval. A map gives, for each infrastructure type it lists, the system metrics to
 * record.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.Sample;

public class MetricUtils {

    private MetricUtils() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Metrics shared by every infrastructure type that builds on this list.
     */
    private static final List<SystemMetric.Type> commonSystemMetrics = List.of(
            SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES,
            SystemMetric.Type.CPU_USAGE_RELATIVE,
            SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES,
            SystemMetric.Type.MEMORY_USAGE_RELATIVE
    );

    /**
     * The four common metrics followed by four cluster-level ones, in that order.
     */
    private static final List<SystemMetric.Type> k8sSystemMetrics = Stream.concat(
            commonSystemMetrics.stream(),
            Stream.of(SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES,
                    SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES,
                    SystemMetric.Type.NODE_COUNT,
                    SystemMetric.Type.POD_COUNT
            )
    ).collect(Collectors.toList());

    /**
     * Only K8S has an entry; Map.of gives an immutable map whose get returns null for other types.
     */
    public static final Map<AbstractDeploymentInfra.InfraType, List<SystemMetric.Type>> INFRA_TYPE_TO_SYSTEM_METRICS = Map.of(
            AbstractDeploymentInfra.InfraType.K8S, k8sSystemMetrics
    );

    /**
     * The writing of a rrd sample to a file is not transactional
     */
    public static <T extends Enum<T> & MetricType> void writeRrdSample(File rrdFile, long timestamp, Map<? extends T, ? extends MonitoringMetric<T>> metricsByType) throws IOException {
        // Resources close in reverse order, so the database is closed before the lock is released.
        try (
                AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath());
                RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())
        ) {
            long lastUpdateTime = rrdDb.getLastUpdateTime();
            // Skips timestamps at or before the last stored update, keeping the file's timestamps
            // strictly increasing. For example, last update 1000 and timestamp 1000 writes
            // nothing.
            if (lastUpdateTime >= timestamp) {
                logger.debugV("Not saving values in file %s for time %d as it is <= to last update time %d", rrdFile.getAbsolutePath(), timestamp, lastUpdateTime);
                return;
            }
            Sample sample = rrdDb.createSample(timestamp);
            // Only the map's values are used: each metric is written under its type's rrd field
            // name.
            for (MonitoringMetric<T> metric: metricsByType.values()) {
                sample.setValue(metric.getType().getRrdFieldName(), metric.getValue());
            }
            sample.update();
        }
    }


    public static FetchData fetchRrdData(File rrdFile,
                                         MetricsAggregation aggregation,
                                         ConsolFun consolidation,
                                         Period period) throws Exception {
        // For example, a one-week period is 7 days, which gives 604800 seconds.
        long periodInSeconds = getPeriodInDays(period) * 24L * 60 * 60;

        try (
                AutoCloseableLock _lock = NamedLock.acquire(rrdFile.getAbsolutePath());
                RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())
        ) {
            // Epoch seconds; the fetch window is [now - period, now] with the aggregation interval
            // as step.
            long now = System.currentTimeMillis() / 1000;
            FetchRequest request = rrdDb.createFetchRequest(consolidation,
                    now - periodInSeconds,
                    now,
                    aggregation.getIntervalInSeconds());
            return request.fetchData();
        }
    }

    /**
     * The day count depends on today's date: a one-month period gives 28 to 31 days.
     */
    public static long getPeriodInDays(Period period) {
        LocalDate endDate = LocalDate.now();
        LocalDate startDate = endDate.minus(period);
        return ChronoUnit.DAYS.between(startDate, endDate);
    }

    public static long[] getTimestampsInPeriod(Period period,
                                               MetricsAggregation aggregation) {
        Instant now = Instant.now();
        // The month-length rule from getPeriodInDays applies here too; the day count is cast to
        // int.
        Instant startingPoint = Instant.now().minus(Period.ofDays((int) getPeriodInDays(period)));
        long intervalInSeconds = aggregation.getIntervalInSeconds();
        // Steps from the start by the interval and stops at the last value not after now. For
        // example, with a one-day period and a 3600-second interval the series is start,
        // start+3600, and so on.
        return LongStream.iterate(startingPoint.getEpochSecond(), i -> i <= now.getEpochSecond(), i -> i + intervalInSeconds).toArray();
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.metricUtils");
}
