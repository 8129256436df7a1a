/*
 * Helpers that write and read round-robin database (RRD) metric files through rrd4j, and that pick
 * which system metrics each infrastructure type records. writeRrdSample stores one timestamped
 * sample and expects the file's named lock to be held already. fetchRrdData takes that lock itself
 * and reads a window that ends now. getPeriodInDays and getTimestampsInPeriod turn a Period into a
 * day count and into epoch-second timestamps spaced by an aggregation interval.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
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

    private static final List<SystemMetric.Type> commonSystemMetrics = List.of(
            SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES,
            SystemMetric.Type.CPU_USAGE_RELATIVE,
            SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES,
            SystemMetric.Type.MEMORY_USAGE_RELATIVE,
            SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES,
            SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES);
    private static final List<SystemMetric.Type> k8sSystemMetrics =
            Stream.concat(commonSystemMetrics.stream(),
                    Stream.of(SystemMetric.Type.NODE_COUNT,
                            SystemMetric.Type.POD_COUNT))
            .toList();
    private static final List<SystemMetric.Type> daltetraCloudK8sSystemMetrics =
            List.of(SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES,
                    SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES,
                    SystemMetric.Type.POD_COUNT);
    // Static nodes do not contain nodes or pod count metrics so we simply "copy common system metrics"
    private static final List<SystemMetric.Type> staticApiNodeSystemMetrics = List.copyOf(commonSystemMetrics);

    /**
     * The K8S list is chosen once, when the class loads, from the cloud-behavior flag; the cloud
     * variant has only absolute CPU, absolute memory and pod count.
     */
    public static final Map<AbstractDeploymentInfra.InfraType, List<SystemMetric.Type>> INFRA_TYPE_TO_SYSTEM_METRICS =
            Map.of(AbstractDeploymentInfra.InfraType.K8S, DKUApp.isCloudBehaviorEnabled() ? daltetraCloudK8sSystemMetrics : k8sSystemMetrics,
                    AbstractDeploymentInfra.InfraType.STATIC, staticApiNodeSystemMetrics);

    public static <T extends Enum<T> & MetricType> void writeRrdSample(RrdDb rrdDb, long timestamp, Map<? extends T, ? extends MonitoringMetric<T>> metricsByType) throws IOException {
        // Callers must hold the NamedLock keyed by the file path; this is checked only when
        // assertions are enabled.
        assert NamedLock.isHeldByCurrentThread(rrdDb.getPath());

        long lastUpdateTime = rrdDb.getLastUpdateTime();
        // A sample at or before the last update time is dropped with a debug log instead of being
        // written; for example, last update 1000 and timestamp 1000 writes nothing.
        if (lastUpdateTime >= timestamp) {
            logger.debugV("Not saving values in file %s for time %d as it is <= to last update time %d", rrdDb.getPath(), timestamp, lastUpdateTime);
            return;
        }

        Sample sample = rrdDb.createSample(timestamp);
        for (MonitoringMetric<T> metric : metricsByType.values()) {
            // Each metric fills the field named by its type; fields with no metric in the map stay
            // unset in this sample.
            sample.setValue(metric.getType().getRrdFieldName(), metric.getValue());
        }
        sample.update();
    }

    public static FetchData fetchRrdData(File rrdFile, MetricsAggregation aggregation, ConsolFun consolidation, Period period) throws Exception {
        // A one-week Period gives 7 days, so the window is 7 * 86400 = 604,800 seconds.
        long periodInSeconds = getPeriodInDays(period) * 24 * 60 * 60;
        try (var ignored = NamedLock.acquire(rrdFile.getAbsolutePath());
             RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())) {
            long now = System.currentTimeMillis() / 1000;
            FetchRequest request = rrdDb.createFetchRequest(consolidation, now - periodInSeconds, now, aggregation.getIntervalInSeconds());
            return request.fetchData();
        }
    }

    public static long getPeriodInDays(Period period) {
        LocalDate endDate = LocalDate.now();
        // Counts the calendar days between today minus the period and today, so a one-month period
        // gives 28 to 31 depending on the current date.
        LocalDate startDate = endDate.minus(period);
        return ChronoUnit.DAYS.between(startDate, endDate);
    }

    public static long[] getTimestampsInPeriod(Period period, MetricsAggregation aggregation) {
        Instant now = Instant.now();
        Instant startingPoint = now.minus(Period.ofDays((int) getPeriodInDays(period)));
        long intervalInSeconds = aggregation.getIntervalInSeconds();
        // Runs from the start point up to and including now; for example, a 1-day period with
        // ONE_HOUR_FOR_A_YEAR gives 25 values, from now-86400 to now.
        return LongStream.iterate(startingPoint.getEpochSecond(), i -> i <= now.getEpochSecond(), i -> i + intervalInSeconds)
                .toArray();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.metricUtils");
}
