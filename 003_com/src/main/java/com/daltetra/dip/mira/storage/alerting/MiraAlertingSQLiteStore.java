/*
 * Provides the alerting SQLite database: connections and the write lock used by
 * AlertingStateRepository, the file and connection names the base store needs, and the schema
 * check run against a connection. Schema setup creates the schema info table and the three
 * alerting tables. It records version 1 on a new file and refuses any other recorded version.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.storage.AbstractMiraSQLiteStore;
import com.daltetra.dip.mira.storage.MiraSchemaInfoTable;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class MiraAlertingSQLiteStore extends AbstractMiraSQLiteStore {

    private static final String DB_FILE_NAME = "mira-alerts.sqlite";
    private static final int CURRENT_DB_SCHEMA_VERSION = 1;

    private final MiraSchemaInfoTable schemaInfoTable;
    private final AlertConditionStatesTable conditionStatesTable;
    private final TriggeredAlertsTable triggeredAlertsTable;
    private final AlertHistoryTable historyTable;

    public MiraAlertingSQLiteStore(
        MiraSchemaInfoTable schemaInfoTable,
        AlertConditionStatesTable conditionStatesTable,
        TriggeredAlertsTable triggeredAlertsTable,
        AlertHistoryTable historyTable
    ) {
        // logger is a static field, set when the class loads, so it already holds a value here
        // even though it is declared at the end of the class.
        super(logger);
        this.schemaInfoTable = schemaInfoTable;
        this.conditionStatesTable = conditionStatesTable;
        this.triggeredAlertsTable = triggeredAlertsTable;
        this.historyTable = historyTable;
    }

    /**
     * Package-private, so only classes in this package, such as the repository, can reach the
     * connection and the write lock.
     */
    SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return openSQLiteConnection();
    }

    AutoCloseable lockWrites() throws InterruptedException {
        return lockSQLiteWrites();
    }

    @Override
    protected String getDBFileName() {
        return DB_FILE_NAME;
    }

    @Override
    protected String getConnectionName() {
        return "internal-sqlite-connection-for-mira-alerts";
    }

    @Override
    protected String getStoreDescription() {
        return "MIRA alerting SQLite store";
    }

    @Override
    protected String getConnectionDescription() {
        return "MIRA alerting SQLite connection";
    }

    @Override
    protected void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        int currentSchemaVersion = schemaInfoTable.getCurrentVersion(connection);

        // Version 0 is taken as a new file; the version is read before the info table is ensured,
        // so a file without that table must read as 0.
        if (currentSchemaVersion == 0) {
            schemaInfoTable.ensureSchema(connection);
            ensureV1Schema(connection);
            schemaInfoTable.recordAppliedVersion(connection, CURRENT_DB_SCHEMA_VERSION);
            return;
        }

        // Any other version, newer ones included, fails instead of being migrated.
        if (currentSchemaVersion != CURRENT_DB_SCHEMA_VERSION) {
            throw new SQLException("Unsupported MIRA alert SQLite schema version " + currentSchemaVersion
                + ", expected " + CURRENT_DB_SCHEMA_VERSION);
        }

        // For a version-1 file the same ensure steps run again, and no version is recorded.
        schemaInfoTable.ensureSchema(connection);
        ensureV1Schema(connection);
    }

    private void ensureV1Schema(SQLConnectionWrapper connection) throws SQLException {
        conditionStatesTable.ensureSchema(connection);
        triggeredAlertsTable.ensureSchema(connection);
        historyTable.ensureSchema(connection);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.sqlite");
}
