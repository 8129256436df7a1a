/*
 * Runs read-only SQL over LIGHT_LOGS for one infra and agent, and each method opens and closes its
 * own connection from MiraSQLiteStore. getLatestBeginTime finds the newest begin_time in a
 * half-open instant range. The two list methods inline the caller's windows as a VALUES CTE and
 * join log rows whose begin_time lies in [windowStart, windowEnd). They return one result per
 * bucketStart in ascending order: listUsageRows gives distinct users and conversations, and
 * listInteractionOperationalRows gives query and failure counts, token sums and average and p95
 * duration. Parameters are bound by position, so each binding loop must follow the placeholder
 * order of its query.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraLightLogsStorageReader {
    /**
     * These aliases name both the CTE columns and the result columns, which are read back by name.
     */
    private static final String BUCKET_START_ALIAS = "bucket_start";
    private static final String WINDOW_START_ALIAS = "window_start";
    private static final String WINDOW_END_ALIAS = "window_end";
    private static final String ACTIVE_USERS_COUNT_ALIAS = "active_users_count";
    private static final String CONVERSATIONS_COUNT_ALIAS = "conversations_count";
    private static final String INTERACTION_QUERIES_COUNT_ALIAS = "interaction_queries_count";
    private static final String INTERACTION_ERRORS_COUNT_ALIAS = "interaction_errors_count";
    private static final String INPUT_TOKENS_ALIAS = "input_tokens";
    private static final String OUTPUT_TOKENS_ALIAS = "output_tokens";
    private static final String TOTAL_TOKENS_ALIAS = "total_tokens";
    private static final String INTERACTION_AVG_LATENCY_MS_ALIAS = "interaction_avg_latency_ms";
    private static final String INTERACTION_P95_LATENCY_MS_ALIAS = "interaction_p95_latency_ms";
    /**
     * MAX over the text column yields the latest time because begin_time is stored in one
     * canonical UTC format. With no matching rows the aggregate still returns one row, holding
     * NULL.
     */
    private static final String SELECT_MAX_BEGIN_TIME_FOR_RANGE =
            "SELECT MAX(begin_time) FROM " + MiraLightLogsTable.NAME + " "
                    + "WHERE " + MiraLightLogsTable.INFRA_ID + " = ? "
                    + "AND " + MiraLightLogsTable.AGENT_ID + " = ? "
                    + "AND " + MiraLightLogsTable.BEGIN_TIME + " >= ? "
                    + "AND " + MiraLightLogsTable.BEGIN_TIME + " < ?";

    /**
     * Per-row total: the stored total when present, otherwise input plus output with a missing
     * side counted as 0. The result is NULL only when all three are NULL. Example: total NULL,
     * input 120, output NULL gives 120.
     */
    private static final String EFFECTIVE_TOTAL_TOKENS =
            "COALESCE(" + MiraLightLogsTable.TOTAL_TOKENS + ", "
                    + "CASE WHEN " + MiraLightLogsTable.INPUT_TOKENS + " IS NULL "
                    + "AND " + MiraLightLogsTable.OUTPUT_TOKENS + " IS NULL THEN NULL "
                    + "ELSE COALESCE(" + MiraLightLogsTable.INPUT_TOKENS + ", 0) + COALESCE(" + MiraLightLogsTable.OUTPUT_TOKENS + ", 0) END)";

    /**
     * The window bounds are compared as text with stored begin_time values. bucketStart only
     * labels and groups the result; windows that share a bucketStart merge into one row.
     */
    public record UsageMetricWindowRequest(@NonNull String bucketStart,
                                           @NonNull String windowStartInclusive,
                                           @NonNull String windowEndExclusive) {}

    public record OperationalMetricWindowRequest(@NonNull String bucketStart,
                                                 @NonNull String windowStartInclusive,
                                                 @NonNull String windowEndExclusive) {}

    /**
     * A count is null when the infra's capabilities do not support that metric.
     */
    public record UsageMetricSourceRow(@NonNull String bucketStart,
                                       @Nullable Long activeUsersCount,
                                       @Nullable Long conversationsCount) {}

    /**
     * Rows exist only for buckets that matched at least one log. A token sum is null when no row
     * in the bucket had that value, and latency is null when no row had a duration.
     */
    public record InteractionOperationalMetricSourceRow(
            @NonNull String bucketStart,
            /** Number of light-log rows in the bucket regardless of status. */
            @Nullable Long interactionQueriesCount,
            /** Number of light-log rows in the bucket with status FAILED. */
            @Nullable Long interactionErrorsCount,
            @Nullable Long inputTokens,
            @Nullable Long outputTokens,
            @Nullable Long totalTokens,
            @Nullable Double interactionAvgLatencyMs,
            @Nullable Double interactionP95LatencyMs) {}

    private final MiraSQLiteStore miraSQLiteStore;

    @Autowired
    public MiraLightLogsStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
        this.miraSQLiteStore = miraSQLiteStore;
    }

    /**
     * The aggregate always yields a row, so the null return is reached only if none comes back.
     * For an empty range, the NULL MAX is passed to parseUtcForComparison.
     */
    public @Nullable Instant getLatestBeginTime(@NonNull String infraName,
                                                @NonNull String agentId,
                                                @NonNull Instant rangeStartInclusive,
                                                @NonNull Instant rangeEndExclusive) throws Exception {
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_MAX_BEGIN_TIME_FOR_RANGE)) {
            fillRangeQuery(statement, infraName, agentId, rangeStartInclusive, rangeEndExclusive);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return MiraSQLiteQueryUtils.parseUtcForComparison(rs.getString(1));
                }
                return null;
            }
        }
    }

    public @NonNull List<UsageMetricSourceRow> listUsageRows(@NonNull String infraName,
                                                             @NonNull String agentId,
                                                             @NonNull List<UsageMetricWindowRequest> windows,
                                                             @NonNull String unknownUsageId,
                                                             AbstractMiraInfra.@NonNull UsageMetricCapabilities capabilities)
            throws Exception {
        // SQLite needs at least one VALUES row, so an empty request returns early without a query.
        if (windows.isEmpty()) {
            return List.of();
        }

        // One placeholder triple per window; for example, two windows give "(?, ?, ?), (?, ?, ?)".
        String valuesPlaceholders = IntStream.range(0, windows.size())
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));

        // The LEFT JOIN keeps every window, so a bucket with no logs still returns a row, with
        // counts of 0 when supported. The unixepoch check drops stored begin_time text that SQLite
        // cannot read as a time.
        String query =
                "WITH usage_windows(" + BUCKET_START_ALIAS + ", " + WINDOW_START_ALIAS + ", " + WINDOW_END_ALIAS + ") AS ( VALUES "
                        + valuesPlaceholders
                        + ") SELECT "
                        + "w." + BUCKET_START_ALIAS + " AS " + BUCKET_START_ALIAS + ", "
                        + getUsageCountExpression(capabilities.activeUsers, MiraLightLogsTable.USER, ACTIVE_USERS_COUNT_ALIAS) + ", "
                        + getUsageCountExpression(capabilities.conversations, MiraLightLogsTable.CONVERSATION_ID, CONVERSATIONS_COUNT_ALIAS) + " "
                        + "FROM usage_windows w "
                        + "LEFT JOIN " + MiraLightLogsTable.NAME + " l "
                        + "ON l." + MiraLightLogsTable.INFRA_ID + " = ? "
                        + "AND l." + MiraLightLogsTable.AGENT_ID + " = ? "
                        + "AND l." + MiraLightLogsTable.BEGIN_TIME + " >= w." + WINDOW_START_ALIAS + " "
                        + "AND l." + MiraLightLogsTable.BEGIN_TIME + " < w." + WINDOW_END_ALIAS + " "
                        + "AND unixepoch(l." + MiraLightLogsTable.BEGIN_TIME + ") IS NOT NULL "
                        + "GROUP BY w." + BUCKET_START_ALIAS + " "
                        + "ORDER BY w." + BUCKET_START_ALIAS + " ASC";

        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            // Binding follows the order of the SQL text: window triples, then unknownUsageId for
            // each count expression in the SELECT, then infraName and agentId in the JOIN. With
            // two windows and both capabilities, parameters 1-6 are windows, 7-8 unknownUsageId, 9
            // infraName and 10 agentId.
            int i = 0;
            for (UsageMetricWindowRequest window : windows) {
                statement.setString(++i, window.bucketStart());
                statement.setString(++i, window.windowStartInclusive());
                statement.setString(++i, window.windowEndExclusive());
            }
            // Bound only when the matching expression was emitted; an unsupported metric has no
            // placeholder, so the indices shift down.
            if (capabilities.activeUsers) {
                statement.setString(++i, unknownUsageId);
            }
            if (capabilities.conversations) {
                statement.setString(++i, unknownUsageId);
            }
            statement.setString(++i, infraName);
            statement.setString(++i, agentId);

            try (ResultSet rs = statement.executeQuery()) {
                List<UsageMetricSourceRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new UsageMetricSourceRow(
                            rs.getString(BUCKET_START_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, ACTIVE_USERS_COUNT_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, CONVERSATIONS_COUNT_ALIAS)));
                }
                return rows;
            }
        }
    }

    /**
     * A NULL identity key marks a window with no matching log, which is not counted. A log with a
     * blank or NULL source value counts as the single unknownUsageId. Example: users "a", " ",
     * NULL, "a" give the distinct set {"a", unknown}, a count of 2.
     */
    private static String getUsageCountExpression(boolean supported, String sourceColumn, String alias) {
        if (!supported) {
            return "NULL AS " + alias;
        }
        return "COUNT(DISTINCT CASE WHEN l." + MiraLightLogsTable.LIGHT_LOG_IDENTITY_KEY
                + " IS NULL THEN NULL ELSE COALESCE(NULLIF(TRIM(l." + sourceColumn + "), ''), ?) END) AS " + alias;
    }

    /**
     * Unlike listUsageRows, this uses an INNER JOIN, so a bucket with no logs has no result row at
     * all.
     */
    public @NonNull List<InteractionOperationalMetricSourceRow> listInteractionOperationalRows(@NonNull String infraName,
                                                                                                @NonNull String agentId,
                                                                                                @NonNull List<OperationalMetricWindowRequest> windows)
            throws Exception {
        if (windows.isEmpty()) {
            return List.of();
        }

        // An empty window list was already rejected above, so this always yields at least one
        // triple.
        String valuesPlaceholders = IntStream.range(0, windows.size())
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));

        // Durations are ranked in ascending order with NULLs last (the IS NULL key sorts false
        // first), and duration_count counts only non-null durations. For p95 with 20 durations,
        // (20*95+99)/100 = 19, so the 19th smallest is used; 1 duration gives rank 1; 0 durations
        // give rank 0, which matches nothing, so p95 is NULL. A status counts as a failure after
        // trimming and upper-casing, so " failed " counts.
        String query =
                "WITH operational_windows(" + BUCKET_START_ALIAS + ", " + WINDOW_START_ALIAS + ", " + WINDOW_END_ALIAS + ") AS ( VALUES "
                        + valuesPlaceholders
                        + "), filtered_light_logs AS ( "
                        + "SELECT w." + BUCKET_START_ALIAS + " AS " + BUCKET_START_ALIAS + ", "
                        + "l." + MiraLightLogsTable.STATUS + ", "
                        + "l." + MiraLightLogsTable.INPUT_TOKENS + ", "
                        + "l." + MiraLightLogsTable.OUTPUT_TOKENS + ", "
                        + "l." + MiraLightLogsTable.TOTAL_TOKENS + ", "
                        + "l." + MiraLightLogsTable.DURATION_MS + " "
                        + "FROM operational_windows w "
                        + "INNER JOIN " + MiraLightLogsTable.NAME + " l "
                        + "ON l." + MiraLightLogsTable.INFRA_ID + " = ? "
                        + "AND l." + MiraLightLogsTable.AGENT_ID + " = ? "
                        + "AND l." + MiraLightLogsTable.BEGIN_TIME + " >= w." + WINDOW_START_ALIAS + " "
                        + "AND l." + MiraLightLogsTable.BEGIN_TIME + " < w." + WINDOW_END_ALIAS + " "
                        + "AND unixepoch(l." + MiraLightLogsTable.BEGIN_TIME + ") IS NOT NULL"
                        + "), ranked_light_logs AS ("
                        + " SELECT *,"
                        + " ROW_NUMBER() OVER (PARTITION BY " + BUCKET_START_ALIAS + " ORDER BY " + MiraLightLogsTable.DURATION_MS + " IS NULL, " + MiraLightLogsTable.DURATION_MS + ") AS duration_rank,"
                        + " COUNT(" + MiraLightLogsTable.DURATION_MS + ") OVER (PARTITION BY " + BUCKET_START_ALIAS + ") AS duration_count"
                        + " FROM filtered_light_logs"
                        + ") "
                        + "SELECT "
                        + BUCKET_START_ALIAS + ", "
                        + "COUNT(*) AS " + INTERACTION_QUERIES_COUNT_ALIAS + ", "
                        + "SUM(CASE WHEN UPPER(TRIM(" + MiraLightLogsTable.STATUS + ")) = 'FAILED' THEN 1 ELSE 0 END) AS " + INTERACTION_ERRORS_COUNT_ALIAS + ", "
                        + "SUM(" + MiraLightLogsTable.INPUT_TOKENS + ") AS " + INPUT_TOKENS_ALIAS + ", "
                        + "SUM(" + MiraLightLogsTable.OUTPUT_TOKENS + ") AS " + OUTPUT_TOKENS_ALIAS + ", "
                        + "SUM(" + EFFECTIVE_TOTAL_TOKENS + ") AS " + TOTAL_TOKENS_ALIAS + ", "
                        + "AVG(" + MiraLightLogsTable.DURATION_MS + ") AS " + INTERACTION_AVG_LATENCY_MS_ALIAS + ", "
                        // Nearest-rank p95: ceil(0.95 * duration_count), computed with
                        // integer arithmetic.
                        + "MAX(CASE WHEN duration_rank = CAST((duration_count * 95 + 99) / 100 AS INTEGER)"
                        + " THEN " + MiraLightLogsTable.DURATION_MS + " END) AS " + INTERACTION_P95_LATENCY_MS_ALIAS + " "
                        + "FROM ranked_light_logs "
                        + "GROUP BY " + BUCKET_START_ALIAS + " "
                        + "ORDER BY " + BUCKET_START_ALIAS + " ASC";

        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            // This query has only the window triples followed by infraName and agentId in the
            // JOIN.
            int i = 0;
            for (OperationalMetricWindowRequest window : windows) {
                statement.setString(++i, window.bucketStart());
                statement.setString(++i, window.windowStartInclusive());
                statement.setString(++i, window.windowEndExclusive());
            }
            statement.setString(++i, infraName);
            statement.setString(++i, agentId);

            try (ResultSet rs = statement.executeQuery()) {
                List<InteractionOperationalMetricSourceRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new InteractionOperationalMetricSourceRow(
                            rs.getString(BUCKET_START_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, INTERACTION_QUERIES_COUNT_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, INTERACTION_ERRORS_COUNT_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, INPUT_TOKENS_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, OUTPUT_TOKENS_ALIAS),
                            MiraSQLiteQueryUtils.getNullableLong(rs, TOTAL_TOKENS_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, INTERACTION_AVG_LATENCY_MS_ALIAS),
                            MiraSQLiteQueryUtils.getNullableDouble(rs, INTERACTION_P95_LATENCY_MS_ALIAS)));
                }
                return rows;
            }
        }
    }

    /**
     * Binds in the order of SELECT_MAX_BEGIN_TIME_FOR_RANGE. The instants are formatted like
     * stored begin_time so that the text comparisons match time order.
     */
    private static void fillRangeQuery(@NonNull PreparedStatement statement,
                                       @NonNull String infraName,
                                       @NonNull String agentId,
                                       @NonNull Instant rangeStartInclusive,
                                       @NonNull Instant rangeEndExclusive) throws SQLException {
        int i = 0;
        statement.setString(++i, infraName);
        statement.setString(++i, agentId);
        statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(rangeStartInclusive));
        statement.setString(++i, MiraSQLiteQueryUtils.formatUtcForComparison(rangeEndExclusive));
    }
}
