/*
 * Wraps a fixed SQL string as a prepared statement over the connection's Spark SQL handler.
 * Preparation sends that text together with the connection's current database and keeps the
 * handler's reply, turning a reported error into an SQLException. The parameterless execution
 * methods pass the stored text to the inherited string-taking variants.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.APIError;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DkuSparkSQLPreparedStatement extends DkuPreparedStatementBase {
	DkuSparkSQLPreparedStatement(DkuSparkSQLConnection connection, int fetchSize, String sql) {
		super(connection, fetchSize);
		this.sql = sql;
	}

	@Override
	protected void doPrepare() throws SQLException {
		logger.info("Preparing statement");
		// The database is read from the connection at prepare time, not at construction, so the
		// value current when preparation first runs is the one used.
		response = connection.getSparkSQLHandler().executePreparedStatement(connection.getDatabase(), sql);
		if(response.error != null) {
			throw new SQLException(StringUtils.defaultIfBlank(response.error.message, "Failed to execute sql"), new APIError.SerializedErrorException(response.error));
		}
	} 
	
	@Override
	public ResultSet executeQuery() throws SQLException {
		// Delegates to the inherited string-taking variant with the text fixed at construction;
		// the other three methods below do the same.
		return super.executeQuery(sql);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return super.executeUpdate(sql);
	}
	
	@Override
	public boolean execute() throws SQLException {
		return super.execute(sql);
	}

	@Override
	public void addBatch() throws SQLException {
		super.addBatch(sql);
	}
		
	private final String sql;
	
	private static Logger logger = Logger.getLogger("dip.livy.statement.prepared");
}
