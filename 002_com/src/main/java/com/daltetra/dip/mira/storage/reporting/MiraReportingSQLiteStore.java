/*
 * Provides the SQLite database for Agent Management reporting data and migrates its report table
 * up to schema version 3. Connection opening and write locking are delegated to the shared base
 * store, while this class names the file and connection and supplies the schema hook that reads
 * the stored version, applies the missing column changes in order and records the new version.
 */
package com.daltetra.dip.mira.storage.reporting;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.storage.AbstractMiraSQLiteStore;
import com.daltetra.dip.mira.storage.MiraSchemaInfoTable;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class MiraReportingSQLiteStore extends AbstractMiraSQLiteStore {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.reporting.sqlite");
    /**
     * Schema version this code produces; a stored version above it, or below zero, is refused in
     * ensureSchema.
     */
    private static final int CURRENT_DB_SCHEMA_VERSION = 3;

    private final MiraSchemaInfoTable schemaInfoTable;

    public MiraReportingSQLiteStore(MiraSchemaInfoTable schemaInfoTable) {
        super(logger);
        this.schemaInfoTable = schemaInfoTable;
    }

    public SQLConnectionProvider.SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return openSQLiteConnection();
    }

    /**
     * The returned handle is AutoCloseable, so callers can hold the lock in a try-with-resources
     * block.
     */
    public AutoCloseable lockWrites() throws InterruptedException {
        return lockSQLiteWrites();
    }

    @Override
    protected String getDBFileName() {
        return "mira-reporting.sqlite";
    }

    @Override
    protected String getConnectionName() {
        return "internal-sqlite-connection-for-mira-reporting";
    }

    @Override
    protected String getStoreDescription() {
        return "Agent Management reporting SQLite store";
    }

    @Override
    protected String getConnectionDescription() {
        return "Agent Management reporting SQLite connection";
    }

    @Override
    protected void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        int version = schemaInfoTable.getCurrentVersion(connection);
        // Checked before any change, so an unsupported file is left untouched.
        if (version < 0 || version > CURRENT_DB_SCHEMA_VERSION) {
            throw new SQLException("Unsupported Agent Management reporting SQLite schema version %d, expected %d".formatted(version, CURRENT_DB_SCHEMA_VERSION));
        }
        // The schema info table is ensured before migrations so the later recordAppliedVersion
        // call has somewhere to write.
        schemaInfoTable.ensureSchema(connection);
        // Only version 1 lacks worker_id; version 2 already has it.
        if (version == 1) {
            SQLUtils.safeExec(connection, "ALTER TABLE report ADD COLUMN worker_id TEXT");
        }
        // Versions 1 and 2 lack recipient, while version 0 skips every ALTER and leaves the table
        // to MiraReportsTable.ensureSchema.
        if (version > 0 && version < 3) {
            SQLUtils.safeExec(connection, "ALTER TABLE report ADD COLUMN recipient TEXT");
            // The json_valid guard stops json_extract from failing on malformed payloads, and the
            // CASE without ELSE leaves recipient NULL for those rows.
            SQLUtils.safeExec(connection, "UPDATE report SET recipient = CASE WHEN json_valid(payload_json) THEN json_extract(payload_json, '$.recipient') END");
        }
        MiraReportsTable.ensureSchema(connection);
        // For example, stored version 2 gains recipient and is recorded as 3, while stored version
        // 3 skips every step and records nothing.
        if (version < CURRENT_DB_SCHEMA_VERSION) {
            schemaInfoTable.recordAppliedVersion(connection, CURRENT_DB_SCHEMA_VERSION);
        }
    }
}
