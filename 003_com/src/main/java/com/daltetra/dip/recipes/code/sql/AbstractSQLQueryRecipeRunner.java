/*
 * Runs a SQL query recipe on a database connection and streams the result rows into a target
 * dataset, and lets another thread cancel the run. runRegularToDataset opens a connection and runs
 * the pre queries. It then logs an execution plan, runs the main query and converts each row using
 * the target schema. Last, it runs the post queries and commits where the dialect supports it.
 * executeCancellableStatement and notifyBeforeAborting share currentStatement and abortNotified
 * under the object's monitor, so an abort can cancel the statement in flight. notifyBeforeAborting
 * then waits, for a bounded time, for runTerminated to become true.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.queries.ExecutionPlanService.ExecutionPlan;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.SQLComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.ImmutableList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSQLQueryRecipeRunner implements AbortableRecipeRunner {
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected DatasetAccessService datasetAccessService;
    @Autowired protected VariablesService variablesService;
    
    protected String sqlQuery;  
    protected boolean sqlQueryIsCommentFree = false; 
    protected boolean sqlQueryMayContainUnionOrSelect = true;
    /**
     * When false, safePrintExecutionPlan logs that no plan is requested and returns before any
     * other check.
     */
    protected boolean needExecutionPlan = true;
    
    /**
     * Each element runs as its own statement on the main query's connection, in array order. A
     * null array skips the step; postSqlQuery works the same way after the rows are emitted.
     */
    protected String[] preSqlQuery;
    protected String[] postSqlQuery;
    protected String mainConnection;
    protected JobActivity activity;
    /**
     * Volatile so that the row loop can poll it without taking the monitor. Writes happen under
     * the monitor, together with currentStatement.
     */
    protected volatile boolean abortNotified;
    
    /**
     * Guarded by this. It is non-null only while executeCancellableStatement is inside its try
     * block, so it holds at most one statement at a time.
     */
    private Statement currentStatement;
    /**
     * Read under the monitor by the wait loop in notifyBeforeAborting.
     */
    protected boolean runTerminated;
    protected final String recipeProjectKey;

    
    public AbstractSQLQueryRecipeRunner(String recipeProjectKey) {
        this.recipeProjectKey = recipeProjectKey;
    }

    
    /**
     * Registers the statement, executes it, then unregisters it. It throws
     * ActivityAbortedException if an abort came first, and RuntimeException if another statement
     * is already registered. If an abort arrives while the statement runs, it throws
     * RuntimeException after execution, even when execute returned normally, so the caller never
     * goes on to the next step.
     */
    public void executeCancellableStatement(SQLConnectionWrapper conn, Statement statement, String sql) throws SQLException {
        logger.info("Executing statement: ");
        logger.info(sql);

        // The check and the registration share one lock. So notifyBeforeAborting either sees this
        // statement and cancels it, or sets the flag first and this method throws before
        // executing.
        synchronized (this) {
            if (abortNotified) {
                throw new ActivityAbortedException();
            }
            if (currentStatement != null) {
                throw new RuntimeException("This is a bug: concurrent statement are not possible !");
            }
            currentStatement = statement;
        }
        
        ComputeResourceUsage cru = SQLComputeResourceUsage.forSQLQuery(conn, sql);
        try {
            cru.reportStartNoFail();
            
            // if the sql query was reduced to the empty string, print a message as if it had been executed
            if (StringUtils.isBlank(sql.trim())) {
                logger.info("Statement is blank, was probably a lone comment");
            } else {
                // The boolean result of execute is ignored; callers that need rows read them
                // through statement.getResultSet().
                statement.execute(sql);
            }
            logger.info("Statement done");
        } finally {
            cru.reportCompleteNoFail();
            
            // Cleared in finally, so a failed statement does not block the next one from
            // registering.
            synchronized (this) {
                currentStatement = null;
            }
        }
        synchronized (this) {
            if (abortNotified) {
                throw new RuntimeException("Activity aborted !");
            }
        }
    }


    /**
     * Only the first call acts; later calls return at once. cancel runs outside the monitor, so
     * the executing thread can still enter its synchronized blocks while the cancel is in
     * progress.
     */
    @Override
	public void notifyBeforeAborting() {
        Statement statementToCancel;
        synchronized (this) {
            if (abortNotified) {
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
        // wait releases the monitor and sleeps in slices of up to 5000 ms. The elapsed time is
        // checked before each wait. Example with no notify: checks at 0, 5000, 10000 and 15000 ms
        // all pass, because 15000 is not greater than 15000. The check at about 20000 ms returns,
        // so the worst case is roughly 20 seconds.
        synchronized (this) {
            long start = System.currentTimeMillis();
            while (!runTerminated) {
                long end = System.currentTimeMillis();
                if (end-start > 15000) {
                    logger.error("The recipe cannot be properly stopped. It'll be killed abruptly with the JEK.");
                    return;
                }
                logger.info("Waiting for the recipe to terminate...");
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("Recipe terminated!");
        }            
    }


    /**
     * Reads the dataset's SQL config, resolved for its own project, and takes either the custom
     * pre-write or the custom post-write text. The dialect's splitter splits that text into
     * statements. Null or blank text gives an empty immutable list.
     */
    protected List<String> getWriteStatements(SQLDialect dialect, Dataset dataset, boolean preWriteStatements) {
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        String statements = preWriteStatements ? config.customPreWriteStatements : config.customPostWriteStatements;
        
        if (!StringUtils.isBlank(statements)) {
            Splitter splitter = dialect.getSplitter();
            return Arrays.asList(splitter.split(statements)); 
        }
        
        return ImmutableList.of();
    }

    
    private void executeWriteStatements(SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset, boolean preWriteStatements) throws SQLException {
        // Statements run one after another in their split order.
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
     * The ProcessorOutput is built for the target dataset and partition. The main query's rows are
     * mapped onto the target schema columns and emitted one by one. lastRowEmitted is called only
     * when every row has been read.
     */
    protected void runRegularToDataset(AuthCtx authCtx, Dataset targetDataset, Partition targetPartition, SQLConnectionData connData) throws Exception {
        logger.info("Running as regular stream mode");

        /* Create DSS column & row factories & wrap output */
        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();
        ProcessorOutput out = SQLQueryRecipeUtils.buildProcessorOutput(authCtx, targetDataset, targetPartition, activity, cf, rf);

        /* Compute timezone */
        DateTimeZone assumedTz = DateTimeZone.UTC;
        if (DatasetInspector.isSQL(targetDataset)) {
            String timezoneId = targetDataset.getParamsAs(AbstractSQLConfig.class).getResolved(targetDataset.getProjectKey()).getAssumedJavaTzForUnknownTz();
            if (timezoneId != null && timezoneId.length() > 0) {
                assumedTz = DateTimeZone.forID(timezoneId);
            } else {
                assumedTz = DateTimeZone.getDefault();
            }
        }
        
        /* Stream the result and update the processor */
        ConnectionTasksService.SQLQueryRun runningSQL = activity.runningThings.addSQL(connData.getConnection().name);
        try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, recipeProjectKey)) {
            if (preSqlQuery != null) {
                for (String query : preSqlQuery) {
                    try (Statement stmt = conn.createStatement()) {
                        executeCancellableStatement(conn, stmt, query);
                    }
                }
            }
            
            // rollbackOnFailure is true, so a failed plan query cannot leave the transaction in a
            // broken state before the main query runs.
            safePrintExecutionPlan(sqlQuery, connData, connData.getDialect(), conn, true);
            
            try (Statement stmt = SQLUtils.getProperlyStreamableStatement(connData, conn)) {    
            	executeCancellableStatement(conn, stmt, sqlQuery);
            	ResultSet rs = stmt.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                
                // columns and timestampNoTzAsDates are index-aligned lists built from the target
                // schema, not from the result set metadata. The row conversion relies on the
                // target schema's column order.
                List<Column> columns = new ArrayList<>();
                List<Boolean> timestampNoTzAsDates = new ArrayList<Boolean>();
                for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
                    columns.add(cf.column(sc.getName()));
                    // True only when the column asks for timestampNoTzAsDate and the dataset is
                    // not managed.
                    timestampNoTzAsDates.add(sc.timestampNoTzAsDate && !targetDataset.isManaged());
                }
                logger.info("Starting to emit output data");
                int rows = 0;
                while (rs.next()) {
                    // The main statement is no longer registered while rows are fetched, so an
                    // abort cannot cancel it. This per-row check of the volatile flag is what
                    // stops the loop.
                    if (abortNotified) {
                        throw new ActivityAbortedException();
                    }                    
                    SQLQueryRecipeUtils.streamSingleRow(connData, columns, targetDataset.getSchema().getColumns(), timestampNoTzAsDates, rs, meta, rf, out, assumedTz, true);
                    ++rows;
                    // Logs progress every 10000 rows, for example at 10000 and 20000.
                    if ((rows % 10000) == 0) {
                        logger.infoV("Emitted %d rows", rows);
                    }
                }
                out.lastRowEmitted();
            } catch (Exception e) {
                logger.error("Query failed", e);
                throw e;
            }
            
            if (postSqlQuery != null) {
                for (String query : postSqlQuery) {
                    try (Statement stmt = conn.createStatement()) {
                        executeCancellableStatement(conn, stmt, query);
                    }
                }
            }

            // Commits the pre queries, the main query and the post queries in one step, and only
            // where the dialect supports transactions.
            if (connData.getDialect().supportsCommitAndRollback()) {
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
     * Reads the write mode of the recipe's output named "main" and hands it to the dialect, which
     * prepares the output table for writing.
     */
    protected void initializeTargetTable(AuthCtx authCtx, SQLConnectionData connData, SQLDialect dialect,
            SQLConnectionWrapper conn, Partition targetPartition, Dataset outputDataset, FlowRecipe recipe) throws Exception {
        Output.WriteMode wm = recipe.getModel().getSingleOutput("main").getWriteMode();
        dialect.prepareTableForWriting(authCtx, connData, conn, wm, outputDataset, targetPartition, false);
    }
    
    
    /**
     * Never lets an exception escape. JDBC and BIGQUERY connection types are skipped with a log
     * line. When getting the plan fails, it can roll back, so the caller keeps using the
     * connection.
     */
    protected void safePrintExecutionPlan(String sqlQuery, SQLConnectionData connData, SQLDialect dialect,
			SQLConnectionWrapper conn, boolean rollbackOnFailure) {
		
    	if (!needExecutionPlan) {
			logger.info("Execution plan is not requested");
			return;
		}

		try {
			if (connData.getType() == ConnectionUtils.SQLConnectionType.JDBC 
                    || connData.getType() == ConnectionUtils.SQLConnectionType.BIGQUERY) {
				logger.info("Execution plan not implemented for " + connData.getType());
				return;
			}
			
			ExecutionPlanService eps = new ExecutionPlanService();
			ExecutionPlan ep = eps.getExecutionPlan(conn, connData, sqlQuery);
			logger.info("Execution plan: \n" + ep);
		} catch (Exception e) {
			logger.warn("Could not print execution plan", e);

			/* Doesn't matter if rollback fails, the main thing is to be in a valid state if we continue */
			try {
				if (rollbackOnFailure && dialect.supportsCommitAndRollback()) {
					conn.rollback();
				}
			} catch (Exception e2) {
				logger.warn("Failed to rollback after execution plan failure", e2);
			}
		}
	}
	

    private static DKULogger logger = DKULogger.getLogger("dku.flow.sql");
}
