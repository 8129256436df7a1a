/*
 * Runs a Spark SQL query recipe. The query text arrives through setPayload, init turns it into the
 * final query, and run wraps that query with the recipe parameters into a job definition and
 * executes it.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.recipes.RecipeRegistry;

public class SparkSQLQueryRecipeRunner extends SparkSQLQueryRecipeRunnerBase implements RecipeRunnerWithPayload, AbortableRecipeRunner {

    private String originalQuery;
    private String finalQuery;
    private SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams params;

    public SparkSQLQueryRecipeRunner(JobActivity activity) {
        super(activity);
        params = RecipeRegistry.getParamsAs(activity, SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams.class);
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
        // setPayload must be called before init, because the final query is built from
        // originalQuery.
        finalQuery = jobDefBuilder.buildFinalQuery(originalQuery);
    }

    @Override
    public void setPayload(String payload) {
        this.originalQuery = payload;
    }

    @Override
    public void run() throws Exception {
        SparkSQLQueryRecipeJobDef jobDef = jobDefBuilder.buildJobDef(finalQuery, params.overwriteOutputSchema, params.useGlobalMetastore,
                params.readParams);
        // The job definition is built first, so an exception while building it is thrown before
        // any output is cleared.
        clearOutputIfNeeded();
        executeJobDef(jobDef, params.sparkConfig, params.executionEngine);
    }

}
