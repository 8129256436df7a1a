/*
 * Declares the operations a remote Spark SQL session offers: checking it is alive, registering
 * datasets, running statements, prepared statements, dataset reads and combined SQL-plus-script
 * jobs, fetching further row batches, uploading files and interrupting work. Execution calls
 * return a DkuSparkSQLExecutionResponse, and the statement checks its error field, so callers
 * learn of a failure from that field as well as from thrown exceptions. The handler is
 * AutoCloseable, so it can be managed with try-with-resources.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.spark.SparkJobExecEnv;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface RemoteSparkSQLHandler extends AutoCloseable {

    public String ping() throws SQLException;

    public String registerDataset(String datasetName, String projectKey, String datasetPath, SparkJobExecEnv execEnv) throws SQLException;

    /**
     * Registers only the given partitions of the dataset (null for all). Sessions that cannot
     * select partitions refuse a non-null list.
     */
    public default String registerDataset(String database, String datasetFullName, String tableName, SparkJobExecEnv execEnv, List<String> partitions) throws SQLException {
        // A non-null list, even an empty one, is refused with an unchecked
        // UnsupportedOperationException rather than a SQLException; only null falls through.
        if (partitions != null) {
            throw new UnsupportedOperationException("Registering dataset partitions is not supported on this session kind");
        }
        // Forwards the first three strings, in the same order, to the four-argument
        // registerDataset, dropping only the null partition list.
        return registerDataset(database, datasetFullName, tableName, execEnv);
    }

    public DkuSparkSQLExecutionResponse executeStatement(String database, int fetchSize, String sql) throws SQLException;
    public DkuSparkSQLExecutionResponse executePreparedStatement(String database, String sql) throws SQLException;

    public DkuSparkSQLExecutionResponse readDataset(AuthCtx authCtx, HadoopSettings hadoopSettings,
                                          SerializedDataset dataset, SamplingParam sampling,
                                          List<String> prunePartitions, List<String> pruneColumns, String filter) throws SQLException;
    /**
     * The statement calls this with its current fetch size and the identifier of the statement
     * whose rows are being read.
     */
    public DkuSparkSQLExecutionResponse nextBatch(int fetchSize, String statementIdentifier) throws SQLException;

    public DkuSparkSQLExecutionResponse executeStatementAndScript(String database, int fetchSize, String sql,
                                                                  List<ScriptStep> scriptSteps, Schema scriptOutputSchema,
                                                                  String reportLocation, Map<String, String> resourcesMapping) throws SQLException;

    /**
     * The statement passes the gatherer's full local path mapping here and calls it only when that
     * mapping is not empty.
     */
    public DkuSparkAddFilesResponse addFiles(Map<String, String> localResourceMapping) throws SQLException;

    /**
     * Takes no statement identifier, so the statement's cancel interrupts the whole session rather
     * than one query.
     */
    public void cancel() throws SQLException;

}
