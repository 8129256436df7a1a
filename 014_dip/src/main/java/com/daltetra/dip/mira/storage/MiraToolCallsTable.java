/*
 * Defines the TOOL_CALLS table as a Spring service: its column layout, schema creation with two
 * lookup indexes, and the statements that write and remove rows. ensureSchema must run before the
 * other methods can find the table. Inserts and per-interaction deletes go through batch helpers:
 * prepare a statement once, add one entry per row, and leave execution and closing to the caller.
 * The delete and deleteForInfra methods instead run their own statements right away at agent or
 * infra scope and return the row count.
 */
package com.daltetra.dip.mira.storage;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.INTEGER;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.REAL;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.optionalColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableDouble;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.setNullableLong;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;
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
     * This list sets the column order of INSERT_TOOL_CALL, so the 12 bindings in addInsertToBatch
     * must follow the same order.
     */
    static final List<ColumnDefinition> TABLE_COLUMNS = List.of(
            requiredColumn(INFRA_ID, TEXT),
            requiredColumn(AGENT_ID, TEXT),
            requiredColumn(INTERACTION_ID, TEXT),
            optionalColumn(CONVERSATION_ID, TEXT),
            optionalColumn(USER, TEXT),
            requiredColumn(BEGIN_TIME, TEXT),
            requiredColumn(START_TIME, TEXT),
            optionalColumn(DURATION_MS, INTEGER),
            requiredColumn(STATUS, TEXT),
            optionalColumn(COST, REAL),
            optionalColumn(TOOL_CALL_ID, TEXT),
            requiredColumn(TOOL_REF, TEXT)
    );

    /**
     * With no identity columns the table gets no UNIQUE clause, so identical rows can coexist, and
     * upsertByIdentity could not be used for this table.
     */
    static final List<String> IDENTITY_COLUMNS = List.of();
    /**
     * Each list becomes an index named from its columns, e.g.
     * TOOL_CALLS_INFRA_ID_AGENT_ID_BEGIN_TIME_IDX. The infra_id and agent_id prefix of both
     * indexes can serve the agent-scoped and infra-scoped deletes.
     */
    static final List<String> AGENT_TIME_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, BEGIN_TIME);
    static final List<String> INTERACTION_INDEX_KEYS = List.of(INFRA_ID, AGENT_ID, INTERACTION_ID);

    private static final String DELETE_INTERACTION = "DELETE FROM " + NAME
            + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ? AND " + INTERACTION_ID + " = ?";
    /**
     * One "?" per column in TABLE_COLUMNS, so the statement takes 12 parameters.
     */
    private static final String INSERT_TOOL_CALL = "INSERT INTO " + NAME
            + " (" + String.join(", ", TABLE_COLUMNS.stream().map(ColumnDefinition::name).toList()) + ")"
            + " VALUES (" + String.join(", ", TABLE_COLUMNS.stream().map(ignored -> "?").toList()) + ")";

    /**
     * The table is created before the indexes, which need it to exist.
     */
    void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
        createIndex(connection, NAME, INTERACTION_INDEX_KEYS);
    }

    PreparedStatement prepareDeleteInteraction(SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(DELETE_INTERACTION);
    }

    /**
     * Binds positions 1 to 3 in the WHERE clause order and queues the entry; nothing is sent to
     * the database until the caller executes the batch.
     */
    void addDeleteInteractionToBatch(PreparedStatement statement,
                                     String infraId,
                                     String agentId,
                                     String interactionId) throws SQLException {
        statement.setString(1, infraId);
        statement.setString(2, agentId);
        statement.setString(3, interactionId);
        statement.addBatch();
    }

    PreparedStatement prepareInsert(SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(INSERT_TOOL_CALL);
    }

    /**
     * Removes every interaction's rows for the agent; the int row count from executeUpdate is
     * widened to long.
     */
    public long delete(SQLConnectionWrapper connection, String infraId, String agentId) throws SQLException {
        String query = "DELETE FROM " + NAME
                + " WHERE " + INFRA_ID + " = ? AND " + AGENT_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);
            return statement.executeUpdate();
        }
    }

    public long deleteForInfra(SQLConnectionWrapper connection, String infraId) throws SQLException {
        String query = "DELETE FROM " + NAME + " WHERE " + INFRA_ID + " = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, infraId);
            return statement.executeUpdate();
        }
    }

    /**
     * The pre-increment makes the first index 1. The nullable duration and cost go through typed
     * null setters, and toolRef is stored as JSON text.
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
        setNullableLong(statement, ++i, row.durationMs());
        statement.setString(++i, row.status());
        setNullableDouble(statement, ++i, row.cost());
        statement.setString(++i, row.toolCallId());
        statement.setString(++i, JSON.json(row.toolRef()));
        statement.addBatch();
    }

}
