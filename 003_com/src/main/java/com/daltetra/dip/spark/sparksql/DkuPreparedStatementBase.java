/*
 * Shared base for prepared statements that accept no bind parameters. Each subclass supplies
 * doPrepare, which fills the inherited response field, and decides what the four parameterless
 * execution methods do. Preparation is lazy and happens at most once successfully per instance:
 * both the execution hook and getMetaData route through doPrepareIfNeeded, so whichever runs first
 * sends the request and later calls reuse the stored response. Every parameter setter,
 * clearParameters and getParameterMetaData throws NotImplementedException. Statements built on
 * this class must therefore carry complete SQL text or their own construction-time arguments.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.dip.utils.NotImplementedException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Subclasses provide doPrepare plus executeQuery, executeUpdate, execute and addBatch; all
 * parameter handling is fixed here as unsupported.
 */
abstract public class DkuPreparedStatementBase extends DkuSparkSQLStatement implements PreparedStatement {
	DkuPreparedStatementBase(DkuSparkSQLConnection connection, int fetchSize) {
		super(connection, fetchSize);		
	}
	
	/**
	 * Guards doPrepare with the ready flag. Example: a first call with ready false runs doPrepare
	 * and sets ready; a second call sees true and returns at once without another request.
	 */
	private void doPrepareIfNeeded() throws SQLException {
		if(!ready) {
			doPrepare();
			// The flag is set only after doPrepare returns normally, so if it throws, ready stays
			// false and the next call retries the whole preparation instead of using a half-filled
			// response.
			ready = true;
		}
	}
		
	/**
	 * Contract for subclasses: fill the inherited response field and throw SQLException when the
	 * reply reports an error, so that ready is never set for a failed preparation.
	 */
	protected abstract void doPrepare() throws SQLException;
	
	@Override 
	protected boolean doExecute(String sql) throws SQLException {
		doPrepareIfNeeded();
		return true;
	}

	@Override
	public abstract ResultSet executeQuery() throws SQLException;

	@Override
	public abstract int executeUpdate() throws SQLException;
	
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void clearParameters() throws SQLException {
		throw new NotImplementedException("Should not be used");		
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public abstract boolean execute() throws SQLException;

	@Override
	public abstract void addBatch() throws SQLException;
	
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		doPrepareIfNeeded();
		return new DkuSparkSQLResultSetMetaData(response.schema);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNString(int parameterIndex, String value)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		throw new NotImplementedException("Should not be used");
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new NotImplementedException("Should not be used");
	}
	
	/**
	 * Per-instance preparation flag; nothing in this class resets it, so a successfully prepared
	 * statement keeps its first response for its whole life.
	 */
	private boolean ready = false;
	private static Logger logger = Logger.getLogger("dip.livy.statement.prepared");
}
