/*
 * Base for stores kept in a single SQLite file. The first use of the file builds and caches its
 * connection data, and the schema is set up once, either after DSS starts (when agent management
 * is enabled) or on the first openSQLiteConnection call. Every connection gets busy_timeout; WAL
 * journal mode is only attempted on the connection that initializes the schema. Subclasses supply
 * the file name, the descriptive names and ensureSchema. They read through short-lived connections
 * from openSQLiteConnection and wrap writes in lockSQLiteWrites. This object's monitor guards the
 * cached connection data and the initialization flag, while a separate fair lock serializes
 * writes.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLiteConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.context.ApplicationListener;

public abstract class AbstractMiraSQLiteStore implements ApplicationListener<DSSStartedEvent> {
    /**
     * With this timeout, SQLite retries a locked database for up to 5000 ms before failing with a
     * busy error.
     */
    private static final int BUSY_TIMEOUT_MS = 5000;
    private static final String PRAGMA_BUSY_TIMEOUT = "PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS;
    private static final String PRAGMA_JOURNAL_MODE_WAL = "PRAGMA journal_mode = WAL";
    private static final String WAL_JOURNAL_MODE = "wal";
    private static final String UNKNOWN_JOURNAL_MODE = "unknown";

    private final DKULogger logger;

    private SQLConnectionProvider.SQLConnectionData connectionData;
    /**
     * The flag is set only after the schema commit succeeds, so a failed initialization is retried
     * on the next openSQLiteConnection call.
     */
    private boolean databaseInitialized;
    /**
     * A fair lock grants waiting writers access roughly in arrival order, so no writer is starved.
     */
    private final ReentrantLock writeLock = new ReentrantLock(true);

    protected AbstractMiraSQLiteStore(DKULogger logger) {
        this.logger = logger;
    }

    /**
     * Initializes the SQLite database once DSS has started, when agent management is enabled.
     * Failures are logged and not rethrown.
     */
    @Override
    public final void onApplicationEvent(@Nonnull DSSStartedEvent event) {
        // When agent management is off, nothing is done here, and initialization happens lazily on
        // the first openSQLiteConnection call.
        if (!ApplicationConfigurator.isAgentManagement()) {
            return;
        }
        try {
            initializeDatabaseIfNeeded();
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up still see the interruption, since
            // the exception is only logged.
            Thread.currentThread().interrupt();
            logStartupInitializationFailure(e);
        } catch (Exception e) {
            logStartupInitializationFailure(e);
        }
    }

    /**
     * Opens a SQLite connection after ensuring that this subclass has been initialized.
     *
     * @return a connection configured with the {@code busy_timeout}.
     * @throws SQLException if the connection cannot be created or configured.
     * @throws DKUSecurityException if the SQLite data source cannot be resolved.
     * @throws InterruptedException if connection creation is interrupted.
     */
    protected final SQLConnectionProvider.SQLConnectionWrapper openSQLiteConnection()
        throws SQLException, DKUSecurityException, InterruptedException {
        // After the first success this is just a flag check, but it still briefly takes this
        // object's monitor on every open.
        initializeDatabaseIfNeeded();
        // false skips the WAL attempt. SQLite stores WAL mode in the database file, so setting it
        // once during initialization covers later connections.
        return openConfiguredConnection(false);
    }

    /**
     * Acquires a fair write lock serializing SQLite writes of this store.
     *
     * <p>SQLite write paths should execute their database I/O while holding this lock using
     * short-lived connections. Must not be called with an attached transaction.</p>
     *
     * @return a lock releaser suitable for try-with-resources.
     * @throws InterruptedException if the wait is interrupted.
     */
    protected final AutoCloseable lockSQLiteWrites() throws InterruptedException {
        TransactionContext.assertNoAttachedTransaction();
        // If interrupted while waiting, this throws without acquiring the lock, so there is
        // nothing to release.
        writeLock.lockInterruptibly();
        // The returned close() must run on the thread that locked, because unlocking from another
        // thread throws IllegalMonitorStateException. Because the lock is reentrant, nested calls
        // need one close each.
        return writeLock::unlock;
    }

    protected final File getSQLiteDBFile() {
        return MiraFilesAndDirectories.getDatabaseFile(getDBFileName());
    }

    protected abstract String getDBFileName();

    protected abstract String getConnectionName();

    protected abstract String getStoreDescription();

    protected abstract String getConnectionDescription();

    protected abstract void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException;

    private void logStartupInitializationFailure(Exception e) {
        logger.warn("Unable to initialize " + getStoreDescription() + " after DSS startup", e);
    }

    private SQLConnectionProvider.SQLConnectionWrapper openConfiguredConnection(boolean initializeJournalMode)
        throws SQLException, DKUSecurityException, InterruptedException {
        SQLConnectionProvider.SQLConnectionWrapper connection = SQLConnectionProvider.newConnection(getConnectionData(), DSSAuthCtx.newNone(),
            null);
        try {
            configureConnection(connection, initializeJournalMode);
            return connection;
        } catch (SQLException e) {
            // A connection that fails configuration is rolled back and closed before rethrowing,
            // so it is not leaked.
            SQLUtils.unsafeRollbackAndClose(connection);
            throw e;
        }
    }

    /**
     * Synchronizing makes concurrent first callers build the data only once. If building fails,
     * the field stays null and the next call tries again.
     */
    private synchronized SQLConnectionProvider.SQLConnectionData getConnectionData() throws SQLException, DKUSecurityException {
        if (connectionData == null) {
            connectionData = buildConnectionData();
        }
        return connectionData;
    }

    private SQLConnectionProvider.SQLConnectionData buildConnectionData() throws SQLException, DKUSecurityException {
        File dbFile = getSQLiteDBFile();
        try {
            // The parent directory must exist before SQLite can create the file. Any failure here
            // is rethrown as SQLException.
            DKUFileUtils.mkdirsParent(dbFile);
        } catch (Exception e) {
            throw new SQLException("Unable to create " + getStoreDescription() + " parent directory", e);
        }

        SQLiteConnection sqLiteConnection = new SQLiteConnection();
        sqLiteConnection.params.filepath = dbFile.getAbsolutePath();
        sqLiteConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", "sqlite_admin", true));
        sqLiteConnection.name = getConnectionName();

        return sqLiteConnection.getConnectionData_NT(DSSAuthCtx.newNone(), null).withSilentMode();
    }

    /**
     * Synchronizing makes concurrent callers wait here, so ensureSchema runs on one thread and
     * only until it first succeeds.
     */
    private synchronized void initializeDatabaseIfNeeded() throws SQLException, DKUSecurityException, InterruptedException {
        if (databaseInitialized) {
            return;
        }


        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = openConfiguredConnection(true);
            ensureSchema(connection);
            // The commit is needed because configureJournalMode leaves autocommit off when it
            // started off, so the schema changes would otherwise stay uncommitted.
            connection.commit();
            databaseInitialized = true;
            logger.infoV("Initialized %s at %s", getStoreDescription(), getSQLiteDBFile().getAbsolutePath());
        } catch (SQLException e) {
            // On failure the connection is rolled back and closed here. It is then set to null so
            // that the finally block does not close it a second time.
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    private void configureConnection(SQLConnectionProvider.SQLConnectionWrapper connection, boolean initializeJournalMode)
        throws SQLException {
        // busy_timeout is a per-connection setting in SQLite, so it must be applied to every new
        // connection, not just once.
        applyBusyTimeout(connection);
        if (initializeJournalMode) {
            String journalMode = configureJournalMode(connection);
            logger.debugV("Configured %s with busy_timeout=%dms and journal_mode=%s", getConnectionDescription(),
                BUSY_TIMEOUT_MS, journalMode);
        } else {
            logger.traceV("Configured %s with busy_timeout=%dms", getConnectionDescription(), BUSY_TIMEOUT_MS);
        }
    }

    private void applyBusyTimeout(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(PRAGMA_BUSY_TIMEOUT);
        }
    }

    private String configureJournalMode(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        // SQLite cannot change into or out of WAL mode inside a transaction, so the connection is
        // switched to autocommit first and switched back afterward.
        boolean previousAutoCommit = connection.getAutoCommit();
        boolean autoCommitChanged = false;
        if (!previousAutoCommit) {
            try {
                connection.setAutoCommit(true);
                autoCommitChanged = true;
            } catch (SQLException e) {
                logger.warn("Could not switch " + getConnectionDescription() + " to autocommit before enabling WAL journal mode", e);
                // If autocommit cannot be enabled, WAL is not attempted. Initialization then
                // continues with whatever journal mode the file already has.
                return UNKNOWN_JOURNAL_MODE;
            }
        }
        
        try {
            String journalMode = setWALJournalMode(connection);
            // If SQLite keeps another mode, for example returning "delete", only a warning is
            // logged and that mode is returned.
            if (!WAL_JOURNAL_MODE.equalsIgnoreCase(journalMode)) {
                logger.warnV("%s requested WAL journal mode, but SQLite returned journal_mode=%s", getStoreDescription(), journalMode);
            }
            return journalMode;
        } catch (SQLException e) {
            logger.warn("Could not enable WAL journal mode for " + getStoreDescription(), e);
            return UNKNOWN_JOURNAL_MODE;
        }
        finally {
            if (autoCommitChanged) {
                // Autocommit is restored to false so that ensureSchema runs in a transaction
                // committed by the caller. If restoring fails, that SQLException propagates out of
                // this method.
                connection.setAutoCommit(false);
            }
        }
    }

    private String setWALJournalMode(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(PRAGMA_JOURNAL_MODE_WAL)) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        // An empty result becomes an SQLException, which configureJournalMode reports as
        // "unknown".
        throw new SQLException("SQLite PRAGMA did not return a result: " + PRAGMA_JOURNAL_MODE_WAL);
    }

    private void closeConnection(@Nullable SQLConnectionProvider.SQLConnectionWrapper connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Could not close " + getConnectionDescription(), e);
            }
        }
    }
}
