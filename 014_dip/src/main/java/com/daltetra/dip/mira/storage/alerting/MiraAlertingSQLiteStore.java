/*
 * Runs the alerting SQLite database file and the schema of every alerting table in it. It passes
 * connections and write locks from the base store to callers, and on schema setup it checks the
 * recorded schema version, creates or upgrades each table, and records the version on a fresh
 * database. The table helpers are injected and called in a fixed order on the same connection.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.facts.AIFactsStore;
import com.daltetra.dip.mira.storage.AbstractMiraSQLiteStore;
import com.daltetra.dip.mira.storage.MiraSchemaInfoTable;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class MiraAlertingSQLiteStore extends AbstractMiraSQLiteStore {

    private static final String DB_FILE_NAME = "mira-alerts.sqlite";
    /**
     * A stored version of 0 means none has been recorded yet and is treated as a fresh database.
     */
    private static final int CURRENT_DB_SCHEMA_VERSION = 1;

    private final MiraSchemaInfoTable schemaInfoTable;
    private final LatestAlertEvaluationsTable latestEvaluationsTable;
    private final AlertOccurrencesTable occurrencesTable;
    private final AlertLifecycleEventsTable lifecycleEventsTable;
    private final AlertReporterResultsTable reporterResultsTable;

    public MiraAlertingSQLiteStore(
        MiraSchemaInfoTable schemaInfoTable,
        LatestAlertEvaluationsTable latestEvaluationsTable,
        AlertOccurrencesTable occurrencesTable,
        AlertLifecycleEventsTable lifecycleEventsTable,
        AlertReporterResultsTable reporterResultsTable
    ) {
        // logger is static, so it is initialised when the class loads and is already set here even
        // though it is declared at the end of the class.
        super(logger);
        this.schemaInfoTable = schemaInfoTable;
        this.latestEvaluationsTable = latestEvaluationsTable;
        this.occurrencesTable = occurrencesTable;
        this.lifecycleEventsTable = lifecycleEventsTable;
        this.reporterResultsTable = reporterResultsTable;
    }

    public SQLConnectionProvider.SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return openSQLiteConnection();
    }

    public AutoCloseable lockWrites() throws InterruptedException {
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
        return "Agent Management alerting SQLite store";
    }

    @Override
    protected String getConnectionDescription() {
        return "Agent Management alerting SQLite connection";
    }

    /**
     * Any version other than 0 or the current one is rejected before tables are touched. Each
     * ensureSchema call runs on every start, but the version is written only when none was
     * recorded.
     */
    @Override
    protected void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        int currentSchemaVersion = schemaInfoTable.getCurrentVersion(connection);
        if (currentSchemaVersion != 0 && currentSchemaVersion != CURRENT_DB_SCHEMA_VERSION) {
            throw new SQLException(
                "Unsupported Agent Management alert SQLite schema version %d, expected %d"
                    .formatted(currentSchemaVersion, CURRENT_DB_SCHEMA_VERSION)
            );
        }

        schemaInfoTable.ensureSchema(connection);
        ensureCurrentSchema(connection);

        if (currentSchemaVersion == 0) {
            schemaInfoTable.recordAppliedVersion(connection, CURRENT_DB_SCHEMA_VERSION);
        }
    }

    /**
     * The same database also holds the AI facts tables, which are set up alongside the alerting
     * tables in this fixed sequence.
     */
    private void ensureCurrentSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        latestEvaluationsTable.ensureSchema(connection);
        occurrencesTable.ensureSchema(connection);
        lifecycleEventsTable.ensureSchema(connection);
        AIFactsStore.ensureSchema(connection);
        reporterResultsTable.ensureSchema(connection);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.sqlite");
}
