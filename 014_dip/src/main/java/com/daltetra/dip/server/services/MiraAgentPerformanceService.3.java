package com.daltetra.dip.server.services;
import com.daltetra.dip.mira.MiraAgentMonitoringSnapshot;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraDerivedMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UINullable;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");

    @Autowired private MiraDerivedMetricsQueryService miraDerivedMetricsQueryService;
    @Autowired private MiraCostMetricsQueryService miraCostMetricsQueryService;

    @FunctionalInterface
    private interface MonitoringSectionLoader {
        void load(Map<Instant, MonitoringInputs> inputsByBucket, List<Exception> failures) throws Exception;
    }

    /**
     * Per-bucket accumulator. values holds every loaded value, observations only those that pass
     * the closed-bucket filter, and failedSections the sections whose load failed for this bucket.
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

        private MonitoringInputs(boolean includeCurrentBucket) {
            this.includeCurrentBucket = includeCurrentBucket;
        }

        /**
         * On a duplicate metric id, the merged-in entry overwrites the existing one.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            observations.putAll(other.observations);
            failures.addAll(other.failures);
            failedSections.addAll(other.failedSections);
        }
    }

    /**
     * Sections are kept in the order their first requested metric appears.
     */
    private Set<AlertMetricCatalog.Source> monitoringSections(Set<String> metricIds) {
        Set<AlertMetricCatalog.Source> sections = new LinkedHashSet<>();
        for (String metricId : metricIds) {
            sections.add(AlertMetricCatalog.metricSource(metricId));
        }
        return sections;
    }

    public MiraAgentMonitoringSnapshot loadMonitoringSnapshot(
            AbstractMiraInfra infra,
            KnownAgent agent,
            MiraSettings settings,
            Set<String> metricIdsToLoad,
            Instant evaluatedAt,
            TimeBucket timeBucket,
            Instant windowStartInclusive,
            Instant windowEndExclusive) throws Exception {
        // Returns the snapshot keyed by the window start, or null when the window is empty. Only
        // buckets already closed at evaluatedAt produce observations here.
        return loadMonitoringSnapshots(
                infra,
                agent,
                settings,
                metricIdsToLoad,
                evaluatedAt,
                timeBucket,
                windowStartInclusive,
                windowEndExclusive,
                false).get(windowStartInclusive);
    }

    public Map<Instant, MiraAgentMonitoringSnapshot> loadMonitoringSnapshots(
            AbstractMiraInfra infra,
            KnownAgent agent,
            MiraSettings settings,
            Set<String> metricIdsToLoad,
            Instant evaluatedAt,
            TimeBucket timeBucket,
            Instant windowStartInclusive,
            Instant windowEndExclusive,
            boolean includeCurrentBucket) throws Exception {
        // An invalid timezone id throws here, before any section is queried.
        ZoneId monitoringTimezone = ZoneId.of(settings.timezone);
        Set<AlertMetricCatalog.Source> sectionsToLoad = monitoringSections(metricIdsToLoad);
        Map<Instant, MonitoringInputs> inputsByBucket = new LinkedHashMap<>();
        // Buckets are enumerated by stepping each start to its bucket end in the monitoring
        // timezone. The first key is windowStartInclusive exactly as given, and rows from every
        // section are matched to buckets by exact start instant; rows with any other start are
        // dropped.
        for (Instant start = windowStartInclusive; start.isBefore(windowEndExclusive);
                start = timeBucket.getBucketEndExclusive(start, monitoringTimezone)) {
            inputsByBucket.put(start, new MonitoringInputs(includeCurrentBucket));
        }
        // An empty window, where start is not before end, loads nothing and returns an empty map.
        if (inputsByBucket.isEmpty()) {
            return Map.of();
        }
        // A section is queried only if at least one requested metric maps to it. Each section is
        // loaded and fails independently.
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.OPERATIONAL)) {
            loadMonitoringSection(AlertMetricCatalog.Source.OPERATIONAL, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Uptime metrics come from their own loader, which fills all buckets at once; the
                // row query below runs only if some other operational metric is requested.
                if (metricIdsToLoad.stream().anyMatch(AlertMetricCatalog::isUptimeMetric)) {
                    loadUptimeMonitoringValues(
                            sectionInputs,
                            agent,
                            windowStartInclusive,
                            windowEndExclusive,
                            timeBucket,
                            monitoringTimezone,
                            settings.metricsWeekStartDay,
                            failures);
                }
                boolean operationalRowsNeeded = metricIdsToLoad.stream()
                        .anyMatch(metricId -> AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.OPERATIONAL
                                && !AlertMetricCatalog.isUptimeMetric(metricId));
                if (operationalRowsNeeded) {
                    List<OperationalMonitoringRow> rows = loadOperationalMonitoringRows(
                            agent,
                            timeBucket,
                            windowStartInclusive,
                            windowEndExclusive,
                            settings,
                            monitoringTimezone,
                            failures);
                    for (OperationalMonitoringRow row : rows) {
                        MonitoringInputs bucketInputs = sectionInputs.get(row.windowStartInclusive());
                        if (bucketInputs != null) {
                            // Each row is added on its own, with the row's own end as the window
                            // end.
                            addOperationalMonitoringValues(
                                    bucketInputs,
                                    List.of(row),
                                    timeBucket,
                                    row.windowEndExclusive(),
                                    monitoringTimezone,
                                    evaluatedAt);
                        }
                    }
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.USAGE)) {
            loadMonitoringSection(AlertMetricCatalog.Source.USAGE, inputsByBucket, agent, (sectionInputs, failures) -> {
                var capabilities = infra.getUsageMetricCapabilitiesForAgent(agent);
                // An agent with no supported usage metrics contributes no values, and this is not
                // recorded as a failure.
                if (!capabilities.anySupported()) return;
                List<MiraMetricsDatamodel.MiraUsageMetricsRow> usageRows = readUsageMetricRows(agent, timeBucket,
                        windowStartInclusive, windowEndExclusive, capabilities, monitoringTimezone,
                        settings.metricsWeekStartDay);
                for (MiraMetricsDatamodel.MiraUsageMetricsRow usageRow : usageRows) {
                    // A malformed timestamp throws here and fails the whole USAGE section for
                    // every bucket.
                    Instant bucketStart = Instant.parse(usageRow.bucketStart());
                    var bucketInputs = sectionInputs.get(bucketStart);
                    if (bucketInputs == null) continue;
                    Instant bucketEnd = Instant.parse(usageRow.bucketEndExclusive());
                    addUsageMonitoringValue(bucketInputs, "activity.distinct_users_count", timeBucket,
                            usageRow.activeUsersCount(), bucketStart, bucketEnd, monitoringTimezone, evaluatedAt);
                    addUsageMonitoringValue(bucketInputs, "activity.conversations", timeBucket,
                            usageRow.conversationsCount(), bucketStart, bucketEnd, monitoringTimezone, evaluatedAt);
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.COST)) {
            loadMonitoringSection(AlertMetricCatalog.Source.COST, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Cost is skipped without failure when the infrastructure does not support it for
                // this agent.
                if (!infra.supportsCostMetricsForAgent(agent)) {
                    return;
                }
                var rows = miraCostMetricsQueryService.listAgentRows(
                        infra,
                        agent.id,
                        timeBucket,
                        monitoringTimezone,
                        settings.metricsWeekStartDay,
                        settings.modelPricingModels,
                        windowStartInclusive,
                        windowEndExclusive);
                for (var row : rows) {
                    Instant bucketStart = Instant.parse(row.bucketStart());
                    var bucketInputs = sectionInputs.get(bucketStart);
                    // Rows without an estimated cost are skipped. The window end is recomputed
                    // from the bucket start rather than taken from the row.
                    if (bucketInputs != null && row.estimatedCost() != null) {
                        addMonitoringValue(
                                bucketInputs,
                                "consumption.cost.total",
                                monitoringValue(
                                        "consumption.cost.total",
                                        timeBucket,
                                        row.estimatedCost(),
                                        evaluatedAt,
                                        null,
                                        bucketStart,
                                        timeBucket.getBucketEndExclusive(bucketStart, monitoringTimezone),
                                        monitoringTimezone,
                                        null));
                    }
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.DERIVED)) {
            loadMonitoringSection(AlertMetricCatalog.Source.DERIVED, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Only DERIVED ids are passed to the query, so it never sees metrics owned by
                // other sections.
                Set<String> derivedIds = metricIdsToLoad.stream()
                        .filter(id -> AlertMetricCatalog.metricSource(id) == AlertMetricCatalog.Source.DERIVED)
                        .collect(Collectors.toSet());
                Map<String, List<MiraMetricsDatamodel.MiraMetricBucket>> series = miraDerivedMetricsQueryService.listRows(
                        infra,
                        agent,
                        settings,
                        derivedIds,
                        timeBucket,
                        monitoringTimezone,
                        windowStartInclusive,
                        windowEndExclusive);
                for (var metric : series.entrySet()) {
                    for (MiraMetricsDatamodel.MiraMetricBucket row : metric.getValue()) {
                        var inputs = sectionInputs.get(row.window().startInclusive());
                        // Buckets with a null result contribute neither a value nor an
                        // observation.
                        if (inputs != null && row.result() != null) {
                            addMonitoringValue(
                                    inputs,
                                    metric.getKey(),
                                    monitoringValue(
                                            metric.getKey(),
                                            timeBucket,
                                            row.result().value(),
                                            evaluatedAt,
                                            row.result().latestSourceTimestamp(),
                                            row.window().startInclusive(),
                                            row.window().endExclusive(),
                                            monitoringTimezone,
                                            row.result().sampleCount()));
                        }
                    }
                }
            });
        }
        if (sectionsToLoad.contains(AlertMetricCatalog.Source.BUSINESS)) {
            loadMonitoringSection(AlertMetricCatalog.Source.BUSINESS, inputsByBucket, agent, (sectionInputs, failures) -> {
                // Business KPIs are read with the internal admin auth context, not the caller's.
                List<BusinessKPICard> businessKPIs = loadBusinessKPIs(
                        DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(),
                        agent,
                        settings,
                        monitoringTimezone,
                        Map.of(timeBucket, windowStartInclusive),
                        windowEndExclusive,
                        Integer.MAX_VALUE,
                        metricIdsToLoad,
                        failures);
                for (BusinessKPICard card : businessKPIs) {
                    String metricId = AlertMetricCatalog.businessKPIMetricId(card.id);
                    // Trend points whose date does not equal one of the bucket starts are ignored.
                    for (var point : card.trend(timeBucket)) {
                        Instant bucketStart = Instant.parse(point.date);
                        var bucketInputs = sectionInputs.get(bucketStart);
                        if (bucketInputs == null) {
                            continue;
                        }
                        addMonitoringValue(bucketInputs, metricId, monitoringValue(
                                metricId,
                                timeBucket,
                                point.value,
                                evaluatedAt,
                                point.latestSourceTimestamp,
                                bucketStart,
                                timeBucket.getBucketEndExclusive(bucketStart, monitoringTimezone),
                                monitoringTimezone,
                                null));
                    }
                }
            });
        }
        Map<Instant, MiraAgentMonitoringSnapshot> snapshots = new LinkedHashMap<>();
        // For each bucket, every requested metric whose section failed in that bucket is listed as
        // failed. A metric from a successful section that simply has no data is not listed.
        inputsByBucket.forEach((start, inputs) -> {
            Set<String> failedMetricIds = new LinkedHashSet<>();
            for (String metricId : metricIdsToLoad) {
                if (inputs.failedSections.contains(AlertMetricCatalog.metricSource(metricId))) {
                    failedMetricIds.add(metricId);
                }
            }
            snapshots.put(start, new MiraAgentMonitoringSnapshot(inputs.observations, inputs.failures, failedMetricIds));
        });
        return snapshots;
    }

    /**
     * Loads one section into fresh per-bucket accumulators and merges them into the shared ones
     * only if the loader returns normally. A thrown exception discards everything the section had
     * gathered, records the failure in every bucket and marks the section failed there. Other
     * sections are unaffected.
     */
    private void loadMonitoringSection(
            AlertMetricCatalog.Source section,
            Map<Instant, MonitoringInputs> inputsByBucket,
            KnownAgent agent,
            MonitoringSectionLoader loader) throws Exception {
        Map<Instant, MonitoringInputs> sectionInputs = new LinkedHashMap<>();
        // Each copy carries the bucket's includeCurrentBucket flag so addMonitoringValue filters
        // observations the same way it would on the shared inputs.
        inputsByBucket.forEach((start, inputs) -> sectionInputs.put(start, new MonitoringInputs(inputs.includeCurrentBucket)));
        List<Exception> failures = new ArrayList<>();
        try {
            loader.load(sectionInputs, failures);
            // A loader that caught an interruption and only restored the flag would otherwise look
            // like a success. Throwing here makes cancellation propagate instead of being merged
            // as data.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            logger.warnV(e, "Failed to read Agent Management %s monitoring observations for %s/%s",
                    section, agent.infrastructureName, agent.id);
            failures.add(new Exception("Failed to load " + section + " monitoring observations", e));
            // On a thrown failure, every bucket gets the same failure list and failed section,
            // because partial results from this load are dropped for all of them.
            for (MonitoringInputs inputs : inputsByBucket.values()) {
                inputs.failures.addAll(failures);
                inputs.failedSections.add(section);
            }
            return;
        }
        // The get cannot return null: sectionInputs was built from exactly these keys.
        inputsByBucket.forEach((start, inputs) -> {
            inputs.addAll(sectionInputs.get(start));
            inputs.failures.addAll(failures);
            // Failures a loader only appended to the list, without throwing, keep whatever values
            // were loaded but still mark the section failed. Its requested metrics then show up in
            // failedMetricIds.
            if (!failures.isEmpty()) {
                inputs.failedSections.add(section);
            }
        });
    }

    /**
     * EMPTY, with both fields null, stands for a metric with nothing to record.
     */
    private record MonitoringMetricValue(@Nullable Double value, @Nullable MonitoringObservation observation) {
        private static final MonitoringMetricValue EMPTY = new MonitoringMetricValue(null, null);
    }

    private MonitoringMetricValue monitoringValue(
            String metricId,
            TimeBucket granularity,
            double value,
            @Nullable Instant computedAt,
            @Nullable Instant latestContributingSourceTimestamp,
            Instant windowStartInclusive,
            @Nullable Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            @Nullable Long sampleCount) {
        MonitoringMetricValue metricValue = new MonitoringMetricValue(value, null);
        // NaN, infinite values, or a missing computation time or window end yield a value with no
        // observation, so such points never reach the snapshot's observations.
        if (!Double.isFinite(value) || computedAt == null || windowEndExclusive == null) {
            return metricValue;
        }
        var observation = new MonitoringObservation(
                metricId,
                granularity,
                value,
                computedAt,
                latestContributingSourceTimestamp,
                windowStartInclusive,
                windowEndExclusive,
                monitoringTimezone,
                sampleCount);
        return new MonitoringMetricValue(observation.value(), observation);
    }

    private void addMonitoringValue(MonitoringInputs inputs, String id, MonitoringMetricValue value) {
        var observation = value.observation;
        Double metricValue = value.value;
        if (observation != null) {
            // The observation's value takes precedence over the bare value when both are present.
            metricValue = observation.value();
        }
        inputs.values.put(id, metricValue);
        // The value is always recorded, but the observation is kept only once the bucket has
        // closed at computation time, unless the current bucket was asked for. For example, an
        // hourly bucket 10:00–11:00 evaluated at 10:30 stores a value but no observation;
        // evaluated at 11:00 it stores both.
        if (observation != null && (inputs.includeCurrentBucket
                || !observation.computedAt().isBefore(observation.windowEndExclusive()))) {
            inputs.observations.put(observation.metricId(), observation);
        }
    }

    private void addOperationalMonitoringValues(
            MonitoringInputs inputs,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Instant computedAt) {
        // Interaction and token metrics are stamped with the evaluation time. Platform-side
        // metrics use the row's stored platformComputedAt, and when that is null they get a value
        // but no observation.
        OperationalMonitoringRowInstantGetter refreshComputedAt = row -> computedAt;
        OperationalMonitoringRowInstantGetter storedPlatformComputedAt = OperationalMonitoringRow::platformComputedAt;
        addOperationalMonitoringValue(inputs, "activity.interactions", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionQueriesCount, refreshComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.interaction_errors", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionErrorsCount, refreshComputedAt);
        // The error rate's sample count is the query count it was computed from.
        addOperationalMonitoringValue(inputs, "reliability.interaction_error_rate_pct", rows, granularity, windowEndExclusive, monitoringTimezone,
                row -> computeErrorRatePct(row.interactionQueriesCount(), row.interactionErrorsCount()), refreshComputedAt,
                OperationalMonitoringRow::interactionQueriesCount);
        addOperationalMonitoringValue(inputs, "performance.interaction_latency_ms.avg", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionAvgLatencyMs, refreshComputedAt, OperationalMonitoringRow::interactionLatencySampleCount);
        addOperationalMonitoringValue(inputs, "performance.interaction_latency_ms.percentile.95", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::interactionP95LatencyMs, refreshComputedAt, OperationalMonitoringRow::interactionLatencySampleCount);
        addOperationalMonitoringValue(inputs, "activity.platform_side.interactions", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformQueriesCount, storedPlatformComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.platform_side.throttles", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::throttlesCount, storedPlatformComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.platform_side.interaction_errors", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformErrorsCount, storedPlatformComputedAt);
        addOperationalMonitoringValue(inputs, "reliability.platform_side.interaction_error_rate_pct", rows, granularity, windowEndExclusive, monitoringTimezone,
                row -> computeErrorRatePct(row.platformQueriesCount(), row.platformErrorsCount()), storedPlatformComputedAt,
                OperationalMonitoringRow::platformQueriesCount);
        addOperationalMonitoringValue(inputs, "performance.platform_side.interaction_latency_ms_avg", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformAvgLatencyMs, storedPlatformComputedAt, OperationalMonitoringRow::platformLatencySampleCount);
        addOperationalMonitoringValue(inputs, "performance.platform_side.interaction_latency_ms_p95", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::platformP95LatencyMs, storedPlatformComputedAt, OperationalMonitoringRow::platformLatencySampleCount);
        addOperationalMonitoringValue(inputs, "consumption.tokens.input", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::inputTokens, refreshComputedAt, OperationalMonitoringRow::inputTokensSampleCount);
        addOperationalMonitoringValue(inputs, "consumption.tokens.output", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::outputTokens, refreshComputedAt, OperationalMonitoringRow::outputTokensSampleCount);
        addOperationalMonitoringValue(inputs, "consumption.tokens.total", rows, granularity, windowEndExclusive, monitoringTimezone,
                OperationalMonitoringRow::totalTokens, refreshComputedAt, OperationalMonitoringRow::totalTokensSampleCount);
    }

    private void addOperationalMonitoringValue(
            MonitoringInputs inputs,
            String metricId,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Function<OperationalMonitoringRow, Number> getValue,
            OperationalMonitoringRowInstantGetter getComputedAt) {
        addOperationalMonitoringValue(inputs, metricId, rows, granularity, windowEndExclusive, monitoringTimezone, getValue, getComputedAt, null);
    }

    private void addOperationalMonitoringValue(
            MonitoringInputs inputs,
            String metricId,
            List<OperationalMonitoringRow> rows,
            TimeBucket granularity,
            Instant windowEndExclusive,
            ZoneId monitoringTimezone,
            Function<OperationalMonitoringRow, Number> getValue,
            OperationalMonitoringRowInstantGetter getComputedAt,
            @Nullable OperationalMonitoringRowLongGetter getSampleCount) {
        // Every call records a value for the metric id, null included, even when no observation
        // results.
        var value = getLatestOperationalMetricValue(metricId, rows, granularity, windowEndExclusive, monitoringTimezone,
                getValue, getComputedAt, getSampleCount);
        addMonitoringValue(inputs, metricId, value);
    }

    private interface OperationalMonitoringRowInstantGetter {
        @Nullable Instant get(OperationalMonitoringRow row);
    }

    private interface OperationalMonitoringRowLongGetter {
        @Nullable Long get(OperationalMonitoringRow row);
    }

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
            @Nullable Long platformLatencySampleCount) {
    }

    public static class BusinessKPITrendPoint {
        public String date;
        public double value;
        @UINullable public Long sampleCount;
        /**
         * Being transient, this field is skipped by serializers that honour the modifier.
         */
        private transient Instant latestSourceTimestamp;
    }
}
