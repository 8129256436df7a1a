/*
 * Runs Spark SQL work inside an existing Livy session. Job classes are loaded from the supplied
 * jars into a private class loader and built reflectively from strings and integers, with complex
 * objects passed as JSON. They are then submitted through a Livy client bound to that session's
 * URL. The ping, registration, SQL and add-files operations each go through a create method, which
 * submits through runOnClient (under Kerberos doAs when configured). They then block in
 * runCancellably, which records the pending Future so that cancel, called from another thread, can
 * interrupt it. Failures surface as SQLException, and close shuts down the class loader, the
 * client and the session.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.sparksql.DkuSparkAddFilesResponse;
import com.daltetra.dip.spark.sparksql.DkuSparkSQLExecutionResponse;
import com.daltetra.dip.spark.sparksql.RemoteSparkSQLHandler;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.livy.Job;
import org.apache.livy.LivyClient;
import org.apache.livy.LivyClientBuilder;
import org.apache.log4j.Logger;

public class LivySessionSparkSQLHandler implements RemoteSparkSQLHandler {

    private final LivyClient client;
    private final SparkSettings.LivyAuth auth;
    private final LivyRESTSession session;

    private final AuthCtx authCtx;
    private final String projectKey;

    private final URLClassLoader clazzLoader;

    /**
     * Resolved once in the constructor. Each create method calls newInstance on one of these, so
     * the arguments passed there must match these getConstructor signatures exactly in order and
     * type.
     */
    private final Constructor<? extends Job<String>> pingJobConstructor;
    private final Constructor<? extends Job<String>> registerDatasetJobConstructor;

    private final Constructor<? extends Job<DkuSparkSQLExecutionResponse>> statementJobConstructor;
    private final Constructor<? extends Job<DkuSparkSQLExecutionResponse>> preparedStatementJobConstructor;
    private final Constructor<? extends Job<DkuSparkSQLExecutionResponse>> statementAndScriptJobConstructor;
    private final Constructor<? extends Job<DkuSparkSQLExecutionResponse>> nextBatchJobConstructor;
    private final Constructor<? extends Job<DkuSparkAddFilesResponse>> addFilesJobConstructor;

    /**
     * Set by the first close so that later calls do nothing.
     */
    private boolean isClosed = false;
    /**
     * The Future currently awaited by runCancellably, or null when idle. It is only read and
     * written through the synchronized accessors, so cancel on another thread sees the latest
     * value.
     */
    private Future<?> currentOperation = null;

    public LivySessionSparkSQLHandler(String url, LivyRESTSession session, SparkSettings.LivyAuth auth, List<File> jars, AuthCtx authCtx, String projectKey) throws Exception {
        this.session = session;
        this.auth = auth;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        isClosed = false;

        List<URL> dkuSparkJars = Lists.newArrayList();

        // Each jar becomes a URL, and the list order is the search order of the class loader built
        // below.
        for (File file : jars) {
            dkuSparkJars.add(file.toURI().toURL());
        }

        logger.info("Classloader on " + Joiner.on(",").join(dkuSparkJars));

        // The parent is this class's own loader, so types such as Job and the response classes
        // resolve to the same Class objects this code casts to. Standard parent-first delegation
        // applies to every lookup.
        clazzLoader = new URLClassLoader(dkuSparkJars.toArray(new URL[0]), this.getClass().getClassLoader());

        // The cast is unchecked. A missing class throws ClassNotFoundException and a differing
        // signature throws NoSuchMethodException, and both leave the constructor because it
        // declares throws Exception.
        Class<? extends Job<DkuSparkSQLExecutionResponse>> nextBatchClazz = (Class<? extends Job<DkuSparkSQLExecutionResponse>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuRemoteNextBatch");
        nextBatchJobConstructor = nextBatchClazz.getConstructor(Integer.class, String.class);

        Class<? extends Job<DkuSparkSQLExecutionResponse>> statementClazz = (Class<? extends Job<DkuSparkSQLExecutionResponse>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuRemoteSparkSQLStatement");
        statementJobConstructor = statementClazz.getConstructor(String.class, Integer.class, String.class);

        Class<? extends Job<DkuSparkSQLExecutionResponse>> preparedStatementClazz = (Class<? extends Job<DkuSparkSQLExecutionResponse>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuRemoteSparkSQLPreparedStatement");
        preparedStatementJobConstructor = preparedStatementClazz.getConstructor(String.class, String.class);

        Class<? extends Job<DkuSparkSQLExecutionResponse>> statementAndScriptClazz = (Class<? extends Job<DkuSparkSQLExecutionResponse>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuRemoteSparkSQLAndScriptStatement");
        // Seven parameters in the order used by createStatementAndScriptJob: database, fetch size,
        // SQL, JSON script steps, JSON output schema, report location as given, and JSON resource
        // mapping.
        statementAndScriptJobConstructor = statementAndScriptClazz.getConstructor(String.class, Integer.class, String.class, String.class, String.class, String.class, String.class);

        Class<? extends Job<DkuSparkAddFilesResponse>> addFilesClazz = (Class<? extends Job<DkuSparkAddFilesResponse>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuAddFiles");
        addFilesJobConstructor = addFilesClazz.getConstructor(String.class, String.class);

        Class<? extends Job<String>> pingClazz = (Class<? extends Job<String>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuPingSparkSQL");
        pingJobConstructor = pingClazz.getConstructor();

        Class<? extends Job<String>> registerDatasetClazz = (Class<? extends Job<String>>) clazzLoader.loadClass("com.daltetra.dip.spark.notebook.DkuRegisterDataset");
        registerDatasetJobConstructor = registerDatasetClazz.getConstructor(String.class, String.class, String.class, String.class);

        // The session URI is the base URL plus "sessions/<id>", adding a slash only when missing.
        // For example, base "X" and id 5 give "X/sessions/5", and "X/" also gives "X/sessions/5".
        LivyClientBuilder builder = new LivyClientBuilder().setURI(new URI(url+(url.endsWith("/")?"":"/")+"sessions/"+session.getId()));

        // With Kerberos, the client is built inside doAs, so creation runs with the current Hadoop
        // login user's credentials.
        if (auth == SparkSettings.LivyAuth.KERBEROS) {
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            logger.info("Creating livy client with kerberos : " + ugi.toString());

            client = ugi.doAs(new PrivilegedExceptionAction<LivyClient>() {
                @Override
                public LivyClient run() throws Exception {
                    return builder.build();
                }
            });
        } else  {
            logger.info("Creating livy client without kerberos");
            client = builder.build();
        }
    }

    /**
     * Returns the shared client instance, which stops once close runs.
     */
    public LivyClient getLivyClient() {
        return  client;
    }

    /**
     * Each teardown step catches or isolates its own failure, so one failing step does not prevent
     * the next.
     */
    public void close() throws SQLException {
        if (!isClosed) {
            isClosed = true;
            try {
                // A failure here is only logged, so the client and session are still shut down.
                clazzLoader.close();
            } catch (Exception e) {
                logger.warn("Failed to close classloader", e);
            }

            logger.info("Closing livy client");
            // stop runs on a new thread with its shutdown-context flag set. close therefore
            // returns without waiting for it, and the stop may overlap with the session close
            // below.
            new Thread(new Runnable() {
                public void run() {
                    client.stop(true);
                }
            }).start();

            // The session is closed even if the client stop has not finished, and errors are
            // logged rather than thrown.
            try {
                logger.info("Closing session");
                session.close();
            } catch (Exception e) {
                logger.warn("Failed to close livy session", e);
            }
        }
    }

    /**
     * Blocks until the remote ping job returns its string. Every exception, including interruption
     * of the wait, is wrapped in one SQLException.
     */
    public String ping() throws SQLException {
        try {
            return runCancellably(createPingJob());
        } catch (Exception e) {
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    /**
     * datasetEnv is serialized to JSON by createRegisterDatasetJob before being handed to the
     * remote job; the other arguments pass through as strings.
     */
    public String registerDataset(String database, String datasetFullName, String tableName, SparkJobExecEnv datasetEnv) throws SQLException {
        try {
            return runCancellably(createRegisterDatasetJob(database, datasetFullName, tableName, datasetEnv));
        } catch (Exception e) {
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    private static Logger logger = Logger.getLogger("dip.livy.remote.sparksql");

    /**
     * Always throws NotImplementedException rather than SQLException, so callers must not rely on
     * this operation with a Livy handler.
     */
    @Override
    public DkuSparkSQLExecutionResponse readDataset(AuthCtx authCtx, HadoopSettings hadoopSettings, SerializedDataset dataset, SamplingParam sampling,
            List<String> partitions, List<String> columnNames, String filterExpression) throws SQLException {
        throw new NotImplementedException("Dataset read not implemented on Livy");
    }

    /**
     * An SQLException from createStatementJob propagates unchanged. An interrupted wait re-sets
     * the interrupt flag before wrapping, and ExecutionException carries the remote job's failure.
     * A cancelled job makes future.get throw CancellationException, which is unchecked and not
     * caught here.
     */
    public DkuSparkSQLExecutionResponse executeStatement(String database, int fetchSize, String sql) throws SQLException {
        try {
            return runCancellably(createStatementJob(database, fetchSize, sql));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Failed to run livy Job", e);
        } catch (ExecutionException e) {
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    public DkuSparkSQLExecutionResponse executePreparedStatement(String database, String sql) throws SQLException {
        try {
            return runCancellably(createPreparedStatementJob(database, sql));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Failed to run livy Job", e);
        } catch (ExecutionException e) {
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    /**
     * Hands fetchSize and sql to the remote next-batch job, using the same error mapping as
     * executeStatement.
     */
    public DkuSparkSQLExecutionResponse nextBatch(int fetchSize, String sql) throws SQLException {
        try {
            return runCancellably(createNextBatchJob(fetchSize, sql));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Failed to run livy Job", e);
        } catch (ExecutionException e) {
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    /**
     * Passes every argument through to createStatementAndScriptJob, which JSON-encodes the steps,
     * schema and mapping.
     */
    public DkuSparkSQLExecutionResponse executeStatementAndScript(String database, int fetchSize, String sql, List<ScriptStep> scriptSteps, Schema scriptOutputSchema, String reportLocation, Map<String, String> resourceMapping) throws SQLException {
        try {
            return runCancellably(createStatementAndScriptJob(database, fetchSize, sql, scriptSteps, scriptOutputSchema, reportLocation, resourceMapping));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Failed to run livy Job", e);
        } catch (ExecutionException e) {
            throw new SQLException("Failed to run livy Job", e);
        }
    }

    @Override
    public DkuSparkAddFilesResponse addFiles(Map<String, String> resourceMapping) throws SQLException {
        // Collects the distinct parent directories of the resource paths. For example,
        // "/a/b/x.jar" and "/a/b/y.py" yield the single entry "/a/b". A path without a parent,
        // such as a bare "x.jar", makes getParentFile return null and throws NullPointerException.
        Set <String> foldersHoldingResources = Sets.newHashSet();
        for (String p : resourceMapping.values()) {
            File f = new File(p);
            foldersHoldingResources.add(f.getParentFile().getAbsolutePath());
        }

        // The id is "add-files-" plus the result of SecretKeyGenerator.generate(8). The same id is
        // registered below and handed to the remote job.
        String executionId = "add-files-" + SecretKeyGenerator.generate(8);
        String tmpPath = ApplicationConfigurator.getFile("tmp").getAbsolutePath();
        ArrayList<String> readablePaths = Lists.newArrayList(foldersHoldingResources);

        // Registers a SPARK run under this handler's auth context and project, using the tmp
        // directory for both path arguments and the resource folders for both readable-path lists.
        RemoteRunsRegistry.add(
                executionId,
                authCtx,
                projectKey,
                tmpPath,
                tmpPath,
                RemoteRunsRegistry.ExecutionType.SPARK,
                null,
                null,
                readablePaths,
                readablePaths,
                Collections.emptyList()
        );


        try {
            return runCancellably(addFilesJob(executionId, resourceMapping));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Failed to run livy Job", e);
        } catch (ExecutionException e) {
            throw new SQLException("Failed to run livy Job", e);
        } finally {
            // Runs on success, failure and interruption alike, so the registry entry exists only
            // while the job is pending.
            RemoteRunsRegistry.remove(executionId);
        }
    }

    /**
     * Submits the job and returns its Future at once without waiting. Under Kerberos, the
     * submission runs as the current Hadoop user.
     */
    private <T> Future<T> runOnClient(Job<T> job) throws IOException, InterruptedException {
        if (auth == SparkSettings.LivyAuth.KERBEROS) {
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            return ugi.doAs(new PrivilegedExceptionAction<Future<T>>() {
                @Override
                public Future<T> run() throws Exception {
                    return client.run(job);
                }
            });
        } else {
            return client.run(job);
        }
    }

    private synchronized void setCurrentOperation(Future<?> op) {
        currentOperation = op;
    }

    private synchronized Future<?> getCurrentOperation(){
        return currentOperation;
    }

    /**
     * Cancels with interruption only the Future recorded at that moment; with nothing pending it
     * does nothing. If the job completes between the read and the cancel, the Future contract
     * makes the cancel ineffective. Otherwise the waiting caller's future.get throws
     * CancellationException.
     */
    public void cancel() throws SQLException {
        Future<?> toCancel = getCurrentOperation();
        if (toCancel != null) {
            toCancel.cancel(true);
        }
    }

    /**
     * The slot holds one Future. With two concurrent calls, cancel sees only the later one, and
     * whichever finishes first clears the slot to null.
     */
    private <T> T runCancellably(Future<T> future) throws InterruptedException, ExecutionException {
        setCurrentOperation(future);
        try {
            return future.get();
        } finally {
            setCurrentOperation(null);
        }
    }

    /**
     * Shared pattern of the create methods: reflective construction errors become "Failed to
     * create Livy job object". An IOException becomes an SQLException with its message and its
     * cause, not the IOException itself. Interruption re-sets the flag before wrapping.
     */
    Future<String> createPingJob() throws SQLException {
        try {
            Job<String> job = pingJobConstructor.newInstance();
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            // The chained cause is e.getCause, so the IOException's own stack trace is not kept,
            // and the cause is null if the IOException had none.
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }

    Future<String> createRegisterDatasetJob(String database, String datasetFullName, String tableName, SparkJobExecEnv datasetEnv) throws SQLException {
        try {
            // datasetEnv is converted to a JSON string to fit the four-String constructor.
            Job<String> job = registerDatasetJobConstructor.newInstance(database, datasetFullName, tableName, JSON.json(datasetEnv));
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }

    Future<DkuSparkSQLExecutionResponse> createStatementAndScriptJob(String database, int fetchSize, String sql, List<ScriptStep> scriptSteps, Schema scriptOutputSchema, String reportLocation, Map<String, String> resourceMapping) throws SQLException {
        try {
            Job<DkuSparkSQLExecutionResponse> job = statementAndScriptJobConstructor.newInstance(database, fetchSize, sql,
                    JSON.json(scriptSteps), JSON.json(scriptOutputSchema), reportLocation, JSON.json(resourceMapping));
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }

    Future<DkuSparkSQLExecutionResponse> createStatementJob(String database, int fetchSize, String sql) throws SQLException {
        try {
            // fetchSize is autoboxed to Integer to match getConstructor(String, Integer, String).
            Job<DkuSparkSQLExecutionResponse> job = statementJobConstructor.newInstance(database, fetchSize, sql);
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }

    Future<DkuSparkSQLExecutionResponse> createPreparedStatementJob(String database, String sql) throws SQLException {
        try {
            // Two Strings, database then SQL, matching the prepared-statement constructor.
            Job<DkuSparkSQLExecutionResponse> job = preparedStatementJobConstructor.newInstance(database, sql);
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }

    Future<DkuSparkSQLExecutionResponse> createNextBatchJob(int fetchSize, String sql) throws SQLException {
        try {
            // Argument order is (Integer, String), the reverse of the other SQL jobs' leading
            // String.
            Job<DkuSparkSQLExecutionResponse> job = nextBatchJobConstructor.newInstance(fetchSize, sql);
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }

    Future<DkuSparkAddFilesResponse> addFilesJob(String executionId, Map<String, String> resourceMapping) throws SQLException {
        try {
            // executionId must be the id already registered in RemoteRunsRegistry by addFiles, and
            // the mapping is sent as JSON.
            Job<DkuSparkAddFilesResponse> job = addFilesJobConstructor.newInstance(executionId, JSON.json(resourceMapping));
            return runOnClient(job);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new SQLException("Failed to create Livy job object", e);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Run of job interrupted", e);
        }
    }
}
