/*
 * Tracks which schema version the MIRA SQLite database has reached, in a table with one row per
 * applied version and the time it was applied. getCurrentVersion reads the highest recorded
 * version and returns 0 when the table is missing or empty. recordAppliedVersion adds a row for a
 * version once its schema is in place.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Service;

import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.INTEGER;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.SQLiteType.TEXT;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.createTable;
import static com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils.requiredColumn;

@Service
public class MiraSchemaInfoTable {
    static final String NAME = "MIRA_SCHEMA_INFO";
    static final String SCHEMA_VERSION = "schema_version";
    static final String APPLIED_AT = "applied_at";
    static final List<MiraSQLiteQueryUtils.ColumnDefinition> TABLE_COLUMNS = List.of(
            requiredColumn(SCHEMA_VERSION, INTEGER),
            requiredColumn(APPLIED_AT, TEXT)
    );
    /**
     * Becomes UNIQUE(schema_version), so recording the same version twice throws SQLException.
     */
    static final List<String> IDENTITY_COLUMNS = List.of(
            SCHEMA_VERSION
    );
    private static final String TABLE_EXISTS = "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'MIRA_SCHEMA_INFO'";
    /**
     * MAX over an empty table is NULL, and COALESCE turns that into 0, the same result as for a
     * missing table.
     */
    private static final String SELECT_CURRENT_VERSION = "SELECT COALESCE(MAX(schema_version), 0) FROM MIRA_SCHEMA_INFO";
    /**
     * applied_at is filled by SQLite's CURRENT_TIMESTAMP, a UTC text value, not by the caller.
     */
    private static final String INSERT_APPLIED_VERSION = "INSERT INTO MIRA_SCHEMA_INFO (schema_version, applied_at) VALUES (?, CURRENT_TIMESTAMP)";

    public void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        createTable(connection, NAME, TABLE_COLUMNS, IDENTITY_COLUMNS);
    }

    public int getCurrentVersion(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        // Checked first because selecting from a missing table throws instead of returning 0.
        if (!exists(connection)) {
            return 0;
        }
        try (var statement = connection.createStatement();
             var rs = statement.executeQuery(SELECT_CURRENT_VERSION)) {
            // An aggregate without GROUP BY always returns exactly one row, so the result of next
            // is not tested.
            rs.next();
            return rs.getInt(1);
        }
    }

    private boolean exists(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        try (var statement = connection.createStatement();
             var rs = statement.executeQuery(TABLE_EXISTS)) {
            return rs.next();
        }
    }

    public void recordAppliedVersion(SQLConnectionProvider.SQLConnectionWrapper connection, int schemaVersion) throws SQLException {
        try (var statement = connection.prepareStatement(INSERT_APPLIED_VERSION)) {
            statement.setInt(1, schemaVersion);
            statement.executeUpdate();
        }
    }
}
