/*
 * Lists active-user and conversation counts for one agent per calendar bucket of the viewer's
 * timezone. listAgentRows builds consecutive bucket windows and returns an empty list without
 * querying when none fit. Otherwise it sends the windows, a placeholder id and the infra's
 * capabilities to the light-logs reader and wraps each returned row with the infra name, agent id
 * and bucket type. Unlike the tool-call service, no bucket cap applies here.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.MiraLightLogsStorageReader;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraUsageMetricsQueryService {
    /**
     * Same literal as the placeholder id used by the tool-call metrics service.
     */
    private static final String UNKNOWN_ID = "__dku_unknown_usage_id__";

    private final MiraLightLogsStorageReader lightLogsStorageReader;

    @Autowired
    public MiraUsageMetricsQueryService(@NonNull MiraLightLogsStorageReader lightLogsStorageReader) {
        this.lightLogsStorageReader = lightLogsStorageReader;
    }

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
        // No bucket starts before the requested end, so the reader is skipped entirely.
        if (windows.isEmpty()) {
            return List.of();
        }
        List<MiraLightLogsStorageReader.UsageMetricSourceRow> sourceRows = lightLogsStorageReader.listUsageRows(
                infraName, agentId, windows, UNKNOWN_ID, capabilities);
        // Bucket start and end come from the reader's row, not from the requested windows, so they
        // are whatever the reader returns for each window.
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

    /**
     * Starts at the first bucket boundary on or after the requested start and adds windows while
     * the current start is before the requested end. The last window therefore ends past
     * bucketEndExclusive when the end is not on a boundary. The loop has no count limit, so long
     * ranges with small buckets give many windows.
     */
    private static @NonNull List<MiraLightLogsStorageReader.UsageMetricWindowRequest> buildQueryWindows(
            TimeBucket timeBucket,
            Instant bucketStartInclusive,
            Instant bucketEndExclusive,
            ZoneId viewTimezone,
            DayOfWeek weekStartDay) {
        List<MiraLightLogsStorageReader.UsageMetricWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = timeBucket.firstBucketStartOnOrAfter(
                bucketStartInclusive,
                viewTimezone,
                weekStartDay);
        while (bucketStart.isBefore(bucketEndExclusive)) {
            Instant bucketEnd = timeBucket.getBucketEndExclusive(bucketStart, viewTimezone);
            // Both bounds use the SQLite comparison formatter, so each window is matched as text
            // against stored timestamps.
            windows.add(new MiraLightLogsStorageReader.UsageMetricWindowRequest(
                    MiraSQLiteQueryUtils.formatUtcForComparison(bucketStart),
                    MiraSQLiteQueryUtils.formatUtcForComparison(bucketEnd)));
            bucketStart = bucketEnd;
        }
        return windows;
    }
}
