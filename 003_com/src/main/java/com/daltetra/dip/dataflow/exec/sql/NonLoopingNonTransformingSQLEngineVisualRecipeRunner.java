/*
 * Runs a single-output SQL-engine visual recipe by sending the query that a subclass builds to the
 * full-SQL path without rewriting it. init must come before run. It rejects an activity that was
 * already aborted, requires exactly one target, and fills mainConnection and outputDataset, which
 * run then reads. run builds the query bunch on that connection and writes into the output table's
 * catalog, schema and table for the target partition, then signals completion to waiting threads.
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
import com.google.common.base.Preconditions;

public abstract class NonLoopingNonTransformingSQLEngineVisualRecipeRunner extends AbstractSQLQueryRecipeRunner implements InitializableAbortableRecipeRunner{

    public NonLoopingNonTransformingSQLEngineVisualRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public synchronized void init() throws Exception {
        // Checked under the instance lock, so an abort notified before init stops the job before
        // any connection lookup.
        if (abortNotified) {
            throw new ActivityAbortedException();
        }
        // checkArgument throws IllegalArgumentException with this message for zero or several
        // targets; the later getTargets().get(0) relies on there being exactly one.
        Preconditions.checkArgument(subgraph.getTargets().size() == 1, "A visual recipe with SQL engine has one output");
        this.mainConnection = getMainSingleConnection(authCtxService.getAuthCtx(), subgraph, datasetsDAO);
        this.outputDataset = subgraph.getSingleTargetDataset().getMandatory(datasetsDAO);
    }

    /**
     * Subclasses produce the SQL here; run calls it once, with the connection resolved from
     * mainConnection.
     */
    protected abstract QueryBunch getQueryBunch(AbstractSQLConnection conn) throws Exception;


    @Override
    public void run() throws Exception {

        VariablesExpansionLoopItemsIterable veLoopIterable = new VariablesExpansionLoopItemsIterable(authCtxService.getAuthCtx(), recipeProjectKey, null);
        AbstractSQLConnection conn = SQLConnectionProvider.getDSSConnection(authCtxService.getAuthCtx(), mainConnection);
        // Built before the try, so a failure here propagates without setting runTerminated or
        // waking waiters.
        QueryBunch queryBunch = getQueryBunch(conn);

        try {
            logger.info("Running the visual recipe with SQL engine with non-transformed queries");
            Partition targetPartition = subgraph.getTargetPartition(subgraph.getTargets().get(0));
            // The cast assumes the output's params are an SQL dataset config; any other params
            // type throws ClassCastException.
            AbstractSQLDatasetHandler.AbstractSQLConfig outputConfig = (AbstractSQLDatasetHandler.AbstractSQLConfig)outputDataset.getParams();
            runFullSQL(mainConnection, outputConfig.catalog, outputConfig.schema, outputConfig.table, targetPartition, queryBunch, veLoopIterable);
        } finally {
            // Set in finally under the lock, so threads waiting on this runner wake whether
            // runFullSQL succeeds or throws.
            synchronized(this) {
                this.runTerminated = true;
                notifyAll();
            }
        }
    }

    @Override
    protected String prepareMainQuery(String outputCatalog, String outputSchema, String outputTable, SQLConnectionProvider.SQLConnectionData connData, String query) {
        //Don't transform the query.
        return query;
    }
}
