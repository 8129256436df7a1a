/*
 * Runs SQL statements and queries for SQL-based recipes on a single connection, so that another
 * thread can abort the run. A statement is executed through executeCancellableStatement, which
 * records it as the one current statement under the instance lock; notifyBeforeAborting sets
 * abortNotified, cancels that statement and then waits for runTerminated.
 * runDynamicRepeatIterations calls one callback per loop-variable object, with an optional commit
 * or rollback per iteration. Under CONTINUE_ON_ERROR a failed iteration becomes a warning.
 * runRegularToDataset brings these together: for each iteration it substitutes variables into the
 * queries, runs the pre-queries, streams the main query's rows into the target output and runs the
 * post-queries, then commits once at the end.
 */
package com.daltetra.dip.recipes.code.sql;

import static com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta.DynamicRepeatErrorHandling;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.sql.BigQueryUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLServerSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The instance is shared by the thread running statements and the thread that aborts. Every change
 * to currentStatement, and every read-and-set of abortNotified, happens inside synchronized(this).
 */
public abstract class AbstractSQLQueryLikeRecipeRunner implements AbortableRecipeRunner {

    /**
     * Body of one dynamic-repeat iteration. Whatever it throws is handled by
     * runDynamicRepeatIterations: it is either rethrown or turned into a warning.
     */
    @FunctionalInterface
    public interface DynamicRepeatIteration {
        void run(JsonObject loopVariables) throws Exception;
    }

    @Autowired
    protected DatasetsDAO datasetsDAO;
    
    @Autowired
    protected DatasetAccessService datasetAccessService;
    
    @Autowired
    protected VariablesService variablesService;
        
    protected boolean sqlQueryIsCommentFree = false;
    protected boolean sqlQueryMayContainUnionOrSelect = true;
    /**
     * When false, safePrintExecutionPlan only logs that no plan was requested.
     */
    protected boolean needExecutionPlan = true;
    protected String mainConnection;
    protected String dynamicRepeatDatasetRef;
    /**
     * With this default, the first failing iteration ends the whole run.
     */
    protected DynamicRepeatErrorHandling dynamicRepeatErrorHandling = DynamicRepeatErrorHandling.FAIL_WHEN_ERROR;

    protected JobActivity activity;
    /**
     * Volatile so that the row loop and the error handler can read the flag without taking the
     * lock.
     */
    protected volatile boolean abortNotified;
    /**
     * Holds at most one statement at a time, non-null only while executeCancellableStatement runs
     * it; guarded by this.
     */
    private Statement currentStatement;
    /**
     * Read under the lock inside notifyBeforeAborting's wait loop.
     */
    protected boolean runTerminated;
    
    /**
     * Project key used both to open connections and to substitute variables into queries.
     */
    protected final String recipeProjectKey;
    
    public AbstractSQLQueryLikeRecipeRunner(String recipeProjectKey) {
        this.recipeProjectKey = recipeProjectKey;
    }
    
    /**
     * Changes only SQL Server statements whose untrimmed text, lowercased, begins with "merge into
     * ". For example, "MERGE INTO t USING s ..." becomes "MERGE INTO t USING s ...\n;\n", but "
     * MERGE INTO ..." with a leading space is returned as is.
     */
    protected String finalizeSql(String sql, SQLDialect dialect) {
    	if ((dialect instanceof SQLServerSQLDialect) && sql.toLowerCase().startsWith("merge into ")) {
    		// On SQL Server, MERGE statements get an additional statement terminator appended.
    		return sql + "\n;\n";
    	}
    	return sql;
    }

    /**
     * Registers the statement before running it, so a concurrent abort can cancel it. If an abort
     * was already requested, it throws ActivityAbortedException and nothing is executed. The log
     * shows the SQL before finalizeSql is applied.
     */
    public void executeCancellableStatement(SQLConnectionProvider.SQLConnectionWrapper conn, Statement statement, String sql) throws SQLException {
        logger.info("Executing statement: ");
        logger.info(sql);
        synchronized(this) {
            if (abortNotified) {
                throw new ActivityAbortedException();
            } else {
                if (currentStatement != null) {
                    // This should not be possible, but let's keep this as an assertion.
                    throw new RuntimeException("This is a bug: concurrent statement are not possible !");
                }
                currentStatement = statement;
            }
        }

        // Resource usage is reported as started and completed around the execution, even when the
        // execution throws.
        ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, sql);
        try {
            cru.reportStartNoFail();
            if (StringUtils.isBlank(sql.trim())) {
                logger.info("Statement is blank, was probably a lone comment");
            } else {
                statement.execute(finalizeSql(sql, conn.getDialect()));
            }
            logger.info("Statement done");
        } finally {
            cru.reportCompleteNoFail();
            synchronized(this) {
                currentStatement = null; // Statement finished or has been cancelled
            }
        }

        // A cancelled statement may return normally; this check makes sure the caller does not go
        // on after an abort.
        synchronized(this) {
            if (abortNotified) {
                throw new RuntimeException("Activity aborted !");
            }
        }
    }

    /**
     * Idempotent: only the first call does anything. The statement is read under the lock but
     * cancelled outside it, so the executing thread is never kept out of its own synchronized
     * finally block.
     */
    public void notifyBeforeAborting() {

        Statement statementToCancel = null;
        synchronized(this) {
            if(abortNotified) {
                // Don't run it twice
                return;
            }
            abortNotified = true;
            statementToCancel = currentStatement;
        }

        if (statementToCancel != null) {
            try {
                logger.info("Cancelling SQL statement...");
                statementToCancel.cancel();
                logger.info("SQL statement cancelled!");
            } catch (SQLException e) {
                logger.error("Unable to cancel SQL statement", e);
            }
        }

        // Wait for the run to terminate, giving up after 15 seconds.
        synchronized (this) {
            // wait(5000) releases the lock while waiting. Without a notify, the elapsed times
            // checked are 0, 5000, 10000 and 15000 ms, and only 20000 ms exceeds the 15000 limit,
            // so up to four waits happen before giving up.
            long start = System.currentTimeMillis();
            while (!runTerminated) {
                long end = System.currentTimeMillis();
                if (end - start > 15 * 1000) {
                    logger.error("The recipe cannot be properly stopped. It'll be killed abruptly with the JEK.");
                    return;
                } else {
                    logger.info("Waiting for the recipe to terminate...");
                }
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again and keeps looping; the elapsed-time check
                    // still bounds the loop.
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("Recipe terminated!");
        }
    }

    /**
     * Resolves the dataset's params against its own project and picks the custom pre-write or
     * post-write text. It splits that text with the dialect's splitter; blank text yields an empty
     * immutable list.
     */
    protected List<String> getWriteStatements(SQLDialect dialect, Dataset dataset, boolean preWriteStatements){
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        String statements = preWriteStatements ? config.customPreWriteStatements : config.customPostWriteStatements;
        if (!isBlank(statements)) {
            Splitter splitter = dialect.getSplitter();
            return Arrays.asList(splitter.split(statements));
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Runs the statements in list order through SQLUtils.safeExec. They do not go through
     * executeCancellableStatement, so an abort cannot cancel them.
     */
    private void executeWriteStatements(SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset, boolean preWriteStatements)
            throws SQLException {
        for (String preWriteStatement : getWriteStatements(connData.getDialect(), dataset, preWriteStatements)) {
            SQLUtils.safeExec(conn, preWriteStatement, true);
        }
    }

    protected void executePreWriteStatements(SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset) throws SQLException {
        executeWriteStatements(connData, conn, dataset, true);
    }

    protected void executePostWriteStatements(SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset) throws SQLException {
        executeWriteStatements(connData, conn, dataset, false);
    }
    
    /**
     * iterationIndex is 1-based and used only in the warning. try-with-resources closes the
     * dynamic level before the catch block runs. With per-iteration transactions, each successful
     * iteration is committed on its own.
     */
    protected void runDynamicRepeatIterations(Iterable<JsonObject> veLoopIterable,
            String executionMode,
            SQLConnectionWrapper conn,
            boolean usePerIterationTransactions,
            DynamicRepeatIteration iteration) throws Exception {
        int iterationIndex = 0;
        for (JsonObject jo : veLoopIterable) {
            iterationIndex++;
            try (AutoCloseable withLevel = DynamicLevelsStack.withLevel(jo)) {
                iteration.run(jo);
                if (usePerIterationTransactions) {
                    conn.commit();
                }
            } catch (Exception e) {
                // An abort always propagates, even under CONTINUE_ON_ERROR.
                if (dynamicRepeatErrorHandling != DynamicRepeatErrorHandling.CONTINUE_ON_ERROR || abortNotified) {
                    throw e;
                }
                // Since earlier iterations are already committed, the rollback discards only the
                // failed one. If the rollback itself fails, that failure is attached as suppressed
                // and the original error is rethrown.
                if (usePerIterationTransactions) {
                    try {
                        conn.rollback();
                    } catch (SQLException rollbackException) {
                        e.addSuppressed(rollbackException);
                        throw e;
                    }
                }
                // For example, if the third object fails, the warning reads "iteration 3 failed"
                // and gives that object's variables and the chained cause messages.
                RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
                String recipeName = subgraph.getRecipe().getName();
                String parametersDataset = StringUtils.defaultIfBlank(dynamicRepeatDatasetRef, "<none>");
                String message = String.format("Dynamic SQL repeat iteration %d failed for recipe %s in %s mode (parameters dataset: %s, variables: %s). The iteration was skipped and the recipe continued. Root cause: %s",
                        iterationIndex,
                        recipeName,
                        executionMode,
                        parametersDataset,
                        jo,
                        ExceptionUtils.getMessageWithCauses(e));
                activity.warnContext.addWarning(WarningType.SQL_DYNAMIC_REPEAT_ITERATION_FAILED, message, logger);
            }
        }
    }

    /**
     * Streams the query results of every iteration into one ProcessorOutput. The output is closed
     * with lastRowEmitted and committed only after all iterations have run.
     */
    protected void runRegularToDataset(AuthCtx authCtx, Dataset targetDataset, Partition targetPartition,
                                       final SQLConnectionData connData, QueryBunch unexpandedQueryBunch,
                                       VariablesExpansionLoopItemsIterable veLoopIterable) throws Exception {
        
        logger.info("Running as regular stream mode");

        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();
        
        ProcessorOutput out = SQLQueryRecipeUtils.buildProcessorOutput(authCtx, targetDataset, targetPartition, activity, cf, rf);

        // A SQL target with a non-empty assumed zone id uses that zone, and an empty id uses the
        // JVM default zone. A non-SQL target always uses UTC. Each streamed row receives the
        // chosen zone.
        DateTimeZone assumedTz;
        if (DatasetInspector.isSQL(targetDataset)) {
            String timezoneId = targetDataset.getParamsAs(AbstractSQLConfig.class).getResolved(targetDataset.getProjectKey()).getAssumedJavaTzForUnknownTz();
            if (timezoneId != null && timezoneId.length() > 0) {
                assumedTz = DateTimeZone.forID(timezoneId);
            } else {
                assumedTz = DateTimeZone.getDefault();
            }
        } else {
            assumedTz = DateTimeZone.UTC;
        }
        
        final DateTimeZone finalAssumedTz = assumedTz; // Final copy for use in the lambda below

        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        // Registered as running SQL on the activity; doneOn is stamped in finally, whether the run
        // succeeds or fails.
        ConnectionTasksService.SQLQueryRun runningSQL = activity.runningThings.addSQL(connData.getConnection().name);
        try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, recipeProjectKey)) {
        	SQLDialect dialect = connData.getDialect();
        	// Per-iteration commits require both CONTINUE_ON_ERROR and a dialect that supports
        	// commit and rollback; otherwise all iterations share one transaction.
        	boolean usePerIterationTransactions = dynamicRepeatErrorHandling == DynamicRepeatErrorHandling.CONTINUE_ON_ERROR && dialect.supportsCommitAndRollback();
        	runDynamicRepeatIterations(veLoopIterable, "regular stream", conn, usePerIterationTransactions, jo -> {
    	        // Each iteration works on a clone, so substitution always starts from the
    	        // unexpanded templates and not from the previous iteration's output.
    	        QueryBunch queryBunch = unexpandedQueryBunch.clone();
	        	queryBunch.query = substituteAllAndStripCommentsUnchecked(authCtx, recipeProjectKey, subgraph, queryBunch.query, dialect, false);
	        	queryBunch.preQueries = queryBunch.preQueries.stream().map(q -> substituteAllAndStripCommentsUnchecked(authCtx, recipeProjectKey, subgraph, q, dialect, false)).collect(Collectors.toList());
	            queryBunch.postQueries = queryBunch.postQueries.stream().map(q -> substituteAllAndStripCommentsUnchecked(authCtx, recipeProjectKey, subgraph, q, dialect, false)).collect(Collectors.toList());
	        	for(String query: queryBunch.preQueries) {
	        	    try (Statement stmt = conn.createStatement()) {
	        	        executeCancellableStatement(conn, stmt, query);
	        	    }
	        	}
	        	
		        // For a BigQuery target, partitioning consistency is checked in every iteration,
		        // after the pre-queries and before the main query.
		        if ("BigQuery".equals(targetDataset.getType())) {
		        	AbstractSQLConfig outputConfig = targetDataset.getParamsAs(AbstractSQLConfig.class).getResolved(targetDataset.getProjectKey());
		        	SQLConnectionData targetDatasetConnData = SQLConnectionProvider.getConnectionData_NT(authCtx, targetDataset.getProjectKey(), outputConfig.getConnection());
		        	BigQueryUtils.checkPartitioningConsistency(authCtx, targetDatasetConnData.getConnection(), outputConfig, targetDataset.getPartitioningSchema());
		        }

	        	// If the plan query fails, the open transaction is not rolled back, so pre-queries
	        	// and earlier iterations are kept.
	        	safePrintExecutionPlan(queryBunch.query, connData, dialect, conn, false);
	        	
		        // Uses the connection's streamable statement. A null ResultSet means the executed
		        // SQL produced no rows to read, which counts as an error.
		        try (Statement stmt = SQLUtils.getProperlyStreamableStatement(connData, conn)) {
		            executeCancellableStatement(conn, stmt, queryBunch.query);
    
		            ResultSet rs = stmt.getResultSet();
		            if (rs == null) {
		                throw new SQLException("Query does not return results");
		            }
    
		            ResultSetMetaData meta = rs.getMetaData();
    
		            List<Column> columns = new ArrayList<>();
		            List<SchemaColumn> schemaColumns = new ArrayList<>();
		            // Output columns come from the target dataset's schema, not from the ResultSet
		            // metadata. timestampNoTzAsDate is kept only for datasets that are not
		            // managed.
		            for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
		                columns.add(cf.column(sc.getName()));
		                schemaColumns.add(new SchemaColumn(sc).withTimestampNoTzAsDate(sc.timestampNoTzAsDate && !targetDataset.isManaged()));
		            }
    
		            int rows = 0;
		            logger.info("Starting to emit output data");

		            // Once the main query has returned, currentStatement is null again, so
		            // notifyBeforeAborting has nothing to cancel; this per-row check is what stops
		            // the fetch loop.
		            while (rs.next()) {
		                if (abortNotified) {
		                    throw new ActivityAbortedException();
		                }
		                SQLQueryRecipeUtils.streamSingleRow(connData, columns, schemaColumns, rs, meta, rf, out, finalAssumedTz, true);
		                rows++;
		                // rows is declared inside each iteration, so the progress log fires at
		                // 10000, 20000, ... rows separately for each iteration.
		                if (rows % 10000 == 0) {
		                    logger.infoV("Emitted %d rows", rows);
		                }
		            }
		        } catch (Exception e) {
		            logger.error("Query failed", e);
		            throw e;
		        }
			        
		        // Post-queries run only after every row of the main query has been emitted.
		        for(String query: queryBunch.postQueries) {
	        	    try (Statement stmt2 = conn.createStatement()) {
	        	        executeCancellableStatement(conn, stmt2, query);
	        	    }
	        	}
        	});
        	// Called once, after all iterations, followed by a single final commit. That commit
        	// also runs when per-iteration commits were used.
        	out.lastRowEmitted();
        	if (dialect.supportsCommitAndRollback()) {
                conn.commit();
            }
        } catch (Exception e) {
            logger.error("Query failed", e);
            throw e;
        } finally {
            runningSQL.doneOn = System.currentTimeMillis();
        }
    }
    
    /**
     * Prepares the output table according to the write mode of the recipe's "main" output, passing
     * false for the flag that prepareTableForWriting receives.
     */
    protected void initializeTargetTable(AuthCtx authCtx, final SQLConnectionData connData, SQLDialect dialect, SQLConnectionWrapper conn,
            Partition targetPartition, Dataset outputDataset, FlowRecipe recipe, InfoMessages messages) throws Exception {
        WriteMode wm = recipe.getModel().getSingleOutput("main").getWriteMode();
        dialect.prepareTableForWriting(authCtx, connData, conn, wm, outputDataset, targetPartition, false, messages);
    }

    /**
     * Never throws: plan failures and rollback failures are only logged. JDBC and BigQuery
     * connections skip the plan. A rollback happens only when the caller asks for it and the
     * dialect supports it.
     */
    protected void safePrintExecutionPlan(String sqlQuery, final SQLConnectionData connData, SQLDialect dialect, SQLConnectionWrapper conn, boolean rollbackOnFailure) {
        if (!needExecutionPlan) {
            logger.info("Execution plan is not requested");
        } else {
            try {
                if (connData.getType() == SQLConnectionType.JDBC || connData.getType() == SQLConnectionType.BIGQUERY) {
                    logger.info("Execution plan not implemented for " + connData.getType());
                } else {
                    ExecutionPlanService eps = new ExecutionPlanService();
                    ExecutionPlanService.ExecutionPlan ep = eps.getExecutionPlan(conn, connData, sqlQuery);
                    logger.info("Execution plan: \n" + ep);
                }
            } catch (Exception e) {
                logger.warn("Could not print execution plan: " + ExceptionUtils.getMessageWithCauses(e));
                try {
                    if (rollbackOnFailure && dialect.supportsCommitAndRollback()) {
                        conn.rollback();
                    }
                } catch (Exception e2) {
                    logger.warn("Failed to rollback after execution plan failure: " + ExceptionUtils.getMessageWithCauses(e2));
                }
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.sql");
}
