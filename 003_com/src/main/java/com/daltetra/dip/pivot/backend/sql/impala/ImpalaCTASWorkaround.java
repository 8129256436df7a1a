package com.daltetra.dip.pivot.backend.sql.impala;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.hproxy.utils.Reflector;

import java.sql.SQLException;
import java.sql.Statement;

import org.apache.hive.jdbc.HiveStatement;
import org.apache.hive.service.cli.HiveSQLException;
import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import org.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TStatus;
import org.apache.hive.service.rpc.thrift.TStatusCode;

/**
 * Helpers for Hive JDBC drivers older than 0.13, where a statement returning from execute does not
 * mean the CREATE TABLE AS SELECT has finished.
 */
public class ImpalaCTASWorkaround {
	/**
	 * Non-Hive statements always give false. A driver reporting major version 1 or more gives
	 * false without probing. Otherwise the presence of the private "transportLock" field decides.
	 * The minor version is only logged.
	 */
	private static boolean isHiveStatementLessThan013Impl(Statement stmt) {
		Reflector reflector = new Reflector(stmt.getClass().getClassLoader());
		if (stmt instanceof HiveStatement) {
			try {
				int majorVersion = stmt.getConnection().getMetaData().getDriverMajorVersion();
				int minorVersion = stmt.getConnection().getMetaData().getDriverMinorVersion();
				logger.info("Hive driver is " + majorVersion + "." + minorVersion);
				if (majorVersion >= 1) return false;
			} catch (SQLException e) {
				logger.warn("Could not get Hive version directly from driver", e);
			}
			// Reached when the major version is 0 or could not be read.
			try {
				reflector.getAttribute(stmt, "transportLock");
				logger.debug("Transport lock found => Hive >=0.13");
				return false;
			} catch (Exception e) {
				logger.debug("No transport lock => Hive <0.13");
				return true;
			}
		}
		return false;
	}
	// The Hive driver may not be in the classpath (ex: against Redshift or
	// MySQL), so check for it before touching any Hive class.
	public static boolean isHiveStatementLessThan013(Statement stmt) {
		try {
			Class.forName("org.apache.hive.jdbc.HiveStatement");
			return isHiveStatementLessThan013Impl(stmt);
		} catch (ClassNotFoundException e) {
			return false; // Hive not available, return false
		}
	}

	// With Hive drivers older than 0.13, wait for the statement to be
	// totally complete.
	// The Hive driver may not be in the classpath, so check for it first.
	public static void waitForCTAS(Statement stmt) throws Exception {
		try {
			Class.forName("org.apache.hive.jdbc.HiveStatement");
			waitForCTASImpl(stmt);
		} catch (ClassNotFoundException e) {
		}
	}

	private static DKULogger logger = DKULogger.getLogger(ImpalaCTASWorkaround.class);

	/**
	 * Polls the server-side operation every 100 ms. The loop ends only on a terminal state or an
	 * exception.
	 */
	private static void waitForCTASImpl(Statement stmt) throws Exception {
		Reflector reflector = new Reflector(stmt.getClass().getClassLoader());

		if (!isHiveStatementLessThan013(stmt))
			return; // Hive driver 0.13 or later, nothing to wait for

		TOperationHandle stmtHandle = (TOperationHandle) reflector.getAttribute(stmt, "stmtHandle");
		TCLIService.Iface client = (TCLIService.Iface) reflector.getAttribute(stmt, "client");
		TGetOperationStatusReq statusReq = new TGetOperationStatusReq(stmtHandle);

		// Now, wait.
		boolean requestComplete = false;
		while (!requestComplete) {
			try {
				TGetOperationStatusResp statusResp = client.GetOperationStatus(statusReq);
				// Same check as the driver's own (not public) Utils.verifySuccessWithInfo
				TStatus status = statusResp.getStatus();
				if (status.getStatusCode() != TStatusCode.SUCCESS_STATUS && status.getStatusCode() != TStatusCode.SUCCESS_WITH_INFO_STATUS) {
					throw new HiveSQLException(status);
				}
				// A response without an operation state, or a non-terminal state, keeps the loop
				// polling.
				if (statusResp.isSetOperationState()) {
					switch (statusResp.getOperationState()) {
					case CLOSED_STATE:
					case FINISHED_STATE:
						return;
					case CANCELED_STATE:
						// 01000 -> warning
						throw new SQLException("Query was cancelled", "01000");
					case ERROR_STATE:
						// HY000 -> General error
						// This is just a SQLException and not a
						// HiveSQLException!
						throw new SQLException("Query failed", "HY000");
					case UKNOWN_STATE:
						throw new SQLException("Unknown query", "HY000");
					default:
						break;
					}
				}
			} catch (SQLException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new SQLException(ex.toString(), "08S01", ex);
			}
			Thread.sleep(100);
		}
	}
}
