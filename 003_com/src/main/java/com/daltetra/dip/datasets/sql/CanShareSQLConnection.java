/*
 * Lets several dataset handlers share one reference-counted SQL connection. An implementer
 * receives a SQLConnectionShare, and each user calls take to obtain the connection and give when
 * it is done. The connection is opened on the first take and is committed or rolled back and then
 * closed on the last give.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public interface CanShareSQLConnection {
	void shareSQLConnection(SQLConnectionShare connShare) throws DKUSecurityException;

	public static class SQLConnectionShare {

		private final SQLConnectionProvider.SQLConnectionData connData;

		private int refCount = 0;
		/**
		 * Set if any give reports a failure, and it stays set until the connection is closed, so
		 * one failed user forces a rollback for everyone.
		 */
		private boolean failed;
		private SQLConnectionProvider.SQLConnectionWrapper conn = null;

		public SQLConnectionShare(SQLConnectionProvider.SQLConnectionData connData) {
			this.connData = connData;
		}

		public SQLConnectionProvider.SQLConnectionData getConnectionData() {
			return connData;
		}

		public synchronized SQLConnectionProvider.SQLConnectionWrapper peek() {
			return conn;
		}

		public synchronized SQLConnectionProvider.SQLConnectionWrapper take(AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException, InterruptedException {
			logger.info("Take connection refCount=" + refCount);
			if (conn == null) {
				logger.info("  > create connection");
				conn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey);
			}
			refCount++;
			return conn;
		}

		/**
		 * When refCount reaches 0, the connection rolls back if anything failed and auto-commit is
		 * off, and otherwise commits if the dialect supports it. For example, two takes followed
		 * by give(false) and then give(true) lead to a rollback.
		 */
		public synchronized void give(boolean failure) throws SQLException {
			logger.info("Give connection refCount=" + refCount);
			refCount--;
			failed |= failure;
			if (refCount == 0) {
				try {
					if (failed) {
						logger.info("  > closing connection with failure");
						if (!conn.getAutoCommit()) {
							conn.rollback();
						}
					} else {
						logger.info("  > closing connection");
						if (connData.getDialect().supportsCommitAndRollback()) {
							conn.commit();
						}
					}
				} finally {
					failed = false;
					// The nested finally clears conn even if close throws, so the next take opens
					// a fresh connection.
					try {
						conn.close();
					} finally {
						conn = null;
					}
				}
			}
		}

		/**
		 * Force-closes the connection whatever the number of outstanding takes, without committing
		 * or rolling back.
		 */
		public synchronized void close() throws SQLException {
			if (conn != null) {
				refCount = 0;
				failed = false;
				conn.close();
				conn = null;
			}
		}

		private static Logger logger = Logger.getLogger("dip.connection.share");
	}
}
