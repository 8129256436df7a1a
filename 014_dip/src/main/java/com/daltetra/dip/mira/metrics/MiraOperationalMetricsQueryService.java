package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.TimeBucket;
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
import java.util.Comparator;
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
        final @NonNull MiraLightLogsStorageReader lightLogsStorageReader,
        final @NonNull MiraPlatformOperationalMetricsStorageReader platformOperationalMetricsStorageReader,
        final @NonNull MiraHomeDashboardOperationalMetricsStorageReader homeDashboardOperationalMetricsStorageReader
    ) {
        this.lightLogsStorageReader = lightLogsStorageReader;
        this.platformOperationalMetricsStorageReader = platformOperationalMetricsStorageReader;
        this.homeDashboardOperationalMetricsStorageReader = homeDashboardOperationalMetricsStorageReader;
    }

    public @NonNull List<OperationalMetricRow> listAgentRows(
        final @NonNull String infraName,
        final @NonNull String agentId,
        final @NonNull TimeBucket timeBucket,
        final @NonNull String viewTimezone,
        final @NonNull String platformMetricsTimezone,
        final @NonNull DayOfWeek platformMetricsWeekStartDay,
        final @NonNull Instant bucketStartInclusive,
        final @NonNull Instant bucketEndExclusive
    ) throws Exception {
        final ZoneId viewZone = ZoneId.of(viewTimezone);
        final ZoneId platformMetricsZone = ZoneId.of(platformMetricsTimezone);
        final OperationalMetricQueryRange interactionQueryRange = buildQueryRange(
            timeBucket, viewZone, platformMetricsWeekStartDay, bucketStartInclusive, bucketEndExclusive
        );
        final OperationalMetricQueryRange platformQueryRange = buildQueryRange(
            timeBucket, platformMetricsZone, platformMetricsWeekStartDay, bucketStartInclusive, bucketEndExclusive
        );
        if (interactionQueryRange == null && platformQueryRange == null) {
            return List.of();
        }

        final Map<OperationalMetricBucketRange, OperationalMetricRowBuilder> rowsByBucketRange = new TreeMap<>(
            Comparator.comparing(OperationalMetricBucketRange::startInclusive)
                .thenComparing(
                    OperationalMetricBucketRange::endExclusive,
                    Comparator.nullsLast(Comparator.naturalOrder())
                )
        );

        if (interactionQueryRange != null) {
            final List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> interactionWindows =
                buildWindowRequests(timeBucket, viewZone, interactionQueryRange);
            final List<MiraLightLogsStorageReader.InteractionOperationalMetricSourceRow> interactionRows =
                this.lightLogsStorageReader.listInteractionOperationalRows(
                    infraName,
                    agentId,
                    interactionWindows
                );
            for (final MiraLightLogsStorageReader.InteractionOperationalMetricSourceRow sourceRow : interactionRows) {
                final String sourceBucketEndExclusive = formatBucketEndExclusive(sourceRow.bucketStart(), timeBucket, viewZone);
                final OperationalMetricBucketRange bucketRange = new OperationalMetricBucketRange(
                    sourceRow.bucketStart(),
                    sourceBucketEndExclusive
                );
                rowsByBucketRange.computeIfAbsent(
                    bucketRange,
                    OperationalMetricRowBuilder::new
                ).readInteraction(sourceRow);
            }
        }

        if (platformQueryRange != null) {
            final List<MiraPlatformOperationalMetricsStorageReader.PlatformOperationalMetricSourceRow> platformRows =
                this.platformOperationalMetricsStorageReader.listSourceRows(
                    infraName,
                    agentId,
                    timeBucket,
                    platformMetricsTimezone,
                    getPlatformMetricsWeekStartDayStorageValue(timeBucket, platformMetricsWeekStartDay),
                    platformQueryRange.startInclusive(),
                    platformQueryRange.endExclusive()
                );
            for (final MiraPlatformOperationalMetricsStorageReader.PlatformOperationalMetricSourceRow sourceRow : platformRows) {
                final String sourceBucketEndExclusive = formatBucketEndExclusive(
                    sourceRow.bucketStart(),
                    timeBucket,
                    platformMetricsZone
                );
                final OperationalMetricBucketRange bucketRange = new OperationalMetricBucketRange(
                    sourceRow.bucketStart(),
                    sourceBucketEndExclusive
                );
                rowsByBucketRange.computeIfAbsent(
                    bucketRange,
                    OperationalMetricRowBuilder::new
                ).readPlatform(sourceRow);
            }
        }

        return rowsByBucketRange.values().stream()
            .map(OperationalMetricRowBuilder::build)
            .toList();
    }

    public @NonNull HomeDashboardOperationalMetricRows getHomeDashboardRows(
        final @NonNull Collection<HomeDashboardAgentRef> agents,
        final @NonNull Instant currentDailyStartInclusive,
        final @NonNull Instant currentDailyEndExclusive,
        final @NonNull Instant previousDailyStartInclusive,
        final @NonNull Instant previousDailyEndExclusive,
        final @NonNull Instant currentTopStartInclusive,
        final @NonNull Instant currentTopEndExclusive,
        final @NonNull Instant previousTopStartInclusive,
        final @NonNull Instant previousTopEndExclusive,
        final @NonNull String platformMetricsTimezone,
        final @NonNull DayOfWeek platformMetricsWeekStartDay,
        final int topLimit
    ) throws Exception {
        if (agents.isEmpty()) {
            return HomeDashboardOperationalMetricRows.empty();
        }
        final ZoneId metricsTimezone = ZoneId.of(platformMetricsTimezone);
        final OperationalMetricQueryRange currentDailyQueryRange = buildQueryRange(
            TimeBucket.DAY,
            metricsTimezone,
            platformMetricsWeekStartDay,
            currentDailyStartInclusive,
            currentDailyEndExclusive
        );
        final OperationalMetricQueryRange previousDailyQueryRange = buildQueryRange(
            TimeBucket.DAY,
            metricsTimezone,
            platformMetricsWeekStartDay,
            previousDailyStartInclusive,
            previousDailyEndExclusive
        );
        final OperationalMetricQueryRange currentTopQueryRange = buildQueryRange(
            TimeBucket.DAY,
            metricsTimezone,
            platformMetricsWeekStartDay,
            currentTopStartInclusive,
            currentTopEndExclusive
        );
        final OperationalMetricQueryRange previousTopQueryRange = buildQueryRange(
            TimeBucket.DAY,
            metricsTimezone,
            platformMetricsWeekStartDay,
            previousTopStartInclusive,
            previousTopEndExclusive
        );
        if (currentDailyQueryRange == null
            || previousDailyQueryRange == null
            || currentTopQueryRange == null
            || previousTopQueryRange == null) {
            return HomeDashboardOperationalMetricRows.empty();
        }

        final MiraHomeDashboardOperationalMetricsStorageReader.HomeDashboardMetricSourceRows rows =
            this.homeDashboardOperationalMetricsStorageReader.getHomeDashboardMetricRows(
                agents.stream()
                    .map(agent -> new MiraHomeDashboardOperationalMetricsStorageReader.HomeDashboardAgentFilterRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.sortName()
                    ))
                    .toList(),
                buildWindowRequests(TimeBucket.DAY, metricsTimezone, currentDailyQueryRange),
                buildWindowRequests(TimeBucket.DAY, metricsTimezone, previousDailyQueryRange),
                buildWindowRequests(TimeBucket.DAY, metricsTimezone, currentTopQueryRange),
                buildWindowRequests(TimeBucket.DAY, metricsTimezone, previousTopQueryRange),
                platformMetricsTimezone,
                getPlatformMetricsWeekStartDayStorageValue(TimeBucket.DAY, platformMetricsWeekStartDay),
                topLimit
            );
        return new HomeDashboardOperationalMetricRows(
            rows.dailyRows().stream()
                .map(row -> new HomeDashboardDailyMetricRow(
                    row.bucketStart(),
                    row.calls(),
                    row.tokens()
                ))
                .toList(),
            rows.previousDailyRows().stream()
                .map(row -> new HomeDashboardDailyMetricRow(
                    row.bucketStart(),
                    row.calls(),
                    row.tokens()
                ))
                .toList(),
            rows.topAgentsByCalls().stream()
                .map(row -> new HomeDashboardTopAgentMetricRow(
                    row.infraName(),
                    row.agentId(),
                    row.value(),
                    row.previousValue()
                ))
                .toList(),
            rows.topAgentsByTokens().stream()
                .map(row -> new HomeDashboardTopAgentMetricRow(
                    row.infraName(),
                    row.agentId(),
                    row.value(),
                    row.previousValue()
                ))
                .toList()
        );
    }

    public @NonNull Map<String, Long> getOperationalQueryTotals(
        final @NonNull Collection<OperationalQueryTotalAgentRef> agents,
        final @NonNull Instant startInclusive,
        final @NonNull Instant endExclusive,
        final @NonNull String platformMetricsTimezone,
        final @NonNull DayOfWeek platformMetricsWeekStartDay
    ) throws Exception {
        if (agents.isEmpty()) {
            return Map.of();
        }
        final ZoneId metricsTimezone = ZoneId.of(platformMetricsTimezone);
        final OperationalMetricQueryRange queryRange = buildQueryRange(
            TimeBucket.DAY,
            metricsTimezone,
            platformMetricsWeekStartDay,
            startInclusive,
            endExclusive
        );
        if (queryRange == null) {
            return Map.of();
        }
        final Map<String, Long> totalsByStorageKey = this.homeDashboardOperationalMetricsStorageReader.getOperationalQueryTotals(
            agents.stream()
                .map(agent -> new MiraHomeDashboardOperationalMetricsStorageReader.HomeDashboardAgentFilterRow(
                    agent.infraName(),
                    agent.agentId(),
                    agent.agentId()
                ))
                .toList(),
            buildWindowRequests(TimeBucket.DAY, metricsTimezone, queryRange),
            platformMetricsTimezone,
            getPlatformMetricsWeekStartDayStorageValue(TimeBucket.DAY, platformMetricsWeekStartDay)
        );
        final Map<String, Long> totalsByAgentKey = new TreeMap<>();
        for (final OperationalQueryTotalAgentRef agent : agents) {
            // Storage keys join infra name and agent id with a NUL separator
            final Long total = totalsByStorageKey.get(agent.infraName() + '\u0000' + agent.agentId());
            if (total != null) {
                totalsByAgentKey.put(agent.infraName() + "::" + agent.agentId(), total);
            }
        }
        return totalsByAgentKey;
    }

    private static @Nullable OperationalMetricQueryRange buildQueryRange(
        final @NonNull TimeBucket timeBucket,
        final @NonNull ZoneId timezone,
        final @NonNull DayOfWeek weekStartDay,
        final @NonNull Instant bucketStartInclusive,
        final @NonNull Instant bucketEndExclusive
    ) {
        final Instant startInclusive = timeBucket.firstBucketStartOnOrAfter(
            bucketStartInclusive,
            timezone,
            weekStartDay
        );
        if (!startInclusive.isBefore(bucketEndExclusive)) {
            return null;
        }
        return new OperationalMetricQueryRange(startInclusive, bucketEndExclusive);
    }

    private static @NonNull List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> buildWindowRequests(
        final @NonNull TimeBucket timeBucket,
        final @NonNull ZoneId timezone,
        final @NonNull OperationalMetricQueryRange queryRange
    ) {
        final List<MiraLightLogsStorageReader.OperationalMetricWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = queryRange.startInclusive();
        while (bucketStart.isBefore(queryRange.endExclusive())) {
            final Instant bucketEnd = timeBucket.getBucketEndExclusive(bucketStart, timezone);
            windows.add(
                new MiraLightLogsStorageReader.OperationalMetricWindowRequest(
                    DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(bucketEnd.toEpochMilli())
                )
            );
            bucketStart = bucketEnd;
        }
        return windows;
    }

    private static @Nullable String formatBucketEndExclusive(
        final @NonNull String bucketStart,
        final @NonNull TimeBucket timeBucket,
        final @NonNull ZoneId timezone
    ) {
        final Instant bucketStartInstant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(bucketStart, ZoneOffset.UTC);
        if (bucketStartInstant == null) {
            return null;
        }
        return DKUDateUtils.isoFormatUTC(
            timeBucket.getBucketEndExclusive(bucketStartInstant, timezone).toEpochMilli()
        );
    }

    private static @NonNull String getPlatformMetricsWeekStartDayStorageValue(
        final @NonNull TimeBucket timeBucket,
        final @NonNull DayOfWeek weekStartDay
    ) {
        return timeBucket == TimeBucket.WEEK ? weekStartDay.name() : "";
    }

    private record OperationalMetricQueryRange(
        @NonNull Instant startInclusive,
        @NonNull Instant endExclusive
    ) {}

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
        @Nullable String platformComputedAt,
        @Nullable Long interactionLatencySampleCount,
        @Nullable Long inputTokensSampleCount,
        @Nullable Long outputTokensSampleCount,
        @Nullable Long totalTokensSampleCount,
        @Nullable Long platformLatencySampleCount
    ) {}

    public record HomeDashboardAgentRef(
        @NonNull String infraName,
        @NonNull String agentId,
        @NonNull String sortName
    ) {}

    public record OperationalQueryTotalAgentRef(
        @NonNull String infraName,
        @NonNull String agentId
    ) {}

    public record HomeDashboardOperationalMetricRows(
        @NonNull List<HomeDashboardDailyMetricRow> dailyRows,
        @NonNull List<HomeDashboardDailyMetricRow> previousDailyRows,
        @NonNull List<HomeDashboardTopAgentMetricRow> topAgentsByCalls,
        @NonNull List<HomeDashboardTopAgentMetricRow> topAgentsByTokens
    ) {
        private static HomeDashboardOperationalMetricRows empty() {
            return new HomeDashboardOperationalMetricRows(List.of(), List.of(), List.of(), List.of());
        }
    }

    public record HomeDashboardDailyMetricRow(
        @NonNull String bucketStart,
        @Nullable Long calls,
        @Nullable Long tokens
    ) {}

    public record HomeDashboardTopAgentMetricRow(
        @NonNull String infraName,
        @NonNull String agentId,
        long value,
        @Nullable Long previousValue
    ) {}

    private record OperationalMetricBucketRange(
        @NonNull String startInclusive,
        @Nullable String endExclusive
    ) {}

    private static class OperationalMetricRowBuilder {
        private final OperationalMetricBucketRange bucketRange;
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
        private @Nullable Long interactionLatencySampleCount;
        private @Nullable Long inputTokensSampleCount;
        private @Nullable Long outputTokensSampleCount;
        private @Nullable Long totalTokensSampleCount;
        private @Nullable Long platformLatencySampleCount;

        private OperationalMetricRowBuilder(final OperationalMetricBucketRange bucketRange) {
            this.bucketRange = bucketRange;
        }

        private void readInteraction(final MiraLightLogsStorageReader.InteractionOperationalMetricSourceRow sourceRow) {
            this.interactionQueriesCount = sourceRow.interactionQueriesCount();
            this.interactionErrorsCount = sourceRow.interactionErrorsCount();
            this.inputTokens = sourceRow.inputTokens();
            this.outputTokens = sourceRow.outputTokens();
            this.totalTokens = sourceRow.totalTokens();
            this.interactionAvgLatencyMs = sourceRow.interactionAvgLatencyMs();
            this.interactionP95LatencyMs = sourceRow.interactionP95LatencyMs();
            this.interactionLatencySampleCount = sourceRow.latencySampleCount();
            this.inputTokensSampleCount = sourceRow.inputTokensSampleCount();
            this.outputTokensSampleCount = sourceRow.outputTokensSampleCount();
            this.totalTokensSampleCount = sourceRow.totalTokensSampleCount();
        }

        private void readPlatform(final MiraPlatformOperationalMetricsStorageReader.PlatformOperationalMetricSourceRow sourceRow) {
            this.platformQueriesCount = sourceRow.platformQueriesCount();
            this.platformErrorsCount = sourceRow.platformErrorsCount();
            this.throttlesCount = sourceRow.throttlesCount();
            this.platformAvgLatencyMs = sourceRow.platformAvgLatencyMs();
            this.platformP95LatencyMs = sourceRow.platformP95LatencyMs();
            this.platformComputedAt = sourceRow.computedAt();
            this.platformLatencySampleCount = sourceRow.platformLatencySampleCount();
        }

        private OperationalMetricRow build() {
            return new OperationalMetricRow(
                this.bucketRange.startInclusive(),
                this.bucketRange.endExclusive(),
                this.interactionQueriesCount,
                this.interactionErrorsCount,
                this.platformQueriesCount,
                this.platformErrorsCount,
                this.throttlesCount,
                this.inputTokens,
                this.outputTokens,
                this.totalTokens,
                this.interactionAvgLatencyMs,
                this.interactionP95LatencyMs,
                this.platformAvgLatencyMs,
                this.platformP95LatencyMs,
                this.platformComputedAt,
                this.interactionLatencySampleCount,
                this.inputTokensSampleCount,
                this.outputTokensSampleCount,
                this.totalTokensSampleCount,
                this.platformLatencySampleCount
            );
        }
    }
}
