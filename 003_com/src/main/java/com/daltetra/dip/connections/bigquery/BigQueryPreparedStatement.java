/*
 * Adapts JDBC statement calls for BigQuery in one of two modes, chosen by the constructor:
 * wrapping a driver PreparedStatement, or holding only SQL text with no driver statement. Each
 * execute call that has SQL text first hands it to a REST executor built from the connection's
 * REST client. If that executor reports it handled the statement, the call returns an empty answer
 * and sets lastCallExecutedWithRestAPI, which getResultSet and getMoreResults read afterwards.
 * Otherwise the driver statement runs it, and its errors pass through unwrapSQLException. Nearly
 * all other members reach the driver through wrappedStatement, which throws in the SQL-only mode.
 */
package com.daltetra.dip.connections.bigquery;

import com.daltetra.dip.utils.NotImplementedException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Delegates almost every call to a wrapped {@link PreparedStatement}.
 * Statements that can be run through the REST API are executed there instead.
 */
public class BigQueryPreparedStatement implements PreparedStatement {


    /**
     * Driver statement that calls are delegated to. It is null when the object was built from SQL
     * text, and the null checks throughout the class select the mode by it.
     */
    private final PreparedStatement statement;

    private final BigQuerySQLConnection connection;

    /**
     * SQL text run by the parameterless execute methods. It is null when a driver statement is
     * wrapped: each constructor sets one of statement and sql and leaves the other null.
     */
    private final String sql;
    /**
     * True when the most recent execute call was handled by REST. getResultSet then returns an
     * empty set and getMoreResults returns false, without asking the driver statement for results
     * it never produced.
     */
    private boolean lastCallExecutedWithRestAPI;
    /**
     * Closed flag used only in the SQL-only mode. With a wrapped statement, close and isClosed use
     * the driver statement's own state, and this flag stays false.
     */
    private boolean closed;

    public BigQueryPreparedStatement(final BigQuerySQLConnection connection, final PreparedStatement statement) {
        this.connection = connection;
        this.statement = statement;
        this.sql = null;
    }

    /**
     * In the SQL-only mode, only the parameterless execute methods and the members that check
     * statement for null work. Anything that goes through wrappedStatement throws
     * NotImplementedException.
     */
    public BigQueryPreparedStatement(final BigQuerySQLConnection connection, final String sql) {
        this.connection = connection;
        this.statement = null;
        this.sql = sql;
    }

    @Override
    public ResultSet executeQuery(final String sql) throws SQLException {
        // The REST attempt comes first for every SQL string passed in. The driver is used only
        // when the executor returns false, so a statement handled over REST is not also sent to
        // the driver.
        lastCallExecutedWithRestAPI = executeStatementViaRestAPI(sql);
        if (lastCallExecutedWithRestAPI) {
            // Handled by REST: no rows are read back here, so the caller gets an empty result set
            // tied to this statement.
            return new EmptyResultSet(this);
        } else {
            try {
                return wrappedStatement().executeQuery(sql);
            } catch (SQLException e) {
                // Driver failures go through unwrapSQLException, so a generic job-status error is
                // replaced by the more specific cause it carries.
                throw unwrapSQLException(e);
            }
        }
    }

    @Override
    public int executeUpdate(final String sql) throws SQLException {
        lastCallExecutedWithRestAPI = executeStatementViaRestAPI(sql);
        if (lastCallExecutedWithRestAPI) {
            // Zero is reported for REST-handled statements, because no update count is obtained
            // from the executor.
            return 0;
        } else {
            try {
                return wrappedStatement().executeUpdate(sql);
            } catch (SQLException e) {
                throw unwrapSQLException(e);
            }
        }
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
        lastCallExecutedWithRestAPI = executeStatementViaRestAPI(sql);
        if (lastCallExecutedWithRestAPI) {
            // Returning false tells a JDBC caller there is no result set to fetch for this call.
            return false;
        } else {
            try {
                return wrappedStatement().execute(sql);
            } catch (SQLException e) {
                throw unwrapSQLException(e);
            }
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // SQL-only mode: the stored text must be executable over REST, since there is no driver
        // statement to fall back to.
        if (sql != null) {
            lastCallExecutedWithRestAPI = executeStatementViaRestAPI(sql);
            if (!lastCallExecutedWithRestAPI) {
                // The executor declined the stored SQL, and without a wrapped statement nothing
                // else can run it.
                throw new NotImplementedException();
            }
            return new EmptyResultSet(this);
        } else {
            try {
                // In wrapped mode, the prepared SQL and its bound parameters are run by the driver
                // statement, and REST is not consulted.
                return wrappedStatement().executeQuery();
            } catch (SQLException e) {
                throw unwrapSQLException(e);
            }
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        if (sql != null) {
            lastCallExecutedWithRestAPI = executeStatementViaRestAPI(sql);
            if (!lastCallExecutedWithRestAPI) {
                throw new NotImplementedException();
            }
            return 0;
        } else {
            try {
                return wrappedStatement().executeUpdate();
            } catch (SQLException e) {
                throw unwrapSQLException(e);
            }
        }
    }

    @Override
    public boolean execute() throws SQLException {
        if (sql != null) {
            lastCallExecutedWithRestAPI = executeStatementViaRestAPI(sql);
            if (!lastCallExecutedWithRestAPI) {
                throw new NotImplementedException();
            }
            return false;
        } else {
            // The flag is cleared before delegating, so that getResultSet and getMoreResults
            // consult the driver statement for this call's results.
            lastCallExecutedWithRestAPI = false;
            try {
                return wrappedStatement().execute();
            } catch (SQLException e) {
                throw unwrapSQLException(e);
            }
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // An empty set is returned after a REST-handled call and also in the SQL-only mode, where
        // no driver result can exist.
        if (lastCallExecutedWithRestAPI || (statement == null)) {
            return new EmptyResultSet(this);
        } else {
            // The field is read directly here because the null case was excluded above.
            return statement.getResultSet();
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // This short-circuits to false after a REST-handled call or when there is no driver
        // statement. The driver's getMoreResults is reached only in wrapped mode when the last
        // call was not REST-handled.
        return !lastCallExecutedWithRestAPI && statement != null && statement.getMoreResults();
    }

    @Override
    public boolean getMoreResults(final int current) throws SQLException {
        return !lastCallExecutedWithRestAPI && statement != null && statement.getMoreResults(current);
    }

    @Override
    public void close() throws SQLException {
        // With a wrapped statement, the driver's close is used and the local flag is left
        // untouched, because isClosed reads the driver state in that case.
        if (statement != null) {
            statement.close();
        } else {
            closed = true;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        if (statement == null) {
            return closed;
        } else {
            // wrappedStatement cannot throw here, since statement is known to be non-null in this
            // branch.
            return wrappedStatement().isClosed();
        }
    }

    @Override
    public void cancel() throws SQLException {
        // In the SQL-only mode there is nothing running on a driver to cancel, so the call does
        // nothing.
        if (statement != null) {
            statement.cancel();
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        if (statement == null) {
            // In the SQL-only mode, getFetchSize and getMaxRows both report 1 rather than
            // throwing. The matching setters silently ignore their argument.
            return 1;
        } else {
            return statement.getFetchSize();
        }
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
        if (statement != null) {
            statement.setFetchSize(rows);
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        if (statement == null) {
            return 1;
        } else {
            return statement.getMaxRows();
        }
    }

    @Override
    public void setMaxRows(final int max) throws SQLException {
        if (statement != null) {
            statement.setMaxRows(max);
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        // From here on, most members delegate through wrappedStatement and so throw
        // NotImplementedException in the SQL-only mode.
        return wrappedStatement().getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(final int max) throws SQLException {
        wrappedStatement().setMaxFieldSize(max);
    }

    @Override
    public void setEscapeProcessing(final boolean enable) throws SQLException {
        wrappedStatement().setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return wrappedStatement().getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(final int seconds) throws SQLException {
        wrappedStatement().setQueryTimeout(seconds);

    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return wrappedStatement().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        wrappedStatement().clearWarnings();
    }

    @Override
    public void setCursorName(final String name) throws SQLException {
        wrappedStatement().setCursorName(name);
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return wrappedStatement().getUpdateCount();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return wrappedStatement().getFetchDirection();
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        wrappedStatement().setFetchDirection(direction);
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return wrappedStatement().getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return wrappedStatement().getResultSetType();
    }

    @Override
    public void addBatch(final String sql) throws SQLException {
        wrappedStatement().addBatch(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        wrappedStatement().clearBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return wrappedStatement().executeBatch();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the owning wrapper connection rather than the driver statement's connection, so
        // callers stay on the wrapper. It works in both modes.
        return connection;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return wrappedStatement().getGeneratedKeys();
    }

    @Override
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        // These execute variants with generated-key arguments skip both the REST attempt and
        // unwrapSQLException, so driver exceptions reach the caller unchanged.
        return wrappedStatement().executeUpdate(sql, autoGeneratedKeys);
    }

    @Override
    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        return wrappedStatement().executeUpdate(sql, columnIndexes);
    }

    @Override
    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        return wrappedStatement().executeUpdate(sql, columnNames);
    }

    @Override
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        return wrappedStatement().execute(sql, autoGeneratedKeys);
    }

    @Override
    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        return wrappedStatement().execute(sql, columnIndexes);
    }

    @Override
    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        return wrappedStatement().execute(sql, columnNames);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return wrappedStatement().getResultSetHoldability();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return wrappedStatement().isPoolable();
    }

    @Override
    public void setPoolable(final boolean poolable) throws SQLException {
        wrappedStatement().setPoolable(poolable);
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        wrappedStatement().closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return wrappedStatement().isCloseOnCompletion();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // unwrap and isWrapperFor questions are answered by the driver statement, not by this
        // wrapper class.
        return wrappedStatement().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        return wrappedStatement().isWrapperFor(iface);
    }

    @Override
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException {
        // Parameter setters work only in wrapped mode. The SQL-only execute path passes only the
        // stored text to REST, so bound values could not reach it, and these calls throw in that
        // mode.
        wrappedStatement().setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        wrappedStatement().setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        wrappedStatement().setByte(parameterIndex, x);
    }

    @Override
    public void setShort(final int parameterIndex, final short x) throws SQLException {
        wrappedStatement().setShort(parameterIndex, x);
    }

    @Override
    public void setInt(final int parameterIndex, final int x) throws SQLException {
        wrappedStatement().setInt(parameterIndex, x);
    }

    @Override
    public void setLong(final int parameterIndex, final long x) throws SQLException {
        wrappedStatement().setLong(parameterIndex, x);
    }

    @Override
    public void setFloat(final int parameterIndex, final float x) throws SQLException {
        wrappedStatement().setFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(final int parameterIndex, final double x) throws SQLException {
        wrappedStatement().setDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
        wrappedStatement().setBigDecimal(parameterIndex, x);

    }

    @Override
    public void setString(final int parameterIndex, final String x) throws SQLException {
        wrappedStatement().setString(parameterIndex, x);
    }

    @Override
    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException {
        wrappedStatement().setBytes(parameterIndex, x);
    }

    @Override
    public void setDate(final int parameterIndex, final Date x) throws SQLException {
        wrappedStatement().setDate(parameterIndex, x);
    }

    @Override
    public void setTime(final int parameterIndex, final Time x) throws SQLException {
        wrappedStatement().setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException {
        wrappedStatement().setTimestamp(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        wrappedStatement().setAsciiStream(parameterIndex, x, length);
    }

    @Override
    @Deprecated
    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        wrappedStatement().setUnicodeStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        wrappedStatement().setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void clearParameters() throws SQLException {
        wrappedStatement().clearParameters();
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException {
        wrappedStatement().setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(final int parameterIndex, final Object x) throws SQLException {
        wrappedStatement().setObject(parameterIndex, x);
    }


    @Override
    public void addBatch() throws SQLException {
        wrappedStatement().addBatch();
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final int length) throws SQLException {
        wrappedStatement().setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setRef(final int parameterIndex, final Ref x) throws SQLException {
        wrappedStatement().setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {
        wrappedStatement().setBlob(parameterIndex, x);
    }

    @Override
    public void setClob(final int parameterIndex, final Clob x) throws SQLException {
        wrappedStatement().setClob(parameterIndex, x);
    }

    @Override
    public void setArray(final int parameterIndex, final Array x) throws SQLException {
        wrappedStatement().setArray(parameterIndex, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return wrappedStatement().getMetaData();
    }

    @Override
    public void setDate(final int parameterIndex, final Date x, final Calendar cal) throws SQLException {
        wrappedStatement().setDate(parameterIndex, x, cal);
    }

    @Override
    public void setTime(final int parameterIndex, final Time x, final Calendar cal) throws SQLException {
        wrappedStatement().setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(final int parameterIndex, final Timestamp x, final Calendar cal) throws SQLException {
        wrappedStatement().setTimestamp(parameterIndex, x, cal);
    }

    @Override
    public void setNull(final int parameterIndex, final int sqlType, final String typeName) throws SQLException {
        wrappedStatement().setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        wrappedStatement().setURL(parameterIndex, x);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return wrappedStatement().getParameterMetaData();
    }

    @Override
    public void setRowId(final int parameterIndex, final RowId x) throws SQLException {
        wrappedStatement().setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(final int parameterIndex, final String value) throws SQLException {
        wrappedStatement().setNString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value, final long length) throws SQLException {
        wrappedStatement().setNCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(final int parameterIndex, final NClob value) throws SQLException {
        wrappedStatement().setNClob(parameterIndex, value);
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        wrappedStatement().setClob(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream, final long length) throws SQLException {
        wrappedStatement().setBlob(parameterIndex, inputStream, length);

    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        wrappedStatement().setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(final int parameterIndex, final SQLXML xmlObject) throws SQLException {
        wrappedStatement().setSQLXML(parameterIndex, xmlObject);
    }

    @Override
    public void setObject(final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength) throws SQLException {
        wrappedStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
        wrappedStatement().setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x, final long length) throws SQLException {
        wrappedStatement().setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader, final long length) throws SQLException {
        wrappedStatement().setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setAsciiStream(final int parameterIndex, final InputStream x) throws SQLException {
        wrappedStatement().setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(final int parameterIndex, final InputStream x) throws SQLException {
        wrappedStatement().setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(final int parameterIndex, final Reader reader) throws SQLException {
        wrappedStatement().setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNCharacterStream(final int parameterIndex, final Reader value) throws SQLException {
        wrappedStatement().setNCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(final int parameterIndex, final Reader reader) throws SQLException {
        wrappedStatement().setClob(parameterIndex, reader);
    }

    @Override
    public void setBlob(final int parameterIndex, final InputStream inputStream) throws SQLException {
        wrappedStatement().setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setNClob(final int parameterIndex, final Reader reader) throws SQLException {
        wrappedStatement().setNClob(parameterIndex, reader);
    }

    /**
     * Single gate for delegation: it returns the driver statement or throws
     * NotImplementedException. Since it is thrown without a throws clause, that exception is
     * unchecked and escapes callers that catch only SQLException.
     */
    private PreparedStatement wrappedStatement() {
        if (statement == null) {
            throw new NotImplementedException();
        } else {
            return statement;
        }
    }

    private SQLException unwrapSQLException( SQLException e )
    {
        // Starts the recursive walk, with the exception itself kept as the one to chain or return
        // if nothing more specific is found.
        return unwrapSQLException(e, e);
    }

    private SQLException unwrapSQLException(Throwable e, final SQLException original) {
        // The message may be null, in which case the comparison below fails and no unwrapping
        // happens.
        String message = e.getMessage();
        if (
                // The driver hides the real error behind a generic job status error: look at its cause.
                "[Simba][BigQueryJDBCDriver](100033) Error getting job status.".equals(message)
                        && e.getCause() != null) {
            // Each call descends one cause level, and the walk stops when the message no longer
            // matches or there is no cause left. For example, a generic status error whose cause
            // is SQLException X yields X.
            e = e.getCause();
            return unwrapSQLException(e, original);
        }

        // If the exception reached is not an SQLException, such as an I/O error, its message is
        // put in a new SQLException whose cause is the original driver exception, keeping the full
        // chain. When nothing matched at the first level, e is the original and is returned as is.
        return e instanceof SQLException ? (SQLException) e : new SQLException(message, original);
    }

    private boolean executeStatementViaRestAPI(final String sql) throws SQLException {
        // A new executor is built per call from the connection's REST client, and its boolean
        // result decides the path in each execute method. Any SQLException it throws propagates
        // directly, outside the try blocks that call unwrapSQLException.
        return new BigQueryStatementExecutor(connection.getRestClient()).executeStatement(sql);
    }
}
