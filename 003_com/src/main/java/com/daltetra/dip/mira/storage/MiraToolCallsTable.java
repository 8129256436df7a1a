/*
 * Defines the TOOL_CALLS SQLite table and the statements that write and delete its rows.
 * TABLE_COLUMNS is the single column list: ensureSchema builds the table from it, INSERT_TOOL_CALL
 * names the same columns in the same order, and addInsertToBatch binds a row's values to match.
 * Callers pass in an open connection and keep ownership of it, and prepareInsert supplies the
 * statement that addInsertToBatch fills.
 */
package com.daltetra.dip.mira.storage;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType;
import com.daltetra.dip.utils.JSON;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MiraToolCallsTable {
    static final String NAME = "TOOL_CALLS";
    static final String INFRA_ID = "infra_id";
    static final String AGENT_ID = "agent_id";
    static final String INTERACTION_ID = "interaction_id";
    static final String CONVERSATION_ID = "conversation_id";
    static final String USER = "user";
    static final String BEGIN_TIME = "begin_time";
    static final String START_TIME = "start_time";
    static final String DURATION_MS = "duration_ms";
    static final String STATUS = "status";
    static final String COST = "cost";
    static final String TOOL_CALL_ID = "tool_call_id";
    static final String TOOL_REF = "tool_ref";

    /**
     * This order fixes both the INSERT column order and the positional binding in
     * addInsertToBatch; reordering one without the other writes values into the wrong columns.
     */
    static final List<ColumnDefinition> TABLE_COLUMNS = List.of(
            requiredColumn(INFRA_ID, SQLiteType.TEXT),
            requiredColumn(AGENT_ID, SQLiteType.TEXT),
            requiredColumn(INTERACTION_ID, SQLiteType.TEXT),
            optionalColumn(CONVERSATION_ID, SQLiteType.TEXT),
            optionalColumn(USER, SQLiteType.TEXT),
            requiredColumn(BEGIN_TIME, SQLiteType.TEXT),
            requiredColumn(START_TIME, SQLiteType.TEXT),
            optionalColumn(DURATION_MS, SQLiteType.INTEGER),
            requiredColumn(STATUS, SQLiteType.TEXT),
            optionalColumn(COST, SQLiteType.REAL),
            optionalColumn(TOOL_CALL_ID, SQLiteType.TEXT),
            requiredColumn(TOOL_REF, SQLiteType.TEXT));

    /**
     * An empty list is what createTable receives as the identity columns.
     */
    static final List<String> IDENTITY_COLUMNS = List.of();
    /**
     * These keys match the reader's filters: equality on infra and agent, then a range on
     * begin_time.
     */
    static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, BEGIN_TIME);

    /**
     * Built once from TABLE_COLUMNS, with one placeholder per column, twelve in all.
     */
    private static final String INSERT_TOOL_CALL =
            "INSERT INTO " + NAME + " (" +
            String.join(", ", TABLE_COLUMNS.stream().map(ColumnDefinition::name).toList()) +
            ") VALUES (" +
            String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()) +
            ")";

    /**
     * The table is created before the index, since the index needs the table to exist.
     */
    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        MiraSQLiteQueryUtils.createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        MiraSQLiteQueryUtils.createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
    }

    /**
     * The caller owns and closes the returned statement and reuses it across addInsertToBatch
     * calls.
     */
    PreparedStatement prepareInsert(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(INSERT_TOOL_CALL);
    }

    /**
     * Removes every call for one agent and returns how many rows were deleted; the int from
     * executeUpdate is widened to long.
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
     * Works like delete, but across all agents of the infra.
     */
    public long deleteForInfra(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId) throws SQLException {
        String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * Binds values in TABLE_COLUMNS order and queues the row; nothing is written until the caller
     * runs executeBatch. Duration and cost go through the nullable setters, and toolRef is stored
     * as JSON text, the form the reader parses and filters by.
     */
    void addInsertToBatch(PreparedStatement statement, MiraToolCallRow row) throws SQLException {
        int i = 0;
        statement.setString(++i, row.infraId());
        statement.setString(++i, row.agentId());
        statement.setString(++i, row.interactionId());
        statement.setString(++i, row.conversationId());
        statement.setString(++i, row.user());
        statement.setString(++i, row.beginTime());
        statement.setString(++i, row.startTime());
        MiraSQLiteQueryUtils.setNullableLong(statement, ++i, row.durationMs());
        statement.setString(++i, row.status());
        MiraSQLiteQueryUtils.setNullableDouble(statement, ++i, row.cost());
        statement.setString(++i, row.toolCallId());
        statement.setString(++i, JSON.json(row.toolRef()));
        statement.addBatch();
    }
}
