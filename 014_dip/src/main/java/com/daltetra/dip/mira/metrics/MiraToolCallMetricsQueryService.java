/*
 * Answers tool-call metric queries for one agent over a time range split into calendar buckets of
 * the viewer's timezone. getAgentMetrics validates its inputs and snaps the range to whole buckets
 * through buildQueryRange, which also enforces the bucket cap. It then cuts that range into one
 * window request per bucket and asks the storage reader for the tool references seen in the
 * snapped range and for aggregated rows per window. Each returned row is joined back to its window
 * end by the formatted bucket start string, so the reader's rows must carry exactly the start
 * string that was sent.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.storage.MiraToolCallsStorageReader;
import com.daltetra.dip.utils.DKUDateUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraToolCallMetricsQueryService {
    /**
     * Upper bound on buckets per query, enforced while buildQueryRange extends the range: counting
     * starts at 1 and another bucket is added only while the count is below 250, so a range
     * needing a 251st bucket fails with IllegalArgumentException.
     */
    static final int MAX_BUCKET_COUNT = 250;
    /**
     * Upper bound on the size of the selectedToolRefs list, checked before any storage call.
     */
    static final int MAX_SELECTED_TOOL_REFS = 200;
    /**
     * Placeholder id handed to the storage reader with the windows; the usage-metrics service
     * passes the same literal to its reader.
     */
    private static final String UNKNOWN_USAGE_ID = "__dku_unknown_usage_id__";

    private final MiraToolCallsStorageReader toolCallsStorageReader;

    @Autowired
    public MiraToolCallMetricsQueryService(@NonNull MiraToolCallsStorageReader toolCallsStorageReader) {
        this.toolCallsStorageReader = toolCallsStorageReader;
    }

    public @NonNull ToolCallMetricsQueryResult getAgentMetrics(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull TimeBucket timeBucket,
            @NonNull ZoneId viewTimezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull Instant bucketStartInclusive,
            @NonNull Instant bucketEndExclusive,
            @NonNull List<JsonObject> selectedToolRefs) throws Exception {
        // All three checks throw IllegalArgumentException before storage is touched, so invalid
        // requests never reach the reader.
        Preconditions.checkArgument(bucketStartInclusive.isBefore(bucketEndExclusive),
                "Tool-call metric range start must be before its end");
        Preconditions.checkArgument(selectedToolRefs.size() <= MAX_SELECTED_TOOL_REFS,
                "At most %s tool references can be selected", MAX_SELECTED_TOOL_REFS);
        Preconditions.checkArgument(selectedToolRefs.stream().allMatch(Objects::nonNull),
                "Selected tool references must not contain null");
        // A null range means no bucket starts inside the request. For example, with daily buckets
        // and a request from 10:00 to 18:00 on one day, the next bucket start is after the end, so
        // an empty result is returned without a storage call.
        QueryRange queryRange = buildQueryRange(timeBucket, viewTimezone, weekStartDay,
                bucketStartInclusive, bucketEndExclusive);
        if (queryRange == null) {
            return new ToolCallMetricsQueryResult(List.of(), List.of());
        }
        // Windows come from the snapped range, not the raw inputs, so their boundaries line up
        // with the buckets.
        List<MiraToolCallsStorageReader.ToolCallMetricWindowRequest> windows = buildWindowRequests(timeBucket,
                viewTimezone, queryRange);
        // The snapped end can lie past bucketEndExclusive because the last bucket is always
        // completed, so tool refs are listed over that wider span.
        String rangeStart = formatUtc(queryRange.startInclusive());
        String rangeEnd = formatUtc(queryRange.endExclusive());
        List<JsonObject> availableToolRefs = toolCallsStorageReader.listToolRefs(infraName, agentId,
                rangeStart, rangeEnd);
        List<MiraToolCallsStorageReader.ToolCallMetricSourceRow> sourceRows = toolCallsStorageReader.listMetricRows(
                infraName, agentId, windows, UNKNOWN_USAGE_ID, selectedToolRefs);
        // Maps each window's formatted start to its formatted end, in window order. A source row
        // whose start matches no key gets a null end, which ToolCallMetricRow allows.
        Map<String, String> bucketEnds = new LinkedHashMap<>();
        for (MiraToolCallsStorageReader.ToolCallMetricWindowRequest window : windows) {
            bucketEnds.put(window.bucketStart(), window.windowEndExclusive());
        }
        List<ToolCallMetricRow> rows = sourceRows.stream()
                .map(sourceRow -> toMetricRow(sourceRow, bucketEnds.get(sourceRow.bucketStart())))
                .toList();
        return new ToolCallMetricsQueryResult(availableToolRefs, rows);
    }

    /**
     * Snaps the start forward to a bucket boundary and extends the end one whole bucket at a time
     * until it reaches or passes the requested end. Hourly example: 09:30 to 12:15 gives start
     * 10:00, then ends 11:00, 12:00 and 13:00, so the range is [10:00, 13:00) with three buckets.
     */
    private static @Nullable QueryRange buildQueryRange(
            @NonNull TimeBucket timeBucket,
            @NonNull ZoneId timezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull Instant bucketStartInclusive,
            @NonNull Instant bucketEndExclusive) {
        Instant startInclusive = timeBucket.firstBucketStartOnOrAfter(bucketStartInclusive, timezone, weekStartDay);
        if (!startInclusive.isBefore(bucketEndExclusive)) {
            return null;
        }
        Instant endExclusive = timeBucket.getBucketEndExclusive(startInclusive, timezone);
        int bucketCount = 1;
        while (endExclusive.isBefore(bucketEndExclusive)) {
            // The check runs before each extension, so the exception is thrown as soon as the
            // 251st bucket would be needed, not after the walk ends.
            Preconditions.checkArgument(bucketCount < MAX_BUCKET_COUNT,
                    "Tool-call metric queries support at most %s buckets", MAX_BUCKET_COUNT);
            endExclusive = timeBucket.getBucketEndExclusive(endExclusive, timezone);
            bucketCount++;
        }
        return new QueryRange(startInclusive, endExclusive);
    }

    /**
     * Walks the snapped range one bucket at a time, feeding each bucket's end back in as the next
     * start. The same formatted start fills the first two fields of every request.
     */
    private static @NonNull List<MiraToolCallsStorageReader.ToolCallMetricWindowRequest> buildWindowRequests(
            @NonNull TimeBucket timeBucket,
            @NonNull ZoneId timezone,
            @NonNull QueryRange queryRange) {
        List<MiraToolCallsStorageReader.ToolCallMetricWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = queryRange.startInclusive();
        while (bucketStart.isBefore(queryRange.endExclusive())) {
            Instant bucketEnd = timeBucket.getBucketEndExclusive(bucketStart, timezone);
            String formattedBucketStart = formatUtc(bucketStart);
            windows.add(new MiraToolCallsStorageReader.ToolCallMetricWindowRequest(
                    formattedBucketStart,
                    formattedBucketStart,
                    formatUtc(bucketEnd)));
            bucketStart = bucketEnd;
        }
        return windows;
    }

    /**
     * Copies the reader's fields into the public row by position; the reader's avg names become
     * average names, and the argument order must match the ToolCallMetricRow components.
     */
    private static @NonNull ToolCallMetricRow toMetricRow(
            MiraToolCallsStorageReader.@NonNull ToolCallMetricSourceRow sourceRow,
            @Nullable String bucketEndExclusive) {
        return new ToolCallMetricRow(
                sourceRow.bucketStart(),
                bucketEndExclusive,
                sourceRow.toolCallsCount(),
                sourceRow.totalDurationMs(),
                sourceRow.totalCost(),
                sourceRow.avgToolCallsPerInteraction(),
                sourceRow.avgDurationMsPerInteraction(),
                sourceRow.avgCostPerInteraction(),
                sourceRow.avgToolCallsPerConversation(),
                sourceRow.avgDurationMsPerConversation(),
                sourceRow.avgCostPerConversation(),
                sourceRow.avgToolCallsPerUser(),
                sourceRow.avgDurationMsPerUser(),
                sourceRow.avgCostPerUser());
    }

    /**
     * Goes through epoch milliseconds, so any sub-millisecond part of the instant is dropped
     * before formatting.
     */
    private static String formatUtc(Instant timestamp) {
        return DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    private record QueryRange(@NonNull Instant startInclusive, @NonNull Instant endExclusive) {
    }

    public record ToolCallMetricsQueryResult(
            @NonNull List<JsonObject> availableToolRefs,
            @NonNull List<ToolCallMetricRow> rows) {
    }

    /**
     * Every metric may be null, and bucketEndExclusive is null when a row's start matched no
     * requested window.
     */
    public record ToolCallMetricRow(
            @NonNull String bucketStart,
            @Nullable String bucketEndExclusive,
            @Nullable Long toolCallsCount,
            @Nullable Long totalDurationMs,
            @Nullable Double totalCost,
            @Nullable Double averageToolCallsPerInteraction,
            @Nullable Double averageTotalDurationMsPerInteraction,
            @Nullable Double averageCostPerInteraction,
            @Nullable Double averageToolCallsPerConversation,
            @Nullable Double averageTotalDurationMsPerConversation,
            @Nullable Double averageCostPerConversation,
            @Nullable Double averageToolCallsPerUser,
            @Nullable Double averageTotalDurationMsPerUser,
            @Nullable Double averageCostPerUser) {
    }
}
