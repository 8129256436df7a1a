/*
 * Serves as the base for SQL query recipe runners that write into one output dataset. The
 * constructor autowires the runner and takes the subgraph and recipe from the activity. runFullSQL
 * works entirely in the database: it takes an optional named lock, initialises the target table
 * and runs the pre-write statements. Then, for each dynamic-repeat iteration, it expands the user
 * query, turns it into an INSERT into the output table, and runs the pre-queries, the insert and
 * the post-queries. It finishes with the post-write statements and a commit. runRegular delegates
 * to runRegularToDataset for the first target.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryLikeRecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.code.sql.SQLQueryToInsertTransformer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.BigQueryUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSQLQueryRecipeRunner extends AbstractSQLQueryLikeRecipeRunner {
    @Autowired
    protected JobAuthCtxService authCtxService;

    /**
     * subgraph and recipe are set in the constructor. outputDataset is not assigned in this class,
     * yet runFullSQL and runRegular dereference it, so it must be set before either is called.
     */
    protected RecipeRunnableSubgraph subgraph;
    protected FlowRecipe recipe;
    protected Dataset outputDataset;

    public AbstractSQLQueryRecipeRunner(JobActivity activity) {
        // The superclass needs the project key before any field is set, so the subgraph is cast
        // inline. A subgraph that is not a RecipeRunnableSubgraph throws ClassCastException.
        super(((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getProjectKey());
        // Autowiring here makes authCtxService available to every later method.
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
    }

    /**
     * A blank lock name means no lock. The finally block releases the lock whether the run
     * succeeds or throws.
     */
    protected void runFullSQL(String connection, String outputCatalog, String outputSchema, String outputTable, Partition targetPartition, QueryBunch unexpandedQueryBunch, VariablesExpansionLoopItemsIterable veLoopIterable) throws Exception {
        // Hold the named lock, if any, for the whole run

        AutoCloseableLock lock = StringUtils.isNotBlank(unexpandedQueryBunch.namedLock) ? NamedLock.acquire(unexpandedQueryBunch.namedLock) : null;
        try {
            runFullSQLLockedIfNeeded(connection, outputCatalog, outputSchema, outputTable, targetPartition, unexpandedQueryBunch, veLoopIterable);
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    private void runFullSQLLockedIfNeeded(String connection, String outputCatalog, String outputSchema, String outputTable, Partition targetPartition, QueryBunch unexpandedQueryBunch, VariablesExpansionLoopItemsIterable veLoopIterable) throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        // Supplies the dialect and connection settings; the live connection is opened separately
        // below.
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtx, recipe.getProjectKey(), connection);
        SQLDialect dialect = connData.getDialect();

        // Registers the running query on the activity. doneOn is stamped in the finally block on
        // success and on failure.
        ConnectionTasksService.SQLQueryRun runningSQL = activity.runningThings.addSQL(connection);
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connection, authCtxService.getAuthCtx(), recipeProjectKey)) {

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            initializeTargetTable(authCtxService.getAuthCtx(), connData, dialect, conn, targetPartition, outputDataset, recipe, messages);

            // All table-initialisation messages become one warning, with lines joined by newlines.
            if (!messages.isEmpty()) {
                activity.warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING,
                        messages.report("\n"), logger);
            }

            executePreWriteStatements(connData, conn, outputDataset);

            // BigQuery only: checks the output table's partitioning against the dataset's
            // partitioning schema before anything is written.
            if (dialect instanceof BigQuerySQLDialect) {
                AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = outputDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(outputDataset.getProjectKey());
                BigQueryUtils.checkPartitioningConsistency(authCtx, connData.getConnection(), outputConfig,
                        outputDataset.getPartitioningSchema());
            }

            // Per-iteration transactions are used only when errors should not stop the loop and
            // the dialect can commit and roll back. Otherwise every iteration shares the
            // transaction committed at the end.
            boolean usePerIterationTransactions = dynamicRepeatErrorHandling == SQLQueryRecipeMeta.DynamicRepeatErrorHandling.CONTINUE_ON_ERROR &&
                    dialect.supportsCommitAndRollback();

            /* Commit now so that each iteration starts in a fresh transaction */
            if (usePerIterationTransactions) {
                conn.commit();
            }

            runDynamicRepeatIterations(veLoopIterable, "full-SQL", conn, usePerIterationTransactions, jo -> {
                // Cloning keeps the unexpanded bunch intact for the next iteration.
                QueryBunch queryBunch = unexpandedQueryBunch.clone();

                // Expand the user query first; the INSERT built from it is expanded again afterwards.
                String untransformedButExpandedQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), outputDataset.getProjectKey(), subgraph, queryBunch.query, dialect,
                        sqlQueryIsCommentFree);

                // Turn the query into an INSERT into the output table
                String insertQuery = prepareMainQuery(outputCatalog, outputSchema, outputTable, connData, untransformedButExpandedQuery);

                // Expand whatever is left after the transformation
                insertQuery = SQLQueryRecipeUtils.substituteAllAndStripComments(authCtxService.getAuthCtx(), outputDataset.getProjectKey(), subgraph, insertQuery, dialect,
                        sqlQueryIsCommentFree);

                // Optional pre-queries, pre-queries and post-queries are expanded with the
                // unchecked variant, without the comment-free flag.
                queryBunch.optionalPreQueries = queryBunch.optionalPreQueries.stream().map(
                        q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, connData.getDialect(), false)
                ).collect(Collectors.toList());

                queryBunch.preQueries = queryBunch.preQueries.stream().map(
                        q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, connData.getDialect(), false)
                ).collect(Collectors.toList());

                queryBunch.postQueries = queryBunch.postQueries.stream().map(
                        q -> SQLQueryRecipeUtils.substituteAllAndStripCommentsUnchecked(authCtx, recipe.getProjectKey(), subgraph, q, connData.getDialect(), false)
                ).collect(Collectors.toList());

                // Failures here are logged and skipped. Failures in pre-queries, the insert or
                // post-queries escape the iteration.
                for (String query : queryBunch.optionalPreQueries) {
                    try (Statement stmt = conn.createStatement()) {
                        executeCancellableStatement(conn, stmt, query);
                    } catch (Exception e) {
                        logger.warn("Pre-query failed, but was considered optional", e);
                    }
                }
                for (String query : queryBunch.preQueries) {
                    try (Statement stmt = conn.createStatement()) {
                        executeCancellableStatement(conn, stmt, query);
                    }
                }

                // The plan is printed for the user's expanded query, not for the generated INSERT.
                // If the plan query fails, the open transaction is not rolled back, so pre-queries
                // and earlier iterations are kept.
                safePrintExecutionPlan(untransformedButExpandedQuery, connData, dialect, conn, false);
                // The generated INSERT runs after every pre-query and before the post-queries.
                try (Statement stmt = conn.createStatement()) {
                    executeCancellableStatement(conn, stmt, insertQuery);
                }

                for (String query : queryBunch.postQueries) {
                    try (Statement stmt = conn.createStatement()) {
                        executeCancellableStatement(conn, stmt, query);
                    }
                }
            });

            // Runs once, after all iterations.
            executePostWriteStatements(connData, conn, outputDataset);

            // Commits only on dialects that support commit and rollback.
            if (dialect.supportsCommitAndRollback()) {
                conn.commit();
            }
        } catch (SQLException e) {
            // Only SQL exceptions are logged here; they are rethrown unchanged, and other
            // exceptions pass through without this log.
            logger.error("Query failed");
            throw e;
        } finally {
            runningSQL.doneOn = System.currentTimeMillis();
        }
    }

    /**
     * Overridable. The transformer wraps the query into an INSERT into the given catalog, schema
     * and table.
     */
    protected String prepareMainQuery(String outputCatalog, String outputSchema, String outputTable, SQLConnectionProvider.SQLConnectionData connData, String query) {
        return SQLQueryToInsertTransformer.transform(connData, query, outputCatalog, outputSchema, outputTable, outputDataset, sqlQueryMayContainUnionOrSelect);
    }

    protected void runRegular(String connection, QueryBunch unexpandedQueryBunch, VariablesExpansionLoopItemsIterable veLoopIterable) throws Exception {
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtxService.getAuthCtx(), recipe.getProjectKey(), connection);
        // Uses the partition of the first target, so at least one target is required.
        runRegularToDataset(authCtxService.getAuthCtx(), outputDataset, subgraph.getTargetPartition(subgraph.getTargets().get(0)), connData, unexpandedQueryBunch, veLoopIterable);
    }

    /**
     * Retrieves the connection for the main input of a SQL query recipe. Fails if the main input uses several
     * connections.
     */
    public static String getMainSingleConnection(AuthCtx authCtxService, RecipeRunnableSubgraph subgraph, DatasetsDAO datasetsDAO) throws IOException {
        // More than one source connection on the main input is rejected. Otherwise the default is
        // chosen from the source connections and the connections of the target SQL table datasets.
        SQLQueryRecipeUtils.SQLConnections sourceConnections = SQLQueryRecipeUtils.getSourceConnections(authCtxService, subgraph, datasetsDAO, "main");
        if (sourceConnections.connections.size() > 1) {
            throw ErrorContext.iaef("Mismatch in input connections : can't have a SQL recipe use several connections: %s", Joiner.on(", ").join(sourceConnections.connections));
        }

        List<Dataset> targetsDatasets = SQLQueryRecipeUtils.getTargetDatasets(subgraph);
        SQLQueryRecipeUtils.SQLConnections targetConnections = SQLQueryRecipeUtils.getConnectionsFromSqlTableDatasets(targetsDatasets);

        return SQLQueryRecipeUtils.getDefaultConnection(sourceConnections, targetConnections);
    }

    /**
     * One static logger is shared by every runner subclass.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.flow.sql");
}
