/*
 * Runs SQL through pooled connection statements, optionally wrapped in compute resource usage
 * reporting, with one variant that turns thread interruption into an InterruptedException.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;

import java.sql.SQLException;

public final class SqlExecutionHelper {

    /**
     * The interrupt flag is checked only after the statement returns, and isInterrupted leaves the
     * flag set.
     */
    public static void execute(ConnectionPool.PooledConnection connection, ConnectionPool.ManagedStatement stmt, String sql, boolean reportCRU) throws SQLException, InterruptedException {
        executeNoInterruptCheck(connection, stmt, sql, reportCRU);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Thread: " + Thread.currentThread().getName() + " got interrupted when executing: " + sql);
        }
    }

    public static void executeNoInterruptCheck(ConnectionPool.PooledConnection connection, ConnectionPool.ManagedStatement stmt, String sql, boolean reportCRU) throws SQLException {
        // When reporting, start is reported before running and completion in finally, so
        // completion is reported even when execute throws.
        ComputeResourceUsage cru = reportCRU ? SQLComputeResourceUsage.forSQLQuery(connection.getSqlConnection(), sql).reportStartNoFail() : null;
        try {
            stmt.get().execute(sql);
        } finally {
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
        }
    }

    /**
     * No resource usage reporting and no interrupt check for prepared statements.
     */
    public static void execute(ConnectionPool.ManagedPreparedStatement stmt) throws SQLException {
        stmt.get().execute();
    }
}
