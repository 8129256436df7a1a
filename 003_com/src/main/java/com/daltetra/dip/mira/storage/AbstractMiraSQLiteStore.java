/*
 * Base for stores backed by one SQLite file that subclasses name and give a schema. The database
 * is set up once, either when DSS signals startup or on the first openSQLiteConnection call: a
 * connection is opened with a busy timeout and WAL journal mode, ensureSchema runs on it, the work
 * is committed and a flag is set. Later connections only get the busy timeout. Connection settings
 * are built once and cached, and writes are serialized through one fair lock that callers take via
 * lockSQLiteWrites.
 */
package com.daltetra.dip.mira.storage;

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
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.context.ApplicationListener;

public abstract class AbstractMiraSQLiteStore implements ApplicationListener<DSSStartedEvent> {
  /**
   * SQLite waits up to this many milliseconds for a locked database before failing with a busy
   * error.
   */
  private static final int BUSY_TIMEOUT_MS = 5000;
  private static final String PRAGMA_BUSY_TIMEOUT = "PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS;
  private static final String PRAGMA_JOURNAL_MODE_WAL = "PRAGMA journal_mode = WAL";
  private static final String WAL_JOURNAL_MODE = "wal";
  private static final String UNKNOWN_JOURNAL_MODE = "unknown";
  private final DKULogger logger;
  private SQLConnectionProvider.SQLConnectionData connectionData;
  /**
   * Set only after the schema commit succeeds; guarded by the synchronized
   * initializeDatabaseIfNeeded.
   */
  private boolean databaseInitialized;
  /**
   * Fair, so waiting writers get the lock in arrival order.
   */
  private final ReentrantLock writeLock = new ReentrantLock(true);

  protected AbstractMiraSQLiteStore(DKULogger logger) {
    this.logger = logger;
  }

  @Override
  public final void onApplicationEvent(@Nonnull DSSStartedEvent event) {
    try {
      initializeDatabaseIfNeeded();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching InterruptedException cleared.
      Thread.currentThread().interrupt();
      logStartupInitializationFailure(e);
    } catch (Exception e) {
      logStartupInitializationFailure(e);
    }
  }

  /**
   * The caller owns the returned connection and must close it. The journal mode is not set again
   * here because SQLite keeps WAL mode in the database file.
   */
  protected final SQLConnectionProvider.SQLConnectionWrapper openSQLiteConnection() throws SQLException, DKUSecurityException, InterruptedException {
    initializeDatabaseIfNeeded();
    return openConfiguredConnection(false);
  }

  /**
   * Returns an AutoCloseable meant for try-with-resources; closing it releases one hold of the
   * lock, and this must happen on the thread that took it, or ReentrantLock throws
   * IllegalMonitorStateException.
   */
  protected final AutoCloseable lockSQLiteWrites() throws InterruptedException {
    // Runs before waiting, so the check happens before any lock is held.
    TransactionContext.assertNoAttachedTransaction();
    writeLock.lockInterruptibly();
    return writeLock::unlock;
  }

  protected final File getSQLiteDBFile() {
    return MiraFilesAndDirectories.getDatabaseFile(getDBFileName());
  }

  protected abstract String getDBFileName();

  protected abstract String getConnectionName();

  protected abstract String getStoreDescription();

  protected abstract String getConnectionDescription();

  /**
   * Called only during setup, on a connection already in WAL mode; the caller commits afterwards,
   * and a SQLException makes the caller roll back and leave the store uninitialized.
   */
  protected abstract void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException;

  private void logStartupInitializationFailure(Exception e) {
    logger.warn("Unable to initialize " + getStoreDescription() + " after DSS startup", e);
  }

  private SQLConnectionProvider.SQLConnectionWrapper openConfiguredConnection(boolean initializeJournalMode)
    throws SQLException, DKUSecurityException, InterruptedException {
    SQLConnectionProvider.SQLConnectionWrapper connection = SQLConnectionProvider.newConnection(getConnectionData(), DSSAuthCtx.newNone(), null);
    // If setup of the fresh connection fails, it is rolled back and closed before rethrowing so it
    // does not leak.
    try {
      configureConnection(connection, initializeJournalMode);
      return connection;
    } catch (SQLException e) {
      SQLUtils.unsafeRollbackAndClose(connection);
      throw e;
    }
  }

  /**
   * Synchronized so concurrent callers build the settings once; if building throws, the field
   * stays null and the next call tries again.
   */
  private synchronized SQLConnectionProvider.SQLConnectionData getConnectionData() throws SQLException, DKUSecurityException {
    if (connectionData == null) {
      connectionData = buildConnectionData();
    }
    return connectionData;
  }

  private SQLConnectionProvider.SQLConnectionData buildConnectionData() throws SQLException, DKUSecurityException {
    File dbFile = getSQLiteDBFile();
    // Creates the parent directory first, and wraps any failure in SQLException so callers handle
    // one exception type.
    try {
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
   * Synchronized so concurrent first callers wait for a single setup instead of racing on the
   * schema.
   */
  private synchronized void initializeDatabaseIfNeeded() throws SQLException, DKUSecurityException, InterruptedException {
    if (databaseInitialized) {
      return;
    }
    SQLConnectionProvider.SQLConnectionWrapper connection = null;
    try {
      connection = openConfiguredConnection(true);
      ensureSchema(connection);
      connection.commit();
      databaseInitialized = true;
      logger.infoV("Initialized %s at %s", getStoreDescription(), getSQLiteDBFile().getAbsolutePath());
    } catch (SQLException e) {
      SQLUtils.unsafeRollbackAndClose(connection);
      // Cleared after the rollback and close so the finally block does not close it a second time.
      connection = null;
      throw e;
    } finally {
      // On success this closes the setup connection; for other exceptions it closes without a
      // rollback.
      closeConnection(connection);
    }
  }

  private void configureConnection(SQLConnectionProvider.SQLConnectionWrapper connection, boolean initializeJournalMode)
    throws SQLException {
    // Applied to every connection, whether or not it is the setup one.
    applyBusyTimeout(connection);
    if (initializeJournalMode) {
      String journalMode = configureJournalMode(connection);
      logger.debugV(
        "Configured %s with busy_timeout=%dms and journal_mode=%s",
        getConnectionDescription(),
        BUSY_TIMEOUT_MS,
        journalMode);
    } else {
      logger.traceV("Configured %s with busy_timeout=%dms", getConnectionDescription(), BUSY_TIMEOUT_MS);
    }
  }

  private void applyBusyTimeout(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    try (var statement = connection.createStatement()) {
      statement.execute(PRAGMA_BUSY_TIMEOUT);
    }
  }

  private String configureJournalMode(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    boolean previousAutoCommit = connection.getAutoCommit();
    boolean autoCommitChanged = false;

    // When autocommit is already on, nothing is switched and nothing is restored afterwards.
    if (!previousAutoCommit) {
      try {
        connection.setAutoCommit(true);
        autoCommitChanged = true;
      } catch (SQLException e) {
        logger.warn("Could not switch " + getConnectionDescription() + " to autocommit before enabling WAL journal mode", e);
        return UNKNOWN_JOURNAL_MODE;
      }
    }

    try {
      String journalMode = setWALJournalMode(connection);
      // A mode other than WAL is only warned about and still returned for the debug log.
      if (!WAL_JOURNAL_MODE.equalsIgnoreCase(journalMode)) {
        logger.warnV("%s requested WAL journal mode, but SQLite returned journal_mode=%s", getStoreDescription(), journalMode);
      }
      return journalMode;
    } catch (SQLException e) {
      logger.warn("Could not enable WAL journal mode for " + getStoreDescription(), e);
      return UNKNOWN_JOURNAL_MODE;
    } finally {
      // Restores manual commit only if it was switched off here; an exception from this call does
      // propagate.
      if (autoCommitChanged) {
        connection.setAutoCommit(false);
      }
    }
  }

  private String setWALJournalMode(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
    try (var statement = connection.createStatement();
         var rs = statement.executeQuery(PRAGMA_JOURNAL_MODE_WAL)) {
      if (rs.next()) {
        return rs.getString(1);
      }
    }
    throw new SQLException("SQLite PRAGMA did not return a result: " + PRAGMA_JOURNAL_MODE_WAL);
  }

  /**
   * Accepts null and only logs close failures, so calling it from a finally block does not hide
   * the original exception.
   */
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
