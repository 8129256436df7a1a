/*
 * Produces one numeric observation per requested time window for one agent and one metric. The
 * data source comes from the metric catalog: business KPI values, usage rows, cost or interaction
 * buckets, or operational interaction p95. Every window maps to a WindowResult that holds either
 * an observation or the NO_DATA reason. For business and operational metrics, a set of required
 * intervals is checked first, and windows overlapping an interval with no samples become NO_DATA.
 * The business path streams matching values once into a disk-spilling sorter, then walks them
 * largest first to pick each window's p95. Thread interruption is checked between steps and raised
 * as InterruptedException.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.mira.storage.MiraInteractionMetricsStorageReader;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads numeric metric observations for one agent and a set of time windows.
 */
@Service
public class TimeWindowMetricObservationService {
    /**
     * Storage readers and query services are field-injected by Spring, so they are null until the
     * bean is wired.
     */
    @Autowired
    private MiraLightLogsStorageReader lightLogsStorageReader;

    @Autowired
    private MiraInteractionMetricsStorageReader interactionMetricsStorageReader;

    @Autowired
    private MiraCostMetricsQueryService costMetricsQueryService;

    @Autowired
    private MiraAgentPerformanceService performanceService;

    /**
     * Reads the average of one business KPI metric over a window.
     */
    WindowResult readAverageObservation(
            final AgentEvaluationContext context,
            final String metricId,
            final AlertEvaluationEvidence.Window window
    ) throws Exception {
        // Checked before the query so an interrupted evaluation does no I/O.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Only business KPI metrics have a direct average reader; every other source throws.
        if (AlertMetricCatalog.metricSource(metricId) != AlertMetricCatalog.Source.BUSINESS) {
            throw new IllegalArgumentException("No source-row average reader for metric " + metricId);
        }
        // The first nine characters, "business.", are dropped without checking them, so
        // "business.x" queries the KPI "x".
        final var result = performanceService.computeBusinessKPIAverage(
                DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(),
                context.agent(),
                context.settings(),
                metricId.substring("business.".length()),
                window.startInclusive,
                window.endExclusive
        );
        // A null average becomes a NO_DATA result.
        return observation(window, result);
    }

    /**
     * Reads numeric observations for one metric and complete monitoring window set.
     */
    Map<AlertEvaluationEvidence.Window, WindowResult> readObservations(
            final AgentEvaluationContext context,
            final String metricId,
            final Set<AlertEvaluationEvidence.Window> windows,
            final Set<Range<Instant>> requiredMissingSourceIntervals
    ) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Only business and operational metrics use the required intervals; the derived and usage
        // path below ignores them.
        if (AlertMetricCatalog.metricSource(metricId) == AlertMetricCatalog.Source.BUSINESS) {
            return readBusinessKPIObservations(context, metricId, windows, requiredMissingSourceIntervals);
        }
        final var metricSource = AlertMetricCatalog.metricSource(metricId);
        // Derived and usage metrics are read with one storage query per window, in the order the
        // window set iterates.
        if (metricSource == AlertMetricCatalog.Source.DERIVED
                || metricSource == AlertMetricCatalog.Source.USAGE) {
            final Map<AlertEvaluationEvidence.Window, WindowResult> results = new LinkedHashMap<>();
            for (final var window : windows) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (metricSource == AlertMetricCatalog.Source.USAGE) {
                    // Each query asks for exactly one UTC-formatted window, so at most the first
                    // returned row is used.
                    final var rows = lightLogsStorageReader.listUsageRows(
                            context.infrastructure().name,
                            context.agent().id,
                            List.of(new MiraLightLogsStorageReader.UsageMetricWindowRequest(
                                    MiraSQLiteQueryUtils.formatUtcForComparison(window.startInclusive),
                                    MiraSQLiteQueryUtils.formatUtcForComparison(window.endExclusive)
                            )),
                            "__dku_unknown_usage_id__",
                            context.infrastructure().getUsageMetricCapabilitiesForAgent(context.agent())
                    );
                    // The distinct-users metric reads the active user count, and every other usage
                    // metric reads the conversation count. No rows or a null count gives NO_DATA,
                    // and usage observations carry no latest timestamp or sample count.
                    final Long sourceValue = rows.isEmpty() ? null
                            : metricId.equals("activity.distinct_users_count")
                                    ? rows.get(0).activeUsersCount()
                                    : rows.get(0).conversationsCount();
                    results.put(window, sourceValue == null
                            ? new WindowResult(null, LatestAlertEvaluation.UnknownReason.NO_DATA)
                            : new WindowResult(
                                    new AlertEvaluationEvidence.Observation(sourceValue.doubleValue(), null, window, null),
                                    null));
                    continue;
                }
                final List<MiraMetricsDatamodel.MiraMetricWindow> metricWindow = List.of(
                        new MiraMetricsDatamodel.MiraMetricWindow(window.startInclusive, window.endExclusive)
                );
                final List<MiraMetricsDatamodel.MiraMetricBucket> rows;
                // Cost metrics are priced with the agent's model pricing settings; all other
                // derived metrics come from stored interaction rows. Only the first bucket
                // returned is used.
                if (AlertMetricCatalog.isCostMetric(metricId)) {
                    rows = costMetricsQueryService.listCostDistribution(
                            context.infrastructure(),
                            context.agent().id,
                            context.settings().modelPricingModels,
                            metricId,
                            metricWindow
                    );
                } else {
                    rows = interactionMetricsStorageReader.listRows(
                            context.infrastructure().name,
                            context.agent().id,
                            metricId,
                            metricWindow
                    );
                }
                results.put(window, observation(window, rows.isEmpty() ? null : rows.get(0).result()));
            }
            return results;
        }
        // Any source other than business, derived, usage or operational reaches this point and
        // throws.
        if (metricSource != AlertMetricCatalog.Source.OPERATIONAL) {
            throw new IllegalArgumentException("No source-row percentile is available for metric " + metricId);
        }
        // Returns the required intervals that have samples; each one not returned is treated as
        // missing below.
        final var latencySourceIntervals = lightLogsStorageReader.listInteractionRangesWithSamples(
                context.infrastructure().name,
                context.agent().id,
                metricId,
                requiredMissingSourceIntervals
        );
        final var missingSourceIntervals = missingSourceIntervals(
                requiredMissingSourceIntervals,
                latencySourceIntervals
        );
        final Map<AlertEvaluationEvidence.Window, WindowResult> results = new LinkedHashMap<>();
        for (final var window : windows) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // A window touching any missing interval is NO_DATA even if it is only partly covered.
            // For example, a missing interval [00:00, 01:00) makes window [00:30, 01:30) NO_DATA
            // without running its p95 query.
            if (missingSourceIntervals.intersects(range(window))) {
                results.put(window, new WindowResult(null, LatestAlertEvaluation.UnknownReason.NO_DATA));
                continue;
            }
            // Every other window gets its own p95 query against the light logs store.
            final MiraMetricsDatamodel.MiraMetricAggregationResult result =
                    lightLogsStorageReader.computeInteractionP95(
                            context.infrastructure().name,
                            context.agent().id,
                            metricId,
                            window.startInclusive,
                            window.endExclusive
                    );
            results.put(window, observation(window, result));
        }
        return results;
    }

    /**
     * Computes a p95 for each window from raw business KPI values in two passes. The first pass
     * counts values per range and spills them to a sorter. The second walks the sorted values and
     * stops at each window's rank.
     */
    private Map<AlertEvaluationEvidence.Window, WindowResult> readBusinessKPIObservations(
            final AgentEvaluationContext context,
            final String metricId,
            final Set<AlertEvaluationEvidence.Window> windows,
            final Set<Range<Instant>> requiredMissingSourceIntervals
    ) throws Exception {
        // Returning early keeps queryStart and queryEnd from staying null for the source query
        // below.
        if (windows.isEmpty()) {
            return Map.of();
        }
        // Windows and required intervals are tracked together. Equal ranges collapse into one
        // entry, so a window that equals a required interval is counted once.
        final Set<Range<Instant>> percentileRanges = new LinkedHashSet<>();
        Instant queryStart = null;
        Instant queryEnd = null;
        // The source query spans from the earliest window start to the latest window end; required
        // intervals do not widen it.
        for (final var window : windows) {
            percentileRanges.add(range(window));
            if (queryStart == null || window.startInclusive.isBefore(queryStart)) {
                queryStart = window.startInclusive;
            }
            if (queryEnd == null || window.endExclusive.isAfter(queryEnd)) {
                queryEnd = window.endExclusive;
            }
        }
        percentileRanges.addAll(requiredMissingSourceIntervals);
        final Map<Range<Instant>, Long> samplesPerRange = new LinkedHashMap<>();
        final Map<Range<Instant>, Instant> latestSourceTimestamps = new LinkedHashMap<>();
        // Key by start timestamp to avoid an interval scan for each sample.
        final NavigableMap<Instant, List<Range<Instant>>> rangesByStart = new TreeMap<>();
        // Every range starts at zero so later get calls never return null. Ranges that share a
        // start are kept in one list.
        for (final var range : percentileRanges) {
            samplesPerRange.put(range, 0L);
            rangesByStart.computeIfAbsent(range.lowerEndpoint(), ignored -> new ArrayList<>()).add(range);
        }
        // Lower bound on the start of any range that can contain a given timestamp.
        final Duration longestRange = longestWindow(percentileRanges);

        // The timestamp is kept as an ISO-8601 string so step 2 can parse it back and find the
        // value's ranges again.
        final Schema percentileSchema = new Schema();
        percentileSchema.addColumn(new SchemaColumn("value", Type.DOUBLE));
        percentileSchema.addColumn(new SchemaColumn("timestamp", Type.STRING));
        final StreamColumnFactory columnFactory = new StreamColumnFactory(percentileSchema);
        final StreamRowFactory rowFactory = new StreamRowFactory();
        final Column valueColumn = columnFactory.column("value");
        final Column timestampColumn = columnFactory.column("timestamp");

        final Sorter.MergeSortParams mergeSortParams = new Sorter.MergeSortParams();
        // The sorter may spill rows into a new temporary directory. Try-with-resources closes the
        // storage on every exit, including the InterruptedException throws.
        try (final SpilledRowsStorage rowsStorage = new SpilledRowsStorage(
                Files.createTempDirectory("mira-p95-").toFile(),
                SpilledRowsStorage.factoryColumnsOfSchema(columnFactory, percentileSchema),
                mergeSortParams
        )) {
            // Sorts on the value column alone; step 2 depends on receiving the largest values
            // first.
            final Sorter percentileSorter = new Sorter(
                    List.of(new Sorter.SortSpec("value", false)),
                    percentileSchema,
                    columnFactory,
                    rowsStorage,
                    rowFactory,
                    columnFactory,
                    mergeSortParams
            );
            final String businessKPI = metricId.substring("business.".length());
            // Step 1 counts matching finite values per range and emits them to the sorter.
            performanceService.forEachBusinessKPIValue(
                    DSSAuthCtx.internalAdminAuthWithInMemoryAPIKey(),
                    context.agent(),
                    context.settings(),
                    businessKPI,
                    queryStart,
                    queryEnd,
                    sourceRow -> {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                        // NaN and infinite values are neither counted nor sorted.
                        if (!Double.isFinite(sourceRow.value())) {
                            return;
                        }
                        boolean matchedAnyRange = false;
                        // Only ranges starting in (t - longest, t] can contain t. For example,
                        // with ranges [10:00, 11:00) and [10:30, 10:45) and a longest length of
                        // one hour, a value at 10:40 checks starts after 09:40 and up to 10:40,
                        // and both ranges contain it. The exclusive lower bound is enough because
                        // a range starting exactly one longest length earlier ends at t,
                        // exclusive.
                        for (final var candidateRanges : rangesByStart.subMap(
                                sourceRow.timestamp().minus(longestRange),
                                false,
                                sourceRow.timestamp(),
                                true
                        ).values()) {
                            for (final var range : candidateRanges) {
                                if (!range.contains(sourceRow.timestamp())) {
                                    continue;
                                }
                                samplesPerRange.put(range, samplesPerRange.get(range) + 1L);
                                final Instant latestTimestamp = latestSourceTimestamps.get(range);
                                if (latestTimestamp == null || sourceRow.timestamp().isAfter(latestTimestamp)) {
                                    latestSourceTimestamps.put(range, sourceRow.timestamp());
                                }
                                matchedAnyRange = true;
                            }
                        }
                        // Each value is emitted once, however many ranges hold it, and values in
                        // no range are never sorted.
                        if (matchedAnyRange) {
                            percentileSorter.emitRow(rowFactory.row()
                                    .with(valueColumn, sourceRow.value())
                                    .with(timestampColumn, sourceRow.timestamp().toString()));
                        }
                    }
            );
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // A required interval counts as available only if at least one finite value fell
            // inside it.
            final Set<Range<Instant>> latencySourceIntervals = new LinkedHashSet<>();
            for (final var interval : requiredMissingSourceIntervals) {
                if (samplesPerRange.get(interval) > 0) {
                    latencySourceIntervals.add(interval);
                }
            }
            final var missingSourceIntervals = missingSourceIntervals(
                    requiredMissingSourceIntervals,
                    latencySourceIntervals
            );
            // The target rank is N/20 + 1 counted from the largest value. For example, 45 samples
            // give rank 3, and 1 to 19 samples give rank 1, the maximum. Windows with no samples
            // or touching a missing interval get no rank and end up NO_DATA.
            final Map<Range<Instant>, Long> rankToKeep = new LinkedHashMap<>();
            for (final var window : windows) {
                final var range = range(window);
                final long sampleCount = samplesPerRange.get(range);
                if (sampleCount > 0 && !missingSourceIntervals.intersects(range)) {
                    rankToKeep.put(range, sampleCount / 20 + 1);
                }
            }
            final Map<Range<Instant>, MiraMetricsDatamodel.MiraMetricAggregationResult> results = new LinkedHashMap<>();
            // Step 2 walks values in descending order and takes, per range, the value at rank N/20 + 1.
            if (!rankToKeep.isEmpty()) {
                // The sorter is read only when some window needs a value, and writing must be
                // closed on both the sorter and the storage before read().
                percentileSorter.lastRowEmitted();
                rowsStorage.doneWriting();
                final var sortedRows = percentileSorter.read();
                // Stops as soon as every ranked window has its value, without reading the
                // remaining rows.
                while (!rankToKeep.isEmpty() && sortedRows.hasNext()) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    final Row row = sortedRows.next().row.row;
                    final Instant timestamp = Instant.parse(row.get(timestampColumn));
                    // A value can belong to several overlapping ranges.
                    for (final var candidateRanges : rangesByStart.subMap(
                            timestamp.minus(longestRange),
                            false,
                            timestamp,
                            true
                    ).values()) {
                        for (final var range : candidateRanges) {
                            // The map holds how many more values each window must pass. Required
                            // intervals that are not windows never appear in it and are skipped.
                            final Long remainingSamples = rankToKeep.get(range);
                            if (remainingSamples == null || !range.contains(timestamp)) {
                                continue;
                            }
                            // At 1 this row is the ranked value. The result carries the range's
                            // full sample count and latest timestamp, not the rank.
                            if (remainingSamples == 1) {
                                results.put(range, new MiraMetricsDatamodel.MiraMetricAggregationResult(
                                        row.getAsDoubleOrNaN(valueColumn),
                                        samplesPerRange.get(range),
                                        latestSourceTimestamps.get(range)
                                ));
                                rankToKeep.remove(range);
                            } else {
                                rankToKeep.put(range, remainingSamples - 1);
                            }
                        }
                    }
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Windows without a computed p95 map to NO_DATA through observation(null).
            final Map<AlertEvaluationEvidence.Window, WindowResult> observations = new LinkedHashMap<>();
            for (final var window : windows) {
                observations.put(window, observation(window, results.get(range(window))));
            }
            return observations;
        }
    }

    /**
     * Returns zero for an empty set. Each range must have both endpoints, because Guava's endpoint
     * accessors throw on an unbounded side.
     */
    private static Duration longestWindow(final Set<Range<Instant>> ranges) {
        Duration longestWindow = Duration.ZERO;
        for (final var range : ranges) {
            final var rangeDuration = Duration.between(range.lowerEndpoint(), range.upperEndpoint());
            if (rangeDuration.compareTo(longestWindow) > 0) {
                longestWindow = rangeDuration;
            }
        }
        return longestWindow;
    }

    /**
     * Availability is matched by exact range equality, not by coverage, so an overlapping but
     * different available range does not count. The returned TreeRangeSet merges connected missing
     * intervals into one.
     */
    private static RangeSet<Instant> missingSourceIntervals(
            final Set<Range<Instant>> requiredIntervals,
            final Set<Range<Instant>> availableSourceIntervals
    ) {
        final RangeSet<Instant> missing = TreeRangeSet.create();
        for (final var interval : requiredIntervals) {
            if (!availableSourceIntervals.contains(interval)) {
                missing.add(interval);
            }
        }
        return missing;
    }

    /**
     * A null aggregation becomes NO_DATA; otherwise the observation takes the value, latest source
     * timestamp and sample count.
     */
    private static WindowResult observation(
            final AlertEvaluationEvidence.Window window,
            final MiraMetricsDatamodel.@Nullable MiraMetricAggregationResult result
    ) {
        return result == null
                ? new WindowResult(null, LatestAlertEvaluation.UnknownReason.NO_DATA)
                : new WindowResult(new AlertEvaluationEvidence.Observation(
                        result.value(),
                        result.latestSourceTimestamp(),
                        window,
                        result.sampleCount()
                ), null);
    }

    /**
     * Closed-open, matching the window's inclusive start and exclusive end, so back-to-back
     * windows never share an instant.
     */
    private static Range<Instant> range(final AlertEvaluationEvidence.Window window) {
        return Range.closedOpen(window.startInclusive, window.endExclusive);
    }

    /**
     * Every instance built in this class sets exactly one of the two fields and leaves the other
     * null.
     */
    record WindowResult(
            AlertEvaluationEvidence.@Nullable Observation observation,
            LatestAlertEvaluation.@Nullable UnknownReason unavailableReason
    ) {}
}
