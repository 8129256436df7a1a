package com.daltetra.dip.server.services;
import com.daltetra.dip.mira.MiraUptimeService;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {

    @Autowired
    private MiraOperationalMetricsQueryService miraOperationalMetricsQueryService;
    @Autowired
    private MiraLightLogsStorageReader miraLightLogsStorageReader;
    @Autowired
    private MiraUptimeService miraUptimeService;

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

    /**
     * Values, observations and failures collected for one monitoring bucket. The linked maps and
     * set keep insertion order.
     */
    private static class MonitoringInputs {
        private final boolean includeCurrentBucket;
        private final Map<String, Double> values = new LinkedHashMap<>();
        private final Map<String, MonitoringObservation> observations = new LinkedHashMap<>();
        private final List<Exception> failures = new ArrayList<>();
        private final Set<AlertMetricCatalog.Source> failedSections = new LinkedHashSet<>();

        private MonitoringInputs() {
            this(false);
        }

        /**
         * @param includeCurrentBucket whether to include the current, incomplete bucket.
         */
        private MonitoringInputs(boolean includeCurrentBucket) {
            this.includeCurrentBucket = includeCurrentBucket;
        }

        /**
         * Entries in other overwrite entries with the same key here. Failures are appended and
         * failed sections merged without duplicates.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            observations.putAll(other.observations);
            failures.addAll(other.failures);
            failedSections.addAll(other.failedSections);
        }
    }

    /**
     * Keeps the original string alongside the parsed instant.
     */
    private record ParsedInstant(Instant instant, String rawValue) {
    }

    private interface OperationalRowLongGetter {
        Long get(OperationalRow row);
    }

    private interface OperationalRowDoubleGetter {
        Double get(OperationalRow row);
    }

    /**
     * One bucket of monitoring metrics over [windowStartInclusive, windowEndExclusive). Any metric
     * may be absent.
     */
    private record OperationalMonitoringRow(
        @NonNull Instant windowStartInclusive,
        @NonNull Instant windowEndExclusive,
        @Nullable Instant platformComputedAt,
        @Nullable Long interactionQueriesCount,
        @Nullable Long interactionErrorsCount,
        @Nullable Long platformQueriesCount,
        @Nullable Long platformErrorsCount,
        @Nullable Long throttlesCount,
        @Nullable Double interactionAvgLatencyMs,
        @Nullable Double interactionP95LatencyMs,
        @Nullable Double platformAvgLatencyMs,
        @Nullable Double platformP95LatencyMs,
        @Nullable Long inputTokens,
        @Nullable Long outputTokens,
        @Nullable Long totalTokens,
        @Nullable Long interactionLatencySampleCount,
        @Nullable Long inputTokensSampleCount,
        @Nullable Long outputTokensSampleCount,
        @Nullable Long totalTokensSampleCount,
        @Nullable Long platformLatencySampleCount
    ) {
    }

    /**
     * One operational bucket. timestamp is the bucket start and bucketEndExclusive is its
     * exclusive end.
     */
    @UIModel
    public static class OperationalRow {
        private ParsedInstant timestamp;
        private ParsedInstant bucketEndExclusive;
        private Long interactionQueriesCount;
        private Long interactionErrorsCount;
        private Long platformQueriesCount;
        private Long platformErrorsCount;
        private Double interactionAvgLatencyMs;
        private Double interactionP95LatencyMs;
        private Double platformAvgLatencyMs;
        private Double platformP95LatencyMs;
        private Long inputTokens;
        private Long outputTokens;
        private Long totalTokens;
    }

    @UIModel
    public static class OperationalMetricsSummary {
        public String startInclusive;
        public String endExclusive;
        public Double avgLatencyMs;
        public Long inputTokens;
        public Long outputTokens;
        public Long totalTokens;
        public Long interactionQueriesCount;
        public @UINullable Double errorRatePct;
    }

    @UIModel
    public static class OperationalQueryCountsResponse {
        public String emptyReason;
        public List<OperationalQueryCountPoint> queryCounts = new ArrayList<>();
    }

    public static class OperationalQueryCountPoint {
        public String date;
        public Long interactionQueriesCount;
        public Long interactionErrorsCount;
        public Long platformQueriesCount;
        public Long platformErrorsCount;
        public Long inputTokens;
        public Long outputTokens;
        public Long totalTokens;
    }

    private void loadUptimeMonitoringValues(
        Map<Instant, MonitoringInputs> inputsByBucket,
        KnownAgent agent,
        Instant historyStart,
        Instant windowEndExclusive,
        TimeBucket granularity,
        ZoneId monitoringTimezone,
        DayOfWeek weekStartDay,
        List<Exception> failures
    ) throws InterruptedException {
        try {
            MiraUptimeService.UptimeMetricsResponse response = miraUptimeService.getUptimeMetrics(
                agent.infrastructureName,
                agent.id,
                granularity,
                historyStart.toString(),
                windowEndExclusive.toString(),
                monitoringTimezone.getId(),
                weekStartDay
            );
            for (final var metric : response.metrics) {
                final ParsedInstant timestamp = parseTimestamp(metric.bucketStart);
                // Only buckets the caller already put in inputsByBucket receive values. Metrics
                // with an unparseable start, or whose start is not a pre-created bucket key, are
                // dropped rather than added.
                final MonitoringInputs inputs = timestamp == null ? null : inputsByBucket.get(timestamp.instant);
                if (inputs == null) {
                    continue;
                }
                final ParsedInstant bucketEndExclusive = parseTimestamp(metric.bucketEndExclusive);
                final ParsedInstant computedAt = parseTimestamp(metric.computedAt);
                // Each uptime metric is recorded only when this bucket provides a value for it.
                for (final String metricId : List.of(
                    "reliability.uptime_pct",
                    "reliability.uptime_tests_count",
                    "reliability.uptime_successful_tests_count",
                    "reliability.uptime_failed_tests_count")
                ) {
                    final Double value = uptimeMetricValue(metricId, metric);
                    if (value == null) {
                        continue;
                    }
                    // timestamp is non-null here because inputs was found through it. The bucket
                    // end and computedAt may still be null.
                    addMonitoringValue(inputs, metricId, monitoringValue(
                        metricId,
                        granularity,
                        value,
                        computedAt == null ? null : computedAt.instant,
                        null,
                        timestamp.instant,
                        bucketEndExclusive == null ? null : bucketEndExclusive.instant,
                        monitoringTimezone,
                        metric.totalCount
                    ));
                }
            }
        } catch (InterruptedException e) {
            // Rethrown so that cancellation reaches the caller. Every other failure is only logged
            // and recorded, so the remaining sections can still load.
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "Failed to load Agent Management uptime bucket for %s/%s", agent.infrastructureName, agent.id);
            failures.add(new Exception("Failed to load uptime bucket", e));
        }
    }

    private void applyOverviewOperationalSummaries(
        OperationalMetricsSection section,
        Instant endExclusive
    ) {
        // Example: for endExclusive T, the current 24 hours are [T - 1d, T) and the previous 24
        // hours are [T - 2d, T - 1d).
        Instant twentyFourHoursStart = endExclusive.minus(1, ChronoUnit.DAYS);
        Instant previousTwentyFourHoursStart = twentyFourHoursStart.minus(1, ChronoUnit.DAYS);
        section.overviewTwentyFourHoursSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            twentyFourHoursStart,
            endExclusive
        );
        section.overviewPreviousTwentyFourHoursSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            previousTwentyFourHoursStart,
            twentyFourHoursStart
        );

        Instant sevenDaysStart = endExclusive.minus(7, ChronoUnit.DAYS);
        Instant previousSevenDaysStart = sevenDaysStart.minus(7, ChronoUnit.DAYS);
        section.overviewSevenDaysSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            sevenDaysStart,
            endExclusive
        );
        section.overviewPreviousSevenDaysSummary = buildOperationalMetricsSummary(
            section.hourlyHistory,
            previousSevenDaysStart,
            sevenDaysStart
        );

        // The 30-day windows read daily history, while the 24-hour and 7-day windows read hourly
        // history. Each "previous" window ends exactly where the current one starts. For example,
        // the previous 30 days cover [end - 60d, end - 30d).
        Instant thirtyDaysStart = endExclusive.minus(30, ChronoUnit.DAYS);
        Instant previousThirtyDaysStart = thirtyDaysStart.minus(30, ChronoUnit.DAYS);
        section.overviewThirtyDaysSummary = buildOperationalMetricsSummary(
            section.dailyHistory,
            thirtyDaysStart,
            endExclusive
        );
        section.overviewPreviousThirtyDaysSummary = buildOperationalMetricsSummary(
            section.dailyHistory,
            previousThirtyDaysStart,
            thirtyDaysStart
        );
    }

    private OperationalMetricsSummary buildOperationalMetricsSummary(
        List<OperationalRow> rows,
        Instant startInclusive,
        Instant endExclusive
    ) {
        OperationalMetricsSummary summary = new OperationalMetricsSummary();
        summary.startInclusive = startInclusive.toString();
        summary.endExclusive = endExclusive.toString();

        List<OperationalRow> periodRows = new ArrayList<>();
        for (OperationalRow row : rows) {
            if (row.timestamp == null || row.timestamp.instant == null) {
                continue;
            }
            // The window is half-open, [startInclusive, endExclusive), tested on bucket start
            // only. A bucket that starts inside the window counts in full even if it ends past
            // endExclusive, and one that starts just before startInclusive is excluded entirely.
            if (row.timestamp.instant.isBefore(startInclusive) || !row.timestamp.instant.isBefore(endExclusive)) {
                continue;
            }
            periodRows.add(row);
        }

        // Interaction metrics take precedence; platform metrics are used as a fallback.
        summary.avgLatencyMs = getOperationalRowsAvgLatencyMs(periodRows);
        summary.inputTokens = sumOperationalRows(periodRows, row -> row.inputTokens);
        summary.outputTokens = sumOperationalRows(periodRows, row -> row.outputTokens);
        summary.totalTokens = sumOperationalRows(periodRows, row -> row.totalTokens);
        summary.interactionQueriesCount = sumOperationalRows(periodRows, row -> row.interactionQueriesCount);
        // The interaction error rate is chosen whenever any row has an interaction query count,
        // even if no row has an interaction error count. Platform counts are used only when no
        // interaction query count exists in the period.
        summary.errorRatePct = summary.interactionQueriesCount != null
            ? computeErrorRatePct(
                summary.interactionQueriesCount,
                sumOperationalRows(periodRows, row -> row.interactionErrorsCount)
            )
            : computeErrorRatePct(
                sumOperationalRows(periodRows, row -> row.platformQueriesCount),
                sumOperationalRows(periodRows, row -> row.platformErrorsCount)
            );
        return summary;
    }

    private Double getOperationalRowsAvgLatencyMs(List<OperationalRow> rows) {
        Double interactionWeightedLatency = getOperationalRowsWeightedAverage(
            rows,
            row -> row.interactionAvgLatencyMs,
            row -> row.interactionQueriesCount
        );
        // The fallback is all-or-nothing. Interaction and platform latencies are never mixed, even
        // if only some rows carry interaction data.
        if (interactionWeightedLatency != null) {
            return interactionWeightedLatency;
        }
        return getOperationalRowsWeightedAverage(
            rows,
            row -> row.platformAvgLatencyMs,
            row -> row.platformQueriesCount
        );
    }

    private Double getOperationalRowsWeightedAverage(
        List<OperationalRow> rows,
        OperationalRowDoubleGetter getValue,
        OperationalRowLongGetter getWeight
    ) {
        double weightedSum = 0d;
        long totalWeight = 0L;
        for (OperationalRow row : rows) {
            Double value = getValue.get(row);
            Long weight = getWeight.get(row);
            // Rows with a missing or NaN value, or with a missing, zero or negative weight, are
            // ignored. Example: (100 ms, 2 queries) and (200 ms, 1 query) give 400 / 3 = 133.3 ms.
            // If no row qualifies, the result is null rather than 0.
            if (value == null || Double.isNaN(value) || weight == null || weight <= 0) {
                continue;
            }
            weightedSum += value * weight;
            totalWeight += weight;
        }
        return totalWeight > 0 ? weightedSum / totalWeight : null;
    }

    private Long sumOperationalRows(List<OperationalRow> rows, OperationalRowLongGetter getValue) {
        boolean hasValue = false;
        long total = 0L;
        for (OperationalRow row : rows) {
            Long value = getValue.get(row);
            if (value == null) {
                continue;
            }
            hasValue = true;
            total += value;
        }
        // Null rather than 0 when no row has a value, so "no data" stays distinguishable from a
        // true zero.
        return hasValue ? total : null;
    }

    private List<OperationalRow> loadOperationalRows(
        KnownAgent agent,
        TimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone
    ) {
        List<OperationalRow> rows = new ArrayList<>();
        for (MiraOperationalMetricsQueryService.OperationalMetricRow metricRow : loadOperationalMetricRows(
            agent,
            timeBucket,
            bucketStartInclusive,
            bucketEndExclusive,
            settings,
            viewTimezone,
            null
        )) {
            OperationalRow row = toOperationalRow(metricRow);
            if (row != null) {
                rows.add(row);
            }
        }
        // Rows are ordered by bucket start, ascending.
        rows.sort(Comparator.comparing(row -> row.timestamp.instant));
        return rows;
    }

    private List<OperationalMonitoringRow> loadOperationalMonitoringRows(
        KnownAgent agent,
        TimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        List<Exception> failures
    ) {
        List<OperationalMonitoringRow> rows = new ArrayList<>();
        for (MiraOperationalMetricsQueryService.OperationalMetricRow metricRow : loadOperationalMetricRows(
            agent,
            timeBucket,
            bucketStartInclusive,
            bucketEndExclusive,
            settings,
            viewTimezone,
            failures
        )) {
            OperationalMonitoringRow row = toOperationalMonitoringRow(metricRow);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private List<MiraOperationalMetricsQueryService.OperationalMetricRow> loadOperationalMetricRows(
        KnownAgent agent,
        TimeBucket timeBucket,
        Instant bucketStartInclusive,
        Instant bucketEndExclusive,
        @NonNull MiraSettings settings,
        @NonNull ZoneId viewTimezone,
        @Nullable List<Exception> failures
    ) {
        try {
            return miraOperationalMetricsQueryService.listAgentRows(
                agent.infrastructureName,
                agent.id,
                timeBucket,
                viewTimezone.getId(),
                settings.timezone,
                settings.metricsWeekStartDay,
                bucketStartInclusive,
                bucketEndExclusive
            );
        } catch (InterruptedException e) {
            // The exception is swallowed here, so the interrupt flag is restored for callers
            // further up. Callers then see an empty list, which they cannot tell apart from "no
            // data".
            Thread.currentThread().interrupt();
            return List.of();
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA operational metrics for %s/%s", agent.infrastructureName, agent.id);
            // failures is null from loadOperationalRows, where a load error is only logged. The
            // monitoring path passes a list so the error is reported.
            if (failures != null) {
                failures.add(new Exception("Failed to load operational metrics", e));
            }
            return List.of();
        }
    }

    /**
     * Returns the freshest known data time as an ISO UTC string, or null when neither source gives
     * one.
     */
    private @Nullable String readOperationalMetricsDataThroughAt(
        KnownAgent agent,
        OperationalMetricsSection section,
        Instant startInclusive,
        Instant endExclusive,
        ZoneId metricsTimezone
    ) {
        Instant latestDataThroughAt = null;
        // A light-log read failure is tolerated so that platform freshness can still be reported.
        try {
            latestDataThroughAt = readLatestLightLogBeginTime(agent, startInclusive, endExclusive);
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA operational metrics interaction source freshness for %s/%s", agent.infrastructureName, agent.id);
        }

        Instant latestPlatformDataThroughAt = getLatestPlatformDataThroughAt(section, endExclusive, metricsTimezone);
        // Keeps whichever of the light-log time and the platform time is later. If the light-log
        // read failed or found nothing, the platform time alone is used, and that may also be
        // null.
        if (latestDataThroughAt == null || latestPlatformDataThroughAt != null && latestPlatformDataThroughAt.isAfter(latestDataThroughAt)) {
            latestDataThroughAt = latestPlatformDataThroughAt;
        }
        return formatDataThroughAt(latestDataThroughAt);
    }

    private @Nullable Instant readLatestLightLogBeginTime(
        KnownAgent agent,
        Instant startInclusive,
        Instant endExclusive
    ) throws Exception {
        return miraLightLogsStorageReader.getLatestBeginTime(
            agent.infrastructureName,
            agent.id,
            startInclusive,
            endExclusive
        );
    }

    private @Nullable Instant getLatestPlatformDataThroughAt(
        OperationalMetricsSection section,
        Instant endExclusive,
        ZoneId metricsTimezone
    ) {
        // Takes the latest clamped bucket end across all four granularities. The result is null
        // only if no row in any history has a platform metric.
        Instant latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            null,
            section.hourlyHistory,
            TimeBucket.HOUR,
            endExclusive,
            metricsTimezone
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.dailyHistory,
            TimeBucket.DAY,
            endExclusive,
            metricsTimezone
        );
        latestDataThroughAt = accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.weeklyHistory,
            TimeBucket.WEEK,
            endExclusive,
            metricsTimezone
        );
        return accumulateLatestPlatformDataThroughAt(
            latestDataThroughAt,
            section.monthlyHistory,
            TimeBucket.MONTH,
            endExclusive,
            metricsTimezone
        );
    }

    private @Nullable Instant accumulateLatestPlatformDataThroughAt(
        @Nullable Instant currentLatestDataThroughAt,
        List<OperationalRow> rows,
        TimeBucket timeBucket,
        Instant endExclusive,
        ZoneId metricsTimezone
    ) {
        for (OperationalRow row : rows) {
            // Only rows carrying at least one platform field contribute to platform freshness.
            // Interaction-only rows are skipped.
            if (!hasPlatformMetric(row)) {
                continue;
            }
            Instant bucketEndExclusive = timeBucket.getBucketEndExclusive(row.timestamp.instant, metricsTimezone);
            // Clamp to the requested end so that a still-open bucket never reports data beyond the
            // window. For example, an hourly bucket starting at 10:00 with endExclusive 10:30
            // gives 11:00, which is clamped to 10:30.
            Instant bucketDataThroughAt = bucketEndExclusive.isAfter(endExclusive) ? endExclusive : bucketEndExclusive;
            if (currentLatestDataThroughAt == null || bucketDataThroughAt.isAfter(currentLatestDataThroughAt)) {
                currentLatestDataThroughAt = bucketDataThroughAt;
            }
        }
        return currentLatestDataThroughAt;
    }

    private boolean hasPlatformMetric(OperationalRow row) {
        return row.platformQueriesCount != null
            || row.platformErrorsCount != null
            || row.platformAvgLatencyMs != null
            || row.platformP95LatencyMs != null;
    }

    private @Nullable String formatDataThroughAt(@Nullable Instant timestamp) {
        return timestamp == null ? null : DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    private OperationalQueryCountsResponse loadOperationalChart(
        KnownAgent agent,
        @NonNull MiraSettings settings
    ) {
        OperationalQueryCountsResponse response = new OperationalQueryCountsResponse();
        try {
            String platformMetricsTimezone = settings.timezone;
            DayOfWeek platformMetricsWeekStartDay = settings.metricsWeekStartDay;
            ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
            // Thirty calendar days including today in the platform zone. endDate minus 29 is the
            // first day, and the query end is midnight starting the day after endDate.
            LocalDate endDate = LocalDate.now(platformMetricsZone);
            LocalDate startDate = endDate.minusDays(29);
            // The same settings timezone is passed as both view and platform timezone, so daily
            // buckets align with the platform's calendar days.
            List<MiraOperationalMetricsQueryService.OperationalMetricRow> rows = miraOperationalMetricsQueryService.listAgentRows(
                agent.infrastructureName,
                agent.id,
                TimeBucket.DAY,
                platformMetricsTimezone,
                platformMetricsTimezone,
                platformMetricsWeekStartDay,
                startDate.atStartOfDay().atZone(platformMetricsZone).toInstant(),
                endDate.plusDays(1).atStartOfDay().atZone(platformMetricsZone).toInstant()
            );
            // The same message is used for no rows, for rows that all fail to parse, and for any
            // exception, so the UI sees one empty state for all three.
            if (rows.isEmpty()) {
                response.emptyReason = "No operational metrics data is available for this agent.";
                return response;
            }
            for (MiraOperationalMetricsQueryService.OperationalMetricRow row : rows) {
                ParsedInstant timestamp = parseTimestamp(row.bucketStart());
                if (timestamp == null) {
                    continue;
                }
                OperationalQueryCountPoint point = new OperationalQueryCountPoint();
                // The date is the bucket start expressed as a local date in the platform zone, in
                // ISO yyyy-MM-dd form.
                point.date = timestamp.instant.atZone(platformMetricsZone).toLocalDate().toString();
                point.interactionQueriesCount = row.interactionQueriesCount();
                point.interactionErrorsCount = row.interactionErrorsCount();
                point.platformQueriesCount = row.platformQueriesCount();
                point.platformErrorsCount = row.platformErrorsCount();
                point.inputTokens = row.inputTokens();
                point.outputTokens = row.outputTokens();
                point.totalTokens = row.totalTokens();
                response.queryCounts.add(point);
            }
            if (response.queryCounts.isEmpty()) {
                response.emptyReason = "No operational metrics data is available for this agent.";
            }
            return response;
        } catch (Exception e) {
            logger.warnV(e, "Failed to load MIRA operational chart data for %s/%s", agent.infrastructureName, agent.id);
            response.emptyReason = "No operational metrics data is available for this agent.";
            return response;
        }
    }

    private OperationalRow toOperationalRow(MiraOperationalMetricsQueryService.OperationalMetricRow metricRow) {
        ParsedInstant timestamp = parseTimestamp(metricRow.bucketStart());
        ParsedInstant bucketEndExclusive = parseTimestamp(metricRow.bucketEndExclusive());
        // A row needs both parseable bounds. Otherwise it is dropped, so every returned row has a
        // non-null timestamp.
        if (timestamp == null || bucketEndExclusive == null) {
            return null;
        }

        OperationalRow row = new OperationalRow();
        row.timestamp = timestamp;
        row.bucketEndExclusive = bucketEndExclusive;
        row.interactionQueriesCount = metricRow.interactionQueriesCount();
        row.interactionErrorsCount = metricRow.interactionErrorsCount();
        row.platformQueriesCount = metricRow.platformQueriesCount();
        row.platformErrorsCount = metricRow.platformErrorsCount();
        row.interactionAvgLatencyMs = metricRow.interactionAvgLatencyMs();
        row.interactionP95LatencyMs = metricRow.interactionP95LatencyMs();
        row.platformAvgLatencyMs = metricRow.platformAvgLatencyMs();
        row.platformP95LatencyMs = metricRow.platformP95LatencyMs();
        row.inputTokens = metricRow.inputTokens();
        row.outputTokens = metricRow.outputTokens();
        row.totalTokens = metricRow.totalTokens();
        return row;
    }

}
