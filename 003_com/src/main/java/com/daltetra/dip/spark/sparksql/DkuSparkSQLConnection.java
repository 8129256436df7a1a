/*
 * Presents a remote Spark SQL session as a JDBC Connection. Every call that reaches the session
 * goes through the RemoteSparkSQLHandler given at construction, and each statement created here
 * receives the connection itself plus the configured fetch size. registerDataset exposes a
 * dataset, or one of its partitions, under a table name in the session. It does this by resolving
 * the dataset's project, filling an execution environment for it and forwarding that with the
 * database name. Transaction calls succeed without effect, statement-factory overloads ignore
 * their extra options, and the other JDBC features throw NotImplementedException.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class DkuSparkSQLConnection implements Connection {
	/**
	 * From here on the connection owns the handler, and close() closes it. fetchSize is not used
	 * here directly; it is passed to every statement created.
	 */
	public DkuSparkSQLConnection(RemoteSparkSQLHandler sparkSQLHandler, String database, int fetchSize) throws Exception {
		this.sparkSQLHandler = sparkSQLHandler;
		this.database = database;
		this.fetchSize = fetchSize;
		this.isClosed = false;
	}
	
	/**
	 * The flag is set before the handler is closed, so a second call, or a call after a failed
	 * handler close, does nothing. A handler failure is only logged, so close() itself does not
	 * throw it.
	 */
	public void close() throws SQLException {
		if (!isClosed) {
			isClosed = true;
			try {
				sparkSQLHandler.close();
			} catch (Exception e) {
				logger.warn("Failed to close sparksql handler", e);
			}
		}
	}
	
	/**
	 * Returns the shared handler, the same instance that close() shuts down.
	 */
	public RemoteSparkSQLHandler getSparkSQLHandler() {
		return sparkSQLHandler;
	}
	
	/**
	 * Package-private accessor for the database name given at construction, the same name
	 * registerDataset passes to the handler.
	 */
	String getDatabase() {
		return database;
	}
	
	/**
	 * Health is judged by a single ping round trip. The response is only logged, and any exception
	 * from the handler becomes an SQLException with that exception as its cause.
	 */
	public void checkHealth() throws SQLException {
		logger.info("Ping remote spark session");
		try {
			logger.info("Got " + sparkSQLHandler.ping());
		} catch (Exception e) {
			throw new SQLException("Remote spark session didn't respond", e);
		}
	}
	
	/**
	 * Registers the whole dataset by delegating with a null partition.
	 */
	public void registerDataset(AuthCtx authCtx, HadoopSettings hadoopSettings, String datasetFullName, String tableName) throws SQLException {
		registerDataset(authCtx, hadoopSettings, datasetFullName, tableName, null);
	}

	/**
	 * Same, registering only the partition partitionId of the dataset (all of it when null).
	 */
	public void registerDataset(AuthCtx authCtx, HadoopSettings hadoopSettings, String datasetFullName, String tableName, String partitionId) throws SQLException {
		logger.info("Register " + datasetFullName + (partitionId == null ? "" : " partition " + partitionId) + " as " + tableName);
		try {
			// A fresh environment is built on each call, scoped to the one project key taken from
			// datasetFullName, and handed to the handler with the dataset.
			SparkJobExecEnv datasetEnv = new SparkJobExecEnv();
			datasetEnv.fillInBackendOrJEK(Lists.newArrayList(DatasetLocUtils.DatasetLoc.resolveFull(datasetFullName).getProjectKey()), authCtx, null, hadoopSettings, false);
			// A null partition id is sent as null rather than an empty list; "p1" becomes the
			// one-element list ["p1"].
			logger.info("Got " + sparkSQLHandler.registerDataset(database, datasetFullName, tableName, datasetEnv, partitionId == null ? null : Lists.newArrayList(partitionId)));
		} catch (Exception e) {
			// Failures from resolving the name, filling the environment or the remote call all
			// surface as this same SQLException, with the original as cause.
			throw new SQLException("Remote spark session didn't respond", e);
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping is unsupported; callers get NotImplementedException instead of a value.
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Each call builds a new statement bound to this connection and the shared fetch size.
		return new DkuSparkSQLStatement(this, fetchSize);
	}
	
	/**
	 * Unlike createStatement, this runs the query and script steps right away through
	 * doExecuteAndScript before handing the statement back. An execution failure is therefore
	 * thrown from here, and no statement is returned.
	 */
	public DkuSparkSQLStatement executeQueryAndScript(String query, List<ScriptStep> scriptSteps, Schema scriptOutputSchema, 
			String reportLocation) throws SQLException {
		DkuSparkSQLStatement statement = new DkuSparkSQLStatement(this, fetchSize);
		statement.doExecuteAndScript(query, scriptSteps, scriptOutputSchema, reportLocation);
		return statement;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The SQL is handed to the prepared statement when it is created.
		return new DkuSparkSQLPreparedStatement(this, fetchSize, sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// Stored procedure calls are unsupported; every prepareCall overload ends here.
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	/**
	 * The value is accepted and ignored, so getAutoCommit keeps returning false whatever was set.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Do nothing
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return false;
	}

	/**
	 * commit and rollback succeed without reaching the remote session, so JDBC code that wraps
	 * work in transactions runs unchanged but gets no transactional effect.
	 */
	@Override
	public void commit() throws SQLException {
		// Do nothing
	}

	@Override
	public void rollback() throws SQLException {
		// Do nothing
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reflects only calls to close() on this object, not the state of the remote session;
		// checkHealth probes the session itself.
		return isClosed;
	}
	
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// The metadata, read-only, catalog, isolation and warning calls below all throw instead of
		// returning defaults.
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public String getCatalog() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		// Result set type and concurrency are ignored, and the plain statement is returned.
		return createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return prepareCall(sql);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public int getHoldability() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}
	
	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		// Holdability is ignored as well.
		return createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return prepareCall(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		// Generated-key requests and column lists are ignored; all three overloads return the same
		// kind of prepared statement as prepareStatement(sql).
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * LOB, XML, array and struct factories are unsupported.
	 */
	@Override
	public Clob createClob() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// isValid is not supported; checkHealth is the way to probe the remote session.
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		// Client info, schema, abort and network timeout calls are unsupported as well.
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public String getSchema() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new NotImplementedException("Should not be accessed");
	}
	
	/**
	 * Database name sent with each dataset registration.
	 */
	private final String database;
	/**
	 * Row batch size given to every statement this connection creates.
	 */
	private final int fetchSize;
	/**
	 * Link to the remote Spark session, shared by all statements and closed by close().
	 */
	private final RemoteSparkSQLHandler sparkSQLHandler;

	/**
	 * Starts false in the constructor, is set once by close() and is never reset.
	 */
	private boolean isClosed;

	private static Logger logger = Logger.getLogger("dip.livy.connection");
}
