/*
 * Runs SQL text on BigQuery through the connection's client and presents the outcome as a JDBC
 * statement holding at most one result: a row result set, or an update count when the result has
 * no columns. Every execute variant goes through executeQuery(sql, dryRun), which checks that the
 * statement and connection are open, resets the cancel flag and update count, then stores the new
 * result set in currentResultSet. The getters getResultSet, getUpdateCount and getMoreResults read
 * and clear that shared state, so they are meaningful only after an execute. Batching, generated
 * keys and other optional features throw SQLFeatureNotSupportedException.
 */
package com.daltetra.dip.connections.bigquery.builtin;

import com.daltetra.dip.sql.bigquery.QueryResult;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.BigQueryException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Job;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobStatistics;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collections;

/**
 * Statement of the builtin BigQuery driver. Each query runs as a query job through the native
 * client of its connection, and its rows are exposed by a BigQueryFieldValueResultSet. A dry run
 * gives a result set with the schema only, whose execution info holds the job statistics.
 */
public class BigQueryStatement implements Statement {
    /**
     * Supplies the BigQuery client for each execution and is checked for closure before it.
     */
    private final BigQueryJdbcConnection connection;
    /**
     * Volatile so that a cancel() made on another thread is seen by readers of isCancelled;
     * executeQuery sets it back to false, so a cancel made before an execution does not carry over
     * into it.
     */
    private volatile boolean cancelled;
    private boolean closed;
    /**
     * Handed to each result set when it is built, so a change applies from the next execution on.
     */
    private int maxRows;
    private int fetchSize;
    private int queryTimeout;
    /**
     * Result of the last execution; executeLargeUpdate, getMoreResults and close set it to null.
     */
    private ResultSet currentResultSet;
    /**
     * -1 means the last execution gave a result set, or nothing has run yet; 0 or more is the
     * affected row count of a result without columns.
     */
    private long updateCount = -1;

    public BigQueryStatement(BigQueryJdbcConnection connection) {
        this.connection = connection;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs the query as a job, or only validates it when dryRun is set.
     */
    public ResultSet executeQuery(String sql, boolean dryRun) throws SQLException {
        checkOpen();
        cancelled = false;
        // Reset before the client call, so a query that throws leaves updateCount at -1.
        updateCount = -1;
        final QueryResult queryResult;
        try {
            // fetchSize is forwarded only when positive: 500 becomes 500L, while the default 0 or
            // a negative value passes null.
            queryResult = connection.getBigQueryClient().executeQuery(null, sql, Collections.emptyList(), dryRun,
                    fetchSize > 0 ? Long.valueOf(fetchSize) : null);
        } catch (BigQueryException e) {
            // Client failures become SQLException with the same message, keeping the original
            // exception as cause.
            throw new SQLException(e.getMessage(), e);
        }
        // Without a table result, the schema comes from the job's query statistics and the result
        // set has no table rows.
        if (queryResult.tableResult == null) {
            currentResultSet = new BigQueryFieldValueResultSet(this, maxRows, getJobSchema(queryResult), queryResult);
        } else {
            Schema schema = queryResult.tableResult.getSchema();
            // A result with no columns counts as a DML statement: an UPDATE reporting 12 affected
            // rows sets updateCount to 12, and execute then returns false.
            if (schema == null || schema.getFields().isEmpty()) {
                updateCount = getDmlAffectedRows(queryResult);
            }
            // The result set is built even for a DML result, but getResultSet hides it while
            // updateCount is 0 or more.
            currentResultSet = new BigQueryFieldValueResultSet(this, maxRows, schema, queryResult.tableResult, queryResult);
        }
        return currentResultSet;
    }

    /**
     * Only QueryStatistics carry a schema; a missing job or any other statistics type yields null,
     * which is passed to the result set as is.
     */
    private static Schema getJobSchema(QueryResult queryResult) {
        Job job = queryResult.getJob();
        if (job != null && job.getStatistics() instanceof JobStatistics.QueryStatistics) {
            return ((JobStatistics.QueryStatistics) job.getStatistics()).getSchema();
        }
        return null;
    }

    /**
     * Same lookup as getJobSchema; a missing job, other statistics or a null count all give 0, so
     * a columnless result never leaves updateCount at -1.
     */
    private static long getDmlAffectedRows(QueryResult queryResult) {
        Job job = queryResult.getJob();
        if (job != null && job.getStatistics() instanceof JobStatistics.QueryStatistics) {
            Long affected = ((JobStatistics.QueryStatistics) job.getStatistics()).getNumDmlAffectedRows();
            if (affected != null) {
                return affected;
            }
        }
        return 0;
    }

    private void checkOpen() throws SQLException {
        // The statement's own state is checked first, then the connection's.
        if (closed) {
            throw new SQLException("Statement is closed");
        }
        if (connection.isClosed()) {
            throw new SQLException("Connection is closed");
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Never a dry run.
        return executeQuery(sql, false);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        executeQuery(sql, false);
        // True when a result set is available, false when the result was an update count, as the
        // JDBC contract for execute requires.
        return updateCount < 0;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // Delegates to executeLargeUpdate and narrows its long count with a cast.
        return (int) executeLargeUpdate(sql);
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException {
        // Any SQL runs here, a SELECT included: its result set is dropped and, with updateCount
        // still -1, max(-1, 0) returns 0.
        executeQuery(sql, false);
        currentResultSet = null;
        return Math.max(updateCount, 0);
    }

    @Override
    public ResultSet getResultSet() {
        // Null when the last execution gave an update count.
        return updateCount < 0 ? currentResultSet : null;
    }

    @Override
    public int getUpdateCount() {
        // The -1 "no count" value survives the cast unchanged.
        return (int) updateCount;
    }

    @Override
    public long getLargeUpdateCount() {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() {
        // Each execution yields exactly one result, so this discards it and reports no more:
        // afterwards getResultSet is null and getUpdateCount is -1, the JDBC end-of-results state.
        currentResultSet = null;
        updateCount = -1;
        return false;
    }

    @Override
    public void cancel() {
        // Only sets the flag; no call is made to the client here, and the next executeQuery clears
        // it.
        cancelled = true;
    }

    @Override
    public void close() {
        // Later executions fail in checkOpen; the result set is only dropped from this statement,
        // its close is not called here.
        closed = true;
        currentResultSet = null;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) {
        this.maxRows = max;
    }

    @Override
    public long getLargeMaxRows() {
        return maxRows;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void setFetchSize(int rows) {
        // No range check; 0 or below makes executeQuery forward null.
        this.fetchSize = rows;
    }

    @Override
    public int getQueryTimeout() {
        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) {
        this.queryTimeout = seconds;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are collected, which is why clearWarnings does nothing.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True for any type this object is an instance of, such as Statement or BigQueryStatement
        // itself; nothing lies wrapped beneath it.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap(Statement.class) returns this same object; any type it is not an instance of
        // throws SQLException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    /**
     * From here on each optional JDBC feature throws SQLFeatureNotSupportedException, the standard
     * signal that a driver lacks it; batching is not available.
     */
    @Override
    public void addBatch(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("addBatch");
    }

    @Override
    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException("clearBatch");
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException("closeOnCompletion");
    }

    /**
     * The execute and executeUpdate variants that ask for generated keys are unsupported; only the
     * plain forms above run SQL.
     */
    @Override
    public boolean execute(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException("execute");
    }

    @Override
    public boolean execute(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException("execute");
    }

    @Override
    public boolean execute(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException("execute");
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException("executeBatch");
    }

    @Override
    public int executeUpdate(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException("executeUpdate");
    }

    @Override
    public int executeUpdate(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException("executeUpdate");
    }

    @Override
    public int executeUpdate(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException("executeUpdate");
    }

    /**
     * Fetch direction, field size, and result set type, concurrency and holdability can be neither
     * read nor set.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchDirection");
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("getGeneratedKeys");
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException("getMaxFieldSize");
    }

    @Override
    public boolean getMoreResults(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getMoreResults");
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSetConcurrency");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSetHoldability");
    }

    @Override
    public int getResultSetType() throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSetType");
    }

    /**
     * Close-on-completion, pooling hints, cursor names and escape processing are likewise
     * unsupported.
     */
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException("isCloseOnCompletion");
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException("isPoolable");
    }

    @Override
    public void setCursorName(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCursorName");
    }

    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setEscapeProcessing");
    }

    @Override
    public void setFetchDirection(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchDirection");
    }

    @Override
    public void setMaxFieldSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setMaxFieldSize");
    }

    @Override
    public void setPoolable(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setPoolable");
    }
}
