/*
 * Answers agent operational-metric queries by snapping requested instants to whole time buckets in
 * a time zone, splitting the snapped range into one window per bucket, and passing those windows
 * or bounds to three injected storage readers. listAgentRows merges interaction rows, bucketed in
 * the view zone, with platform rows, bucketed in the platform-metrics zone. The merge joins rows
 * on their bucket-start string, giving one result row per bucket. The home-dashboard and totals
 * queries always use daily buckets in the platform-metrics zone. Each query returns an empty
 * result, without calling storage, when no whole bucket fits its range. The service keeps no state
 * between calls beyond the readers set in the constructor.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.storage.MiraHomeDashboardOperationalMetricsStorageReader;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsStorageReader;
import com.daltetra.dip.utils.DKUDateUtils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraOperationalMetricsQueryService {

    private final MiraLightLogsStorageReader lightLogsStorageReader;
    private final MiraPlatformOperationalMetricsStorageReader platformOperationalMetricsStorageReader;
    private final MiraHomeDashboardOperationalMetricsStorageReader homeDashboardOperationalMetricsStorageReader;

    @Autowired
    public MiraOperationalMetricsQueryService(
            @NonNull MiraLightLogsStorageReader lightLogsStorageReader,
            @NonNull MiraPlatformOperationalMetricsStorageReader platformOperationalMetricsStorageReader,
            @NonNull MiraHomeDashboardOperationalMetricsStorageReader homeDashboardOperationalMetricsStorageReader) {
        this.lightLogsStorageReader = lightLogsStorageReader;
        this.platformOperationalMetricsStorageReader = platformOperationalMetricsStorageReader;
        this.homeDashboardOperationalMetricsStorageReader = homeDashboardOperationalMetricsStorageReader;
    }

    /**
     * Returns one row per bucket start for a single agent, ordered by the bucket-start string; a
     * row can carry interaction fields, platform fields or both, and fields with no source row
     * stay null.
     */
    public @NonNull List<OperationalMetricRow> listAgentRows(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull String viewTimezone,
            @NonNull String platformMetricsTimezone,
            @NonNull DayOfWeek platformMetricsWeekStartDay,
            @NonNull Instant bucketStartInclusive,
            @NonNull Instant bucketEndExclusive) throws Exception {
        // ZoneId.of throws DateTimeException for an unknown or malformed zone id, so a bad
        // timezone string fails the whole call before any storage read.
        ZoneId viewZone = ZoneId.of(viewTimezone);
        ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
        // The two sources are aligned independently: interaction data follows the caller's view
        // zone, platform data follows the zone it was aggregated in, and both share the week start
        // day. A null range means no whole bucket fits between the requested instants in that
        // zone.
        OperationalMetricQueryRange interactionQueryRange = buildQueryRange(
                timeBucket, viewZone, platformMetricsWeekStartDay, bucketStartInclusive, bucketEndExclusive);
        OperationalMetricQueryRange platformQueryRange = buildQueryRange(
                timeBucket, platformMetricsZone, platformMetricsWeekStartDay, bucketStartInclusive, bucketEndExclusive);
        // If only one range is null, the other source is still read and the result carries only
        // that source's fields.
        if (interactionQueryRange == null && platformQueryRange == null) {
            return List.of();
        }

        // Rows from both sources share a builder only when their bucket-start strings are
        // identical; when the two zones differ their starts usually differ, so the same period can
        // appear as two separate rows.
        Map<String, OperationalMetricRowBuilder> rowsByBucketStart = new TreeMap<>();

        if (interactionQueryRange != null) {
            // Interaction data is requested as an explicit list of per-bucket windows, unlike the
            // platform reader below, which takes only the overall range bounds.
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> interactionWindows = buildWindowRequests(
                    timeBucket, viewZone, platformMetricsWeekStartDay, interactionQueryRange);
            List<MiraLightLogsStorageReader.InteractionOperationalMetricSourceRow> interactionRows =
                    lightLogsStorageReader.listInteractionOperationalRows(infraName, agentId, interactionWindows);
            if (!interactionRows.isEmpty()) {
                for (MiraLightLogsStorageReader.InteractionOperationalMetricSourceRow sourceRow : interactionRows) {
                    // The end is recomputed from the row's own start in the view zone; it is null
                    // when the start string cannot be parsed.
                    String bucketEndExclusiveForRow = formatBucketEndExclusive(
                            sourceRow.bucketStart(), timeBucket, viewZone, platformMetricsWeekStartDay);
                    // computeIfAbsent creates the builder keyed by this start on first sight, so a
                    // later platform row with the same start fills the same builder.
                    rowsByBucketStart.computeIfAbsent(sourceRow.bucketStart(), OperationalMetricRowBuilder::new)
                            .readInteraction(sourceRow, bucketEndExclusiveForRow);
                }
            }
        }

        if (platformQueryRange != null) {
            // These windows are built but not passed to the platform reader; only the range bounds
            // below reach it.
            List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> platformWindows = buildWindowRequests(
                    timeBucket, platformMetricsZone, platformMetricsWeekStartDay, platformQueryRange);
            List<MiraPlatformOperationalMetricsStorageReader.PlatformOperationalMetricSourceRow> platformRows =
                    platformOperationalMetricsStorageReader.listSourceRows(
                            infraName,
                            agentId,
                            timeBucket,
                            platformMetricsTimezone,
                            getPlatformMetricsWeekStartDayStorageValue(timeBucket, platformMetricsWeekStartDay),
                            platformQueryRange.startInclusive(),
                            platformQueryRange.endExclusive());
            if (!platformRows.isEmpty()) {
                for (MiraPlatformOperationalMetricsStorageReader.PlatformOperationalMetricSourceRow sourceRow : platformRows) {
                    String bucketEndExclusiveForRow = formatBucketEndExclusive(
                            sourceRow.bucketStart(), timeBucket, platformMetricsZone, platformMetricsWeekStartDay);
                    rowsByBucketStart.computeIfAbsent(sourceRow.bucketStart(), OperationalMetricRowBuilder::new)
                            .readPlatform(sourceRow, bucketEndExclusiveForRow);
                }
            }
        }

        // TreeMap.values() iterates in ascending key order, which fixes the order of the returned
        // list.
        return rowsByBucketStart.values().stream().map(OperationalMetricRowBuilder::build).toList();
    }

    /**
     * Fetches the daily call/token series for the current and previous periods plus the top agents
     * by calls and by tokens, all with daily buckets in the platform-metrics zone. topLimit is
     * passed through to storage unchanged.
     */
    public @NonNull HomeDashboardOperationalMetricRows getHomeDashboardRows(
            @NonNull Collection<HomeDashboardAgentRef> agents,
            @NonNull Instant currentDailyStartInclusive,
            @NonNull Instant currentDailyEndExclusive,
            @NonNull Instant previousDailyStartInclusive,
            @NonNull Instant previousDailyEndExclusive,
            @NonNull Instant currentTopStartInclusive,
            @NonNull Instant currentTopEndExclusive,
            @NonNull Instant previousTopStartInclusive,
            @NonNull Instant previousTopEndExclusive,
            @NonNull String platformMetricsTimezone,
            @NonNull DayOfWeek platformMetricsWeekStartDay,
            int topLimit) throws Exception {
        // With no agents there is nothing to filter on, so storage is skipped and all four lists
        // come back empty.
        if (agents.isEmpty()) {
            return HomeDashboardOperationalMetricRows.empty();
        }

        ZoneId metricsTimezone = ZoneId.of(platformMetricsTimezone);
        OperationalMetricQueryRange currentDailyQueryRange = buildQueryRange(
                OperationalMetricsTimeBucket.ONE_DAY,
                metricsTimezone,
                platformMetricsWeekStartDay,
                currentDailyStartInclusive,
                currentDailyEndExclusive);
        OperationalMetricQueryRange previousDailyQueryRange = buildQueryRange(
                OperationalMetricsTimeBucket.ONE_DAY,
                metricsTimezone,
                platformMetricsWeekStartDay,
                previousDailyStartInclusive,
                previousDailyEndExclusive);
        OperationalMetricQueryRange currentTopQueryRange = buildQueryRange(
                OperationalMetricsTimeBucket.ONE_DAY,
                metricsTimezone,
                platformMetricsWeekStartDay,
                currentTopStartInclusive,
                currentTopEndExclusive);
        OperationalMetricQueryRange previousTopQueryRange = buildQueryRange(
                OperationalMetricsTimeBucket.ONE_DAY,
                metricsTimezone,
                platformMetricsWeekStartDay,
                previousTopStartInclusive,
                previousTopEndExclusive);

        // All four ranges must contain at least one whole day; if any one does not, the whole
        // result is empty rather than partially filled.
        if (currentDailyQueryRange == null || previousDailyQueryRange == null || currentTopQueryRange == null
                || previousTopQueryRange == null) {
            return HomeDashboardOperationalMetricRows.empty();
        }

        // A single storage call receives all four window lists, with each agent's sortName carried
        // in its filter row.
        MiraHomeDashboardOperationalMetricsStorageReader.HomeDashboardMetricSourceRows rows =
                homeDashboardOperationalMetricsStorageReader.getHomeDashboardMetricRows(
                        agents.stream()
                                .map(agent -> new MiraHomeDashboardOperationalMetricsStorageReader.HomeDashboardAgentFilterRow(
                                        agent.infraName(),
                                        agent.agentId(),
                                        agent.sortName()))
                                .toList(),
                        buildWindowRequests(OperationalMetricsTimeBucket.ONE_DAY, metricsTimezone,
                                platformMetricsWeekStartDay, currentDailyQueryRange),
                        buildWindowRequests(OperationalMetricsTimeBucket.ONE_DAY, metricsTimezone,
                                platformMetricsWeekStartDay, previousDailyQueryRange),
                        buildWindowRequests(OperationalMetricsTimeBucket.ONE_DAY, metricsTimezone,
                                platformMetricsWeekStartDay, currentTopQueryRange),
                        buildWindowRequests(OperationalMetricsTimeBucket.ONE_DAY, metricsTimezone,
                                platformMetricsWeekStartDay, previousTopQueryRange),
                        platformMetricsTimezone,
                        getPlatformMetricsWeekStartDayStorageValue(OperationalMetricsTimeBucket.ONE_DAY, platformMetricsWeekStartDay),
                        topLimit);

        // Storage rows are copied field by field into the public records, keeping storage order
        // within each list.
        return new HomeDashboardOperationalMetricRows(
                rows.dailyRows().stream()
                        .map(row -> new HomeDashboardDailyMetricRow(row.bucketStart(), row.calls(), row.tokens()))
                        .toList(),
                rows.previousDailyRows().stream()
                        .map(row -> new HomeDashboardDailyMetricRow(row.bucketStart(), row.calls(), row.tokens()))
                        .toList(),
                rows.topAgentsByCalls().stream()
                        .map(row -> new HomeDashboardTopAgentMetricRow(row.infraName(), row.agentId(), row.value(), row.previousValue()))
                        .toList(),
                rows.topAgentsByTokens().stream()
                        .map(row -> new HomeDashboardTopAgentMetricRow(row.infraName(), row.agentId(), row.value(), row.previousValue()))
                        .toList());
    }

    /**
     * Sums query counts per agent over the daily buckets fully covered by the range. The returned
     * map is keyed by "infra::agent" and holds only agents that storage returned a total for.
     */
    public @NonNull Map<String, Long> getOperationalQueryTotals(
            @NonNull Collection<OperationalQueryTotalAgentRef> agents,
            @NonNull Instant startInclusive,
            @NonNull Instant endExclusive,
            @NonNull String platformMetricsTimezone,
            @NonNull DayOfWeek platformMetricsWeekStartDay) throws Exception {
        if (agents.isEmpty()) {
            return Map.of();
        }

        ZoneId metricsTimezone = ZoneId.of(platformMetricsTimezone);
        OperationalMetricQueryRange queryRange = buildQueryRange(OperationalMetricsTimeBucket.ONE_DAY,
                metricsTimezone,
                platformMetricsWeekStartDay,
                startInclusive,
                endExclusive);
        if (queryRange == null) {
            return Map.of();
        }

        // The filter row's third slot, which carries sortName in the dashboard query, is filled
        // with the agentId here.
        Map<String, Long> totalsByStorageKey = homeDashboardOperationalMetricsStorageReader.getOperationalQueryTotals(
                agents.stream()
                        .map(agent -> new MiraHomeDashboardOperationalMetricsStorageReader.HomeDashboardAgentFilterRow(
                                agent.infraName(),
                                agent.agentId(),
                                agent.agentId()))
                        .toList(),
                buildWindowRequests(OperationalMetricsTimeBucket.ONE_DAY, metricsTimezone, platformMetricsWeekStartDay,
                        queryRange),
                platformMetricsTimezone,
                getPlatformMetricsWeekStartDayStorageValue(OperationalMetricsTimeBucket.ONE_DAY,
                        platformMetricsWeekStartDay));

        // Storage keys separate infra and agent with a NUL character; returned keys use "::"
        Map<String, Long> totalsByAgentKey = new TreeMap<>();
        // Lookup goes through the caller's agent list, so storage keys not matching any requested
        // agent are dropped. For example, the refs (prod, a1) and (prod, a2) with only "prod\0a1"
        // in storage yield {"prod::a1"=total}. Duplicate refs write the same key twice with the
        // same value.
        for (OperationalQueryTotalAgentRef agent : agents) {
            Long total = totalsByStorageKey.get(agent.infraName() + "\0" + agent.agentId());
            if (total != null) {
                totalsByAgentKey.put(agent.infraName() + "::" + agent.agentId(), total);
            }
        }
        return totalsByAgentKey;
    }

    /**
     * Rounds the start up to the first bucket boundary on or after it, then advances the end
     * bucket by bucket until it reaches or passes the requested end. A partial first bucket is
     * therefore dropped while a partial last bucket is included. For example, with daily buckets,
     * a start at 10:00 on day D moves to midnight of D+1. An end at 03:00 on D+2 then extends to
     * midnight of D+3, covering D+1 and D+2.
     */
    private static @Nullable OperationalMetricQueryRange buildQueryRange(
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull ZoneId timezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull Instant bucketStartInclusive,
            @NonNull Instant bucketEndExclusive) {
        Instant startInclusive = firstBucketStartOnOrAfter(timeBucket, timezone, weekStartDay, bucketStartInclusive);
        // Returns null when the rounded start is not before the requested end, for example a start
        // and end inside the same day, or an end already on the next boundary after a non-aligned
        // start.
        if (!startInclusive.isBefore(bucketEndExclusive)) {
            return null;
        }

        Instant endExclusive = timeBucket.getBucketEndExclusive(startInclusive, timezone, weekStartDay);
        // Starting from one bucket past the start guarantees the range holds at least one bucket;
        // the loop relies on getBucketEndExclusive moving strictly forward.
        while (endExclusive.isBefore(bucketEndExclusive)) {
            endExclusive = timeBucket.getBucketEndExclusive(endExclusive, timezone, weekStartDay);
        }

        return new OperationalMetricQueryRange(startInclusive, endExclusive);
    }

    /**
     * A timestamp already on a boundary is its own answer. Otherwise the end of its containing
     * bucket is the next start, so 10:00 with daily buckets gives the following midnight.
     */
    private static @NonNull Instant firstBucketStartOnOrAfter(
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull ZoneId timezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull Instant timestamp) {
        Instant truncated = timeBucket.truncateToBucketStart(timestamp, timezone, weekStartDay);
        if (truncated.equals(timestamp)) {
            return truncated;
        }
        return timeBucket.getBucketEndExclusive(truncated, timezone, weekStartDay);
    }

    /**
     * Emits one window per bucket from the range start up to its end, each end recomputed from its
     * own start so bucket lengths follow the bucket type in that zone. The first two fields of
     * each request both hold the bucket start and the third holds its end, all formatted as UTC
     * ISO strings. The callers only pass non-null ranges, where start is before end, so the list
     * has at least one window.
     */
    private static @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> buildWindowRequests(
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull ZoneId timezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull OperationalMetricQueryRange queryRange) {
        List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = queryRange.startInclusive();
        while (bucketStart.isBefore(queryRange.endExclusive())) {
            Instant bucketEndExclusive = timeBucket.getBucketEndExclusive(bucketStart, timezone, weekStartDay);
            windows.add(new MiraLightLogsStorageReader.OperationalMetricWindowRequest(
                    DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(bucketEndExclusive.toEpochMilli())));
            bucketStart = bucketEndExclusive;
        }
        return windows;
    }

    /**
     * Turns a storage bucket-start string into the matching bucket end, using the same zone and
     * week start as the query so the end lines up with the window boundaries sent to storage.
     */
    private static @Nullable String formatBucketEndExclusive(
            @NonNull String bucketStart,
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull ZoneId timezone,
            @NonNull DayOfWeek weekStartDay) {
        Instant bucketStartInstant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(bucketStart, ZoneOffset.UTC);
        // An unparseable start gives a null end instead of an exception, so the row is still
        // returned; latestBucketEndExclusive then keeps any end the other source supplied.
        if (bucketStartInstant == null) {
            return null;
        }
        return DKUDateUtils.isoFormatUTC(
                timeBucket.getBucketEndExclusive(bucketStartInstant, timezone, weekStartDay).toEpochMilli());
    }

    /**
     * Only ONE_WEEK buckets depend on the week start day, so every other bucket type gets the same
     * value whatever week start the caller passed.
     */
    private static @NonNull String getPlatformMetricsWeekStartDayStorageValue(
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull DayOfWeek weekStartDay) {
        return timeBucket == OperationalMetricsTimeBucket.ONE_WEEK ? weekStartDay.name() : "";
    }

    /**
     * Public result row for listAgentRows. The interaction fields (including the token counts) are
     * null when no interaction row matched this bucket start, and the platform fields, throttles
     * and platformComputedAt are null when no platform row matched. bucketEndExclusive is null
     * only if neither source's start could be parsed.
     */
    public record OperationalMetricRow(
            @NonNull String bucketStart,
            @Nullable String bucketEndExclusive,
            @Nullable Long interactionQueriesCount,
            @Nullable Long interactionErrorsCount,
            @Nullable Long platformQueriesCount,
            @Nullable Long platformErrorsCount,
            @Nullable Long throttlesCount,
            @Nullable Long inputTokens,
            @Nullable Long outputTokens,
            @Nullable Long totalTokens,
            @Nullable Double interactionAvgLatencyMs,
            @Nullable Double interactionP95LatencyMs,
            @Nullable Double platformAvgLatencyMs,
            @Nullable Double platformP95LatencyMs,
            @Nullable String platformComputedAt) {
    }

    /**
     * sortName is handed to storage inside the dashboard filter rows.
     */
    public record HomeDashboardAgentRef(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String sortName) {
    }

    /**
     * Identifies an agent for getOperationalQueryTotals. The returned map key is infraName and
     * agentId joined by "::".
     */
    public record OperationalQueryTotalAgentRef(
            @NonNull String infraName,
            @NonNull String agentId) {
    }

    /**
     * Four independent lists; each can be empty while the others are not, depending on what
     * storage returns.
     */
    public record HomeDashboardOperationalMetricRows(
            @NonNull List<HomeDashboardDailyMetricRow> dailyRows,
            @NonNull List<HomeDashboardDailyMetricRow> previousDailyRows,
            @NonNull List<HomeDashboardTopAgentMetricRow> topAgentsByCalls,
            @NonNull List<HomeDashboardTopAgentMetricRow> topAgentsByTokens) {
        /**
         * Shared early-exit value used when there are no agents or no whole day fits one of the
         * ranges; each list is immutable.
         */
        private static HomeDashboardOperationalMetricRows empty() {
            return new HomeDashboardOperationalMetricRows(List.of(), List.of(), List.of(), List.of());
        }
    }

    public record HomeDashboardDailyMetricRow(
            @NonNull String bucketStart,
            @Nullable Long calls,
            @Nullable Long tokens) {
    }

    /**
     * value is a primitive and so always present, while previousValue may be null.
     */
    public record HomeDashboardTopAgentMetricRow(
            @NonNull String infraName,
            @NonNull String agentId,
            long value,
            @Nullable Long previousValue) {
    }

    /**
     * Half-open range whose bounds are both bucket boundaries in the zone used to build it.
     */
    private record OperationalMetricQueryRange(
            @NonNull Instant startInclusive,
            @NonNull Instant endExclusive) {}

    /**
     * Mutable accumulator for one bucket start, filled by at most the two reader passes in
     * listAgentRows and then frozen by build(). It is never shared outside a single call.
     */
    private static class OperationalMetricRowBuilder {
        private final String bucketStart;
        private @Nullable String bucketEndExclusive;
        private @Nullable Long interactionQueriesCount;
        private @Nullable Long interactionErrorsCount;
        private @Nullable Long platformQueriesCount;
        private @Nullable Long platformErrorsCount;
        private @Nullable Long throttlesCount;
        private @Nullable Long inputTokens;
        private @Nullable Long outputTokens;
        private @Nullable Long totalTokens;
        private @Nullable Double interactionAvgLatencyMs;
        private @Nullable Double interactionP95LatencyMs;
        private @Nullable Double platformAvgLatencyMs;
        private @Nullable Double platformP95LatencyMs;
        private @Nullable String platformComputedAt;

        private OperationalMetricRowBuilder(String bucketStart) {
            this.bucketStart = bucketStart;
        }

        /**
         * Overwrites every interaction field, so if storage returned two interaction rows with the
         * same bucket start, the later one wins. Platform fields are left untouched.
         */
        private void readInteraction(
                MiraLightLogsStorageReader.InteractionOperationalMetricSourceRow sourceRow,
                @Nullable String bucketEndExclusive) {
            this.bucketEndExclusive = latestBucketEndExclusive(this.bucketEndExclusive, bucketEndExclusive);
            this.interactionQueriesCount = sourceRow.interactionQueriesCount();
            this.interactionErrorsCount = sourceRow.interactionErrorsCount();
            this.inputTokens = sourceRow.inputTokens();
            this.outputTokens = sourceRow.outputTokens();
            this.totalTokens = sourceRow.totalTokens();
            this.interactionAvgLatencyMs = sourceRow.interactionAvgLatencyMs();
            this.interactionP95LatencyMs = sourceRow.interactionP95LatencyMs();
        }

        /**
         * Mirrors readInteraction for the platform fields: each call replaces the previous
         * platform values, and interaction fields are left as they are.
         */
        private void readPlatform(
                MiraPlatformOperationalMetricsStorageReader.PlatformOperationalMetricSourceRow sourceRow,
                @Nullable String bucketEndExclusive) {
            this.bucketEndExclusive = latestBucketEndExclusive(this.bucketEndExclusive, bucketEndExclusive);
            this.platformQueriesCount = sourceRow.platformQueriesCount();
            this.platformErrorsCount = sourceRow.platformErrorsCount();
            this.throttlesCount = sourceRow.throttlesCount();
            this.platformAvgLatencyMs = sourceRow.platformAvgLatencyMs();
            this.platformP95LatencyMs = sourceRow.platformP95LatencyMs();
            this.platformComputedAt = sourceRow.computedAt();
        }

        /**
         * Keeps whichever non-null end is greater; null on one side defers to the other. The
         * comparison is on the strings, not parsed instants, so it matches time order only while
         * both come from the same UTC formatter.
         */
        private @Nullable String latestBucketEndExclusive(
                @Nullable String currentValue, @Nullable String candidateValue) {
            if (currentValue == null) {
                return candidateValue;
            }
            if (candidateValue == null) {
                return currentValue;
            }
            return candidateValue.compareTo(currentValue) > 0 ? candidateValue : currentValue;
        }

        /**
         * Copies the accumulated values as they are, leaving fields null where no source row
         * supplied them.
         */
        private OperationalMetricRow build() {
            return new OperationalMetricRow(
                    bucketStart,
                    bucketEndExclusive,
                    interactionQueriesCount,
                    interactionErrorsCount,
                    platformQueriesCount,
                    platformErrorsCount,
                    throttlesCount,
                    inputTokens,
                    outputTokens,
                    totalTokens,
                    interactionAvgLatencyMs,
                    interactionP95LatencyMs,
                    platformAvgLatencyMs,
                    platformP95LatencyMs,
                    platformComputedAt);
        }
    }
}
