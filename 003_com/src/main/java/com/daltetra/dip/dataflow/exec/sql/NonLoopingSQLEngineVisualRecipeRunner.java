/*
 * Runs a single-output SQL-engine visual recipe and chooses between a full-SQL run into the output
 * table and the regular path. init must come before run: it rejects an already-aborted activity,
 * requires exactly one target, and records the main connection and output dataset.
 * detectMainConnection is the hook that picks that connection. run builds the query bunch on it,
 * asks SQLQueryRecipeUtils whether the connection, output dataset and query text allow full-SQL
 * mode, and dispatches to the matching path. Waiters are notified when either path ends.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.google.common.base.Preconditions;

public abstract class NonLoopingSQLEngineVisualRecipeRunner extends AbstractSQLQueryRecipeRunner implements InitializableAbortableRecipeRunner{

    public NonLoopingSQLEngineVisualRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public synchronized void init() throws Exception {
        if (abortNotified) {
            throw new ActivityAbortedException();
        }
        Preconditions.checkArgument(subgraph.getTargets().size() == 1, "A visual recipe with SQL engine has one output");
        this.mainConnection = detectMainConnection();
        this.outputDataset = subgraph.getSingleTargetDataset().getMandatory(datasetsDAO);
    }

    /**
     * By default this returns the single connection shared by the subgraph; an override changes
     * the connection used both to build the queries and to run them.
     */
    protected String detectMainConnection() throws Exception {
        return getMainSingleConnection(authCtxService.getAuthCtx(), subgraph, datasetsDAO);
    }

    protected abstract QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception;


    @Override
    public void run() throws Exception {

        // Created once and passed to whichever execution path is chosen below.
        VariablesExpansionLoopItemsIterable veLoopIterable = new VariablesExpansionLoopItemsIterable(authCtxService.getAuthCtx(), recipeProjectKey, null);
        AbstractSQLConnection conn = SQLConnectionProvider.getDSSConnection(authCtxService.getAuthCtx(), mainConnection);
        // Failures here happen before the try, so runTerminated stays false and no waiter is
        // notified.
        QueryBunch queryBunch = getQueryBunch(conn);

        try {
            // The decision also depends on the generated query text, so the same recipe can switch
            // paths when its query changes.
            if (SQLQueryRecipeUtils.runsInSQLMode(mainConnection, outputDataset, queryBunch.query)) {
                logger.info("Running the visual recipe with SQL engine in full-SQL mode");
                Partition targetPartition = subgraph.getTargetPartition(subgraph.getTargets().get(0));
                AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = (AbstractSQLDatasetHandler.AbstractSQLConfig)outputDataset.getParams();
                // Writes into the catalog, schema and table from the output dataset's SQL config,
                // for the partition resolved from the only target.
                runFullSQL(mainConnection, outputConfig.catalog, outputConfig.schema, outputConfig.table, targetPartition, queryBunch, veLoopIterable);
            } else {
                // The regular path gets the same connection, queries and loop items, but not the
                // output table location.
                runRegular(mainConnection, queryBunch, veLoopIterable);
            }
        } finally {
            // Marks termination under the lock and wakes all waiters, whatever the outcome of
            // either path.
            synchronized(this) {
                this.runTerminated = true;
                notifyAll();
            }
        }
    }
}
