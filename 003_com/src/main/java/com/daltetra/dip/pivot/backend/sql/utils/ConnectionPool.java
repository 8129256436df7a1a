/*
 * Pools physical connections for one logical SQL connection and tracks every statement opened on
 * them, so that closing the pool can cancel running queries. get() hands out an idle
 * PooledConnection, or opens and prepares a new one. PooledConnection.close() returns it to the
 * idle list unless the pool is closed or built with alwaysNew, in which case the physical
 * connection is closed. All shared lists and flags are guarded by the pool's monitor, which the
 * inner classes lock through ConnectionPool.this.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.pivot.backend.sql.impala.ImpalaCTASWorkaround;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** A pool of a given logical SQL connection. It builds the connection on demand and can reuse already
 * built connections.
 */
public class ConnectionPool implements AutoCloseable {
	
	/**
	 * A hook run by get() on each newly opened connection before it is handed out; it is not run
	 * again when a connection is reused.
	 */
	public interface ConnectionPreparation {
		void prepare(SQLConnectionWrapper connection) throws SQLException;
	}
	
	public static class InitQueriesPreparation implements ConnectionPreparation {
		private final String[] initQueries;
		
		public InitQueriesPreparation(String... initQueries) {
			// A null varargs array becomes an empty one, so prepare can loop without a check.
			this.initQueries = initQueries != null ? initQueries : new String[0];
		}

		@Override
		public void prepare(SQLConnectionWrapper connection) throws SQLException {
			for(String sql: initQueries) {
				if(StringUtils.isBlank(sql)) continue;
				// Each query gets its own statement, closed by try-with-resources; an exception
				// from execute propagates and skips the remaining queries.
				try (Statement stmt = connection.createStatement()) {
					logger.debug("Running session initialization query: " + sql);
					stmt.execute(sql);
					logger.debug("Statement done");
				}
			}
		}		
	}
	
	/**
	 * Rolls back any leftover open transaction before running the init queries.
	 */
	public static class SynapsePreparation extends InitQueriesPreparation {
		
		public SynapsePreparation(String... initQueries) {
			super(initQueries);
		}

		@Override
		public void prepare(SQLConnectionWrapper connection) throws SQLException {
			connection.setAutoCommit(true);
			try {
				SQLUtils.safeExec(connection, "ROLLBACK TRANSACTION");
			}
			catch(Exception e) {
				// A null message is treated as empty so contains() can run. Only the error saying
				// no transaction exists is tolerated; any other error is rethrown and stops
				// preparation before the init queries.
				if(!StringUtils.defaultIfEmpty(e.getMessage(), "").contains("No corresponding transaction found")) {
					throw e;
				} else {
					logger.warn("No transaction to rollback");
				}
			}
			super.prepare(connection);
		}		
	}
	
    /**
     * Wraps one physical connection; closing it returns it to the pool, and get() may then hand
     * the same instance out again.
     */
    public class PooledConnection implements AutoCloseable {
    	private SQLConnectionWrapper sqlConnection;
    	public SQLConnectionWrapper getSqlConnection() {
    		return sqlConnection;
    	}
    	
    	@Override
    	public void close() {
    		synchronized(ConnectionPool.this) {
    			if(sqlConnection != null) {
	    			// A closed pool no longer closes idle entries, so a connection returned after
	    			// close() must have its physical connection closed here.
	    			if(!closed && !alwaysNew)
	    				activeConnections.add(this);
	    			else {
						try {
							logger.debug("Closed 1 SQL connection");
							sqlConnection.close();
						} catch (SQLException e) {
							logger.error("Error occurred when closing SQL connection", e);
						}
	    			}
    			}
    		}
    	}
    	
    	/**
    	 * Registering the statement lets the pool's close() cancel it. Checking closed under the
    	 * lock ensures no statement is added after close() has drained the list.
    	 */
    	public ManagedStatement getStatement() throws SQLException {
    		synchronized(ConnectionPool.this) {	    		
    			if(closed) {
    				throw new SQLException("Cannot create SQL statement, the pool has been closed");
    			}
    			ManagedStatement mstmt = new ManagedStatement(SQLUtils.getProperlyStreamableStatement(connectionData, sqlConnection));
    			activeStatements.add(mstmt);
    			return mstmt;
    		}
    	}
    	
    	public ManagedPreparedStatement getPreparedStatement(String sql) throws SQLException {
    		synchronized(ConnectionPool.this) {	    		
    			if(closed) {
    				throw new SQLException("Cannot create SQL statement, the pool has been closed");
    			}
    			ManagedPreparedStatement mstmt = new ManagedPreparedStatement(SQLUtils.getProperlyStreamablePreparedStatement(connectionData, sqlConnection, sql));
    			activeStatements.add(mstmt);
    			return mstmt;
    		}
    	}

		public PooledConnection(SQLConnectionWrapper sqlConnection) {
			this.sqlConnection = sqlConnection;
		}
    }
    
    public class ManagedStatement implements AutoCloseable {
    	public ManagedStatement(Statement sqlStatement) {
    		this.sqlStatement = sqlStatement;
    	}
    	
    	public Statement get() {
    		return this.sqlStatement;
    	}
    	
    	private Statement sqlStatement;
    	
    	/**
    	 * After execute, a dialect-specific wait may run, and its failure is only logged. If the
    	 * thread's interrupt flag is set by then, InterruptedException is thrown so the caller
    	 * stops.
    	 */
    	public void executeCTAS(String query) throws SQLException, InterruptedException {
    		sqlStatement.execute(query);
    		if(connectionData.getDialect() instanceof ImpalaSQLDialect) { // Workaround for an Impala / Impala JDBC driver CTAS issue
    			try{ ImpalaCTASWorkaround.waitForCTAS(sqlStatement); } catch(Exception e) { logger.error("Failed to workaround Impala / JDBC driver CTAS issue", e); }
    		} 
    		if(Thread.currentThread().isInterrupted()) {
    			throw new InterruptedException("Thread: " + Thread.currentThread().getName() + " got interrupted when executing: " + query);
    		}
    	}
    	
    	/** Cancels the statement and close it.
    	 * Return true if the cancellation is believed to have worked, false otherwise.
    	 */
    	public boolean cancel() {
    		synchronized(ConnectionPool.this) {	    		
	    		// sqlStatement is null once closed, so a later cancel returns false. The finally
	    		// block's close() removes the statement from activeStatements on every path.
	    		if(sqlStatement != null) {
					try {
						if(!ImpalaCTASWorkaround.isHiveStatementLessThan013(sqlStatement)) // HiveStatement.cancel() is buggy in Hive < 0.13
							sqlStatement.cancel();
						else
							logger.info("Statement has NOT been cancelled because HiveStatement.cancel() is buggy in Hive < 0.13");
					} catch (SQLException e) {
						logger.error("Error occurred when cancelling SQL statement", e);
						return true;
					} finally {
						this.close();
					}
					return true;
	    		}
    		}
    		
    		return false;
    	}
    	
    	@Override
    	public void close() {
    		synchronized(ConnectionPool.this) {	    		
				// Removing, closing and then nulling the field make repeated close() calls
				// harmless, because later calls find sqlStatement null.
				if(sqlStatement != null) {
					activeStatements.remove(this);
					try {
						if(!ImpalaCTASWorkaround.isHiveStatementLessThan013(sqlStatement)) // HiveStatement.close() is buggy in Hive < 0.13
							sqlStatement.close();
						else
							logger.info("Statement has NOT been closed because HiveStatement.close() is buggy in Hive < 0.13");
					} catch (SQLException e) {
						logger.error("Error occurred when closing SQL statement", e);
					}
				}
				sqlStatement = null;
    		}
    	}
    	
    }
    
    public class ManagedPreparedStatement extends ManagedStatement implements AutoCloseable {
		public ManagedPreparedStatement(PreparedStatement sqlStatement) {
			super(sqlStatement);
		}

		@Override
		public PreparedStatement get() {
			return (PreparedStatement) super.get();
		}
    	
    }
    
    private List<PooledConnection> activeConnections = new ArrayList<>();
    private List<ManagedStatement> activeStatements = new ArrayList<>();
    private SQLConnectionData connectionData;
    private boolean closed = false;
    private ConnectionPreparation preparation;
    private boolean alwaysNew;
    private AuthCtx authCtx;
    private String projectKey;
    
    /**
     * Reuses the first idle connection without re-running preparation. Otherwise it opens a new
     * one and prepares it, and closes it if preparation throws an SQLException, so a half-prepared
     * connection isn't left open. Security errors are rethrown as SQLException.
     */
    public synchronized PooledConnection get() throws SQLException, InterruptedException {
    	if(closed) {
    		throw new SQLException("Cannot allocate a new connection, because the pool has been closed");
    	}
    	if(activeConnections.isEmpty()) {
    		SQLConnectionWrapper sqlConnection = null;
			try {
				sqlConnection = SQLConnectionProvider.newConnection(connectionData, authCtx, projectKey);
				if(preparation != null)
					preparation.prepare(sqlConnection);
		    	PooledConnection pc = new PooledConnection(sqlConnection);
		    	logger.debug("Created new SQL connection");
				return pc;
			} catch(SQLException e) {
				if(sqlConnection != null) {
					sqlConnection.close();
				}
				throw e;
			} catch(DKUSecurityException e) {
				throw new SQLException("Unable to get connection", e);
			}
    	} else {
    		logger.debug("Reused SQL connection");
    		return activeConnections.remove(0);
    	}
    }

	public ConnectionPool(SQLConnectionData data, ConnectionPreparation preparation, boolean alwaysNew, AuthCtx authCtx, String projectKey) {
		this.connectionData = data;
		this.authCtx = authCtx;
		this.preparation = preparation;
		this.projectKey = projectKey;
		this.alwaysNew = alwaysNew;
	}

	@Override
	public synchronized void close() {
		if(closed) return;
		
		// Setting closed first makes later get() and statement creation fail, and makes returned
		// connections close instead of going back to the idle list.
		closed = true;
		
		int cancelled = 0, cancelFailed = 0;
		// Each cancel() closes the statement, and closing removes it from activeStatements, so
		// repeatedly taking index 0 drains the list.
		while(!activeStatements.isEmpty()) {
			ManagedStatement stmt = activeStatements.get(0);
			if(stmt.cancel())
				cancelled++;
			else
				cancelFailed++;
		}
		if(cancelled > 0)
			logger.debug("Aborted " + cancelled + " active SQL statement(s)");
		if(cancelFailed > 0)
			logger.error("Failed to cancel " + cancelFailed + " SQL statement(s)");
				
		int closedCount = 0;
		// Only idle connections are closed here; connections still handed out are closed when
		// their holders call close().
		for(PooledConnection pc: activeConnections) {
			try {
				pc.sqlConnection.close();
				closedCount++;
			} catch(SQLException e) {
				logger.error("Error occurred when closing SQL connection", e);
			}
		}
		logger.debug("Closed " + closedCount + " SQL connection(s)");
		activeConnections.clear();
	}

	private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.connections");
}
