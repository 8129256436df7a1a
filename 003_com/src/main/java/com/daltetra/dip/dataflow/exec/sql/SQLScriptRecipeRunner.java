/*
 * Runs a SQL script recipe inside a flow job activity, over JDBC or through an external psql
 * process. init checks the recipe's inputs and outputs and picks the one connection the script
 * runs on. It then loads the stored script and substitutes job and project variables into it. run
 * executes the script, commits where the dialect allows, and can re-read each target table's
 * schema to overwrite dataset schemas that changed. notifyBeforeAborting runs on another thread
 * and shares abortNotified, currentStatement, runningProcessKiller and runTerminated with run
 * under this object's monitor; init must come before run, which reads sqlScript and mainConnection
 * from it.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SimpleSQLDSSConnectionWithBasicCredential;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One instance serves one job activity; it keeps per-run state in fields, so it is not meant to be
 * reused across activities.
 */
public class SQLScriptRecipeRunner implements FlowRunnable, RecipeRunner, AbortableRecipeRunner {
    @Autowired
    private RecipesDAO dao;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private DatasetWritingService datasetWritingService;

    @Autowired
    private ICredentialsService credentialsService;

    private JobActivity activity;
    private RecipeRunnableSubgraph subgraph;
    private FlowRecipe recipe;
    /**
     * Holds the script text after init has substituted all variables; it stays null until init
     * succeeds, and run asserts it is set.
     */
    private String sqlScript;
    /**
     * Name of the connection the script executes on, chosen in init and reused by run both for
     * connection data and for opening the JDBC connection.
     */
    private String mainConnection;

    // accessed concurrently with notifyBeforeAborting(), guarded by this
    private boolean abortNotified;
    /**
     * Non-null only while executeCancellableStatement is running a statement, so an abort can
     * cancel exactly the statement in flight; a second non-null assignment is treated as a bug.
     */
    private Statement currentStatement;
    /**
     * Set in run's finally block and signalled with notifyAll, so notifyBeforeAborting can stop
     * waiting once run has unwound.
     */
    private boolean runTerminated;
    /**
     * Published just before psql is launched so an abort can kill it; it is only assigned on the
     * psql path and never cleared.
     */
    private DKUtils.ExecKiller runningProcessKiller;

    public SQLScriptRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
    }

    /**
     * The dialect argument is not used; the result is the recipe's stored payload, and init treats
     * a null result as fatal.
     */
    public String getSQL(SQLDialect dialect) throws IOException {
        return this.dao.getPayloadOrNull(recipe.getProjectKey(), recipe.getName());
    }

    @Override
    public synchronized void init() throws Exception {
        // Checked under the monitor so an abort requested before initialization stops the activity
        // before any connection or DAO work.
        if (this.abortNotified) {
            throw new ActivityAbortedException();
        }

        logger.info("Initialize SQL runner");
        // Either side may be empty: a recipe with only inputs or only outputs passes, and only the
        // case with neither is rejected.
        if (this.subgraph.getSources().size() == 0 && this.subgraph.getTargets().size() == 0) {
            throw ErrorContext.iae("SQL recipe needs at least one input or one output.");
        }

        activity.runSummary.engineType = "SQL";

        SQLQueryRecipeUtils.SQLConnections srcConnections = SQLQueryRecipeUtils.getSourceConnections(authCtxService.getAuthCtx(), subgraph, datasetsDAO);

        // Every output must be a SQL table; this check runs before connection counting, so a
        // non-table output fails with this message even when connections would also clash.
        List<Dataset> outputs = SQLQueryRecipeUtils.getTargetDatasets(subgraph);
        for (Dataset ds : outputs) {
            if (!DatasetInspector.isSQLTable(ds)) {
                throw ErrorContext.iae(String.format("Output dataset %s is not a SQL table", ds.getName()));
            }
        }
        SQLQueryRecipeUtils.SQLConnections dstConnections = SQLQueryRecipeUtils.getConnectionsFromSqlTableDatasets(outputs);

        // The set removes duplicates, so input and output both on connection A give size 1 and
        // pass, while A and B give size 2 and are rejected unless multiple connections are
        // allowed.
        Set<String> allConnections = Sets.newHashSet();
        allConnections.addAll(srcConnections.connections);
        allConnections.addAll(dstConnections.connections);

        SQLScriptRecipeMeta.SQLScriptRecipeParams params = RecipeRegistry.getParamsAs(activity, SQLScriptRecipeMeta.SQLScriptRecipeParams.class);

        if (!params.allowMultipleConnections && allConnections.size() > 1) {
            throw ErrorContext.iaef("SQL recipe can't work on multiple connections simultaneously (inputs/outputs use %s)", Joiner.on(", ").join(allConnections));
        }

        if (params.allowMultipleConnections) {
            if (params.mainConnectionDataset == null) {
                throw ErrorContext.iae("The dataset whose connection the query should be run in is not specified (mandatory when using multiple connections).");
            }

            // The configured dataset name is resolved relative to the recipe's project so it can
            // be compared with the full names of sources and targets.
            String datasetFullName = DatasetLocUtils.resolveSmart(recipe.getProjectKey(), params.mainConnectionDataset).getFullName();
            Dataset mainConnectionDs = null;
            for (FlowDataset src: subgraph.getSourceDatasets()) {
                if (src.getFullName().equals(datasetFullName)) {
                    mainConnectionDs = src.getMandatory(datasetsDAO);
                }
            }
            // Targets are scanned after sources, so a dataset that is both input and output is
            // taken from the target lookup; if that lookup yields null, the not-among error below
            // is raised.
            for (FlowDataset tgt: subgraph.getTargetsDatasets()) {
                if (tgt.getFullName().equals(datasetFullName)) {
                    mainConnectionDs = tgt.getOrNull(datasetsDAO);
                }
            }
            if (mainConnectionDs == null) {
                throw ErrorContext.iaef("The dataset %s is not among the inputs or outputs of the recipe.", params.mainConnectionDataset);
            } else if (!DatasetInspector.isSQL(mainConnectionDs)) {
                throw ErrorContext.iaef("The dataset %s is not a SQL dataset.", params.mainConnectionDataset);
            }
            // The cast relies on the isSQL check above; the connection name is resolved against
            // the dataset's own project, which may differ from the recipe's.
            AbstractSQLDatasetHandler.AbstractSQLConfig dsParams = (AbstractSQLDatasetHandler.AbstractSQLConfig) mainConnectionDs.getParams();
            this.mainConnection = dsParams.getResolved(mainConnectionDs.getProjectKey()).connection;
        } else {
            // With a single connection, the first source connection is preferred; the first output
            // connection is used when it is null or empty, e.g. a recipe with outputs only.
            this.mainConnection = srcConnections.firstConnection;
            if (this.mainConnection == null || this.mainConnection.length() == 0) {
                this.mainConnection = dstConnections.firstConnection;
            }
        }

        // The connection object is used here only to obtain the dialect for loading the script and
        // building where-clause variables.
        AbstractSQLConnection conn = SQLConnectionProvider.getDSSConnection(this.authCtxService.getAuthCtx(), this.mainConnection);
        assert(conn != null);
        this.sqlScript = getSQL(conn.getDialect());
        if (this.sqlScript == null) {
            throw new Error("Could not find SQL script for " + recipe.getName());
        }

        // Table variables are added with putAll after the partitioning and where-clause variables,
        // so a key present in both takes the table value.
        Map<String, String> variables = new HashMap<>();
        // This map contains the job variables
        FlowVariables.addPartitioningVariables(this.authCtxService.getAuthCtx(), variables, subgraph, datasetsDAO);
        FlowVariables.addWhereClauseVariables(variables, subgraph, datasetsDAO, conn.getDialect());
        variables.putAll(FlowVariables.getSQLTableVariables(authCtxService.getAuthCtx(), recipe.getModel()));

        logger.info("Substituting variables in SQL script : "+JSON.prettyLog(variables));
        // Job variables are substituted first and project variables are expanded afterwards on the
        // result, so a job variable's value can itself contain a project variable reference.
        this.sqlScript = FlowVariables.substitute(variables, this.sqlScript);

        this.sqlScript = this.variablesService.getForProject(recipe.getProjectKey()).expand(this.sqlScript);
    }

    @Override
    public void run() throws Exception {

        try {
            logger.info("SQL runner running");
            assert(this.sqlScript != null);
            // Connection data is looked up again with the recipe's project, and its type decides
            // between the psql path and the JDBC path.
            SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(this.authCtxService.getAuthCtx(), recipe.getProjectKey(), mainConnection);

            SQLScriptRecipeMeta.SQLScriptRecipeParams params = RecipeRegistry.getParamsAs(activity, SQLScriptRecipeMeta.SQLScriptRecipeParams.class);

            // psql is used only when the recipe asks for it and the connection type is one of
            // these three PostgreSQL-compatible types; any other type ignores usePsql.
            if ((connData.getType() == ConnectionUtils.SQLConnectionType.POSTGRESQL || 
                connData.getType() == ConnectionUtils.SQLConnectionType.ALLOYDB || 
                connData.getType() == ConnectionUtils.SQLConnectionType.DATABRICKSLAKEBASE) && 
                params.usePsql) {
                // The substituted script is written to a job file each run, overwriting any
                // previous content, because psql reads the script from a file path.
                File sqlScriptFile = FlowJobUtils.getJobFile("sql-recipe", "script.sql");
                DKUFileUtils.writeFileUTF8(sqlScriptFile, sqlScript);
                execPSQL(connData, sqlScriptFile.getAbsolutePath());
            } else {
                // The splitter gets the dialect's exclusion finders so semicolons inside the
                // portions they find do not split statements; RAW mode instead sends the whole
                // script as one statement.
                Splitter sqlSplitter = new Splitter(connData.getDialect().getSemicolonExclusionPortionFinders());
                String[] splitStatements = null;
                switch (params.statementsParsingMode) {
                    case SPLIT: splitStatements = sqlSplitter.split(sqlScript); break;
                    case RAW: splitStatements = new String[] {sqlScript}; break;
                }

                // All statements share this one connection, so session state such as temporary
                // objects carries over between them, and the single commit below covers the whole
                // script.
                SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(mainConnection, this.authCtxService.getAuthCtx(), recipe.getProjectKey());
                try {
                    for (String sql: splitStatements) {
                        // Blank fragments, such as the text after a final semicolon, are skipped
                        // rather than sent to the driver.
                        if (sql.trim().length() > 0) {
                            // Each statement gets its own Statement object, closed after execution
                            // so executeCancellableStatement's guard sees a fresh one each time.
                            try (Statement stmt = conn.createStatement()) {
                                this.executeCancellableStatement(conn, stmt, sql);
                            }
                        }
                    }
                    logger.info("Statements done");
                    // The commit only happens after every statement succeeded; if one throws,
                    // control jumps to the finally block and the connection is closed without
                    // committing.
                    if (connData.getDialect().supportsCommitAndRollback()) {
                        conn.commit();
                    }
                } finally {
                    logger.info("Closing connection");
                    conn.close();
                }
            }

            // Auto-infer the output schema ?
            if (params.inferOutputDatasetsSchema) {
                logger.info("Infering dataset schemas after SQL script recipe");
                // Schema inference runs per target dataset; a failure on one dataset is turned
                // into a warning and does not stop the others or fail the run.
                for (FlowComputable computable: activity.getSubgraph().getTargets()) {
                    if (computable.getType() == FlowComputable.FCType.DATASET) {
                        try {
                            FlowDataset ds = (FlowDataset) computable;
                            Dataset dataset = ds.getMandatoryUnsafe(datasetsDAO);
                            SQLConnectionProvider.SQLConnectionData dsConnData = DatasetInspector.getSQLConnectionForSQLOrHiveDataset(authCtxService.getAuthCtx(), dataset);
                            SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(dataset, dsConnData.getDialect(), null);

                            AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
                            AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode = config.datetimenotzReadMode;
                            AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode = config.dateonlyReadMode;

                            // For managed datasets the configured read modes are replaced: the V1
                            // type system reads timestamps without zone as strings and date-only
                            // values as dates, and later versions read both as-is.
                            if (dataset.isManaged()) {
                                if (dataset.getTypeSystemVersion() == SerializedDataset.TypeSystemVersion.V1) {
                                    datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING;
                                    dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
                                } else {
                                    datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
                                    dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
                                }
                            }
                            // The Oracle dialect helper gets the last say on the date-only read
                            // mode, given the other mode, the dialect and the dataset.
                            dateonlyReadMode = OracleSQLDialect.adjustDateonlyReadMode(dateonlyReadMode, datetimenotzReadMode, dsConnData.getDialect(), dataset);

                            try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(dsConnData, authCtxService.getAuthCtx(), recipe.getProjectKey())) {
                                Schema datasetSchema = dataset.getSchema();
                                SchemaReader.SchemaWithInfo tableSchema = SchemaReader.getTableSchemaWithInfo(authCtxService.getAuthCtx(),
                                        dsConnData, conn, table.getCatalog(), table.getSchemaNullIfBlank(),
                                        table.getTable(), datetimenotzReadMode, dateonlyReadMode, datasetSchema);

                                // Schemas are compared by their pretty JSON text, so any
                                // difference in the serialized form, column order included,
                                // triggers an overwrite.
                                if (!JSON.pretty(datasetSchema).equals(JSON.pretty(tableSchema.schema))) {
                                    logger.warn("SQL script modified the schema, overriding it");
                                    logger.info("Overriding the schema of the dataset");
                                    // The schema is written as the user of the current write
                                    // transaction and then propagated, so both the stored dataset
                                    // and the running kernel see the new columns.
                                    datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(), DatasetLocUtils.resolveFull(dataset.getFullName()), tableSchema.schema, false, null);
                                    KernelSession.propagateSchemaToJekOrBackend(dataset.getFullName(), tableSchema.schema);
                                    logger.info("Dataset schema propagated");
                                } else {
                                    logger.info("SQL script did not modify the schema");
                                }
                            }

                        } catch (Exception e) {
                            logger.warn("SQL script schema propagation failed", e);
                            activity.warnContext.addWarning(WarningsContext.WarningType.SQL_SCRIPT_INFER_SCHEMA_FAILED, "SQL script schema propagation failed: " + ExceptionUtils.getMessageWithCauses(e), logger);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors are rethrown with their nested messages gathered into one exception so
            // the job log shows the full cause chain.
            throw ExceptionUtils.newSQLExceptionWithNestedMessages(e);
        } finally {
            // This runs on every exit path, including abort exceptions and failures, so a waiting
            // notifyBeforeAborting is always woken.
            synchronized (this) {
                runTerminated = true;
                this.notifyAll();
            }
        }
    }

    /**
     * Casts the connection and its params to the basic-credential and PostgreSQL types; this holds
     * because run only calls it for PostgreSQL-compatible connection types.
     */
    private void execPSQL(final SQLConnectionProvider.SQLConnectionData cd, final String scriptPath) throws IOException, InterruptedException, DKUSecurityException {
        SimpleSQLDSSConnectionWithBasicCredential conn = (SimpleSQLDSSConnectionWithBasicCredential) cd.getConnection();
        PostgreSQLConnection.Params params = (PostgreSQLConnection.Params) conn.getParams();
        ICredentialsService.BasicCredential c = conn.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtxService.getAuthCtx(), recipe.getProjectKey())
                , ICredentialsService.BasicCredential.class);
        // ON_ERROR_STOP=1 makes psql stop at the first failing statement and exit with an error
        // status, which the completion handler turns into an exception.
        String[] args = {
                "psql", "-h", params.host, 
                "-U", c.user, "-f", scriptPath, "-p", String.valueOf(params.port), 
                params.db, "--set", "ON_ERROR_STOP=1" 
        };
        // psql reads the password from PGPASSWORD; when the credential has no password the
        // variable is not set from it.
        Map<String, String> env = DKUtils.getEnvironment();
        if (Objects.nonNull(c.password)) {
            // FIXME - better to use .pgpass and avoid passing password through env
            env.put("PGPASSWORD", c.password);
        }
        // The logged command line carries no password, since that is passed only through the
        // environment.
        logger.info("Executing with psql: "+ StringUtils.join(args, " "));
        // The temporary folder serves as psql's working directory and is deleted when the try
        // block exits, whatever the outcome.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("sql-script", "psql-out")) {
            // Both stdout and stderr of psql are logged at INFO, and a failing exit is reported as
            // "psql execution failed".
            DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                            .withArgs(args)
                            .withEnv(env)
                            .withCwd(outputTmpDir)
                            .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                            .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                            .withCompletionHandler(new DKUtils.SimpleExceptionExecCompletionHandler("psql execution failed"));
            // Checking abortNotified and publishing the killer in one critical section means an
            // abort either arrives first and is seen here, or arrives later and finds the killer
            // to use.
            synchronized (this) {
                // If we were interrupted while initializing (e.g. in DKUtils.getEnvironment())
                if (this.abortNotified) {
                    throw new ActivityAbortedException();
                }
                // Third, we can be interrupted or aborted here. In which case,
                // the call to execBuilder.exec() is not going to be executed
                this.runningProcessKiller = execBuilder.makeNiceThenEvilKiller();
            }
            // First, we can be interrupted or aborted before this point and never
            // execute execBuilder.exec()

            // Second, we can be aborted here, in which case the exec builder will be aborted
            execBuilder.exec();
        }
    }

    /**
     * Registers the statement for cancellation, executes it, then clears the registration; the
     * three synchronized sections close the gaps an abort could fall into before, during and after
     * execution.
     */
    private void executeCancellableStatement(SQLConnectionProvider.SQLConnectionWrapper conn, final Statement statement, final String sql) throws SQLException {
        logger.info("Executing statement:");
        logger.info(sql);

        synchronized (this) {
            // If we were interrupted while initializing
            if (this.abortNotified) {
                throw new ActivityAbortedException();
            }

            // Statements run one at a time on the run thread, so a leftover registration means the
            // previous call did not reach its reset.
            if (this.currentStatement != null) {
                throw new RuntimeException("This is a bug: concurrent statement are not possible !");
            }

            this.currentStatement = statement;
        }

        // Resource usage is reported without failing the run, and the completion report sits in
        // the finally block so it is emitted even when execution throws.
        ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, sql).reportStartNoFail();
        try {
            // execute returns true when the first result is a ResultSet; the loop then advances
            // until getMoreResults reports no further ResultSet, ignoring all rows.
            if (statement.execute(sql)) {
                // There are results
                // In case of multiple resultsets, we need to iterate over multiple resultsets. some
                // JDBC driver do not support it, thus restrict to the first resultset
                try {
	                do {
	                    // default: we ignore the results
	                    statement.getResultSet();
	                } while (statement.getMoreResults());
                } catch (SQLFeatureNotSupportedException e) {
                    logger.debug("Iterating through multiple result sets not supported by the JDBC driver, thus only checking the first result set -- subsequent result sets (if any) will be ignored");
                }
            }
            logger.info("Statement done");
        } finally {
            cru.reportCompleteNoFail();

            synchronized (this) {
                // Clearing the registration after completion lets the next statement register and
                // keeps a later abort from cancelling a statement that has already finished.
                this.currentStatement = null;
            }
        }
        synchronized (this) {
            // If we were interrupted while running the statement (in which case the abort was notified)
            if (this.abortNotified) {
                throw new ActivityAbortedException();
            }
        }
    }

    @Override
    public void notifyBeforeAborting() {

        Statement statementToCancel = null;
        DKUtils.ExecKiller processToKill = null;

        synchronized (this) {
            if (this.abortNotified) {
                return;
            }
            this.abortNotified = true;
            statementToCancel = currentStatement;
            processToKill = runningProcessKiller;
        }

        // We can be interrupted / aborted in 5 different ways :

        // First, we can be interrupted or aborted before this.currentStatement
        // has been assigned to statement.
        // Solution : check for abort request when assigning the statement and
        // again when resetting it

        // Second, we can be interrupted or aborted while executing the statement
        // Solution : cancel the statement

        // Third, we can be interrupted or aborted after executing the statement
        // but before resetting this.currentStatement to null.
        // Similar to the first

        // Fourth, we can be interrupted or aborted while killing the psql process.
        // Protecting against the fact that the process has already been cleared is
        // sufficient, killing a process twice is harmless

        // Fifth, we can be interrupted or aborted while running the psql process.
        // Solution : kill the process

        if (statementToCancel != null) {
            try {
                logger.info("Cancelling SQL statement...");
                // Cancel is issued from this thread while the run thread is blocked inside
                // execute; the run thread then usually gets a SQLException and unwinds to its
                // finally block.
                statementToCancel.cancel();
                logger.info("SQL statement cancelled!");
            } catch (SQLException e) {
                logger.error("Unable to cancel SQL statement", e);
            }
        }
        if (processToKill != null) {
            // Killing after the process has already ended is harmless, so a killer left from a
            // completed psql run needs no extra check.
            processToKill.kill();
        }

        // The recipe has been stopped when runTerminated is true.
        // This will occur when :
        // - The whole SQL script has been run normally
        // - A SQLException has been caught (notably if the statement was canceled)
        // - An ActivityAbortedException has been thrown
        // You will still encounter this condition if the job has been aborted while
        // the JDBC driver has already finished running the job and is waiting for
        // disk output or before returning the results to us
        synchronized(this) {
            // Waits in slices of up to 5 s, woken early by run's notifyAll; e.g. with no wake-up
            // the checks happen at about 0, 5, 10 and 15 s, and the last one exceeds 15000 ms and
            // gives up.
            long start = System.currentTimeMillis();
            while (!this.runTerminated) {
                long end = System.currentTimeMillis();
                // Let the run thread actually terminate although it has been interrupted
                // We do it that way so that the run method can still be tested locally (no
                // available thread in that case)
                // TODO call Jek cancel if this does not succeed ?
                if (end - start > 15000) {
                    logger.error("The recipe cannot be properly stopped. It'll be killed abruptly with the JEK.");
                    return;
                }
                logger.info("Waiting for the recipe to terminate...");
                try {
                    // wait releases the monitor, which run's finally block needs in order to set
                    // runTerminated and notify.
                    this.wait(5000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored rather than swallowed, and the loop keeps
                    // waiting until termination or the time limit.
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("Recipe terminated!");
        }
    }

    /**
     * One static logger serves all instances, under the "dku.flow.sql" category.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.flow.sql");

}
