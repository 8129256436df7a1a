/*
 * Exposes the MIRA SQLite database as a Spring service. AbstractMiraSQLiteStore opens connections
 * and locks writes, and this class supplies the file name, connection name and descriptions it
 * overrides. ensureSchema reads the recorded schema version. On a new database it creates the
 * schema info table and every version-1 table, then records the version. A database already at
 * version 1 gets the same create calls but no new record, and any other version is refused.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraSQLiteStore extends AbstractMiraSQLiteStore {

    private static final String DB_FILE_NAME = "mira.sqlite";
    /**
     * The only version ensureSchema records or accepts; raising it without adding a branch for
     * version 1 makes ensureSchema reject every existing version-1 database.
     */
    private static final int CURRENT_DB_SCHEMA_VERSION = 1;
    private final MiraSchemaInfoTable schemaInfoTable;
    private final MiraLightLogsTable lightLogsTable;
    private final MiraModelUsageTable modelUsageTable;
    private final MiraPlatformUsageTable platformUsageTable;
    private final MiraToolCallsTable toolCallsTable;
    private final MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;
    private final MiraUptimeTestsTable uptimeTestsTable;

    @Autowired
    public MiraSQLiteStore(MiraSchemaInfoTable schemaInfoTable,
                           MiraLightLogsTable lightLogsTable,
                           MiraModelUsageTable modelUsageTable,
                           MiraPlatformUsageTable platformUsageTable,
                           MiraToolCallsTable toolCallsTable,
                           MiraPlatformOperationalMetricsTable platformOperationalMetricsTable,
                           MiraUptimeTestsTable uptimeTestsTable) {
        // logger is a static field declared at the end of the class; static initialization
        // completes before any constructor runs, so it is already set here.
        super(logger);
        this.schemaInfoTable = schemaInfoTable;
        this.lightLogsTable = lightLogsTable;
        this.modelUsageTable = modelUsageTable;
        this.platformUsageTable = platformUsageTable;
        this.toolCallsTable = toolCallsTable;
        this.platformOperationalMetricsTable = platformOperationalMetricsTable;
        this.uptimeTestsTable = uptimeTestsTable;
    }

    /**
     * Creates new model and platform usage table objects with their no-argument constructors
     * instead of taking them as parameters.
     */
    protected MiraSQLiteStore(MiraSchemaInfoTable schemaInfoTable,
                              MiraLightLogsTable lightLogsTable,
                              MiraToolCallsTable toolCallsTable,
                              MiraPlatformOperationalMetricsTable platformOperationalMetricsTable,
                              MiraUptimeTestsTable uptimeTestsTable) {
        this(schemaInfoTable,
                lightLogsTable,
                new MiraModelUsageTable(),
                new MiraPlatformUsageTable(),
                toolCallsTable,
                platformOperationalMetricsTable,
                uptimeTestsTable);
    }

    public SQLConnectionProvider.SQLConnectionWrapper openConnection()
            throws SQLException, DKUSecurityException, InterruptedException {
        return openSQLiteConnection();
    }

    /**
     * The lock comes back as an AutoCloseable handle, so callers close it, typically through
     * try-with-resources.
     */
    public AutoCloseable lockWrites() throws InterruptedException {
        return lockSQLiteWrites();
    }

    @Override
    protected String getDBFileName() {
        return DB_FILE_NAME;
    }

    @Override
    protected String getConnectionName() {
        return "internal-sqlite-connection-for-mira";
    }

    @Override
    protected String getStoreDescription() {
        return "MIRA SQLite store";
    }

    @Override
    protected String getConnectionDescription() {
        return "MIRA SQLite connection";
    }

    @Override
    protected void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        var currentSchemaVersion = schemaInfoTable.getCurrentVersion(connection);
        // Zero means the schema info table is missing or holds no rows, so the database is set up
        // from scratch.
        if (currentSchemaVersion == 0) {
            schemaInfoTable.ensureSchema(connection);
            ensureV1Schema(connection);
            // Recorded only after every create call has returned, so a failure part way leaves the
            // version at 0 and a later call takes this branch again.
            schemaInfoTable.recordAppliedVersion(connection, CURRENT_DB_SCHEMA_VERSION);
        } else if (currentSchemaVersion == CURRENT_DB_SCHEMA_VERSION) {
            // Runs the create calls again on an existing database; the schema info and platform
            // usage tables use IF NOT EXISTS statements, so for them this adds only what is
            // missing.
            schemaInfoTable.ensureSchema(connection);
            ensureV1Schema(connection);
        } else {
            // An unknown version, higher or otherwise, is refused and the database is left
            // unchanged.
            throw new SQLException("Unsupported MIRA SQLite schema version " + currentSchemaVersion
                    + ", expected " + CURRENT_DB_SCHEMA_VERSION);
        }
    }

    /**
     * Each table object issues its own table and index statements on the same connection, in this
     * order.
     */
    private void ensureV1Schema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        lightLogsTable.ensureSchema(connection);
        modelUsageTable.ensureSchema(connection);
        platformUsageTable.ensureSchema(connection);
        toolCallsTable.ensureSchema(connection);
        platformOperationalMetricsTable.ensureSchema(connection);
        uptimeTestsTable.ensureSchema(connection);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.sqlite");

}
