/*
 * Provides the SQLite database behind agent history by giving the shared base store a file name,
 * connection name and descriptions, and by ensuring the schema of the events and field-changes
 * tables. openConnection and lockWrites are package-private wrappers over the base class, used by
 * the history store in this package.
 */
package com.daltetra.dip.mira.storage.history;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.storage.AbstractMiraSQLiteStore;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service
public class MiraHistorySQLiteStore extends AbstractMiraSQLiteStore {

    private final AgentHistoryEventsTable agentHistoryEventsTable;
    private final AgentHistoryFieldChangesTable agentHistoryFieldChangesTable;

    public MiraHistorySQLiteStore(
        AgentHistoryEventsTable agentHistoryEventsTable,
        AgentHistoryFieldChangesTable agentHistoryFieldChangesTable
    ) {
        super(logger);
        this.agentHistoryEventsTable = agentHistoryEventsTable;
        this.agentHistoryFieldChangesTable = agentHistoryFieldChangesTable;
    }

    SQLConnectionProvider.SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return openSQLiteConnection();
    }

    /**
     * Returns an AutoCloseable meant for try-with-resources, as appendAll uses it, so the write
     * lock is released when the block exits, including on failure.
     */
    AutoCloseable lockWrites() throws InterruptedException {
        return lockSQLiteWrites();
    }

    @Override
    protected String getDBFileName() {
        return DB_FILE_NAME;
    }

    @Override
    protected String getConnectionName() {
        return "internal-sqlite-connection-for-mira-history";
    }

    @Override
    protected String getStoreDescription() {
        return "MIRA history SQLite store";
    }

    @Override
    protected String getConnectionDescription() {
        return "MIRA history SQLite connection";
    }

    /**
     * Both tables ensure their schema on the connection the base class passes in, the events table
     * first and then the field changes table.
     */
    @Override
    protected void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        agentHistoryEventsTable.ensureSchema(connection);
        agentHistoryFieldChangesTable.ensureSchema(connection);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.history.sqlite");
    private static final String DB_FILE_NAME = "mira-history.sqlite";
}
