/*
 * Owns the LIGHT_LOGS table: its column names, which the reader shares, its schema and index
 * creation, batched upserts and deletes by agent or by infra. A caller prepares the upsert
 * statement once, then calls addUpsertToBatch for each MiraLightLogRow. An upsert matching an
 * existing identity overwrites every non-identity column except use_reported_cost_fallback. That
 * flag changes only when the incoming row carries model usages, through an extra condition
 * parameter bound last.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MiraLightLogsTable {
    static final String NAME = "LIGHT_LOGS";
    static final String INFRA_ID = "infra_id";
    static final String AGENT_ID = "agent_id";
    static final String LIGHT_LOG_IDENTITY_KEY = "light_log_identity_key";
    static final String INTERACTION_ID = "interaction_id";
    static final String CONVERSATION_ID = "conversation_id";
    static final String USER = "user";
    static final String AGENT_TYPE = "agent_type";
    static final String BEGIN_TIME = "begin_time";
    static final String DURATION_MS = "duration_ms";
    static final String STATUS = "status";
    static final String INPUT_TOKENS = "input_tokens";
    static final String OUTPUT_TOKENS = "output_tokens";
    static final String TOTAL_TOKENS = "total_tokens";
    // Sticky flag: not overwritten by every upsert (see UPSERT_LIGHT_LOG_ROWS).
    static final String USE_REPORTED_COST_FALLBACK = "use_reported_cost_fallback";

    /**
     * fill binds values in exactly this column order, so adding, removing or reordering a column
     * needs the same change in fill.
     */
    static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
            MiraSQLiteQueryUtils.requiredColumn(INFRA_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(AGENT_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(LIGHT_LOG_IDENTITY_KEY, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(INTERACTION_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(CONVERSATION_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(USER, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(AGENT_TYPE, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(BEGIN_TIME, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(DURATION_MS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(STATUS, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(INPUT_TOKENS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(OUTPUT_TOKENS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(TOTAL_TOKENS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.requiredColumn(USE_REPORTED_COST_FALLBACK, MiraSQLiteQueryUtils.SQLiteType.INTEGER)
    );
    // Rows are upserted on this identity, so replayed rows overwrite instead of duplicating.
    static final List<String> IDENTITY_COLUMNS = List.of(INFRA_ID, AGENT_ID, LIGHT_LOG_IDENTITY_KEY);
    /**
     * Supports the reader's filters on infra and agent with a begin_time range.
     */
    static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, BEGIN_TIME);
    /**
     * Worked case: a stored flag of 1 meets an incoming row with no model usages, so the condition
     * is 0 and 1 is kept. With model usages the condition is 1 and the incoming value wins. This ?
     * comes after all column placeholders and is bound last by fill.
     */
    private static final String UPSERT_LIGHT_LOG_ROWS =
            MiraSQLiteQueryUtils.upsert(
                    NAME,
                    TABLE_COLUMNS,
                    IDENTITY_COLUMNS,
                    TABLE_COLUMNS.stream()
                            .map(MiraSQLiteQueryUtils.ColumnDefinition::name)
                            // The fallback flag is updated separately below, only when the
                            // bound condition is true.
                            .filter(column -> !IDENTITY_COLUMNS.contains(column)
                                    && !USE_REPORTED_COST_FALLBACK.equals(column))
                            .toList()
            ) + ", " + USE_REPORTED_COST_FALLBACK + " = CASE WHEN ? THEN excluded." + USE_REPORTED_COST_FALLBACK
            + " ELSE " + USE_REPORTED_COST_FALLBACK + " END";

    /**
     * The table and index must exist before the upsert statement is prepared or the deletes run.
     */
    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        MiraSQLiteQueryUtils.createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
    }

    /**
     * The caller owns the returned statement and must execute its batch and close it.
     */
    PreparedStatement prepareUpsertRows(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(UPSERT_LIGHT_LOG_ROWS);
    }

    /**
     * Returns the number of rows removed for that agent; the deletes bind parameters rather than
     * concatenating ids.
     */
    public long delete(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId, String agentId) throws SQLException {
        String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);
            return statement.executeUpdate();
        }
    }

    /**
     * Removes rows for every agent of the infra.
     */
    public long deleteForInfra(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId) throws SQLException {
        String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * Only queues the row; nothing is written until the caller executes the batch.
     */
    void addUpsertToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        fill(statement, row);
        statement.addBatch();
    }

    private void fill(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        int i = 0;
        statement.setString(++i, row.infraId());
        statement.setString(++i, row.agentId());
        statement.setString(++i, row.lightLogIdentityKey());
        statement.setString(++i, row.interactionId());
        statement.setString(++i, row.conversationId());
        statement.setString(++i, row.user());
        statement.setString(++i, row.agentType());
        statement.setString(++i, row.beginTime());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.durationMs());
        statement.setString(++i, row.status());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.inputTokens());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.outputTokens());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.totalTokens());
        // The flag is stored as 1 or 0 because the column is INTEGER.
        statement.setInt(++i, row.useReportedCostFallback() ? 1 : 0);
        // Upsert condition: the stored fallback flag is only overwritten when the row carries model usages.
        statement.setInt(++i, row.modelUsages().isEmpty() ? 0 : 1);
    }
}
