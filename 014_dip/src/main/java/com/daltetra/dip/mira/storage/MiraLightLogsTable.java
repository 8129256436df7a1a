/*
 * Persists light log rows for the light logs table. TABLE_COLUMNS fixes the schema and the order
 * in which fill binds a row's values, and IDENTITY_COLUMNS is the key for table creation and for
 * the upsert. Callers first run ensureSchema, then take a statement from prepareUpsertRows, add
 * each row through addUpsertToBatch, and execute and close that statement themselves. One extra
 * parameter after the column values decides whether an existing row's fallback flag is replaced.
 * The two delete methods clear rows for one agent or for a whole infra.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * SQLite schema and persistence for the light logs table.
 */
@Service
public class MiraLightLogsTable {

    static final String NAME = "LIGHT_LOGS";

    static final String INFRA_ID = "infra_id";
    static final String AGENT_ID = "agent_id";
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
    static final String USE_REPORTED_COST_FALLBACK = "use_reported_cost_fallback";

    /**
     * fill binds one value per column in exactly this order and then one trailing flag, so adding,
     * removing or reordering a column here needs the same change in fill; the three identity
     * columns, begin_time and the fallback flag are required, the rest are optional.
     */
    static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
            MiraSQLiteQueryUtils.requiredColumn(INFRA_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(AGENT_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(INTERACTION_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(CONVERSATION_ID, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(USER, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(AGENT_TYPE, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.requiredColumn(BEGIN_TIME, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(DURATION_MS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(STATUS, MiraSQLiteQueryUtils.SQLiteType.TEXT),
            MiraSQLiteQueryUtils.optionalColumn(INPUT_TOKENS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(OUTPUT_TOKENS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.optionalColumn(TOTAL_TOKENS, MiraSQLiteQueryUtils.SQLiteType.INTEGER),
            MiraSQLiteQueryUtils.requiredColumn(
                    USE_REPORTED_COST_FALLBACK,
                    MiraSQLiteQueryUtils.SQLiteType.INTEGER
            )
    );
    /**
     * Passed to table creation and used as the upsert's conflict key, so writing a row again with
     * the same infra, agent and interaction ids updates the stored row instead of adding a second
     * one.
     */
    static final List<String> IDENTITY_COLUMNS = List.of(INFRA_ID, AGENT_ID, INTERACTION_ID);
    /**
     * Key order matches the reader queries, which filter on equal infra_id and agent_id and then a
     * begin_time range.
     */
    static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, BEGIN_TIME);

    /**
     * Creates the table and its agent/time index.
     */
    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        // The table is created before the index because the index is built on it.
        MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        MiraSQLiteQueryUtils.createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
    }

    /**
     * Prepares the upsert statement for light log rows.
     */
    PreparedStatement prepareUpsertRows(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        // The caller owns the returned statement and must close it. Its update list holds every
        // non-identity column except the fallback flag, which is set by a CASE on one extra final
        // parameter.
        return connection.prepareStatement(UPSERT_LIGHT_LOG_ROWS);
    }

    /**
     * Upsert keyed on the interaction identity columns. The reported cost fallback flag is only
     * overwritten when the trailing boolean parameter is true.
     */
    private static final String UPSERT_LIGHT_LOG_ROWS = MiraSQLiteQueryUtils.upsert(
                    NAME,
                    TABLE_COLUMNS,
                    IDENTITY_COLUMNS,
                    TABLE_COLUMNS.stream()
                            .map(MiraSQLiteQueryUtils.ColumnDefinition::name)
                            .filter(column -> !IDENTITY_COLUMNS.contains(column) && !USE_REPORTED_COST_FALLBACK.equals(column))
                            .toList()
            )
            + ", " + USE_REPORTED_COST_FALLBACK + " = CASE WHEN ? THEN excluded."
            + USE_REPORTED_COST_FALLBACK + " ELSE " + USE_REPORTED_COST_FALLBACK + " END";

    /**
     * Deletes all stored light logs for one deployed agent.
     */
    public long delete(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId, String agentId) throws SQLException {
        // Returns the number of rows removed, which is 0 when the agent has no stored logs.
        var query = "DELETE FROM " + NAME +
                " WHERE infra_id = ?" +
                " AND agent_id = ?";

        try (var statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);
            return statement.executeUpdate();
        }
    }

    /**
     * Deletes all stored light logs for one deployed agent infrastructure.
     */
    public long deleteForInfra(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId) throws SQLException {
        // Removes the rows of every agent under the infra in one statement and returns how many
        // were deleted.
        var query = "DELETE FROM " + NAME +
                " WHERE infra_id = ?";

        try (var statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * The statement must come from prepareUpsertRows so the placeholders line up with fill;
     * nothing is written until the caller executes the batch.
     */
    void addUpsertToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        fill(statement, row);
        statement.addBatch();
    }

    private void fill(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        // Each index is pre-incremented, so binding starts at 1, as JDBC requires, and each value
        // goes to the next placeholder.
        int i = 0;
        statement.setString(++i, row.infraId());
        statement.setString(++i, row.agentId());
        statement.setString(++i, row.interactionId());
        statement.setString(++i, row.conversationId());
        statement.setString(++i, row.user());
        statement.setString(++i, row.agentType());
        statement.setString(++i, row.beginTime());
        // Nullable numeric fields go through the helper so a missing value can reach the optional
        // INTEGER column as SQL NULL.
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.durationMs());
        statement.setString(++i, row.status());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.inputTokens());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.outputTokens());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.totalTokens());
        // The flag is stored as INTEGER 1 or 0.
        statement.setInt(++i, row.useReportedCostFallback() ? 1 : 0);
        // Fills the final CASE parameter: an insert always stores the row's own flag, but on
        // conflict the flag is replaced only when the row has model usages. For example, a stored
        // row with flag 1 updated by a row with flag 0 and no usages keeps 1, while the same
        // update with one usage changes it to 0.
        statement.setInt(++i, row.modelUsages().isEmpty() ? 0 : 1);
    }

}
