/*
 * Stores per-model token and cost usage for each logged interaction in an SQLite table keyed by
 * infra, agent, interaction and a derived usage key. ensureSchema creates the table and its
 * agent/time index. Writers prepare the upsert statement once, pass each light-log row through
 * addUpsertsToBatch and run the batch themselves. The two static builders return SQL fragments
 * that other queries use when they join usage rows to light-log rows.
 */
package com.daltetra.dip.mira.storage;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableDouble;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableLong;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.upsertByIdentity;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Service;

@Service
public class MiraModelUsageTable {
    static final String NAME = "MODEL_USAGE";
    static final String INFRA_ID = "infra_id";
    static final String AGENT_ID = "agent_id";
    static final String INTERACTION_ID = "interaction_id";
    static final String USAGE_KEY = "usage_key";
    static final String BEGIN_TIME = "begin_time";
    static final String PROVIDER_ID = "provider_id";
    static final String MODEL_ID = "model_id";
    static final String INPUT_TOKENS = "input_tokens";
    static final String OUTPUT_TOKENS = "output_tokens";
    static final String CACHE_READ_INPUT_TOKENS = "cache_read_input_tokens";
    static final String CACHE_ELIGIBLE_INPUT_TOKENS = "cache_eligible_input_tokens";
    static final String CACHE_WRITE_INPUT_TOKENS = "cache_write_input_tokens";
    static final String REPORTED_COST = "reported_cost";
    static final String REGULAR_INPUT_TOKENS = "regular_input_tokens";
    static final String REPORTED_COST_FALLBACK = "reported_cost_fallback";

    /**
     * addUpsertsToBatch binds parameters in this column order, so adding or moving a column means
     * changing both together.
     */
    private static final List<ColumnDefinition> TABLE_COLUMNS = List.of(
        requiredColumn(INFRA_ID, SQLiteType.TEXT),
        requiredColumn(AGENT_ID, SQLiteType.TEXT),
        requiredColumn(INTERACTION_ID, SQLiteType.TEXT),
        requiredColumn(USAGE_KEY, SQLiteType.TEXT),
        requiredColumn(BEGIN_TIME, SQLiteType.TEXT),
        requiredColumn(PROVIDER_ID, SQLiteType.TEXT),
        optionalColumn(MODEL_ID, SQLiteType.TEXT),
        optionalColumn(INPUT_TOKENS, SQLiteType.INTEGER),
        optionalColumn(OUTPUT_TOKENS, SQLiteType.INTEGER),
        optionalColumn(CACHE_READ_INPUT_TOKENS, SQLiteType.INTEGER),
        optionalColumn(CACHE_ELIGIBLE_INPUT_TOKENS, SQLiteType.INTEGER),
        optionalColumn(CACHE_WRITE_INPUT_TOKENS, SQLiteType.INTEGER),
        optionalColumn(REPORTED_COST, SQLiteType.REAL),
        requiredColumn(REGULAR_INPUT_TOKENS, SQLiteType.INTEGER),
        requiredColumn(REPORTED_COST_FALLBACK, SQLiteType.INTEGER)
    );

    /**
     * Usages of one interaction differ only by their usage key. Two usages with the same provider
     * and model, or two fallback usages, share an identity and end up as one row.
     */
    private static final List<String> IDENTITY_COLUMNS = List.of(
        INFRA_ID,
        AGENT_ID,
        INTERACTION_ID,
        USAGE_KEY
    );
    /**
     * The index is keyed first by infra and agent, then by begin time, so one agent's rows can be
     * narrowed by time.
     */
    private static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, BEGIN_TIME);

    private static final String UPSERT_ROWS = upsertByIdentity(
        NAME,
        TABLE_COLUMNS,
        IDENTITY_COLUMNS
    );

    void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
    }

    PreparedStatement prepareUpsertRows(SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(UPSERT_ROWS);
    }

    /**
     * Removes every usage row of one agent within one infra and returns the affected count widened
     * to long.
     */
    public long delete(SQLConnectionWrapper connection, String infraId, String agentId) throws SQLException {
        final String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);
            return statement.executeUpdate();
        }
    }

    /**
     * Same as delete, but across all agents of the infra.
     */
    public long deleteForInfra(SQLConnectionWrapper connection, String infraId) throws SQLException {
        final String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * Adds one batch entry per model usage of the row, repeating the row's infra, agent,
     * interaction and begin time on each entry. A row with no usages adds nothing, and the
     * fallback flag is stored as 1 or 0.
     */
    void addUpsertsToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        for (MiraModelUsage usage : row.modelUsages()) {
            // Reset for each usage so that every entry binds from parameter 1 again.
            int idx = 0;

            statement.setString(++idx, row.infraId());
            statement.setString(++idx, row.agentId());
            statement.setString(++idx, row.interactionId());
            statement.setString(++idx, usageKey(usage));
            statement.setString(++idx, row.beginTime());
            statement.setString(++idx, usage.providerId());
            statement.setString(++idx, usage.modelId());
            setNullableLong(statement, ++idx, usage.inputTokens());
            setNullableLong(statement, ++idx, usage.outputTokens());
            setNullableLong(statement, ++idx, usage.cacheReadInputTokens());
            setNullableLong(statement, ++idx, usage.cacheEligibleInputTokens());
            setNullableLong(statement, ++idx, usage.cacheWriteInputTokens());
            setNullableDouble(statement, ++idx, usage.reportedCost());
            statement.setLong(++idx, usage.regularInputTokens());
            statement.setInt(++idx, usage.reportedCostFallback() ? 1 : 0);

            statement.addBatch();
        }
    }

    /**
     * Fallback usages all get one fixed key. Other usages get the hex SHA-256 of provider id and
     * model id joined by a NUL character, with a null model treated as empty. With provider "p"
     * and a null model, the hashed text is p followed by NUL, so null and empty model ids give the
     * same key. The separator keeps provider "ab" with model "c" apart from provider "a" with
     * model "bc".
     */
    private static String usageKey(MiraModelUsage usage) {
        if (usage.reportedCostFallback()) {
            return "reported-cost-fallback";
        }
        final String source = usage.providerId() + "\0" + (usage.modelId() == null ? "" : usage.modelId());
        return DigestUtils.sha256Hex(source.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For alias "u" this yields COALESCE(u.regular_input_tokens, 0), so a NULL value counts as 0.
     */
    static String regularInputTokensExpression(String tableAlias) {
        return "COALESCE(" + tableAlias + "." + REGULAR_INPUT_TOKENS + ", 0)";
    }

    /**
     * For aliases "u" and "l" this yields u.reported_cost_fallback = l.use_reported_cost_fallback,
     * so a log pairs only with usage rows whose stored 1/0 flag matches its own fallback setting.
     */
    static String currentAttributionCondition(String usageAlias, String lightLogAlias) {
        return usageAlias + "." + REPORTED_COST_FALLBACK + " = " + lightLogAlias + ".use_reported_cost_fallback";
    }
}
