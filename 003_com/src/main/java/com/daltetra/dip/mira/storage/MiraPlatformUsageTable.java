/*
 * Stores the platform usage of light log rows in the PLATFORM_USAGE SQLite table, one table row
 * per usage entry of a log. ensureSchema creates the table and then its infra/agent/time index.
 * Replacing a log's usages works in two batches: a delete statement prepared here takes one entry
 * per log, and an insert statement takes one entry per usage. The caller executes both batches.
 * delete and deleteForInfra remove rows at once and return how many were deleted.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.ColumnDefinition;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.REAL;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createIndex;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

@Service
public class MiraPlatformUsageTable {
    /**
     * Table name; DELETE_ROWS, INSERT_ROWS and the two delete queries spell it out literally, so
     * renaming it means editing those strings too.
     */
    static final String NAME = "PLATFORM_USAGE";
    static final String INFRA_ID = "infra_id";
    static final String AGENT_ID = "agent_id";
    static final String LIGHT_LOG_IDENTITY_KEY = "light_log_identity_key";
    static final String BEGIN_TIME = "begin_time";
    static final String USAGE_TYPE = "usage_type";
    static final String UNIT = "unit";
    static final String QUANTITY = "quantity";

    /**
     * Every column is NOT NULL, so binding a null key, begin time, usage type or unit makes the
     * insert fail.
     */
    private static final List<ColumnDefinition> TABLE_COLUMNS = List.of(
            requiredColumn(INFRA_ID, TEXT),
            requiredColumn(AGENT_ID, TEXT),
            requiredColumn(LIGHT_LOG_IDENTITY_KEY, TEXT),
            requiredColumn(BEGIN_TIME, TEXT),
            requiredColumn(USAGE_TYPE, TEXT),
            requiredColumn(UNIT, TEXT),
            requiredColumn(QUANTITY, REAL)
    );
    /**
     * Becomes a UNIQUE constraint that leaves out begin_time and quantity, so a light log can hold
     * only one row per usage type and unit, and two usages with the same pair in one log make the
     * insert batch fail.
     */
    private static final List<String> IDENTITY_COLUMNS = List.of(
            INFRA_ID,
            AGENT_ID,
            LIGHT_LOG_IDENTITY_KEY,
            USAGE_TYPE,
            UNIT
    );
    /**
     * The index name comes from these keys, giving
     * PLATFORM_USAGE_INFRA_ID_AGENT_ID_BEGIN_TIME_IDX; as a composite index it lets queries that
     * match infra and agent also range over begin_time.
     */
    private static final List<String> AGENT_TIME_INDEX_KEYS = List.of(
            INFRA_ID,
            AGENT_ID,
            BEGIN_TIME
    );
    /**
     * Matches the first three identity columns and so removes every usage row of one light log;
     * running it for a log before inserting that log's usages again keeps the UNIQUE constraint
     * from rejecting the re-insert.
     */
    private static final String DELETE_ROWS = "DELETE FROM PLATFORM_USAGE WHERE infra_id = ? AND agent_id = ? AND light_log_identity_key = ?";
    private static final String INSERT_ROWS = "INSERT INTO PLATFORM_USAGE (infra_id, agent_id, light_log_identity_key, begin_time, usage_type, unit, quantity) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Table first, then index, because CREATE INDEX fails on a table that does not exist yet.
     */
    void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
        createIndex(connection, NAME, AGENT_TIME_INDEX_KEYS);
    }

    PreparedStatement prepareDeleteRows(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(DELETE_ROWS);
    }

    PreparedStatement prepareInsertRows(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        return connection.prepareStatement(INSERT_ROWS);
    }

    /**
     * Binds the three keys in DELETE_ROWS placeholder order and queues one delete; nothing runs
     * until the caller executes the batch.
     */
    void addDeleteToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        statement.setString(1, row.infraId());
        statement.setString(2, row.agentId());
        statement.setString(3, row.lightLogIdentityKey());
        statement.addBatch();
    }

    /**
     * Queues one insert per platform usage, repeating the row's keys and begin time on each; a row
     * with an empty usage list queues nothing.
     */
    void addInsertsToBatch(PreparedStatement statement, MiraLightLogRow row) throws SQLException {
        for (var usage : row.platformUsages()) {
            // The counter restarts at zero for each usage, so the seven binds land on placeholders
            // 1 to 7 in INSERT_ROWS column order.
            int i = 0;
            statement.setString(++i, row.infraId());
            statement.setString(++i, row.agentId());
            statement.setString(++i, row.lightLogIdentityKey());
            statement.setString(++i, row.beginTime());
            statement.setString(++i, usage.usageType());
            // The unit is stored by its enum constant name, so renaming a constant stops it
            // matching rows already written.
            statement.setString(++i, usage.unit().name());
            statement.setDouble(++i, usage.quantity());
            statement.addBatch();
        }
    }

    /**
     * Delete all PLATFORM_USAGE rows for the given agent in a single statement.
     */
    public long delete(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId,
                       String agentId) throws SQLException {
        // Matches only two identity columns, so it removes the usage rows of every light log of
        // this agent; the return value is the number of rows deleted.
        var query = "DELETE FROM PLATFORM_USAGE WHERE infra_id = ? AND agent_id = ?";
        try (var statement = connection.prepareStatement(query);) {
            statement.setString(1, infraId);
            statement.setString(2, agentId);

            return statement.executeUpdate();
        }
    }

    /**
     * Delete all PLATFORM_USAGE rows for the given infra.
     */
    public long deleteForInfra(SQLConnectionProvider.SQLConnectionWrapper connection, String infraId) throws SQLException {
        var query = "DELETE FROM PLATFORM_USAGE WHERE infra_id = ?";
        try (var statement = connection.prepareStatement(query);) {
            statement.setString(1, infraId);

            return statement.executeUpdate();
        }
    }
}
