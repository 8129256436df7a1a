/*
 * Runs a shaker-type recipe by compiling it to SQL and handing that SQL to an engine-specific
 * runner built by a subclass. init first propagates the schema when needed, passes any payload it
 * gets to the query builder, and then initialises the builder. run builds the query, asks the
 * subclass for a runner and executes it. A volatile flag and runner reference let an abort from
 * another thread either stop the run before it starts or reach the inner runner.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.utils.DKULogger;

public abstract class AbstractShakerRecipeSQLRunner implements RecipeRunner, AbortableRecipeRunner, RecipeRunnerWithPayload {
    protected final JobActivity activity;
    protected final FlowRecipe recipe;
    /**
     * Null until run builds it; volatile because notifyBeforeAborting reads it from the aborting
     * thread.
     */
    private volatile AbortableRecipeRunner runner;
    private volatile boolean abortNotified;
    /**
     * Each subclass constructor must assign this, because setPayload, init and run all dereference
     * it.
     */
    AbstractSqlQueryWithSchemaBuilder sqlQueryWithSchemaBuilder;

    AbstractShakerRecipeSQLRunner(JobActivity activity) {
        this.activity = activity;
        // The cast requires the activity's subgraph to be a RecipeRunnableSubgraph; any other kind
        // throws ClassCastException.
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
    }

    protected abstract String getEngineType();
    protected abstract AbortableRecipeRunner buildRecipeRunner(ShakerSQLTranslator.TranslatorResult translatorResult) throws Exception;

    @Override
    public void setPayload(String payload) {
        logger.infoV("SET PAYLOAD '%s' for engine %s", payload, getEngineType());
        sqlQueryWithSchemaBuilder.setPayload(payload);
    }

    @Override
    public void init() throws Exception {
        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        // The propagation result may be null or carry no payload, in which case the builder keeps
        // its own payload; this step must come before builder init.
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        sqlQueryWithSchemaBuilder.init();
    }

    @Override
    public void run() throws Exception {
        runner = buildRecipeRunner(sqlQueryWithSchemaBuilder.build());
        // The runner is stored before the flag is read. An abort that lands before the store is
        // caught here. One that lands after it finds the stored runner and is forwarded.
        if (abortNotified) {
            logger.info("Abort already notified, skipping run");
            return;
        }
        runner.run();
    }

    @Override
    public void notifyBeforeAborting() {
        abortNotified = true;
        // Reading into a local means the null check and the call use the same reference even if
        // run stores a runner concurrently.
        AbortableRecipeRunner runner = this.runner;
        if (runner != null) {
            runner.notifyBeforeAborting();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.flow.shaker.sql");
}
