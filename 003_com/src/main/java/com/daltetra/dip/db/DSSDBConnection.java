/*
 * Wraps one SQL connection for the internal databases. It hands out statements with a configured
 * fetch size and caches prepared statements by SQL text for the wrapper's whole life. It also
 * offers commit and rollback, and an optional registration with a debug monitor that ends on
 * either close path. close() gives the wrapper back to its pool, and ultimateClose() is the only
 * method here that closes the underlying connection.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for SQLConnection. Closing it returns it to the connection pool; the real close happens
 * in ultimateClose.
 */
public class DSSDBConnection implements AutoCloseable {
	public final static boolean READ_ONLY = true;

	/**
	 * Lives as long as the wrapper, so cached statements are reused each time the pool hands this
	 * connection out again.
	 */
	private final Map<String, PersistedPreparedStatement> preparedStatements = new HashMap<>();
	private final DSSDBConnectionsManagementService.ConnectionPool connectionsPool;
	private SQLConnectionProvider.SQLConnectionWrapper conn;
	/**
	 * Appears in every log line and is the key registered with the debug monitor.
	 */
	final String debugId;

	private boolean isReadOnly;


	public DSSDBConnection(SQLConnectionProvider.SQLConnectionWrapper conn, DSSDBConnectionsManagementService.ConnectionPool connectionsPool, String debugId) {
		this.conn = conn;
		this.connectionsPool = Preconditions.checkNotNull(connectionsPool);
		this.debugId = debugId;
		logger.debugV("Created DSSDBConnection %s", debugId);
	}

	/**
	 * Parameters are cleared on each call so that a previous caller's bindings never carry over. A
	 * statement that fails to prepare is not cached.
	 */
	public PreparedStatement getOrCreatePreparedStatement(String sql) throws CodedSQLException {
		PreparedStatement statement = preparedStatements.get(sql);
		if (statement == null) {
			try {
				statement = new PersistedPreparedStatement(trySetFetchSize(conn.prepareStatement(sql)));
				preparedStatements.put(sql, (PersistedPreparedStatement) statement);
			} catch (SQLException e) {
				throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to create persisted prepared statement", e);
			}
		}
		try {
			statement.clearParameters();
			return statement;
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to clear prepared statement parameters", e);
		}
	}

	/**
	 * Not cached: the caller must close it, as create() does with try-with-resources.
	 */
	public PreparedStatement prepareNonPersistedStatement(String sql) throws CodedSQLException {
		try {
			return trySetFetchSize(conn.prepareStatement(sql));
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to create non persisted prepared statement", e);
		}
	}

	/**
	 * Fetch size comes from dku.runtimeDatabases.statements.fetchSize, defaulting to 2000. A
	 * driver refusal is only logged, and the statement is still returned.
	 */
	private <T extends Statement> T trySetFetchSize(T statement) {
		try {
			statement.setFetchSize(DKUApp.getParams().getIntParam("dku.runtimeDatabases.statements.fetchSize", 2000));
		} catch (SQLException e) {
			logger.warn("Could not set fetch size on statement", e);
		}
		return statement;
	}

	/**
	 * On failure it tries a rollback, ignores any error from it, and throws the commit error.
	 */
	public void commit() throws CodedSQLException {
		logger.traceV("Committing DSSDBConnection: %s", debugId);
		try {
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (Exception e1 ) { }
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to commit transaction", e);
		}
	}

	/**
	 * A failed rollback is only logged, so callers never see an exception.
	 */
	public void rollback() {
	    logger.traceV("Rollbacking DSSDBConnection: %s", debugId);

		try {
			conn.rollback();
		} catch (SQLException e) {
			logger.warnV("Failed to rollback connection %s: %s", debugId, ExceptionUtils.getMessageWithCauses(e));
		}
	}

	public Statement createStatement() throws CodedSQLException {
		try {
			return trySetFetchSize(conn.createStatement());
		} catch (SQLException e) {
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to create statement", e);
		}
	}

	DSSDBConnectionDebugMonitor.Tracker tracker;
	/**
	 * Any earlier tracker is closed first, so at most one registration exists at a time.
	 */
	public void startTracking(DSSDBConnectionDebugMonitor connectionDebugMonitor) {
		stopTracking();
		tracker = connectionDebugMonitor.register(debugId);
	}

	private void stopTracking() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	@Override
	public void close() throws CodedSQLException {
		stopTracking();
		try {
			logger.traceV("Returning DSSDBConnection to pool: %s", debugId);
			connectionsPool.returnObject(this);
		} catch (Exception e) {
			SQLUtils.unsafeRollbackAndClose(conn);
			throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to release connection", e);
		}
	}

	/**
	 * Errors while closing are logged and not thrown.
	 */
	void ultimateClose() {
		stopTracking();
		try {
			logger.traceV("Closing connection %s", debugId);
			conn.close();
		} catch (SQLException e) {
			logger.errorV(e, "Could not close the connection %s", debugId);
		}
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * Package-private and returns this so it can be chained.
	 */
	DSSDBConnection setReadOnly(boolean readOnly) {
		this.isReadOnly = readOnly;
		return this;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.db.internal");

	public SQLConnectionProvider.SQLConnectionWrapper getConn() {
		return conn;
	}
}
