/*
 * Exposes a dataset read as a prepared statement. The constructor only stores the caller's auth
 * context, Hadoop settings, dataset, sampling, partition list, column names and filter expression.
 * The read request goes to the connection's Spark SQL handler only when the base class first
 * triggers doPrepare. A failed read surfaces as an SQLException. The four parameterless execution
 * methods throw Error, so the data is reached through the prepared response rather than through
 * executeQuery.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.security.AuthCtx;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DkuDatasetReadPreparedStatement extends DkuPreparedStatementBase {
	public DkuDatasetReadPreparedStatement(DkuSparkSQLConnection connection, int fetchSize, AuthCtx authCtx, HadoopSettings hadoopSettings, Dataset dataset, SamplingParam sampling, List<String> partitions, List<String> columnNames, String filterExpression) {
		super(connection, fetchSize);
		this.authCtx = authCtx;
		this.hadoopSettings = hadoopSettings;
		this.dataset = dataset;
		this.sampling = sampling;
		this.partitions = partitions;
	    this.columnNames = columnNames;
	    this.filterExpression = filterExpression;
	}

	@Override
	protected void doPrepare() throws SQLException {
		logger.info("Opening dataset");
		// The dataset's model, not the Dataset object itself, is sent along with the stored
		// arguments. The reply lands in the inherited response field, which getSchema and the base
		// class's getMetaData both read.
		response = connection.getSparkSQLHandler().readDataset(authCtx, hadoopSettings, dataset.getModel(), sampling, partitions, columnNames, filterExpression);		
		if(response.error != null) {
			// A blank or missing server message falls back to the generic text, and the serialized
			// error is kept as the cause so its details still reach the caller.
			throw new SQLException(StringUtils.defaultIfBlank(response.error.message, "Failed to execute sql"), new APIError.SerializedErrorException(response.error));
		}
	} 
	
	/**
	 * Does not trigger preparation itself; it returns whatever schema the inherited response
	 * holds, so call it after getMetaData or the execution hook has run doPrepare.
	 */
	public Schema getSchema() {
		return response.schema;
	}
 
	@Override
	public ResultSet executeQuery() throws SQLException {
		throw new Error("should not be called");
	}

	@Override
	public int executeUpdate() throws SQLException {
		throw new Error("should not be called");
	}
	
	@Override
	public boolean execute() throws SQLException {
		throw new Error("should not be called");
	}

	@Override
	public void addBatch() throws SQLException {
		throw new Error("should not be called");
	}
	
	private final AuthCtx authCtx;
	private final HadoopSettings hadoopSettings;
	private final Dataset dataset;
	private final SamplingParam sampling;
    private final List<String> partitions;
    private final List<String> columnNames;
    private final String filterExpression;
    
    private static Logger logger = Logger.getLogger("dip.livy.statement.prepared");
}
