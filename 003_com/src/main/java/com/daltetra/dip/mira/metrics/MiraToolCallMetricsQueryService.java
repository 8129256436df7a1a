/*
 * Answers an agent's tool-call metrics query for a time range. The range is widened to whole
 * calendar buckets in the viewer's timezone and split into one window per bucket. The windows and
 * the selected tool references go to the storage reader, which also supplies the tool references
 * seen over the widened range. Each returned source row is copied into a public row record and
 * given the end of its bucket, looked up by its UTC-formatted start. Nothing is kept between
 * calls.
 */
package com.daltetra.dip.mira.metrics;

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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraToolCallMetricsQueryService {
    /**
     * Caps how many buckets one query may span: buildQueryRange allows exactly this many and
     * throws IllegalArgumentException when a range would need more, for example 251 hourly
     * buckets.
     */
    static final int MAX_BUCKET_COUNT = 250;
    /**
     * Upper bound on selected tool references, checked before any storage call is made.
     */
    static final int MAX_SELECTED_TOOL_REFS = 200;
    /**
     * Fixed marker string passed with every metric-row query to the storage reader; the usage
     * service passes the same literal.
     */
    private static final String UNKNOWN_USAGE_ID = "__dku_unknown_usage_id__";

    private final MiraToolCallsStorageReader toolCallsStorageReader;

    @Autowired
    public MiraToolCallMetricsQueryService(@NonNull MiraToolCallsStorageReader toolCallsStorageReader) {
        this.toolCallsStorageReader = toolCallsStorageReader;
    }

    /**
     * Throws IllegalArgumentException on an empty or reversed range, more than 200 references, or
     * a null reference. Returns an empty result without touching storage when no bucket boundary
     * falls in [start, end). Otherwise rows keep the order the reader returns them in.
     */
    public @NonNull ToolCallMetricsQueryResult getAgentMetrics(@NonNull String infraName,
                                                              @NonNull String agentId,
                                                              @NonNull OperationalMetricsTimeBucket timeBucket,
                                                              @NonNull ZoneId viewTimezone,
                                                              @NonNull DayOfWeek weekStartDay,
                                                              @NonNull Instant bucketStartInclusive,
                                                              @NonNull Instant bucketEndExclusive,
                                                              @NonNull List<JsonObject> selectedToolRefs) throws Exception {
        Preconditions.checkArgument(bucketStartInclusive.isBefore(bucketEndExclusive), "Tool-call metric range start must be before its end");
        Preconditions.checkArgument(selectedToolRefs.size() <= MAX_SELECTED_TOOL_REFS, "At most %s tool references can be selected", MAX_SELECTED_TOOL_REFS);
        Preconditions.checkArgument(selectedToolRefs.stream().allMatch(ref -> ref != null), "Selected tool references must not contain null");

        var queryRange = buildQueryRange(timeBucket, viewTimezone, weekStartDay, bucketStartInclusive, bucketEndExclusive);
        if (queryRange == null) {
            return new ToolCallMetricsQueryResult(List.of(), List.of());
        }

        var windows = buildWindowRequests(timeBucket, viewTimezone, weekStartDay, queryRange);
        var rangeStart = formatUtc(queryRange.startInclusive());
        var rangeEnd = formatUtc(queryRange.endExclusive());
        // Queries the widened range boundaries, not the requested ones, and is not filtered by
        // selectedToolRefs.
        var availableToolRefs = toolCallsStorageReader.listToolRefs(infraName, agentId, rangeStart, rangeEnd);
        var sourceRows = toolCallsStorageReader.listMetricRows(infraName, agentId, windows, UNKNOWN_USAGE_ID, selectedToolRefs);
        // Maps each formatted bucket start to its formatted end. Window starts strictly increase,
        // so keys never collide. A source row whose bucketStart string equals none of these keys
        // gets a null end.
        var bucketEnds = new LinkedHashMap<String, String>();
        for (var window : windows) {
            bucketEnds.put(window.bucketStart(), window.windowEndExclusive());
        }
        var rows = sourceRows.stream()
                .map(sourceRow -> toMetricRow(sourceRow, bucketEnds.get(sourceRow.bucketStart())))
                .toList();
        return new ToolCallMetricsQueryResult(availableToolRefs, rows);
    }

    // Expands the range to whole buckets; returns null when no bucket starts inside it.
    private static @Nullable QueryRange buildQueryRange(@NonNull OperationalMetricsTimeBucket timeBucket,
                                                        @NonNull ZoneId timezone,
                                                        @NonNull DayOfWeek weekStartDay,
                                                        @NonNull Instant bucketStartInclusive,
                                                        @NonNull Instant bucketEndExclusive) {
        // Example with ONE_DAY in UTC: a start at 10:30 on day D moves to D+1 00:00. If the
        // requested end is D+1 12:00, that start is before it, and the loop below widens the end
        // to D+2 00:00, giving one bucket. An end of D+1 00:00 instead returns null.
        var startInclusive = firstBucketStartOnOrAfter(timeBucket, timezone, weekStartDay, bucketStartInclusive);
        if (!startInclusive.isBefore(bucketEndExclusive)) {
            return null;
        }

        var endExclusive = timeBucket.getBucketEndExclusive(startInclusive, timezone, weekStartDay);
        var bucketCount = 1;
        while (endExclusive.isBefore(bucketEndExclusive)) {
            // Checked before each extra bucket is added, so at most MAX_BUCKET_COUNT buckets pass.
            // This count equals the number of windows buildWindowRequests later produces.
            Preconditions.checkArgument(bucketCount < MAX_BUCKET_COUNT, "Tool-call metric queries support at most %s buckets", MAX_BUCKET_COUNT);
            endExclusive = timeBucket.getBucketEndExclusive(endExclusive, timezone, weekStartDay);
            bucketCount++;
        }

        return new QueryRange(startInclusive, endExclusive);
    }

    private static @NonNull Instant firstBucketStartOnOrAfter(@NonNull OperationalMetricsTimeBucket timeBucket,
                                                              @NonNull ZoneId timezone,
                                                              @NonNull DayOfWeek weekStartDay,
                                                              @NonNull Instant timestamp) {
        // A timestamp already on a boundary is kept; any other moves to the next bucket's start,
        // so a partial leading bucket is dropped rather than widened backwards.
        var truncated = timeBucket.truncateToBucketStart(timestamp, timezone, weekStartDay);
        return truncated.equals(timestamp) ? truncated : timeBucket.getBucketEndExclusive(truncated, timezone, weekStartDay);
    }

    private static @NonNull List<MiraToolCallsStorageReader.ToolCallMetricWindowRequest>
    buildWindowRequests(@NonNull OperationalMetricsTimeBucket timeBucket,
                        @NonNull ZoneId timezone,
                        @NonNull DayOfWeek weekStartDay,
                        @NonNull QueryRange queryRange) {
        var windows = new ArrayList<MiraToolCallsStorageReader.ToolCallMetricWindowRequest>();
        var bucketStart = queryRange.startInclusive();
        // Walks the same boundaries as buildQueryRange, giving contiguous, non-overlapping
        // windows, one per bucket.
        while (bucketStart.isBefore(queryRange.endExclusive())) {
            var bucketEnd = timeBucket.getBucketEndExclusive(bucketStart, timezone, weekStartDay);
            var formattedBucketStart = formatUtc(bucketStart);
            // The formatted bucket start fills both of the first two fields, so each window covers
            // exactly its own bucket.
            windows.add(new MiraToolCallsStorageReader.ToolCallMetricWindowRequest(
                    formattedBucketStart,
                    formattedBucketStart,
                    formatUtc(bucketEnd)
            ));
            bucketStart = bucketEnd;
        }
        return windows;
    }

    /**
     * Copies the source fields one for one; only the bucket end comes from outside the source row,
     * and it may be null.
     */
    private static @NonNull ToolCallMetricRow toMetricRow(MiraToolCallsStorageReader.@NonNull ToolCallMetricSourceRow sourceRow,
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
                sourceRow.avgCostPerUser()
        );
    }

    /**
     * Millisecond-precision UTC ISO string. These strings serve both as storage bounds and as the
     * keys that match source rows to bucket ends, so both sides need this same formatter.
     */
    private static String formatUtc(Instant timestamp) {
        return DKUDateUtils.isoFormatUTC(timestamp.toEpochMilli());
    }

    private record QueryRange(@NonNull Instant startInclusive, @NonNull Instant endExclusive) {
    }

    /**
     * availableToolRefs and rows come from separate reader calls and are not cross-checked.
     */
    public record ToolCallMetricsQueryResult(@NonNull List<JsonObject> availableToolRefs, @NonNull List<ToolCallMetricRow> rows) {
    }

    /**
     * bucketEndExclusive is null when the row's start matched no requested window. The metric
     * fields are nullable exactly as copied from the source row.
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
            @Nullable Double averageCostPerUser
    ) {
    }
}
