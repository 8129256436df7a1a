package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.collect.Range;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reader for Mira Light Logs stored in the MIRA SQLite database.
 */
@Service
public class MiraLightLogsStorageReader {

    /**
     * The SQL result column for bucket start.
     */
    private static final String BUCKET_START_ALIAS = "bucket_start";

    /**
     * The operational metric SQL result column for window start.
     */
    private static final String WINDOW_START_ALIAS = "window_start";

    /**
     * The SQL result column for window end.
     */
    private static final String WINDOW_END_ALIAS = "window_end";

    /**
     * The usage metric SQL result column for active users.
     */
    private static final String ACTIVE_USERS_COUNT_ALIAS = "active_users_count";

    /**
     * The usage metric SQL result column for conversations.
     */
    private static final String CONVERSATIONS_COUNT_ALIAS = "conversations_count";

    /**
     * The operational metric SQL result column for interaction count.
     */
    private static final String INTERACTION_QUERIES_COUNT_ALIAS = "interaction_queries_count";

    /**
     * The operational metric SQL result column for interaction errors.
     */
    private static final String INTERACTION_ERRORS_COUNT_ALIAS = "interaction_errors_count";

    /**
     * The operational metric SQL result column for input tokens.
     */
    private static final String INPUT_TOKENS_ALIAS = "input_tokens";

    /**
     * The operational metric SQL result column for output tokens.
     */
    private static final String OUTPUT_TOKENS_ALIAS = "output_tokens";

    /**
     * The operational metric SQL result column for total tokens.
     */
    private static final String TOTAL_TOKENS_ALIAS = "total_tokens";

    /**
     * The operational metric SQL result column for interaction average latency.
     */
    private static final String INTERACTION_AVG_LATENCY_MS_ALIAS = "interaction_avg_latency_ms";

    /**
     * The operational metric SQL result column for interaction p95 latency.
     */
    private static final String INTERACTION_P95_LATENCY_MS_ALIAS = "interaction_p95_latency_ms";

    /**
     * SQL used to inspect the latest normalised light-log time in a partition range.
     */
    private static final String SELECT_MAX_BEGIN_TIME_FOR_RANGE =
        "SELECT MAX(begin_time) FROM LIGHT_LOGS WHERE infra_id = ? AND agent_id = ? AND begin_time >= ? AND begin_time < ?";

    /**
     * Total tokens, falling back to input + output when the total is missing (NULL when both are missing).
     */
    static final String EFFECTIVE_TOTAL_TOKENS =
        "COALESCE(total_tokens, CASE WHEN input_tokens IS NULL AND output_tokens IS NULL THEN NULL ELSE COALESCE(input_tokens, 0) + COALESCE(output_tokens, 0) END)";

    /**
     * Storage access to MIRA SQLite store.
     */
    private final MiraSQLiteStore miraSQLiteStore;

    @Autowired
    public MiraLightLogsStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
        this.miraSQLiteStore = miraSQLiteStore;
    }

    /**
     * Get the latest normalised light-log begin time stored for a partition, if any.
     *
     * @param infraName an existing infra name
     * @param agentId an agent identifier
     * @param rangeStartInclusive inclusive UTC range start
     * @param rangeEndExclusive exclusive UTC range end
     * @return latest stored begin time or null
     */
    public @Nullable Instant getLatestBeginTime(@NonNull String infraName,
                                                @NonNull String agentId,
                                                @NonNull Instant rangeStartInclusive,
                                                @NonNull Instant rangeEndExclusive) throws Exception {
        // Open one SQLite connection for the standard range query
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_MAX_BEGIN_TIME_FOR_RANGE)) {
                // Bind infra, agent and normalised UTC range bounds in SQL order
                fillRangeQuery(statement, infraName, agentId, rangeStartInclusive, rangeEndExclusive);
                // Read the only scalar row returned by MAX(begin_time) or NULL
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        // MAX without GROUP BY returns one row even for an empty range, holding
                        // NULL. An empty range therefore reaches this line with a NULL string
                        // rather than falling through to the final return.
                        return MiraSQLiteQueryUtils.parseUtcForComparison(rs.getString(1));
                    }
                }
            }
            return null;
        }
    }

    /**
     * Compute p95 for an interaction metric over a valid light-log range.
     *
     * @param infraName an existing infra name
     * @param agentId an agent identifier
     * @param metricId one of the performance interaction metrics
     * @param startInclusive inclusive UTC range start
     * @param endExclusive exclusive UTC range end
     * @return p95 result or null when the range has no valid sample
     */
    public MiraMetricsDatamodel.@Nullable MiraMetricAggregationResult computeInteractionP95(String infraName, String agentId, String metricId, Instant startInclusive, Instant endExclusive) throws Exception {
        // isInterrupted does not clear the flag, so it stays set for the caller. The check runs
        // before any connection is opened.
        if(Thread.currentThread().isInterrupted()){
            throw new InterruptedException();
        }
        // Map the interaction metric to one SQL value expression
        String valueExpression = interactionValueExpression(metricId);
        // The p95 is the value at descending rank floor(n / 20) + 1 among n samples, which is the
        // ceil(0.95 * n)-th smallest value. For 100 samples that is rank 6 from the top, the 95th
        // smallest. For 19 samples or fewer it is the maximum. Under SQLite ordering, NULL, text
        // and infinite values fall outside the BETWEEN bounds, so only finite numbers are kept.
        // WHERE runs before the window functions, so sample_count counts only kept values. The
        // unixepoch check drops rows whose begin_time does not parse as a time. An empty range
        // yields no row.
        String query = """
            WITH samples AS (
                SELECT %s AS value, %s AS source_timestamp
                FROM %s
                WHERE %s = ? AND %s = ? AND %s >= ? AND %s < ?
                  AND unixepoch(%s) IS NOT NULL
            ), ranked AS (
                SELECT value,
                       ROW_NUMBER() OVER (ORDER BY value DESC) AS rank,
                       COUNT(*) OVER () AS sample_count,
                       MAX(source_timestamp) OVER () AS latest_source_timestamp
                FROM samples
                WHERE value BETWEEN -1.7976931348623157e308 AND 1.7976931348623157e308
            )
            SELECT value, sample_count, latest_source_timestamp FROM ranked WHERE rank = sample_count / 20 + 1
            """.formatted(valueExpression, "begin_time", "LIGHT_LOGS", "infra_id", "agent_id", "begin_time", "begin_time", "begin_time");
        // Open one SQLite connection for the interaction p95 query
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection()) {
            // Ask SQLite to spill temporary ranking structures to files instead of memory
            SQLUtils.safeExec(connection, "PRAGMA temp_store = FILE");
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                // Bind infra, agent and range bounds in SQL order
                fillRangeQuery(statement, infraName, agentId, startInclusive, endExclusive);
                // Ask the shared reader to execute the query and parse the optional result row
                return MiraSQLiteQueryUtils.readP95(statement);
            }
        }
    }

    /**
     * Return ranges containing at least one valid value for one interaction metric source.
     *
     * @param infraName an existing infra name
     * @param agentId an agent identifier
     * @param metricId an interaction metric identifier
     * @param ranges candidate ranges
     * @return ranges that contain source values
     */
    public Set<Range<Instant>> listInteractionRangesWithSamples(String infraName, String agentId, String metricId, Collection<Range<Instant>> ranges) throws Exception {
        if(Thread.currentThread().isInterrupted()){
            throw new InterruptedException();
        }
        // Define a query returning a row only when a range has at least one valid source value
        String query = """
            SELECT 1 FROM %s
            WHERE %s = ? AND %s = ? AND %s >= ? AND %s < ?
              AND unixepoch(%s) IS NOT NULL
              AND (%s) BETWEEN -1.7976931348623157e308 AND 1.7976931348623157e308
            LIMIT 1
            """.formatted("LIGHT_LOGS", "infra_id", "agent_id", "begin_time", "begin_time", "begin_time", interactionValueExpression(metricId));
        // Ranges with samples, in the order of the candidate ranges
        Set<Range<Instant>> available = new LinkedHashSet<>();
        // Reuse one prepared statement for every candidate range
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            // Test each candidate range for at least one valid source value
            for (Range<Instant> range : ranges) {
                // Checked before each range, so cancellation takes effect between queries. Each
                // range is used as [lowerEndpoint, upperEndpoint) whatever its bound types. A
                // range missing either endpoint makes Guava throw IllegalStateException.
                if (Thread.currentThread().isInterrupted()) { throw new InterruptedException(); }
                // Bind infra, agent and range bounds in SQL order
                fillRangeQuery(statement, infraName, agentId, range.lowerEndpoint(), range.upperEndpoint());
                try (ResultSet rs = statement.executeQuery()) {
                    // Keep the range only when one row satisfies every comparison
                    if (rs.next()) {
                        // A duplicate candidate range is kept once, at its first position.
                        available.add(range);
                    }
                }
            }
        }
        return available;
    }

    /**
     * Return the existing interaction columns used as metric sources.
     *
     * @param metricId one canonical interaction metric identifier
     * @return a trusted static SQL expression
     */
    private static String interactionValueExpression(String metricId) {
        // The returned text is spliced into SQL by formatted(), so each case must map to a fixed
        // expression and metricId itself must never be returned. The average and p95 latency ids
        // read the same column. A null metricId makes the switch throw NullPointerException.
        return switch (metricId) {
            case "performance.interaction_latency_ms.avg", "performance.interaction_latency_ms.percentile.95" -> "duration_ms";
            case "consumption.tokens.input" -> "input_tokens";
            case "consumption.tokens.output" -> "output_tokens";
            // With total NULL, input 10 and output NULL this yields 10. With all three NULL it
            // yields NULL, so the row is not a sample.
            case "consumption.tokens.total" -> EFFECTIVE_TOTAL_TOKENS;
            // An unknown id fails here, before either caller opens a connection.
            default -> throw new IllegalArgumentException("No interaction source values for metric " + metricId);
        };
    }

    /**
     * Compute the usage counts exposed by one infra adapter for a usage bucket.
     *
     * @param infraName one Daltetra infra name
     * @param agentId one usage scope agent identifier
     * @param windows usage buckets to compute
     * @param unknownUsageId value used when an infra cannot identify a user
     * @param capabilities usage metric semantics implemented by the infra
     * @return one source row per input bucket
     */
    public @NonNull List<UsageMetricSourceRow> listUsageRows(@NonNull String infraName, @NonNull String agentId, @NonNull List<UsageMetricWindowRequest> windows, @NonNull String unknownUsageId, AbstractMiraInfra.@NonNull UsageMetricCapabilities capabilities) throws Exception {
        // No usage query is needed when the task contains no usage bucket
        if (windows.isEmpty()) {
            return List.of();
        }
        // Reference every input bucket in one SQL row by using placeholders only
        String valuesPlaceholders = IntStream.range(0, windows.size())
            .mapToObj(ignored -> "(?, ?)")
            .collect(Collectors.joining(", "));
        // Join all usage windows with the light logs
        String query = "WITH usage_windows(bucket_start, window_end) AS ( VALUES " + valuesPlaceholders + ") "
            // Keep one result row per bucket even when no log falls inside it
            + "SELECT w.bucket_start AS " + BUCKET_START_ALIAS + ", w.window_end AS " + WINDOW_END_ALIAS + ", "
            // Count active users only when the infra implementation defines a user identity mapping
            + getUsageCountExpression(capabilities.activeUsers, "user", ACTIVE_USERS_COUNT_ALIAS) + ", "
            // Count conversations independently from active users
            + getUsageCountExpression(capabilities.conversations, "conversation_id", CONVERSATIONS_COUNT_ALIAS) + " "
            // Use a left join, so empty usage buckets are still returned
            + "FROM usage_windows w LEFT JOIN LIGHT_LOGS l ON l.infra_id = ? AND l.agent_id = ? "
            // Match only log rows in the right-open interval owned by the current bucket
            + "AND l.begin_time >= w.bucket_start AND l.begin_time < w.window_end AND unixepoch(l.begin_time) IS NOT NULL "
            // Force one result row per input bucket, even when a bucket has no matching interaction
            + "GROUP BY w.bucket_start, w.window_end ORDER BY w.bucket_start ASC";
        // Open one SQLite connection for the usage query
        try (SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
             // The VALUES clause holds the bounds of every usage bucket
             PreparedStatement statement = connection.prepareStatement(query)) {
            // Start from zero and increment before binding each placeholder
            int i = 0;
            // Bind each UTC bucket bound exactly once in VALUES clause
            for (UsageMetricWindowRequest window : windows) {
                // JDBC indices start at 1, so each index is incremented before use, following the
                // "(?, ?)" order of each VALUES tuple. Bucket bounds are bound as strings and
                // compared with begin_time, so they must use the same text format as the stored
                // times. Otherwise the range tests and ORDER BY will not follow time order.
                i = i+1;
                // Set the SQL value in the PreparedStatement.
                statement.setString(i, window.bucketStart());
                i = i+1;
                statement.setString(i, window.bucketEndExclusive());
            }
            // Fill the identifier only when active users appear in the SQL query
            if (capabilities.activeUsers) {
                // The active-users expression puts its one placeholder in the SELECT list, after
                // the VALUES clause and before the join predicate. It is therefore bound here, and
                // only when that expression is emitted; the conversation expression has none. With
                // two windows and active users supported, indices 1 to 4 are the window bounds, 5
                // this value, 6 the infra and 7 the agent. A bucket with no matching log reaches
                // the count with a NULL interaction_id, and the CASE keeps that NULL. An empty
                // bucket therefore counts 0 users instead of 1 for this value, and log rows
                // without an interaction_id are not counted either.
                i = i+1;
                // Map an absent user to one stable identifier, so null users still count as one active user
                statement.setString(i, unknownUsageId);
            }
            // Identify the infra in the join predicate
            i = i+1;
            statement.setString(i, infraName);
            // Identify the agent in the join predicate
            i = i+1;
            statement.setString(i, agentId);
            // Read one usage row per prepared bucket
            try (ResultSet rs = statement.executeQuery()) {
                // Preserve SQL result order (ascending bucket start)
                List<UsageMetricSourceRow> rows = new ArrayList<>();
                // Move the result cursor from one usage bucket to the next one
                while (rs.next()) {
                    // Store aliases produced for each prepared input bucket
                    rows.add(new UsageMetricSourceRow(rs.getString(BUCKET_START_ALIAS), rs.getString(WINDOW_END_ALIAS), MiraSQLiteQueryUtils.getNullableLong(rs, ACTIVE_USERS_COUNT_ALIAS), MiraSQLiteQueryUtils.getNullableLong(rs, CONVERSATIONS_COUNT_ALIAS)));
                }
                // The LEFT JOIN returns one row per distinct (bucket start, end) pair, ascending
                // by bucket start. Duplicate pairs collapse into one row, which is the only case
                // where the list is shorter than windows.
                return rows;
            }
        }
    }

    /**
     * Return one SQL expression that counts one usage dimension, or NULL for an unsupported metric capability.
     * @param supported whether the infra defines this usage metric capability
     * @param sourceColumn the column used as usage identity
     * @param alias the SQL result column used to read the count back in Java
     * @return a trusted SQL expression stored in the usage count column
     */
    private static String getUsageCountExpression(boolean supported, String sourceColumn, String alias) {
        // Unsupported metrics yield NULL rather than zero
        if (!supported) { return "NULL AS " + alias; }
        // Conversations use only the explicit conversation identifier exposed by light logs
        if (sourceColumn.equals("conversation_id")) { return "COUNT(DISTINCT NULLIF(TRIM(l." + sourceColumn + "), '')) AS " + alias; }
        // Other usage metrics replace a missing identifier of an interaction with a bound placeholder value
        return "COUNT(DISTINCT CASE WHEN l.interaction_id IS NULL THEN NULL ELSE COALESCE(NULLIF(TRIM(l." + sourceColumn + "), ''), ?) END) AS " + alias;
    }

    // Compute interaction/token/latency facts for a set of windows in one SQL round-trip
    public @NonNull List<InteractionOperationalMetricSourceRow> listInteractionOperationalRows(@NonNull String infraName, @NonNull String agentId, @NonNull List<OperationalMetricWindowRequest> windows) throws Exception {
        // No query is needed without windows
        if(windows.isEmpty()){return List.of();}
        // One (bucket_start, window_start, window_end) tuple per window
        String valuesPlaceholders = IntStream.range(0, windows.size())
            .mapToObj(ignored -> "(?, ?, ?)")
            .collect(Collectors.joining(", "));
        // Each log row is tagged with the bucket_start of every window whose [window_start,
        // window_end) holds its begin_time. Ranking and aggregates then group by bucket_start
        // alone, so windows sharing a bucket_start are merged and overlapping windows count a row
        // more than once. The INNER JOIN gives no row for a window without logs. Durations rank
        // ascending with NULLs last, so ranks 1 to duration_count are the non-NULL samples. The
        // p95 picks rank (count * 95 + 99) / 100, which is ceil(0.95 * count). With 20 samples
        // that is rank 19 and with 1 sample rank 1. With 0 samples it is rank 0, which matches no
        // row, so the p95 is NULL. This is the same sample the descending rank in
        // computeInteractionP95 selects.
        String query = "WITH operational_windows(bucket_start, window_start, window_end) AS ( VALUES " + valuesPlaceholders + "), "
            + "filtered_light_logs AS ( SELECT " + "w.bucket_start AS " + BUCKET_START_ALIAS + ", "
            + "l.status, "
            + "l.input_tokens, "
            + "l.output_tokens, "
            + "l.total_tokens, "
            + "l.duration_ms "
            + "FROM operational_windows w "
            + "INNER JOIN LIGHT_LOGS l ON l.infra_id = ? AND l.agent_id = ? "
            + "AND l.begin_time >= w.window_start AND l.begin_time < w.window_end AND unixepoch(l.begin_time) IS NOT NULL), "
            + "ranked_light_logs AS ( SELECT *, ROW_NUMBER() OVER (PARTITION BY " + BUCKET_START_ALIAS
            + " ORDER BY duration_ms IS NULL, duration_ms) AS duration_rank, COUNT(duration_ms) OVER (PARTITION BY " + BUCKET_START_ALIAS
            + ") AS duration_count FROM filtered_light_logs) SELECT " + BUCKET_START_ALIAS + ", "
            + "COUNT(*) AS " + INTERACTION_QUERIES_COUNT_ALIAS + ", "
            + "SUM(CASE WHEN UPPER(TRIM(status)) = 'FAILED' THEN 1 ELSE 0 END) AS " + INTERACTION_ERRORS_COUNT_ALIAS + ", "
            // Sum exposed token values independently from the total metric
            + "SUM(" + INPUT_TOKENS_ALIAS + ") AS " + INPUT_TOKENS_ALIAS + ", "
            + "SUM(" + OUTPUT_TOKENS_ALIAS + ") AS " + OUTPUT_TOKENS_ALIAS + ", "
            // total = total_tokens if set, else input + output unless both are NULL
            + "SUM(" + EFFECTIVE_TOTAL_TOKENS + ") AS " + TOTAL_TOKENS_ALIAS + ", "
            // AVG ignores NULL values and returns NULL for a window without durations
            + "AVG(duration_ms) AS " + INTERACTION_AVG_LATENCY_MS_ALIAS + ", "
            // Count the non-NULL samples behind each aggregate
            + "COUNT(duration_ms) AS latency_sample_count, "
            + "COUNT(" + INPUT_TOKENS_ALIAS + ") AS " + INPUT_TOKENS_ALIAS + "_sample_count, "
            + "COUNT(" + OUTPUT_TOKENS_ALIAS + ") AS " + OUTPUT_TOKENS_ALIAS + "_sample_count, "
            + "COUNT(" + EFFECTIVE_TOTAL_TOKENS + ") AS " + TOTAL_TOKENS_ALIAS + "_sample_count, "
            + "MAX(CASE WHEN duration_rank = CAST((duration_count * 95 + 99) / 100 AS INTEGER) THEN duration_ms END) AS " + INTERACTION_P95_LATENCY_MS_ALIAS + " "
            + "FROM ranked_light_logs GROUP BY " + BUCKET_START_ALIAS + " ORDER BY " + BUCKET_START_ALIAS + " ASC";
        // Execute the single aggregate query on a fresh SQLite connection
        try(SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
            PreparedStatement statement = connection.prepareStatement(query)) {
            // Three parameters per window in VALUES order, then infra and agent. With two windows,
            // 1 to 6 are the bounds, 7 the infra and 8 the agent.
            int i = 0;
            // Bind each window's bounds in VALUES order
            for (OperationalMetricWindowRequest window : windows) {
                i = i+1;statement.setString(i, window.bucketStart());
                i = i+1;statement.setString(i, window.windowStartInclusive());
                i = i+1;statement.setString(i, window.windowEndExclusive());
            }
            // Then the infra and agent of the join predicate
            for(int j=0;j<2;j++){
              // j = 0 binds the infra and j = 1 the agent, matching the join predicate.
              i = i+1;statement.setString(i, j % 2 == 0 ? infraName : agentId);
            }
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
                        MiraSQLiteQueryUtils.getNullableDouble(rs, INTERACTION_P95_LATENCY_MS_ALIAS),
                        MiraSQLiteQueryUtils.getNullableLong(rs, "latency_sample_count"),
                        MiraSQLiteQueryUtils.getNullableLong(rs, INPUT_TOKENS_ALIAS + "_sample_count"), MiraSQLiteQueryUtils.getNullableLong(rs, OUTPUT_TOKENS_ALIAS + "_sample_count"), MiraSQLiteQueryUtils.getNullableLong(rs, TOTAL_TOKENS_ALIAS + "_sample_count")));
                }
                // Rows exist only for bucket starts with at least one matching log, ascending by
                // bucket_start, so callers must treat an absent bucket as empty.
                return rows;
            }
        }
    }

    /**
     * Returns only query and failed counts, using the same parameter order and INNER JOIN as
     * listInteractionOperationalRows. Windows without logs give no row, and windows sharing a
     * bucket_start are merged.
     */
    public @NonNull List<InteractionOperationalCounts> listInteractionOperationalCounts(
        @NonNull String infraName,
        @NonNull String agentId,
        @NonNull List<OperationalMetricWindowRequest> windows
    ) throws Exception {
        if (windows.isEmpty()) { return List.of(); }
        String placeholders = windows.stream().map(window -> "(?, ?, ?)").collect(Collectors.joining(", "));
        String query = "WITH windows(bucket_start, window_start, window_end) AS (VALUES " + placeholders + ") "
            + "SELECT w.bucket_start, COUNT(*) AS queries_count, "
            + "SUM(CASE WHEN UPPER(TRIM(l.status)) = 'FAILED' THEN 1 ELSE 0 END) AS errors_count "
            + "FROM windows w INNER JOIN LIGHT_LOGS l ON l.infra_id = ? AND l.agent_id = ? "
            + "AND l.begin_time >= w.window_start AND l.begin_time < w.window_end AND unixepoch(l.begin_time) IS NOT NULL "
            + "GROUP BY w.bucket_start ORDER BY w.bucket_start";
        try(SQLConnectionProvider.SQLConnectionWrapper connection = miraSQLiteStore.openConnection();
            PreparedStatement statement = connection.prepareStatement(query)) {
            int parameter = 0;
            for (OperationalMetricWindowRequest window : windows) {
                // Pre-increment makes the first index 1. The three values per window come first,
                // then infra and agent.
                statement.setString(++parameter, window.bucketStart());
                statement.setString(++parameter, window.windowStartInclusive());
                statement.setString(++parameter, window.windowEndExclusive());
            }
            statement.setString(++parameter, infraName);
            statement.setString(++parameter, agentId);
            try (ResultSet rs = statement.executeQuery()) {
                List<InteractionOperationalCounts> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new InteractionOperationalCounts(
                        rs.getString(BUCKET_START_ALIAS),
                        rs.getLong("queries_count"),
                        rs.getLong("errors_count")
                    ));
                }
                return rows;
            }
        }
    }

    /**
     * Compact query count and error count for one operational window.
     * @param bucketStart operational window bucket start
     * @param queriesCount light logs count
     * @param errorsCount light logs with failed status
     */
    public record InteractionOperationalCounts(
        String bucketStart,
        long queriesCount,
        long errorsCount
    ) {
    }

    /**
     * Binds infra, agent and UTC range bounds of a range query.
     * @param statement the full SQL statement
     * @param infraName the infra name
     * @param agentId the agent ID
     * @param rangeStartInclusive inclusive UTC range start
     * @param rangeEndExclusive exclusive UTC range end
     */
    private static void fillRangeQuery(@NonNull PreparedStatement statement, @NonNull String infraName,
                                       @NonNull String agentId, @NonNull Instant rangeStartInclusive,
                                       @NonNull Instant rangeEndExclusive) throws SQLException {
        // Bind each SQL placeholder at the position expected by the query text
        int i = 0;
        // The order infra, agent, start, end matches the placeholders of both range queries.
        // Instants go through formatUtcForComparison so they compare as text against begin_time,
        // and the end stays exclusive.
        i = i+1;statement.setString(i, infraName);
        i = i+1;statement.setString(i, agentId);
        i = i+1;statement.setString(i, MiraSQLiteQueryUtils.formatUtcForComparison(rangeStartInclusive));
        i = i+1;statement.setString(i, MiraSQLiteQueryUtils.formatUtcForComparison(rangeEndExclusive));
    }

    public record UsageMetricWindowRequest(@NonNull String bucketStart, @NonNull String bucketEndExclusive) {}

    /**
     * bucketStart is the grouping key while the window bounds select rows, so windows sharing a
     * bucketStart end up in one result row.
     */
    public record OperationalMetricWindowRequest(@NonNull String bucketStart, @NonNull String windowStartInclusive, @NonNull String windowEndExclusive) {}

    /**
     * A count is null when the infra does not support that capability. It is 0 when the capability
     * is supported but the bucket has no matching log.
     */
    public record UsageMetricSourceRow(@NonNull String bucketStart, @NonNull String bucketEndExclusive, @Nullable Long activeUsersCount, @Nullable Long conversationsCount) {}

    /**
     * Each sample count is the number of non-NULL values behind the matching aggregate. A token
     * sum or the average latency is NULL exactly when its sample count is 0.
     */
    public record InteractionOperationalMetricSourceRow(@NonNull String bucketStart, @Nullable Long interactionQueriesCount, @Nullable Long interactionErrorsCount, @Nullable Long inputTokens, @Nullable Long outputTokens, @Nullable Long totalTokens, @Nullable Double interactionAvgLatencyMs, @Nullable Double interactionP95LatencyMs, @Nullable Long latencySampleCount, @Nullable Long inputTokensSampleCount, @Nullable Long outputTokensSampleCount, @Nullable Long totalTokensSampleCount) {}
}
