/*
 * Prepares and runs a SQL query recipe that has exactly one output dataset. The caller supplies
 * the user's SQL text through setPayload; init then checks for an abort, settles the recipe
 * parameters, picks the connection the query runs on, propagates schemas, parses the SQL into a
 * query bunch and loads the output dataset. run uses that state to take one of two paths, full-SQL
 * or regular, wrapped in a loop-items iterable built from the variables-expansion config. Whether
 * run succeeds or throws, it marks termination and wakes any thread waiting on this runner's
 * monitor.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.util.stream.Stream;

public class SQLQueryRecipeRunner extends AbstractSQLQueryRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {

    /**
     * Raw SQL text from setPayload; it must be set before init, which parses it.
     */
    private String userCode;
    private QueryBunch unexpandedQueryBunch;
    private SQLQueryRecipeMeta.SQLQueryRecipeParams params;

    public SQLQueryRecipeRunner(JobActivity activity){
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        this.userCode = payload;
    }

    @Override
    public synchronized void init() throws Exception {
        // An abort that arrives before init stops the run here, before any connection lookup or
        // schema work.
        if (abortNotified){
            throw new ActivityAbortedException();
        }

        Preconditions.checkArgument(subgraph.getTargets().size() == 1, "A SQL query recipe has one output");

        // Missing parameters, or parameters of another type, fall back to a fresh default set with
        // multiple connections turned off, so the single-connection branch below is taken.
        if (recipe.getModel().params == null || !(recipe.getModel().params instanceof SQLQueryRecipeMeta.SQLQueryRecipeParams)){
            this.params = new SQLQueryRecipeMeta.SQLQueryRecipeParams();
            this.params.allowMultipleConnections = false;
        } else {
            params = RecipeRegistry.getParamsAs(activity, SQLQueryRecipeMeta.SQLQueryRecipeParams.class);
        }

        // A null setting falls back to FAIL_WHEN_ERROR, and with no loop config there is no
        // dataset reference, so later code never reads a null from params.
        this.dynamicRepeatErrorHandling = (params.dynamicRepeatErrorHandling == null) ? SQLQueryRecipeMeta.DynamicRepeatErrorHandling.FAIL_WHEN_ERROR : params.dynamicRepeatErrorHandling;
        this.dynamicRepeatDatasetRef = (params.variablesExpansionLoopConfig == null) ? null : params.variablesExpansionLoopConfig.datasetRef;

        if (!params.allowMultipleConnections) {
            // With one connection, the connection is derived from the subgraph's datasets.
            mainConnection = getMainSingleConnection(authCtxService.getAuthCtx(), subgraph, datasetsDAO);
        } else {
            if (params.mainConnectionDataset == null){
                throw ErrorContext.iae("The dataset whose connection the query should be run in is not specified (mandatory when using multiple connections).");
            }
            // The configured name is resolved against the recipe's project, so both qualified and
            // bare names compare against full names.
            String fullName = DatasetLocUtils.resolveSmart(recipe.getProjectKey(), params.mainConnectionDataset).getFullName();
            // Inputs are searched before outputs and the first dataset whose full name matches is
            // used; a name found in neither list is rejected.
            Dataset dataset = Stream.concat(subgraph.getSourceDatasets().stream(), subgraph.getTargetsDatasets().stream())
                    .filter(flowDataset -> flowDataset.getFullName().equals(fullName))
                    .findFirst()
                    .orElseThrow(() -> ErrorContext.iaef("The dataset %s is not among the inputs nor output of the recipe.", params.mainConnectionDataset))
                    .getMandatory(datasetsDAO);
            // The cast requires the chosen dataset to hold SQL dataset parameters; its resolved
            // connection becomes the main connection.
            AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
            mainConnection = config.getResolved(dataset.getProjectKey()).connection;
        }

        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();

        // Connection data for the chosen connection lets the script be parsed by that connection's
        // rules.
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtxService.getAuthCtx(), recipe.getProjectKey(), mainConnection);

        this.unexpandedQueryBunch = QueryBunch.fromScript(connData, userCode);

        // A script from which no main query can be extracted stops init before any output is
        // loaded.
        if (unexpandedQueryBunch.query == null) {
            throw new Error("Could not find SQL query for " + recipe.getName());
        }

        this.outputDataset = subgraph.getSingleTargetDataset().getMandatory(datasetsDAO);
    }

    @Override
    public void run() throws Exception {
        VariablesExpansionLoopItemsIterable veLoopIterable = new VariablesExpansionLoopItemsIterable(authCtxService.getAuthCtx(), recipeProjectKey, params.variablesExpansionLoopConfig);
        try {
            // The full-SQL path runs when the connection, the output dataset and the query allow
            // it; otherwise the regular path runs on the same query bunch and loop items.
            if (SQLQueryRecipeUtils.runsInSQLMode(mainConnection, outputDataset, unexpandedQueryBunch.query)) {
                logger.info("Running the SQL query recipe in full-SQL mode");
                // There is exactly one target, as init checked, so its partition is the one
                // written.
                Partition targetPartition = subgraph.getTargetPartition(subgraph.getTargets().get(0));
                AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = (AbstractSQLDatasetHandler.AbstractSQLConfig) this.outputDataset.getParams();
                runFullSQL(mainConnection, outputConfig.catalog, outputConfig.schema, outputConfig.table, targetPartition, unexpandedQueryBunch, veLoopIterable);
            } else {
                runRegular(mainConnection, unexpandedQueryBunch, veLoopIterable);
            }
        } finally {
            // Locking on this matches the synchronized init, so a thread waiting on the runner
            // sees runTerminated set before it is woken.
            synchronized (this) {
                runTerminated = true;
                notifyAll();
            }
        }
    }
}
