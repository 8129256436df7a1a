/*
 * Reads model usage per time bucket for one agent by joining its light logs with model usage rows.
 * listRows first loads the given pricing rows into a temporary alias table on the same connection,
 * then runs one query that needs that table. The query places each light log in the windows its
 * begin_time falls in, counts the distinct interactions in each bucket, and sums token and cost
 * columns per provider and model. When a usage row has no reported cost and matches an alias, its
 * model is replaced by the alias's canonical id. listUsageWithoutReportedCost returns the distinct
 * provider and model pairs whose usage in a time range has no reported cost.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads model-usage aggregates joined with light logs.
 */
@Service
public class MiraModelUsageStorageReader {

    private static final String BUCKET_START_ALIAS = "bucket_start";
    private static final String WINDOW_START_ALIAS = "window_start";
    private static final String WINDOW_END_ALIAS = "window_end";
    private static final String MODEL_INTERACTIONS_ALIAS = "model_interactions";
    private static final String TOTAL_INTERACTIONS_ALIAS = "total_interactions";
    private static final String REGULAR_INPUT_TOKENS_ALIAS = "regular_input_tokens";
    /**
     * Provider reported for light logs that have no matching usage row.
     */
    private static final String UNATTRIBUTED_PROVIDER_ID = "UNATTRIBUTED";
    private static final String TEMP_AGENT_MODEL_ALIASES = "TEMP_AGENT_MODEL_ALIASES";
    private static final String PROVIDER_KEY = "provider_key";
    private static final String IDENTIFIER_KEY = "identifier_key";
    private static final String CANONICAL_MODEL_ID = "canonical_model_id";
    /**
     * A TEMP table is seen only by the connection that creates it, and its key keeps one canonical
     * id per provider and identifier pair.
     */
    private static final String CREATE_MODEL_ALIASES =
            "CREATE TEMP TABLE IF NOT EXISTS " + TEMP_AGENT_MODEL_ALIASES + " (" +
                    PROVIDER_KEY + " TEXT NOT NULL, " +
                    IDENTIFIER_KEY + " TEXT NOT NULL, " +
                    CANONICAL_MODEL_ID + " TEXT NOT NULL, " +
                    "PRIMARY KEY(" + PROVIDER_KEY + ", " + IDENTIFIER_KEY + ")" +
                    ")";
    private static final String DELETE_MODEL_ALIASES = "DELETE FROM " + TEMP_AGENT_MODEL_ALIASES;
    /**
     * INSERT OR REPLACE means that when two pricing rows share a provider and identifier key, the
     * last one given wins.
     */
    private static final String INSERT_MODEL_ALIAS =
            "INSERT OR REPLACE INTO " + TEMP_AGENT_MODEL_ALIASES + " (" +
                    PROVIDER_KEY + ", " + IDENTIFIER_KEY + ", " + CANONICAL_MODEL_ID + ") VALUES (?, ?, ?)";

    private final MiraSQLiteStore miraSQLiteStore;

    @Autowired
    public MiraModelUsageStorageReader(@NonNull MiraSQLiteStore miraSQLiteStore) {
        this.miraSQLiteStore = miraSQLiteStore;
    }

    public @NonNull List<ModelUsageSourceRow> listRows(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull List<ModelUsageWindowRequest> windows,
            @NonNull Collection<MiraPortfolioCostStorageReader.PortfolioPricingRow> pricingRows
    ) throws Exception {
        // Returning early also avoids building a VALUES list with no rows.
        if (windows.isEmpty()) {
            return List.of();
        }
        // One "(?, ?, ?)" row per window, holding bucket label, inclusive start and exclusive end.
        // Three windows give "(?, ?, ?), (?, ?, ?), (?, ?, ?)".
        var valuesPlaceholders = IntStream.range(0, windows.size())
                .mapToObj(ignored -> "(?, ?, ?)")
                .collect(Collectors.joining(", "));
        // The alias's canonical id is used only when the usage has no reported cost and an alias
        // matched. Otherwise the stored model id stays, so usage that has a reported cost is
        // grouped under its raw model id.
        var effectiveModelExpression = "CASE WHEN u.reported_cost IS NULL AND p." + IDENTIFIER_KEY + " IS NOT NULL" +
                " THEN p." + CANONICAL_MODEL_ID + " ELSE u.model_id END";
        // begin_time is compared as text against the window strings, so both must share one
        // timestamp format for the ranges to hold. A log falls in each window whose range holds
        // its begin_time, and unixepoch drops logs whose begin_time is not a parseable time.
        // bucket_totals counts distinct interactions per bucket over all these logs, whatever
        // their usage.
        var query = "WITH cost_windows(bucket_start, window_start, window_end) AS ( " +
                "VALUES " + valuesPlaceholders + "), " +
                "filtered_light_logs AS (" +
                "SELECT w.bucket_start AS bucket_start, l.infra_id, l.agent_id, l.interaction_id, " +
                "l.use_reported_cost_fallback " +
                "FROM cost_windows w " +
                "INNER JOIN " + MiraLightLogsTable.NAME + " l" +
                " ON l." + MiraLightLogsTable.INFRA_ID + " = ?" +
                " AND l." + MiraLightLogsTable.AGENT_ID + " = ?" +
                " AND l." + MiraLightLogsTable.BEGIN_TIME + " >= w.window_start" +
                " AND l." + MiraLightLogsTable.BEGIN_TIME + " < w.window_end" +
                " AND unixepoch(l." + MiraLightLogsTable.BEGIN_TIME + ") IS NOT NULL" +
                "), bucket_totals AS (" +
                "SELECT " + BUCKET_START_ALIAS + ", COUNT(DISTINCT " + MiraLightLogsTable.INTERACTION_ID + ") AS " + TOTAL_INTERACTIONS_ALIAS + " " +
                "FROM filtered_light_logs " +
                "GROUP BY " + BUCKET_START_ALIAS +
                ") SELECT l." + BUCKET_START_ALIAS + ", COALESCE(u.provider_id, ?) AS provider_id, " +
                effectiveModelExpression + " AS model_id, " +
                "COUNT(DISTINCT l." + MiraLightLogsTable.INTERACTION_ID + ") AS " + MODEL_INTERACTIONS_ALIAS + ", " +
                "b." + TOTAL_INTERACTIONS_ALIAS + ", " +
                "SUM(u.input_tokens) AS input_tokens, " +
                "SUM(" + MiraModelUsageTable.regularInputTokensExpression("u") + ") AS " + REGULAR_INPUT_TOKENS_ALIAS + ", " +
                "SUM(u.output_tokens) AS output_tokens, " +
                "SUM(u.cache_read_input_tokens) AS cache_read_input_tokens, " +
                "SUM(u.cache_eligible_input_tokens) AS cache_eligible_input_tokens, " +
                "SUM(u.cache_write_input_tokens) AS cache_write_input_tokens, " +
                "SUM(u.reported_cost) AS reported_cost " +
                "FROM filtered_light_logs l " +
                "INNER JOIN bucket_totals b ON b." + BUCKET_START_ALIAS + " = l." + BUCKET_START_ALIAS + " " +
                "LEFT JOIN MODEL_USAGE u" +
                " ON u.infra_id = l." + MiraLightLogsTable.INFRA_ID +
                " AND u.agent_id = l." + MiraLightLogsTable.AGENT_ID +
                " AND u.interaction_id = l." + MiraLightLogsTable.INTERACTION_ID +
                " AND " + MiraModelUsageTable.currentAttributionCondition("u", "l") +
                " LEFT JOIN " + TEMP_AGENT_MODEL_ALIASES + " p" +
                " ON p." + PROVIDER_KEY + " = LOWER(TRIM(u.provider_id))" +
                " AND p." + IDENTIFIER_KEY + " = LOWER(TRIM(u.model_id))" +
                " GROUP BY l." + BUCKET_START_ALIAS + ", u.provider_id, " + effectiveModelExpression + ", b." + TOTAL_INTERACTIONS_ALIAS + " " +
                "ORDER BY l." + BUCKET_START_ALIAS + " ASC";

        // The temp alias table and the query must use the same connection, because the table is
        // visible only to the connection that created it.
        try (
                var connection = miraSQLiteStore.openConnection();
        ) {
            // Done before prepareStatement because SQLite rejects a statement that refers to a
            // table that does not yet exist.
            fillModelAliases(connection, pricingRows);
            try (var statement = connection.prepareStatement(query)) {
                // The binding order follows the placeholders as they appear in the query: three
                // per window in the VALUES list, then infra and agent in the light log join, then
                // the fallback provider in COALESCE.
                int parameterIndex = 0;
                for (var window : windows) {
                    statement.setString(++parameterIndex, window.bucketStart());
                    statement.setString(++parameterIndex, window.windowStartInclusive());
                    statement.setString(++parameterIndex, window.windowEndExclusive());
                }
                statement.setString(++parameterIndex, infraName);
                statement.setString(++parameterIndex, agentId);
                // A light log with no matching usage row still gives a row through the LEFT JOIN,
                // with this provider, a NULL model and NULL sums. For example, in a bucket of 5
                // interactions where 3 used one model, that model's row has model_interactions 3
                // and total_interactions 5, and the row for the other 2 has model_interactions 2.
                statement.setString(++parameterIndex, UNATTRIBUTED_PROVIDER_ID);
                try (var resultSet = statement.executeQuery()) {
                    List<ModelUsageSourceRow> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        rows.add(new ModelUsageSourceRow(
                                resultSet.getString(BUCKET_START_ALIAS),
                                resultSet.getString("provider_id"),
                                resultSet.getString("model_id"),
                                resultSet.getLong(MODEL_INTERACTIONS_ALIAS),
                                resultSet.getLong(TOTAL_INTERACTIONS_ALIAS),
                                MiraSQLiteQueryUtils.getNullableLong(resultSet, "input_tokens"),
                                resultSet.getLong(REGULAR_INPUT_TOKENS_ALIAS),
                                MiraSQLiteQueryUtils.getNullableLong(resultSet, "output_tokens"),
                                MiraSQLiteQueryUtils.getNullableLong(resultSet, "cache_read_input_tokens"),
                                MiraSQLiteQueryUtils.getNullableLong(resultSet, "cache_eligible_input_tokens"),
                                MiraSQLiteQueryUtils.getNullableLong(resultSet, "cache_write_input_tokens"),
                                MiraSQLiteQueryUtils.getNullableDouble(resultSet, "reported_cost")
                        ));
                    }
                    return rows;
                }
            }
        }
    }

    private static void fillModelAliases(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            Collection<MiraPortfolioCostStorageReader.PortfolioPricingRow> pricingRows
    ) throws Exception {
        // The table is created if absent and then emptied, so rows left on this connection by an
        // earlier call take no part in this query.
        try (var statement = connection.createStatement()) {
            statement.execute(CREATE_MODEL_ALIASES);
            statement.execute(DELETE_MODEL_ALIASES);
        }
        try (var statement = connection.prepareStatement(INSERT_MODEL_ALIAS)) {
            for (var pricing : pricingRows) {
                statement.setString(1, pricing.providerKey());
                statement.setString(2, pricing.identifierKey());
                statement.setString(3, pricing.canonicalModelId());
                statement.addBatch();
            }
            // With no pricing rows the table stays empty and no model ids are replaced.
            statement.executeBatch();
        }
    }

    /**
     * Returns each provider and model pair once. Blank or NULL model ids are dropped, but values
     * are not trimmed, so ids that differ only in surrounding spaces are listed separately.
     */
    public @NonNull List<ModelUsageIdentifier> listUsageWithoutReportedCost(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String startInclusive,
            @NonNull String endExclusive
    ) throws Exception {
        // The time and validity filters match listRows, with the range given directly instead of
        // through windows.
        var query =
                "SELECT DISTINCT u.provider_id, u.model_id " +
                        "FROM " + MiraLightLogsTable.NAME + " l " +
                        "INNER JOIN MODEL_USAGE u" +
                        " ON u.infra_id = l." + MiraLightLogsTable.INFRA_ID +
                        " AND u.agent_id = l." + MiraLightLogsTable.AGENT_ID +
                        " AND u.interaction_id = l." + MiraLightLogsTable.INTERACTION_ID +
                        " AND " + MiraModelUsageTable.currentAttributionCondition("u", "l") + " " +
                        "WHERE l." + MiraLightLogsTable.INFRA_ID + " = ? " +
                        "AND l." + MiraLightLogsTable.AGENT_ID + " = ? " +
                        "AND l." + MiraLightLogsTable.BEGIN_TIME + " >= ? " +
                        "AND l." + MiraLightLogsTable.BEGIN_TIME + " < ? " +
                        "AND unixepoch(l." + MiraLightLogsTable.BEGIN_TIME + ") IS NOT NULL " +
                        "AND u.reported_cost IS NULL " +
                        "AND u.model_id IS NOT NULL " +
                        "AND TRIM(u.model_id) <> ''";

        try (
                var connection = miraSQLiteStore.openConnection();
                var statement = connection.prepareStatement(query)
        ) {
            // startInclusive and endExclusive are compared as text with begin_time, so they need
            // the same format as the stored values.
            statement.setString(1, infraName);
            statement.setString(2, agentId);
            statement.setString(3, startInclusive);
            statement.setString(4, endExclusive);
            try (var resultSet = statement.executeQuery()) {
                List<ModelUsageIdentifier> identifiers = new ArrayList<>();
                while (resultSet.next()) {
                    identifiers.add(new ModelUsageIdentifier(
                            resultSet.getString("provider_id"),
                            resultSet.getString("model_id")
                    ));
                }
                return identifiers;
            }
        }
    }

    /**
     * bucketStart is only a label: it groups results and comes back unchanged in each result row,
     * while the two bounds decide which logs fall in the window.
     */
    public record ModelUsageWindowRequest(
            @NonNull String bucketStart,
            @NonNull String windowStartInclusive,
            @NonNull String windowEndExclusive
    ) {
    }

    public record ModelUsageIdentifier(
            @NonNull String providerId,
            @NonNull String modelId
    ) {
    }

    /**
     * modelId is null for the row of interactions with no usage. The nullable sums are null when
     * no summed row had a value, while regularInputTokens is 0 in that case.
     */
    public record ModelUsageSourceRow(
            @NonNull String bucketStart,
            @NonNull String providerId,
            @Nullable String modelId,
            long modelInteractions,
            long totalInteractions,
            @Nullable Long inputTokens,
            long regularInputTokens,
            @Nullable Long outputTokens,
            @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheEligibleInputTokens,
            @Nullable Long cacheWriteInputTokens,
            @Nullable Double reportedCost
    ) {
    }
}
