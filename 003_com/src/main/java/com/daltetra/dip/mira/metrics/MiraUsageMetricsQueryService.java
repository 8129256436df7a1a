/*
 * Builds per-day usage queries for an agent. Every display day in the viewer's timezone whose
 * local midnight falls inside the requested range becomes one bucket. Each bucket gets a window
 * that is either the day itself or a rolling 7- or 30-day span ending with it. The windows are
 * formatted as UTC strings and sent in one call to the light-logs storage reader. Each returned
 * source row becomes one output row tagged with the infra, the agent and the bucket kind. A second
 * listAgentRows overload takes a TimeBucket and a week start day and hands window building to a
 * five-argument buildQueryWindows.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.utils.DKUDateUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.mira.TimeBucket;
import java.time.DayOfWeek;

@Service
public class MiraUsageMetricsQueryService {
    /**
     * Length in display days of a WEEK window. A WEEK bucket still starts on every day, so
     * consecutive windows overlap by six days.
     */
    private static final int WEEK_WINDOW_DAYS = 7;
    /**
     * Fixed 30-day span for MONTH buckets, independent of calendar month lengths.
     */
    private static final int MONTH_WINDOW_DAYS = 30;
    /**
     * Same marker literal the tool-call service sends to its reader; passed unchanged to
     * listUsageRows.
     */
    private static final String UNKNOWN_ID = "__dku_unknown_usage_id__";

    private final MiraLightLogsStorageReader lightLogsStorageReader;

    @Autowired
    public MiraUsageMetricsQueryService(@NonNull MiraLightLogsStorageReader lightLogsStorageReader) {
        this.lightLogsStorageReader = lightLogsStorageReader;
    }

    /**
     * Returns an empty list without a storage call when no display day starts in [start, end).
     * Output rows follow the reader's order, one per source row, with infraName stored in the
     * infraId field. Unlike the tool-call service, there is no cap on the number of days.
     */
    public @NonNull List<MiraUsageMetricsRow> listAgentRows(@NonNull String infraName,
                                                            @NonNull String agentId,
                                                            @NonNull UsageMetricsBucket bucket,
                                                            @NonNull Instant bucketStartInclusive,
                                                            @NonNull Instant bucketEndExclusive,
                                                            AbstractMiraInfra.@NonNull UsageMetricCapabilities capabilities,
                                                            @NonNull ZoneId viewTimezone) throws Exception {
        var windows = buildQueryWindows(bucket, bucketStartInclusive, bucketEndExclusive, viewTimezone);
        if (windows.isEmpty()) {
            return List.of();
        }

        // Each window becomes a request of three UTC strings: bucket start, window start and
        // window end, in that order.
        var sourceWindows = new ArrayList<MiraLightLogsStorageReader.UsageMetricWindowRequest>();
        for (var window : windows) {
            sourceWindows.add(new MiraLightLogsStorageReader.UsageMetricWindowRequest(
                    formatUtcForComparison(window.bucketStart),
                    formatUtcForComparison(window.windowStartInclusive),
                    formatUtcForComparison(window.windowEndExclusive)
            ));
        }

        var sourceRows = lightLogsStorageReader.listUsageRows(infraName, agentId, sourceWindows, UNKNOWN_ID, capabilities);
        var rows = new ArrayList<MiraUsageMetricsRow>();
        for (var sourceRow : sourceRows) {
            rows.add(new MiraUsageMetricsRow(
                    infraName,
                    agentId,
                    bucket,
                    sourceRow.bucketStart(),
                    sourceRow.activeUsersCount(),
                    sourceRow.conversationsCount()
            ));
        }
        return rows;
    }

    // One window per display day whose start lies within the requested range.
    private static @NonNull List<UsageMetricsWindow> buildQueryWindows(@NonNull UsageMetricsBucket bucket,
                                                                       @NonNull Instant bucketStartInclusive,
                                                                       @NonNull Instant bucketEndExclusive,
                                                                       @NonNull ZoneId viewTimezone) {
        var windows = new ArrayList<UsageMetricsWindow>();
        // Example in UTC: a start at 10:30 on day D with an end of D+2 00:00 yields only bucket
        // D+1. An end of D+2 00:01 yields both D+1 and D+2.
        var bucketStart = firstDisplayDayStartOnOrAfter(bucketStartInclusive, viewTimezone);
        while (bucketStart.isBefore(bucketEndExclusive)) {
            windows.add(buildWindow(bucket, bucketStart, viewTimezone));
            bucketStart = nextDisplayDayStart(bucketStart, viewTimezone);
        }
        return windows;
    }

    private static @NonNull Instant firstDisplayDayStartOnOrAfter(@NonNull Instant timestamp,
                                                                  @NonNull ZoneId viewTimezone) {
        var truncated = truncateToDisplayDayStart(timestamp, viewTimezone);
        // A timestamp exactly at local midnight is its own first day; otherwise the partial day is
        // skipped.
        if (truncated.equals(timestamp)) {
            return truncated;
        }
        return nextDisplayDayStart(truncated, viewTimezone);
    }

    private static @NonNull UsageMetricsWindow buildWindow(@NonNull UsageMetricsBucket bucket,
                                                           @NonNull Instant bucketStart,
                                                           @NonNull ZoneId viewTimezone) {
        // Switch expression over the enum with no default, so adding a UsageMetricsBucket constant
        // fails compilation here until it is handled.
        return switch (bucket) {
            case DAY -> new UsageMetricsWindow(
                    bucketStart,
                    bucketStart,
                    nextDisplayDayStart(bucketStart, viewTimezone)
            );
            case WEEK -> buildRollingDayWindow(bucketStart, WEEK_WINDOW_DAYS, viewTimezone);
            case MONTH -> buildRollingDayWindow(bucketStart, MONTH_WINDOW_DAYS, viewTimezone);
        };
    }

    // Covers the windowDays display days ending with the bucket's own day.
    private static @NonNull UsageMetricsWindow buildRollingDayWindow(@NonNull Instant bucketStart,
                                                                     int windowDays,
                                                                     @NonNull ZoneId viewTimezone) {
        // Example with windowDays 7 and bucket day D: the start is D-6 00:00 and the end is D+1
        // 00:00, seven local days. Stepping by LocalDate keeps each boundary at local midnight
        // across DST changes, where the span can differ from seven times 24 hours.
        var windowStartInclusive = bucketStart.atZone(viewTimezone)
                .toLocalDate()
                .minusDays(windowDays - 1L)
                .atStartOfDay(viewTimezone)
                .toInstant();
        var windowEndExclusive = nextDisplayDayStart(bucketStart, viewTimezone);
        return new UsageMetricsWindow(bucketStart, windowStartInclusive, windowEndExclusive);
    }

    private static @NonNull Instant nextDisplayDayStart(@NonNull Instant displayDayStart,
                                                        @NonNull ZoneId viewTimezone) {
        // Goes through LocalDate rather than adding 24 hours. On a DST change day the next start
        // is therefore 23 or 25 hours later and stays at local midnight.
        return displayDayStart.atZone(viewTimezone)
                .toLocalDate()
                .plusDays(1)
                .atStartOfDay(viewTimezone)
                .toInstant();
    }

    private static @NonNull Instant truncateToDisplayDayStart(@NonNull Instant timestamp,
                                                              @NonNull ZoneId viewTimezone) {
        // Local midnight of the timestamp's date in the view timezone. Where a DST gap skips
        // midnight, atStartOfDay picks the earliest valid time of that day.
        return timestamp.atZone(viewTimezone).toLocalDate().atStartOfDay(viewTimezone).toInstant();
    }

    /**
     * Millisecond UTC ISO string, the same format the tool-call service uses for its bounds.
     */
    private static @NonNull String formatUtcForComparison(@NonNull Instant timestamp) {
        return DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    /**
     * bucketStart labels the row, while the window bounds select the data. For WEEK and MONTH the
     * window starts days before the bucket.
     */
    private record UsageMetricsWindow(
            @NonNull Instant bucketStart,
            @NonNull Instant windowStartInclusive,
            @NonNull Instant windowEndExclusive
    ) {
    }

    /**
     * In this overload the window requests come back already formatted for storage. Each row also
     * carries the bucketEndExclusive reported by the reader rather than one computed here.
     */
    public @NonNull List<MiraMetricsDatamodel.MiraUsageMetricsRow> listAgentRows(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull TimeBucket timeBucket,
            @NonNull Instant bucketStartInclusive,
            @NonNull Instant bucketEndExclusive,
            AbstractMiraInfra.@NonNull UsageMetricCapabilities capabilities,
            @NonNull ZoneId viewTimezone,
            @NonNull DayOfWeek weekStartDay) throws Exception {
        List<MiraLightLogsStorageReader.UsageMetricWindowRequest> windows = buildQueryWindows(
                timeBucket,
                bucketStartInclusive,
                bucketEndExclusive,
                viewTimezone,
                weekStartDay);
        if (windows.isEmpty()) {
            return List.of();
        }
        List<MiraLightLogsStorageReader.UsageMetricSourceRow> sourceRows = lightLogsStorageReader.listUsageRows(
                infraName, agentId, windows, UNKNOWN_ID, capabilities);
        List<MiraMetricsDatamodel.MiraUsageMetricsRow> rows = new ArrayList<>();
        for (MiraLightLogsStorageReader.UsageMetricSourceRow sourceRow : sourceRows) {
            rows.add(new MiraMetricsDatamodel.MiraUsageMetricsRow(
                    infraName,
                    agentId,
                    timeBucket,
                    sourceRow.bucketStart(),
                    sourceRow.bucketEndExclusive(),
                    sourceRow.activeUsersCount(),
                    sourceRow.conversationsCount()));
        }
        return rows;
    }
}
