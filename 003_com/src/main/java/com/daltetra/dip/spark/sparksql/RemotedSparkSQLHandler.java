/*
 * Forwards Spark SQL work to a remote driver over a ResponderKernelLink, for subclasses that only
 * supply closeRemote. Each operation first waits for the driver to connect. It then wraps its
 * arguments in a Command subclass whose type string names the operation, sends it, and
 * deserializes the reply into the requested class. On any failure, checkError reads an error.json
 * from the job's local run directory and throws its contents; if there is no such file, a generic
 * SQLException wraps the cause. close sends stop to the remote context, then calls closeRemote,
 * then closes the socket and finally the job context.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * implement common logic for remoted-sparks-SQL drivers (Livy, ..)
 */
public abstract class RemotedSparkSQLHandler implements RemoteSparkSQLHandler {

	// Sent on the wire

    public static abstract class Command {

        /**
         * The operation name the driver dispatches on; each subclass fixes it in its constructor,
         * so it cannot vary per instance.
         */
        public final String type;

        /**
         * Package-private, so only classes in this package can define new command kinds.
         */
        Command(String type) {
            this.type = type;
        }
    }

    public static class PingCommand extends Command {
        public PingCommand() {
            super("ping");
        }
    }

    public static class StopContextCommand extends Command {
        public StopContextCommand() {
            super("stopContext");
        }
    }

    public static class RegisterDatasetCommand extends Command {
        public final String database;
        public final String datasetFullName;
        public final String tableName;
        /**
         * Supplied by the caller of registerDataset, whereas readDataset builds its own
         * environment before sending.
         */
        public final SparkJobExecEnv datasetEnv;
        /** Partitions to register, null for all */
        public List<String> partitions;

        public RegisterDatasetCommand(String database, String datasetFullName, String tableName, SparkJobExecEnv datasetEnv) {
            super("registerDataset");
            this.database = database;
            this.datasetFullName = datasetFullName;
            this.tableName = tableName;
            this.datasetEnv = datasetEnv;
        }
    }

    public static class ExecuteSQLCommand extends Command {
        public final String database;
        public final int fetchSize;
        public final String sql;

        public ExecuteSQLCommand(String database, int fetchSize, String sql) {
            super("executeSQL");
            this.database = database;
            this.fetchSize = fetchSize;
            this.sql = sql;
        }
    }

    public static class ExecuteSQLAndScriptCommand extends Command {
        public final String database;
        public final int fetchSize;
        public final String sql;
        public final Schema scriptOutputSchema;
        public final List<ScriptStep> scriptSteps;
        public final String reportLocation;
        public final Map<String, String> resourceMapping;

        public ExecuteSQLAndScriptCommand(String database, int fetchSize, String sql, 
                List<ScriptStep> scriptSteps, Schema scriptOutputSchema, String reportLocation,
                Map<String, String> resourceMapping) {
            super("executeSQLAndScript");
            this.database = database;
            this.fetchSize = fetchSize;
            this.sql = sql;
            this.scriptSteps = scriptSteps;
            this.scriptOutputSchema = scriptOutputSchema;
            this.reportLocation = reportLocation;
            this.resourceMapping = resourceMapping;
        }
    }

    public static class AddFilesCommand extends Command {
        public final Map<String, String> resourceMapping;
        /**
         * Names the temporary remote-run entry that addFiles registers just before sending this
         * command, which is what grants read access to the resource folders.
         */
        public final String executionId;

        public AddFilesCommand(String executionId, Map<String, String> resourceMapping) {
            super("addFiles");
            this.executionId = executionId;
            this.resourceMapping = resourceMapping;
        }
    }

    public static class PrepareSQLCommand extends Command {
        public final String database;
        public final String sql;

        public PrepareSQLCommand(String database, String sql) {
            super("prepareSQL");
            this.database = database;
            this.sql = sql;
        }
    }

    /**
     * Paging is requested with a fetch size and the SQL text rather than a handle returned by an
     * earlier call.
     */
    public static class NextBatchCommand extends Command {
        public final int fetchSize;
        public final String sql;

        public NextBatchCommand(int fetchSize, String sql) {
            super("nextBatch");
            this.fetchSize = fetchSize;
            this.sql = sql;
        }
    }

    public static class ReadDatasetCommand extends Command {
        public final SerializedDataset dataset;
        public final SparkJobExecEnv datasetEnv;
        public final SamplingParam sampling;
        public final List<String> partitions;
        public final List<String> columnNames;
        public final String filterExpression;

        public ReadDatasetCommand(SerializedDataset dataset, SparkJobExecEnv datasetEnv,
                SamplingParam sampling, List<String> partitions, List<String> columnNames,
                String filterExpression
        ) {
            super("readDataset");
            this.dataset = dataset;
            this.datasetEnv = datasetEnv;
            this.sampling = sampling;
            this.partitions = partitions;
            this.columnNames = columnNames;
            this.filterExpression = filterExpression;
        }
    }

    // RemotedSparkSQLHandler instance
    private final ResponderKernelLink serverSocket;
    /**
     * Provides the local run directory that checkError inspects, and is the last thing close shuts
     * down.
     */
    protected final SparkJobHelper.SparkJobContext context;
	protected final String projectKey;

    public RemotedSparkSQLHandler(ResponderKernelLink serverSocket, SparkJobHelper.SparkJobContext context, String projectKey) throws Exception {
        this.serverSocket = serverSocket;
        this.context = context;
        this.projectKey = projectKey;
        isClosed = false;
    }

    /**
     * Guards close so that a second call does nothing; cancel leaves it untouched.
     */
    protected boolean isClosed = false;
    
    /**
     * Called by close after the stop command and before the socket is closed.
     */
    protected abstract void closeRemote();

    @Override
    public void close() throws SQLException {
        if (!isClosed) {
            // Set before any step runs, so a failure partway through still marks the handler
            // closed and a later close does not resend stop.
            isClosed = true;
            try {
                logger.info("Stopping context");
                // Must run while the socket is still open; because it calls ensureConnected, it
                // can wait up to 60 seconds for a driver that never connected.
                executeStop();
            } catch (Exception e) {
                logger.warn("Error while stopping spark context on remote driver", e);
            }
            logger.info("Stopping remote");
            closeRemote();
            logger.info("Closing socket");
            try {
                serverSocket.close();
            } catch (Exception e) {
                logger.warn("Error while shutting down connection to remote driver", e);
            }
            logger.info("Cleaning up resources");
            try {
            	context.close();
            } catch (Exception e) {
                logger.warn("Failed to close yarn context", e);
            }

        }
    }

    /**
     * Reply to stopContext; a null error means the remote context stopped.
     */
    public static class DkuSparkSQLStopResponse {
        public SerializedError error = null;
    }

    private void executeStop() throws SQLException {
        try {
            ensureConnected();
            StopContextCommand req = new StopContextCommand();
            DkuSparkSQLStopResponse resp = serverSocket.execute(req, DkuSparkSQLStopResponse.class);
            // This exception is thrown inside the try, so the catch below wraps it a second time
            // after running checkError.
            if (resp.error != null)
                throw new SQLException(StringUtils.defaultIfBlank(resp.error.message, "Failed to stop remote sql"),
                        new APIError.SerializedErrorException(resp.error));
        } catch (Exception e) {
            // Runs first so that an error.json written by the remote side replaces the generic
            // message; when that file exists, the line after is never reached.
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    public static class SerializedErrorSQLException extends SQLException {
		private static final long serialVersionUID = 1L;
		public SerializedError error;

        public SerializedErrorSQLException(SerializedError error) {
            // Uses detailedMessage when present and falls back to message otherwise.
            super(error.detailedMessage != null ? error.detailedMessage : error.message);
            this.error = error;
        }
    };

    /**
     * Returns normally only when error.json is absent. If the file exists it always throws, and if
     * the file cannot be read the SQLException it throws carries no cause.
     */
    private void checkError() throws SQLException {
        try {
            File errorFile = new File(this.context.getLocalRunDir(), "error.json");
            if (errorFile.exists()) {
                SerializedError err = JSON.parseFile(errorFile, SerializedError.class);
                throw new SerializedErrorSQLException(err);
            }
        } catch (SerializedErrorSQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Failed to retrieve spark remote error");
        }
    }

    /**
     * Blocks only while the link reports no connection, normally on the first call. Any
     * IOException from the wait reaches each caller's catch, which then runs checkError.
     */
    private void ensureConnected() throws IOException {
        if (! serverSocket.isConnected()) {
            serverSocket.waitForConnection(60000);
            logger.info("Remote Spark driver connected");
        }
    }

    @Override
    public String ping() throws SQLException {
        try {
            ensureConnected();
            PingCommand cmd = new PingCommand();
            // The driver's answer is deserialized as a plain String.
            return serverSocket.execute(cmd, String.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
    public String registerDataset(String database, String datasetFullName, String tableName, SparkJobExecEnv datasetEnv)
            throws SQLException {
        try {
            ensureConnected();
            RegisterDatasetCommand cmd = new RegisterDatasetCommand(database, datasetFullName, tableName, datasetEnv);
            return serverSocket.execute(cmd, String.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
    public String registerDataset(String database, String datasetFullName, String tableName, SparkJobExecEnv datasetEnv, List<String> partitions)
            throws SQLException {
        try {
            ensureConnected();
            RegisterDatasetCommand cmd = new RegisterDatasetCommand(database, datasetFullName, tableName, datasetEnv);
            // Assigned after construction; leaving it null asks for every partition.
            cmd.partitions = partitions;
            return serverSocket.execute(cmd, String.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
    public DkuSparkSQLExecutionResponse executeStatement(String database, int fetchSize, String sql) throws SQLException {
        try {
            ensureConnected();
            ExecuteSQLCommand cmd = new ExecuteSQLCommand(database, fetchSize, sql);
            return serverSocket.execute(cmd, DkuSparkSQLExecutionResponse.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
    public DkuSparkSQLExecutionResponse executePreparedStatement(String database, String sql) throws SQLException {
        try {
            ensureConnected();
            PrepareSQLCommand cmd = new PrepareSQLCommand(database, sql);
            return serverSocket.execute(cmd, DkuSparkSQLExecutionResponse.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
	public DkuSparkSQLExecutionResponse readDataset(AuthCtx authCtx, HadoopSettings hadoopSettings, SerializedDataset dataset,
			SamplingParam sampling, List<String> partitions, List<String> columnNames, String filterExpression)
			throws SQLException {
        try {
            ensureConnected();

            // Built here from the dataset's own project key together with the caller's auth and
            // Hadoop settings; the null and false arguments are passed through unchanged.
            SparkJobExecEnv datasetEnv = new SparkJobExecEnv();
            datasetEnv.fillInBackendOrJEK(Lists.newArrayList(dataset.getProjectKey()), authCtx, null, hadoopSettings, false);

            ReadDatasetCommand cmd = new ReadDatasetCommand(dataset, datasetEnv, sampling, partitions, columnNames, filterExpression);
            return serverSocket.execute(cmd, DkuSparkSQLExecutionResponse.class);
        } catch (Exception e) {
            checkError();
            // Unlike the other operations, failures here carry a read-specific message.
            throw new SQLException("Failed to read dataset over remote-Spark", e);
        }
    }

    @Override
    public DkuSparkSQLExecutionResponse nextBatch(int fetchSize, String sql) throws SQLException {
        try {
            ensureConnected();
            NextBatchCommand cmd = new NextBatchCommand(fetchSize, sql);
            return serverSocket.execute(cmd, DkuSparkSQLExecutionResponse.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
    public DkuSparkSQLExecutionResponse executeStatementAndScript(String database, int fetchSize, String sql,
                                                                List<ScriptStep> scriptSteps, Schema scriptOutputSchema,
                                                                String reportLocation, Map<String, String> resourceMapping) throws SQLException {
        try {
            ensureConnected();
            ExecuteSQLAndScriptCommand cmd = new ExecuteSQLAndScriptCommand(database, fetchSize, sql, scriptSteps, scriptOutputSchema, reportLocation, resourceMapping);
            return serverSocket.execute(cmd, DkuSparkSQLExecutionResponse.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        }
    }


    @Override
    public DkuSparkAddFilesResponse addFiles(Map<String, String> resourceMapping) throws SQLException {
        // The folders holding the resources are registered as readable paths
        // of a temporary remote run for the duration of the call.

        Set<String> foldersHoldingResources = Sets.newHashSet();
        // Each mapped path contributes its parent directory, and the set removes duplicates:
        // values /a/x.py and /a/y.py yield the single folder /a. Every value must have a parent
        // component, because getParentFile returns null for a bare file name.
        for (String p : resourceMapping.values()) {
            File f = new File(p);
            foldersHoldingResources.add(f.getParentFile().getAbsolutePath());
        }

        // The id joins the fixed add-files- prefix to a generated suffix; the same id is used for
        // registration, the command and removal.
        String executionId = "add-files-" + SecretKeyGenerator.generate(8);
        // The application's tmp directory is passed to the registry twice, in two of its path
        // arguments.
        String tmpPath = ApplicationConfigurator.getFile("tmp").getAbsolutePath();

        // The same folder list fills two of the registry's path arguments.
        ArrayList<String> readablePaths = Lists.newArrayList(foldersHoldingResources);
        RemoteRunsRegistry.add(
				executionId, context.getAuthCtx(), projectKey, tmpPath,
                tmpPath, RemoteRunsRegistry.ExecutionType.SPARK, null, null, readablePaths, readablePaths, Collections.emptyList());
        // Registration comes before the connect and send, so the entry already exists when the
        // driver handles the command.
        try {
            ensureConnected();
            AddFilesCommand cmd = new AddFilesCommand(executionId, resourceMapping);
            return serverSocket.execute(cmd, DkuSparkAddFilesResponse.class);
        } catch (Exception e) {
            checkError();
            throw new SQLException("Failed to run livy Job", e);
        } finally {
            // Runs on success and on failure, so the folders stay readable only for the duration
            // of this call.
            RemoteRunsRegistry.remove(executionId);
        }
   }

    /**
     * Closing the socket is how cancel interrupts a call in progress, and it does nothing if the
     * driver never connected. Since isClosed stays false, a later close still attempts stop, which
     * goes through ensureConnected again.
     */
    @Override
    public void cancel() throws SQLException {
        if (serverSocket.isConnected()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                throw new SQLException("Failed to interrupt connection to Spark driver", e);
            }
        }
    }

    /**
     * Shared by all instances; close and ensureConnected write their progress messages to it.
     */
    private static Logger logger = Logger.getLogger("dip.livy.remote.sparksql");
}
