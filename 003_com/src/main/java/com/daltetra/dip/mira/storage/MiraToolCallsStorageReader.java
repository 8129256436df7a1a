/*
 * Reads tool-call records from the SQLite store for one infra and agent. It returns either the
 * sorted distinct tool references seen in a time range, or per-bucket metrics over windows the
 * caller supplies. Both methods open their own connection from the store and bind values by
 * position. Both compare begin_time as text against half-open ranges and skip rows whose
 * begin_time SQLite cannot read as a time. Metric rows come back one per distinct bucket start,
 * with totals and per-interaction, per-conversation and per-user averages.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraToolCallsStorageReader {
    /**
     * These aliases are shared by the SELECT in listMetricRows and the ResultSet reads, so a
     * rename only has to happen here.
     */
    private static final String BUCKET_START_ALIAS = "bucket_start";
    private static final String WINDOW_START_ALIAS = "window_start";
    private static final String WINDOW_END_ALIAS = "window_end";
    private static final String TOOL_CALLS_COUNT_ALIAS = "tool_calls_count";
    private static final String TOTAL_DURATION_MS_ALIAS = "total_duration_ms";
    private static final String TOTAL_COST_ALIAS = "total_cost";
    private static final String AVG_TOOL_CALLS_PER_INTERACTION_ALIAS = "avg_tool_calls_per_interaction";
    private static final String AVG_DURATION_MS_PER_INTERACTION_ALIAS = "avg_duration_ms_per_interaction";
    private static final String AVG_COST_PER_INTERACTION_ALIAS = "avg_cost_per_interaction";
    private static final String AVG_TOOL_CALLS_PER_CONVERSATION_ALIAS = "avg_tool_calls_per_conversation";
    private static final String AVG_DURATION_MS_PER_CONVERSATION_ALIAS = "avg_duration_ms_per_conversation";
    private static final String AVG_COST_PER_CONVERSATION_ALIAS = "avg_cost_per_conversation";
    private static final String AVG_TOOL_CALLS_PER_USER_ALIAS = "avg_tool_calls_per_user";
    private static final String AVG_DURATION_MS_PER_USER_ALIAS = "avg_duration_ms_per_user";
    private static final String AVG_COST_PER_USER_ALIAS = "avg_cost_per_user";

    private final MiraSQLiteStore miraSQLiteStore;

    @Autowired
    public MiraToolCallsStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
        this.miraSQLiteStore = miraSQLiteStore;
    }

    /**
     * Returns each distinct stored tool reference for the agent whose begin_time falls in
     * [rangeStartInclusive, rangeEndExclusive), parsed back into a JSON object. The bounds are
     * compared as strings, so they must use the same text format as the stored begin_time values.
     * Results are ordered by the serialized text, not by any field inside the object.
     */
    public @NonNull List<JsonObject> listToolRefs(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String rangeStartInclusive,
            @NonNull String rangeEndExclusive) throws Exception {
        // unixepoch(...) IS NOT NULL drops rows whose begin_time passes the text comparison but is
        // not a time SQLite can parse.
        String query = "SELECT DISTINCT " + MiraToolCallsTable.TOOL_REF
                + " FROM " + MiraToolCallsTable.NAME
                + " WHERE " + MiraToolCallsTable.INFRA_ID + " = ?"
                + " AND " + MiraToolCallsTable.AGENT_ID + " = ?"
                + " AND " + MiraToolCallsTable.BEGIN_TIME + " >= ?"
                + " AND " + MiraToolCallsTable.BEGIN_TIME + " < ?"
                + " AND unixepoch(" + MiraToolCallsTable.BEGIN_TIME + ") IS NOT NULL"
                + " ORDER BY " + MiraToolCallsTable.TOOL_REF + " ASC";
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            int i = 0;
            statement.setString(++i, infraName);
            statement.setString(++i, agentId);
            statement.setString(++i, rangeStartInclusive);
            statement.setString(++i, rangeEndExclusive);
            try (ResultSet rs = statement.executeQuery()) {
                List<JsonObject> toolRefs = new ArrayList<>();
                while (rs.next()) {
                    // tool_ref holds the JSON text written by MiraToolCallsTable.addInsertToBatch,
                    // and each value is parsed back into a JsonObject.
                    toolRefs.add(JSON.parse(rs.getString(MiraToolCallsTable.TOOL_REF), JsonObject.class));
                }
                return toolRefs;
            }
        }
    }

    /**
     * Computes one metrics row per distinct bucket start over the given windows, optionally
     * restricted to selectedToolRefs, where an empty list means all tools. unknownUsageId replaces
     * blank or missing conversation and user ids when counting distinct conversations and users.
     */
    public @NonNull List<ToolCallMetricSourceRow> listMetricRows(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull List<ToolCallMetricWindowRequest> windows,
            @NonNull String unknownUsageId,
            @NonNull List<JsonObject> selectedToolRefs) throws Exception {
        // With no windows there is nothing to group. Returning early also avoids building a VALUES
        // clause with no rows, which SQLite would reject.
        if (windows.isEmpty()) {
            return List.of();
        }

        // Each window adds one (bucket, start, end) triple to the tool_call_windows CTE; for
        // example, two windows give "(?, ?, ?), (?, ?, ?)" and six bound values.
        String valuesPlaceholders = IntStream.range(0, windows.size())
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));
        // Tool refs are matched against the stored JSON text, so the filter only hits rows whose
        // tool_ref was written in the same serialization that JSON.json produces when binding
        // below.
        String toolRefFilter = selectedToolRefs.isEmpty()
                ? ""
                : " AND tc." + MiraToolCallsTable.TOOL_REF + " IN (" +
                IntStream.range(0, selectedToolRefs.size()).mapToObj(ignored -> "?").collect(Collectors.joining(", ")) +
                ")";
        // tc.tool_ref is null on window rows the LEFT JOIN left unmatched, so this separates real
        // calls from empty buckets.
        String toolCallPresent = "tc." + MiraToolCallsTable.TOOL_REF + " IS NOT NULL";
        // Blank or null conversation ids fold into the single unknownUsageId value, and the CASE
        // stops unmatched window rows from adding that value. For example, ids 'a', '', null, 'a'
        // count as 2 conversations, while a window with no calls counts 0.
        String conversationDenominator =
                "COUNT(DISTINCT CASE WHEN " + toolCallPresent + " THEN "
                        + "COALESCE(NULLIF(TRIM(tc." + MiraToolCallsTable.CONVERSATION_ID + "), ''), ?) END)";
        // Users follow the same rule, so each denominator string carries exactly one
        // unknownUsageId placeholder.
        String userDenominator =
                "COUNT(DISTINCT CASE WHEN " + toolCallPresent + " THEN "
                        + "COALESCE(NULLIF(TRIM(tc." + MiraToolCallsTable.USER + "), ''), ?) END)";
        // The LEFT JOIN from the windows keeps a row for every bucket even with no matching calls:
        // its count is 0, its sums are NULL, and every average is NULL because each denominator is
        // 0. GROUP BY merges windows that share a bucketStart into one row. A call that falls in
        // overlapping windows of different buckets is counted in each.
        String query =
                "WITH tool_call_windows(bucket_start, window_start, window_end) AS ( VALUES "
                        + valuesPlaceholders + ") "
                        + "SELECT w.bucket_start AS " + BUCKET_START_ALIAS
                        + ", COUNT(tc." + MiraToolCallsTable.TOOL_REF + ") AS " + TOOL_CALLS_COUNT_ALIAS
                        + ", SUM(tc." + MiraToolCallsTable.DURATION_MS + ") AS " + TOTAL_DURATION_MS_ALIAS
                        + ", SUM(tc." + MiraToolCallsTable.COST + ") AS " + TOTAL_COST_ALIAS
                        + ", " + average("COUNT(tc." + MiraToolCallsTable.TOOL_REF + ")",
                                "COUNT(DISTINCT tc." + MiraToolCallsTable.INTERACTION_ID + ")",
                                AVG_TOOL_CALLS_PER_INTERACTION_ALIAS)
                        + ", " + average("SUM(tc." + MiraToolCallsTable.DURATION_MS + ")",
                                "COUNT(DISTINCT tc." + MiraToolCallsTable.INTERACTION_ID + ")",
                                AVG_DURATION_MS_PER_INTERACTION_ALIAS)
                        + ", " + average("SUM(tc." + MiraToolCallsTable.COST + ")",
                                "COUNT(DISTINCT tc." + MiraToolCallsTable.INTERACTION_ID + ")",
                                AVG_COST_PER_INTERACTION_ALIAS)
                        + ", " + average("COUNT(tc." + MiraToolCallsTable.TOOL_REF + ")", conversationDenominator,
                                AVG_TOOL_CALLS_PER_CONVERSATION_ALIAS)
                        + ", " + average("SUM(tc." + MiraToolCallsTable.DURATION_MS + ")", conversationDenominator,
                                AVG_DURATION_MS_PER_CONVERSATION_ALIAS)
                        + ", " + average("SUM(tc." + MiraToolCallsTable.COST + ")", conversationDenominator,
                                AVG_COST_PER_CONVERSATION_ALIAS)
                        + ", " + average("COUNT(tc." + MiraToolCallsTable.TOOL_REF + ")", userDenominator,
                                AVG_TOOL_CALLS_PER_USER_ALIAS)
                        + ", " + average("SUM(tc." + MiraToolCallsTable.DURATION_MS + ")", userDenominator,
                                AVG_DURATION_MS_PER_USER_ALIAS)
                        + ", " + average("SUM(tc." + MiraToolCallsTable.COST + ")", userDenominator,
                                AVG_COST_PER_USER_ALIAS)
                        + " FROM tool_call_windows w"
                        + " LEFT JOIN " + MiraToolCallsTable.NAME + " tc"
                        + " ON tc." + MiraToolCallsTable.INFRA_ID + " = ?"
                        + " AND tc." + MiraToolCallsTable.AGENT_ID + " = ?"
                        + " AND tc." + MiraToolCallsTable.BEGIN_TIME + " >= w.window_start"
                        + " AND tc." + MiraToolCallsTable.BEGIN_TIME + " < w.window_end"
                        + " AND unixepoch(tc." + MiraToolCallsTable.BEGIN_TIME + ") IS NOT NULL"
                        + toolRefFilter
                        + " GROUP BY w.bucket_start ORDER BY w.bucket_start ASC";

        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            // Binding follows the placeholder order in the SQL text: window triples in the CTE,
            // then the six denominator placeholders (three per-conversation and three per-user
            // averages), then infra and agent in the ON clause, then the tool-ref filter. Adding
            // or removing an average changes the number of unknownUsageId bindings needed.
            int i = 0;
            for (ToolCallMetricWindowRequest window : windows) {
                statement.setString(++i, window.bucketStart());
                statement.setString(++i, window.windowStartInclusive());
                statement.setString(++i, window.windowEndExclusive());
            }
            statement.setString(++i, unknownUsageId);
            statement.setString(++i, unknownUsageId);
            statement.setString(++i, unknownUsageId);
            statement.setString(++i, unknownUsageId);
            statement.setString(++i, unknownUsageId);
            statement.setString(++i, unknownUsageId);
            statement.setString(++i, infraName);
            statement.setString(++i, agentId);
            for (JsonObject selectedToolRef : selectedToolRefs) {
                statement.setString(++i, JSON.json(selectedToolRef));
            }
            try (ResultSet rs = statement.executeQuery()) {
                List<ToolCallMetricSourceRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new ToolCallMetricSourceRow(
                            rs.getString(BUCKET_START_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, TOOL_CALLS_COUNT_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, TOTAL_DURATION_MS_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, TOTAL_COST_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_TOOL_CALLS_PER_INTERACTION_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_DURATION_MS_PER_INTERACTION_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_COST_PER_INTERACTION_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_TOOL_CALLS_PER_CONVERSATION_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_DURATION_MS_PER_CONVERSATION_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_COST_PER_CONVERSATION_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_TOOL_CALLS_PER_USER_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_DURATION_MS_PER_USER_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, AVG_COST_PER_USER_ALIAS)));
                }
                return rows;
            }
        }
    }

    /**
     * Casting to REAL keeps integer counts from truncating, and NULLIF makes a zero denominator
     * yield NULL. For example, 5 calls over 2 interactions give 2.5, not 2.
     */
    private static String average(String numerator, String denominator, String alias) {
        return "CAST(" + numerator + " AS REAL) / NULLIF(" + denominator + ", 0) AS " + alias;
    }

    /**
     * One requested bucket: its label and the [start, end) range of begin_time text it covers.
     */
    public record ToolCallMetricWindowRequest(
            @NonNull String bucketStart,
            @NonNull String windowStartInclusive,
            @NonNull String windowEndExclusive) {
    }

    /**
     * One bucket's metrics as built by listMetricRows. toolCallsCount comes from COUNT, so it is 0
     * rather than null for an empty bucket. Totals and averages are null when there were no calls,
     * and a total is also null when every matched call lacks that value.
     */
    public record ToolCallMetricSourceRow(
            @NonNull String bucketStart,
            @Nullable Long toolCallsCount,
            @Nullable Long totalDurationMs,
            @Nullable Double totalCost,
            @Nullable Double avgToolCallsPerInteraction,
            @Nullable Double avgDurationMsPerInteraction,
            @Nullable Double avgCostPerInteraction,
            @Nullable Double avgToolCallsPerConversation,
            @Nullable Double avgDurationMsPerConversation,
            @Nullable Double avgCostPerConversation,
            @Nullable Double avgToolCallsPerUser,
            @Nullable Double avgDurationMsPerUser,
            @Nullable Double avgCostPerUser) {
    }
}
