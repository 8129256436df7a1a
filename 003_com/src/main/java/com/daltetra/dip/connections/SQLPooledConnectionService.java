/*
 * Lends out JDBC connections from one commons-pool keyed pool per DSS connection name, and takes
 * them back either inline or on a cached thread pool. Each pool is built on first use from that
 * connection's own pool settings. take() finds or builds the pool under a lock, borrows a
 * PooledConnection for the key, stamps it with its source pool and wraps it with a closer whose
 * close() calls give(). On a connections-changed event other than CREATED, the pool is dropped
 * from the map and closed on a daemon thread; connections still borrowed from it are closed
 * directly when given back, because their stamped pool no longer matches the map.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.ConnectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SQLPooledConnectionService implements SQLConnectionService {
	
	/**
	 * One factory instance is shared by every pool created here and builds the PooledConnection
	 * objects for a given key.
	 */
	private final KeyedPoolableObjectFactory<SQLConnectionKey, PooledConnection> connectionFactory = new SQLConnectionFactory(); 

	/** connection pool for each connection */
	private final Map<String, GenericKeyedObjectPool<SQLConnectionKey, PooledConnection>> connectionPools = new ConcurrentHashMap<>();
	/**
	 * Used only when a key's pool settings ask for asynchronous give; threads are created on
	 * demand and named with an increasing suffix.
	 */
	private final ExecutorService asynchronousGiveExecutor = 
			Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("SQLConnectionPool-AsyncGiver-%d").build());
	
	public static class PooledConnection {
		public final Connection connection;
		public final String connectionId;
		public long lastKnownGood;
		/**
		 * Set by take() on each borrow; doGive compares it by reference with the map's current
		 * pool to choose between returning and closing.
		 */
		public GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> connectionPool;
		public PooledConnection(Connection connection, String connectionId) {
			this.connection = connection;
			this.connectionId = connectionId;
		}
	}
	
	/**
	 * Each wrapper gets its own closer, so one borrow leads to at most one give.
	 */
	public static class PooledConnectionCloser implements SQLConnectionProvider.ConnectionCloser {
		private final SQLConnectionKey key;
		private final PooledConnection pooledConnection;
		private final SQLPooledConnectionService pooledConnectionService;
		private boolean hasBeenReturned = false;
		
		public PooledConnectionCloser(SQLConnectionKey key, PooledConnection pooledConnection,
				SQLPooledConnectionService pooledConnectionService) {
			this.key = key;
			this.pooledConnection = pooledConnection;
			this.pooledConnectionService = pooledConnectionService;
		}

		@Override
		public void close() throws SQLException {
			// The flag is set before give runs, so repeated close calls are no-ops and a failed
			// give is not retried; isClosed reports true from then on.
			if (!hasBeenReturned) {
				logger.debug("Close on PooledConnectionCloser, returning SQL connection id=" + pooledConnection.connectionId + " to pool");
				hasBeenReturned = true;
				try {
					pooledConnectionService.give(key, pooledConnection);
				} catch (Exception e) {
					// Give failures are logged and swallowed, so closing the wrapper never throws
					// because of the pool.
					logger.error("Failed to return a SQL connection to the pool", e);
				}
			}
		}

		@Override
		public boolean isClosed() throws SQLException {
			return hasBeenReturned;
		}
	}

	/** Take a valid pooled connection, create one or wait */
	@Override
	public SQLConnectionProvider.SQLConnectionWrapper take(AuthCtx authCtx, SQLConnectionKey key) throws Exception {
		checkNoAttachedTransaction();
		// Timing is recorded under both an overall metric name and a per-connection name derived
		// from the key.
		try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx( "dku.connections.sqlPool.overall.take", "dku.connections.sqlPool."+SQLConnectionFactory.connName(key)+".take") ) {
			GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> connectionPool = getOrCreatePoolByConnectionKey(authCtx, key);

			logger.debugV("Retrieving SQL connection from pool for wrapper id=%s, idleForKey=%s activeForKey=%s totalIdle=%s totalActive=%s", 
					key.debugId, connectionPool.getNumIdle(key), connectionPool.getNumActive(key), connectionPool.getNumIdle(), 
					connectionPool.getNumActive());
			// With WHEN_EXHAUSTED_BLOCK this waits once the key reaches maxActive borrowed
			// connections, rather than failing or growing the pool.
			PooledConnection pooledConnection = (PooledConnection)connectionPool.borrowObject(key);
			// Without this stamp, doGive could not tell that a pool was replaced while the
			// connection was out.
			pooledConnection.connectionPool = connectionPool;
			logger.debugV("Borrowed SQL connection id=%s for wrapper id=%s", pooledConnection.connectionId, key.debugId);
			final SQLConnectionProvider.ConnectionCloser connectionCloser = new PooledConnectionCloser(key, pooledConnection, this);
			return new SQLConnectionProvider.SQLConnectionWrapper(key.sqlConnectionData, pooledConnection.connection, key.debugId, key.verboseRollback, connectionCloser);
		}
	}

	/**
	 * synchronized so two first takes for the same name cannot each create and store a separate
	 * pool. The map is keyed by connection name, while the pool inside is keyed by
	 * SQLConnectionKey, so all keys of one connection share its limits and settings.
	 */
	private synchronized GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> getOrCreatePoolByConnectionKey(
			AuthCtx authCtx, SQLConnectionKey key) throws SQLException, IOException, DKUSecurityException {
		String connectionName = key.sqlConnectionData.getConnection().name;
		GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> connectionPool = connectionPools.get(connectionName);
		if (connectionPool == null) {
			connectionPool = createPool(authCtx, connectionName);
			connectionPools.put(connectionName, connectionPool);
		}
		return connectionPool;
	}
	
	private void doGive(SQLConnectionKey key, PooledConnection pooledConnection) throws Exception {
		try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx( "dku.connections.sqlPool.overall.give", "dku.connections.sqlPool."+SQLConnectionFactory.connName(key)+".give")) {
			String connectionName = key.sqlConnectionData.getConnection().name;
			GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> connectionPool = connectionPools.get(connectionName);
			// Reference check, for example: a connection borrowed from pool A; a settings change
			// removed A and a later take created B under the same name; on give the map holds B, B
			// != A, so the JDBC connection is closed instead of being placed into B.
			if (connectionPool != null && connectionPool == pooledConnection.connectionPool) {
				logger.debugV("Returning connection id=%s to pool, pool status before: idleForKey=%s activeForKey=%s totalIdle=%s totalActive=%s", 
						pooledConnection.connectionId, connectionPool.getNumIdle(key), connectionPool.getNumActive(key), connectionPool.getNumIdle(), 
						connectionPool.getNumActive());
				connectionPool.returnObject(key, pooledConnection);
			} else {
				if (connectionPool == null) {
					logger.info("No existing pool found for '" + connectionName + "', the connection may have been deleted from DSS. Manually closing the JDBC connection");
				} else {
					logger.info("Pool found for '" + connectionName + "' does not match the returned JDBC connection's pool, the pool was likely deleted and recreated. Manually closing the JDBC connection");
				}
				// The connection's pool is gone, so this connection can't be put back in a pool.
				// In this case, just manually closing the connection is the safest strategy.
				ConnectionUtils.actuallyCloseJdbcConnection(pooledConnection.connection, key.sqlConnectionData.getDialect());
			}
		}
	}

	/** Return a pooled connection to the pool */
	public void give(SQLConnectionKey key, PooledConnection pooledConnection) throws Exception {
		checkNoAttachedTransaction();
		// In asynchronous mode give returns before the connection is back in the pool, and any
		// failure is only logged. The transaction check above still runs on the caller's thread.
		if (key.getConnectionPoolSettings().asynchronousGive) {
			asynchronousGiveExecutor.submit(() -> {
				try {
					doGive(key, pooledConnection);
				} catch (Exception e) {
					logger.error("Failed to asynchronously give connection back to pool",e);
				}
			});
		} else {
			doGive(key, pooledConnection);
		}
	}

	@Autowired private PubSubService pubSub;
	/**
	 * Runs only in the backend process; a null process type skips it. It never throws: it
	 * publishes a reflected event carrying a fresh Exception to capture the caller's stack, warns,
	 * and lets take or give continue.
	 */
	private void checkNoAttachedTransaction() {
		MainLoggingConfigurator.ProcessType processType = DKUApp.getProcessType();
		if ((processType != null)  // Can be null
				&& processType.equals(MainLoggingConfigurator.ProcessType.BACKEND) && 
				TransactionContext.hasAttachedTransaction()) {
			IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent("SQL connection pool has an attached transaction while taking or giving connection.", new Exception());
			pubSub.publish(new ReflectedEventEvent(event));
			TransactionContext.warnAttachedTransaction();
		}
	}

	private GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> createPool(AuthCtx authCtx, String connectionName) throws SQLException, IOException, DKUSecurityException {
		AbstractSQLConnection connection = SQLConnectionProvider.getDSSConnection(authCtx, connectionName);
		AbstractSQLConnection.ConnectionPoolSettings connectionPoolSettings = connection.getParams().connectionPoolSettings;
		logger.info("Create connection pool: " + connectionName);
		// Settings are read once, here, so a settings change only takes effect after the change
		// event drops this pool and the next take rebuilds it.
		GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> connectionPool = new GenericKeyedObjectPool<>(connectionFactory);
        connectionPool.setTestOnBorrow(connectionPoolSettings.testOnBorrow);
        // Returned connections go back idle without validation; stale ones are caught by idle
        // testing or by testOnBorrow when enabled.
        connectionPool.setTestOnReturn(false);
        /*
         * Idle connections are kept per key, so many different keys can keep many JDBC connections open
         * on the database. Idle testing and eviction are a compromise between
         * 
         * 1. keeping a low number of jdbcConnections
         * 2. not closing connections all the time 
         */
        connectionPool.setTestWhileIdle(true);
        connectionPool.setMaxActive(connectionPoolSettings.maxActive);
        connectionPool.setMaxIdle(connectionPoolSettings.maxIdle);
        connectionPool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
        // Seconds are multiplied by a long so large settings cannot overflow int, e.g. 300 s gives
        // 300000 ms.
        connectionPool.setMinEvictableIdleTimeMillis(connectionPoolSettings.minEvictableIdleTimeSeconds * 1000L);
        connectionPool.setTimeBetweenEvictionRunsMillis(connectionPoolSettings.timeBetweenEvictionRunsSeconds * 1000L);
        return connectionPool;
	}

	private void deletePoolOnConnectionChange(ConnectionChangedEvent event) {
		ConnectionChangedEvent.ActionType action = event.getAction();
		String connectionName = event.getConnectionName();
		GenericKeyedObjectPool<SQLConnectionKey, PooledConnection> pool = connectionPools.get(connectionName);
		if (pool == null) { // not used or in case we publish an event to delete pool on connection creation
			return;
		}
		// Any action other than CREATED discards the pool, since its settings or its connection
		// may no longer be valid.
		if (!action.equals(ConnectionChangedEvent.ActionType.CREATED)) {
			logger.info("Clearing and removing pool on connection settings change: " + connectionName);
			
			// Remove the pool from the connection pools map
			// This map is concurrent so this effectively isolates the connection pool
			connectionPools.remove(connectionName);

			// Close pending and idle connections, this can be blocking
			Thread poolClearingThread = new Thread(() -> {
				logger.debug("Running connection pool clearing thread to close any idle pooled connections: " + connectionName);
				// close closes only idle connections and stops eviction. Borrowed ones are closed
				// on give, because their pool no longer matches the map.
				try {
					pool.close();
				} catch (Exception e) {
					logger.error("Failed to close connection pool: " + connectionName, e);
				}
			});
			poolClearingThread.setDaemon(true);
			poolClearingThread.start();
		}
	}
	
	/**
	 * Static so the nested closer class can log through the same logger.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.sql.connection.pool");

	@PostConstruct
	public void init() {
		// pubSub is injected before @PostConstruct runs, so the subscription is in place before
		// any pool can go stale.
		pubSub.subscribe(
				"connections-changed", this::deletePoolOnConnectionChange);
	}

}
