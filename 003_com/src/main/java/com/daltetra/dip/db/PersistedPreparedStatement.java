/*
 * Wraps a JDBC PreparedStatement so that callers can close it as usual while the wrapped statement
 * itself stays open. Each method except close forwards to the one wrapped statement with the same
 * arguments and returns its result or exception unchanged. All state, whether parameters, batch,
 * limits, warnings or result sets, therefore lives in the wrapped statement and carries over from
 * one user of the wrapper to the next.
 */
package com.daltetra.dip.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement kept by a DSSDBConnection for reuse. Closing it does nothing: the statement
 * stays open as long as the pooled connection, and is closed with it. Every other call goes to the
 * wrapped statement.
 */
class PersistedPreparedStatement implements PreparedStatement {
	/**
	 * The statement every call is forwarded to. It is never closed through this class, and the
	 * wrapper has no state of its own.
	 */
	private final PreparedStatement statement;

	/**
	 * No null check: a wrapper built around null accepts close but throws NullPointerException on
	 * every other call.
	 */
	PersistedPreparedStatement(PreparedStatement statement) {
		this.statement = statement;
	}

	/**
	 * Because this does nothing, isClosed afterwards still reports the wrapped statement's own
	 * state, and later calls keep working on the same statement.
	 */
	@Override
	public void close() {
		// kept open for reuse, see class comment
	}

	/**
	 * Batched parameter sets build up in the wrapped statement; per JDBC, the batch is empty again
	 * once executeBatch returns, and clearBatch empties it without running it.
	 */
	@Override public void addBatch() throws SQLException { statement.addBatch(); }
	@Override public void addBatch(String a0) throws SQLException { statement.addBatch(a0); }
	/**
	 * Cancels whatever the shared wrapped statement is running, which may be work started by
	 * another user of the same statement.
	 */
	@Override public void cancel() throws SQLException { statement.cancel(); }
	@Override public void clearBatch() throws SQLException { statement.clearBatch(); }
	/**
	 * Per JDBC, parameter values stay set across executions until cleared or replaced, so values
	 * bound by an earlier user remain unless this is called or each parameter is set again.
	 */
	@Override public void clearParameters() throws SQLException { statement.clearParameters(); }
	@Override public void clearWarnings() throws SQLException { statement.clearWarnings(); }
	@Override public void closeOnCompletion() throws SQLException { statement.closeOnCompletion(); }
	/**
	 * The enquote and isSimpleIdentifier calls use the wrapped statement's implementation, so
	 * quoting follows that driver's rules.
	 */
	@Override public String enquoteIdentifier(String a0, boolean a1) throws SQLException { return statement.enquoteIdentifier(a0, a1); }
	@Override public String enquoteLiteral(String a0) throws SQLException { return statement.enquoteLiteral(a0); }
	@Override public String enquoteNCharLiteral(String a0) throws SQLException { return statement.enquoteNCharLiteral(a0); }
	/**
	 * Executes with the parameters currently bound on the wrapped statement, including any left
	 * from earlier use.
	 */
	@Override public boolean execute() throws SQLException { return statement.execute(); }
	/**
	 * The SQL-string forms inherited from Statement are forwarded as they are; whatever the driver
	 * does with them on a prepared statement applies unchanged.
	 */
	@Override public boolean execute(String a0, int[] a1) throws SQLException { return statement.execute(a0, a1); }
	@Override public boolean execute(String a0, String[] a1) throws SQLException { return statement.execute(a0, a1); }
	@Override public boolean execute(String a0, int a1) throws SQLException { return statement.execute(a0, a1); }
	@Override public boolean execute(String a0) throws SQLException { return statement.execute(a0); }
	@Override public int[] executeBatch() throws SQLException { return statement.executeBatch(); }
	@Override public long[] executeLargeBatch() throws SQLException { return statement.executeLargeBatch(); }
	@Override public long executeLargeUpdate() throws SQLException { return statement.executeLargeUpdate(); }
	@Override public long executeLargeUpdate(String a0, int[] a1) throws SQLException { return statement.executeLargeUpdate(a0, a1); }
	@Override public long executeLargeUpdate(String a0, String[] a1) throws SQLException { return statement.executeLargeUpdate(a0, a1); }
	@Override public long executeLargeUpdate(String a0, int a1) throws SQLException { return statement.executeLargeUpdate(a0, a1); }
	@Override public long executeLargeUpdate(String a0) throws SQLException { return statement.executeLargeUpdate(a0); }
	/**
	 * The result set belongs to the wrapped statement, so its getStatement returns that statement
	 * rather than this wrapper, and closing that statement is not intercepted here.
	 */
	@Override public java.sql.ResultSet executeQuery() throws SQLException { return statement.executeQuery(); }
	@Override public java.sql.ResultSet executeQuery(String a0) throws SQLException { return statement.executeQuery(a0); }
	@Override public int executeUpdate() throws SQLException { return statement.executeUpdate(); }
	@Override public int executeUpdate(String a0, int[] a1) throws SQLException { return statement.executeUpdate(a0, a1); }
	@Override public int executeUpdate(String a0, String[] a1) throws SQLException { return statement.executeUpdate(a0, a1); }
	@Override public int executeUpdate(String a0, int a1) throws SQLException { return statement.executeUpdate(a0, a1); }
	@Override public int executeUpdate(String a0) throws SQLException { return statement.executeUpdate(a0); }
	/**
	 * Returns the wrapped statement's connection as the driver gives it, not a wrapper.
	 */
	@Override public java.sql.Connection getConnection() throws SQLException { return statement.getConnection(); }
	@Override public int getFetchDirection() throws SQLException { return statement.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return statement.getFetchSize(); }
	/**
	 * Generated keys, update counts and warnings come from the last execution on the wrapped
	 * statement, whoever ran it.
	 */
	@Override public java.sql.ResultSet getGeneratedKeys() throws SQLException { return statement.getGeneratedKeys(); }
	@Override public long getLargeMaxRows() throws SQLException { return statement.getLargeMaxRows(); }
	@Override public long getLargeUpdateCount() throws SQLException { return statement.getLargeUpdateCount(); }
	@Override public int getMaxFieldSize() throws SQLException { return statement.getMaxFieldSize(); }
	@Override public int getMaxRows() throws SQLException { return statement.getMaxRows(); }
	/**
	 * Metadata describes the wrapped statement's prepared SQL, so it is the same for each user of
	 * the wrapper.
	 */
	@Override public java.sql.ResultSetMetaData getMetaData() throws SQLException { return statement.getMetaData(); }
	@Override public boolean getMoreResults() throws SQLException { return statement.getMoreResults(); }
	@Override public boolean getMoreResults(int a0) throws SQLException { return statement.getMoreResults(a0); }
	@Override public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { return statement.getParameterMetaData(); }
	@Override public int getQueryTimeout() throws SQLException { return statement.getQueryTimeout(); }
	@Override public java.sql.ResultSet getResultSet() throws SQLException { return statement.getResultSet(); }
	@Override public int getResultSetConcurrency() throws SQLException { return statement.getResultSetConcurrency(); }
	@Override public int getResultSetHoldability() throws SQLException { return statement.getResultSetHoldability(); }
	@Override public int getResultSetType() throws SQLException { return statement.getResultSetType(); }
	@Override public int getUpdateCount() throws SQLException { return statement.getUpdateCount(); }
	@Override public java.sql.SQLWarning getWarnings() throws SQLException { return statement.getWarnings(); }
	@Override public boolean isCloseOnCompletion() throws SQLException { return statement.isCloseOnCompletion(); }
	/**
	 * Reports the wrapped statement's state only; a close through this wrapper never changes it.
	 */
	@Override public boolean isClosed() throws SQLException { return statement.isClosed(); }
	@Override public boolean isPoolable() throws SQLException { return statement.isPoolable(); }
	@Override public boolean isSimpleIdentifier(String a0) throws SQLException { return statement.isSimpleIdentifier(a0); }
	/**
	 * Wrapper checks go to the wrapped statement, so this class itself is never reported as a
	 * wrapper for anything.
	 */
	@Override public boolean isWrapperFor(Class<?> a0) throws SQLException { return statement.isWrapperFor(a0); }
	/**
	 * Every setter binds its value on the shared wrapped statement, where the value stays for
	 * later executions until replaced or cleared.
	 */
	@Override public void setArray(int a0, java.sql.Array a1) throws SQLException { statement.setArray(a0, a1); }
	@Override public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { statement.setAsciiStream(a0, a1, a2); }
	@Override public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { statement.setAsciiStream(a0, a1, a2); }
	@Override public void setAsciiStream(int a0, java.io.InputStream a1) throws SQLException { statement.setAsciiStream(a0, a1); }
	@Override public void setBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { statement.setBigDecimal(a0, a1); }
	@Override public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { statement.setBinaryStream(a0, a1, a2); }
	@Override public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { statement.setBinaryStream(a0, a1, a2); }
	@Override public void setBinaryStream(int a0, java.io.InputStream a1) throws SQLException { statement.setBinaryStream(a0, a1); }
	@Override public void setBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { statement.setBlob(a0, a1, a2); }
	@Override public void setBlob(int a0, java.io.InputStream a1) throws SQLException { statement.setBlob(a0, a1); }
	@Override public void setBlob(int a0, java.sql.Blob a1) throws SQLException { statement.setBlob(a0, a1); }
	@Override public void setBoolean(int a0, boolean a1) throws SQLException { statement.setBoolean(a0, a1); }
	@Override public void setByte(int a0, byte a1) throws SQLException { statement.setByte(a0, a1); }
	@Override public void setBytes(int a0, byte[] a1) throws SQLException { statement.setBytes(a0, a1); }
	@Override public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { statement.setCharacterStream(a0, a1, a2); }
	@Override public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { statement.setCharacterStream(a0, a1, a2); }
	@Override public void setCharacterStream(int a0, java.io.Reader a1) throws SQLException { statement.setCharacterStream(a0, a1); }
	@Override public void setClob(int a0, java.io.Reader a1, long a2) throws SQLException { statement.setClob(a0, a1, a2); }
	@Override public void setClob(int a0, java.io.Reader a1) throws SQLException { statement.setClob(a0, a1); }
	@Override public void setClob(int a0, java.sql.Clob a1) throws SQLException { statement.setClob(a0, a1); }
	@Override public void setCursorName(String a0) throws SQLException { statement.setCursorName(a0); }
	@Override public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException { statement.setDate(a0, a1, a2); }
	@Override public void setDate(int a0, java.sql.Date a1) throws SQLException { statement.setDate(a0, a1); }
	@Override public void setDouble(int a0, double a1) throws SQLException { statement.setDouble(a0, a1); }
	@Override public void setEscapeProcessing(boolean a0) throws SQLException { statement.setEscapeProcessing(a0); }
	/**
	 * Settings such as fetch direction, fetch size, max rows, field size and query timeout are
	 * kept by the wrapped statement, so they also apply to later users of the same statement.
	 */
	@Override public void setFetchDirection(int a0) throws SQLException { statement.setFetchDirection(a0); }
	@Override public void setFetchSize(int a0) throws SQLException { statement.setFetchSize(a0); }
	@Override public void setFloat(int a0, float a1) throws SQLException { statement.setFloat(a0, a1); }
	@Override public void setInt(int a0, int a1) throws SQLException { statement.setInt(a0, a1); }
	@Override public void setLargeMaxRows(long a0) throws SQLException { statement.setLargeMaxRows(a0); }
	@Override public void setLong(int a0, long a1) throws SQLException { statement.setLong(a0, a1); }
	@Override public void setMaxFieldSize(int a0) throws SQLException { statement.setMaxFieldSize(a0); }
	@Override public void setMaxRows(int a0) throws SQLException { statement.setMaxRows(a0); }
	@Override public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { statement.setNCharacterStream(a0, a1, a2); }
	@Override public void setNCharacterStream(int a0, java.io.Reader a1) throws SQLException { statement.setNCharacterStream(a0, a1); }
	@Override public void setNClob(int a0, java.io.Reader a1, long a2) throws SQLException { statement.setNClob(a0, a1, a2); }
	@Override public void setNClob(int a0, java.io.Reader a1) throws SQLException { statement.setNClob(a0, a1); }
	@Override public void setNClob(int a0, java.sql.NClob a1) throws SQLException { statement.setNClob(a0, a1); }
	@Override public void setNString(int a0, String a1) throws SQLException { statement.setNString(a0, a1); }
	@Override public void setNull(int a0, int a1, String a2) throws SQLException { statement.setNull(a0, a1, a2); }
	@Override public void setNull(int a0, int a1) throws SQLException { statement.setNull(a0, a1); }
	@Override public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { statement.setObject(a0, a1, a2, a3); }
	@Override public void setObject(int a0, Object a1, int a2) throws SQLException { statement.setObject(a0, a1, a2); }
	@Override public void setObject(int a0, Object a1, java.sql.SQLType a2, int a3) throws SQLException { statement.setObject(a0, a1, a2, a3); }
	@Override public void setObject(int a0, Object a1, java.sql.SQLType a2) throws SQLException { statement.setObject(a0, a1, a2); }
	@Override public void setObject(int a0, Object a1) throws SQLException { statement.setObject(a0, a1); }
	/**
	 * Changes the poolable hint on the wrapped statement itself, so the new value applies to every
	 * later use of it.
	 */
	@Override public void setPoolable(boolean a0) throws SQLException { statement.setPoolable(a0); }
	@Override public void setQueryTimeout(int a0) throws SQLException { statement.setQueryTimeout(a0); }
	@Override public void setRef(int a0, java.sql.Ref a1) throws SQLException { statement.setRef(a0, a1); }
	@Override public void setRowId(int a0, java.sql.RowId a1) throws SQLException { statement.setRowId(a0, a1); }
	@Override public void setSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { statement.setSQLXML(a0, a1); }
	@Override public void setShort(int a0, short a1) throws SQLException { statement.setShort(a0, a1); }
	@Override public void setString(int a0, String a1) throws SQLException { statement.setString(a0, a1); }
	@Override public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException { statement.setTime(a0, a1, a2); }
	@Override public void setTime(int a0, java.sql.Time a1) throws SQLException { statement.setTime(a0, a1); }
	@Override public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException { statement.setTimestamp(a0, a1, a2); }
	@Override public void setTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { statement.setTimestamp(a0, a1); }
	@Override public void setURL(int a0, java.net.URL a1) throws SQLException { statement.setURL(a0, a1); }
	@Override public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws SQLException { statement.setUnicodeStream(a0, a1, a2); }
	/**
	 * Unwrapping goes to the wrapped statement, so the object returned is not this wrapper, and a
	 * close called on it is not turned into a no-op.
	 */
	@Override public <T> T unwrap(Class<T> a0) throws SQLException { return statement.unwrap(a0); }
}
