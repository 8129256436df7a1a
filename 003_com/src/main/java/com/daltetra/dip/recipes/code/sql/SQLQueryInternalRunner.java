/*
 * Runs an SQL query recipe into one output dataset using a single source connection. execute
 * rejects inputs spread over several connections and resolves the main connection and its
 * connection data. It then takes one of two paths. In full-SQL mode the query is rewritten into an
 * insert on the output table and run in the database between its pre and post queries. Otherwise
 * variables are substituted and comments stripped before the bunch goes to the inherited
 * runRegularToDatasetWithOW. Either way, runTerminated is set and waiters are woken under this
 * object's monitor.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryInternalRunner extends AbstractSQLQueryInternalRunner {
    @Autowired
    private JobAuthCtxService authCtxService;

    /**
     * Used only on the full-SQL path, where it is passed to the dialect's
     * dropIfNeededAndCreateTableOrPartition.
     */
    private boolean dropOnPartitionedMismatch;

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sql");

    public SQLQueryInternalRunner(JobActivity activity, boolean overwriteTargetSchema, boolean dropOnPartitionedMismatch) {
        super(activity, overwriteTargetSchema);
        this.dropOnPartitionedMismatch = dropOnPartitionedMismatch;
    }

    @Override
    public void run() throws Exception {
        // run always throws, so this runner must be driven through execute, which takes the output
        // location and query bunch explicitly.
        throw new Error();
    }

    /**
     * The query bunch arrives with variables and comments intact; each path substitutes and strips
     * them itself.
     */
    public void execute(DatasetLocUtils.DatasetLoc outputDatasetLoc, QueryBunch unexpandedQueryBunch) throws Exception {
        Dataset outputDataset = datasetAccessService.getMandatory(outputDatasetLoc);

        SQLQueryRecipeUtils.SQLConnections sourceConnections = SQLQueryRecipeUtils.getSourceConnections(authCtxService.getAuthCtx(), subgraph, datasetsDAO);
        // Two or more distinct source connections abort before any connection data is fetched, and
        // the error message lists them.
        if (sourceConnections.connections.size() > 1) {
            throw ErrorContext.iaef("The SQL recipe is running across connections (%s)", Joiner.on(", ").join(sourceConnections.connections));
        }

        // Stored in the field because runFullSQLWithOW reads mainConnection to register the
        // running SQL and to open its connection.
        mainConnection = sourceConnections.firstConnection;
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtxService.getAuthCtx(), outputDataset.getProjectKey(), mainConnection);
        try {
            // Only the partition of the first target is used.
            Partition targetPartition = subgraph.getTargetPartition(subgraph.getTargets().get(0));
            // The mode decision uses the unexpanded query text, before any substitution.
            boolean runsInSQLMode = SQLQueryRecipeUtils.runsInSQLMode(mainConnection, outputDataset, unexpandedQueryBunch.query);

            if (runsInSQLMode) {
                logger.info("Running the SQL query fragment in full-SQL mode");

                // The cast requires the output dataset's params to be an AbstractSQLConfig; its
                // catalog, schema and table name the insert target.
                AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = (AbstractSQLDatasetHandler.AbstractSQLConfig) outputDataset.getParams();
                runFullSQLWithOW(outputConfig.catalog, outputConfig.schema, outputConfig.table, outputDataset, targetPartition, connData, unexpandedQueryBunch);

            } else {
                // Fields are reassigned on the clone, so unexpandedQueryBunch keeps its original
                // query and lists.
                QueryBunch queryBunch = unexpandedQueryBunch.clone();

                AuthCtx authCtx = authCtxService.getAuthCtx();
                // The main query uses the checked substitution, while pre and post queries use the
                // Unchecked variant inside the stream lambdas.
                queryBunch.query = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtx, outputDataset.getProjectKey(), subgraph, queryBunch.query,  connData.getDialect(), sqlQueryIsCommentFree);
                queryBunch.preQueries = queryBunch.preQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, outputDataset.getProjectKey(), subgraph, q, connData.getDialect(), sqlQueryIsCommentFree)).
                        collect(Collectors.toList());
                queryBunch.postQueries = queryBunch.postQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, outputDataset.getProjectKey(), subgraph, q, connData.getDialect(), sqlQueryIsCommentFree)).
                        collect(Collectors.toList());

                runRegularToDatasetWithOW(authCtxService.getAuthCtx(), outputDataset, targetPartition, connData, queryBunch);
            }
        } finally {
            // Reached on success and on failure, so a thread waiting on this monitor for
            // runTerminated is always released once execute returns or throws.
            synchronized (this) {
                runTerminated = true;
                this.notifyAll();
            }
        }
    }

    @Override
    protected RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaResult(AuthCtx authCtx, Dataset targetDataset, SQLConnectionProvider.SQLConnectionData connData,
                                                           SQLConnectionProvider.SQLConnectionWrapper conn, final String sqlQuery) throws Exception {
        // Schema inference is delegated to the tester's static routine, so validation and runs
        // derive the output schema the same way.
        return SQLQueryRecipeTester.getSchemaResult_NT(authCtx, targetDataset, connData, conn, sqlQuery);
    }

    private void runFullSQLWithOW(String outputCatalog, String outputSchema, String outputTable,  Dataset outputDataset, Partition targetPartition,
                SQLConnectionProvider.SQLConnectionData connData, QueryBunch unexpandedQueryBunch) throws Exception {
        // Registers the query on the activity; the finally block stamps doneOn whether the run
        // succeeds or fails.
        ConnectionTasksService.SQLQueryRun runningSQL = activity.runningThings.addSQL(mainConnection);
        // OVERWRITE stays in force when the subgraph is not a recipe subgraph or the recipe lists
        // no outputs at all.
        Output.WriteMode writeMode = Output.WriteMode.OVERWRITE;
        RunnableSubgraph subGraph = activity.getSubgraph();
        if (subGraph instanceof RecipeRunnableSubgraph) {
            FlowRecipe recipe = ((RecipeRunnableSubgraph)subGraph).getRecipe();

            // Use the write mode of the recipe output matching the output dataset, if any
            boolean isOutputDatasetInRecipeOutputs = false;
            List<SerializedRecipe.RecipeOutput> outputs = recipe.getModel().getFlatOutputs();
            for (SerializedRecipe.RecipeOutput output: outputs) {
                if (output.getLoc(recipeProjectKey).equals(outputDataset.getLoc())) {
                    writeMode = output.getWriteMode();
                    isOutputDatasetInRecipeOutputs = true;
                    break;
                }
            }
            // Otherwise take the write mode of the first main output
            if (!isOutputDatasetInRecipeOutputs) {
                // Example: outputs A (role main) and B, with output dataset C in neither, gives
                // A's write mode; with no main-role output, the first flat output decides.
                outputs = recipe.getModel().getOutputsForRole("main");
                if (outputs.isEmpty()) {
                    // fallback if no main role
                    outputs = recipe.getModel().getFlatOutputs();
                }
                if (!outputs.isEmpty()) {
                    writeMode = outputs.get(0).getWriteMode();
                }
            }
        }

        // The connection is closed by try-with-resources on every exit, after the commit when one
        // is made.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(mainConnection, authCtxService.getAuthCtx(), recipeProjectKey)) {
            if (overwriteTargetSchema) {
                // Schema overwrite runs before the table or partition is dropped and created.
                handleSchemaOverwrite(outputDataset, connData, conn, unexpandedQueryBunch, true);
            }

            AuthCtx authCtx = authCtxService.getAuthCtx();
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            // Creation follows writeMode, so an APPEND-style mode can keep existing rows; any
            // dialect messages become a single SQL_CREATE_QUERY_WARNING.
            connData.getDialect().dropIfNeededAndCreateTableOrPartition(authCtxService.getAuthCtx(), connData, conn, outputDataset, targetPartition, writeMode, dropOnPartitionedMismatch, messages);
            if (!messages.isEmpty()) {
                activity.warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING,  messages.report("\n"), logger);
            }
            // Order on one connection: pre-write statements, pre queries, insert, post queries,
            // post-write statements, then the optional commit.
            executePreWriteStatements(connData, conn, outputDataset);

            QueryBunch queryBunch = unexpandedQueryBunch.clone();
            // The insert is built from the raw query, and substitution is applied afterwards to
            // the generated insert text.
            String insertQuery = SQLQueryToInsertTransformer.transform(connData, queryBunch.query, outputCatalog, outputSchema, outputTable, outputDataset, sqlQueryMayContainUnionOrSelect);
            insertQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), outputDataset.getProjectKey(), subgraph, insertQuery, connData.getDialect(), sqlQueryIsCommentFree);

            queryBunch.preQueries = queryBunch.preQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, outputDataset.getProjectKey(), subgraph, q, connData.getDialect(), sqlQueryIsCommentFree)).
                    collect(Collectors.toList());
            queryBunch.postQueries = queryBunch.postQueries.stream().map(q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, outputDataset.getProjectKey(), subgraph, q, connData.getDialect(), sqlQueryIsCommentFree)).
                            collect(Collectors.toList());

            // Each query gets its own Statement, closed before the next one runs.
            for (String query: queryBunch.preQueries)  {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, query);
                }
            }
            try (Statement stmt = conn.createStatement()) {
                executeCancellableStatement(conn, stmt, insertQuery);
            }
            for (String query: queryBunch.postQueries)  {
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, query);
                }
            }

            executePostWriteStatements(connData, conn, outputDataset);

            // commit only when the dialect supports transactions
            if (connData.getDialect().supportsCommitAndRollback()) conn.commit();

        } catch (SQLException e) {
            // Only SQLException is logged here; other exceptions propagate without this log line.
            logger.error("Query failed");
           throw e;
        } finally {
            runningSQL.doneOn = System.currentTimeMillis();
        }
    }

}
