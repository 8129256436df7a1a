/*
 * Lets a Spark SQL query recipe take part in a Spark pipeline by building a Spark SQL job
 * definition from its query payload. The Spark initialization sets a Spark SQL dialect and loads
 * the recipe params. Any non-null params make the recipe valid, and their start and merge flags
 * are copied into the base class. The SQL and CDE initializations leave it invalid, and the SQL
 * and CDE pipelineability checks both return false. After initialization, the hooks that read
 * params need initializeForSpark to have found params; forcePipelinableForTests is the only one
 * that checks for null.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryJobDefBuilder;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SparkSQLDialect;

public class SparkSqlQueryRecipePipelineHelper extends AbstractSqlQueryRecipePipelineHelper {
    private SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams params;

    public SparkSqlQueryRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe,
                                             String payload, PipelineType pipelineType,
                                             JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void initializeForSpark() {
        isValidConfiguration = false;
        // The dialect is set before params are loaded, so it is present even when the recipe has
        // no params.
        dialect = new SparkSQLDialect();
        params = recipe.getParamsAs(SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams.class);
        if (params != null) {
            allowPipelineStart = params.pipelineAllowStart;
            allowPipelineMerge = params.pipelineAllowMerge;
            // Unlike the Scala helper, there is no mode check: any parsed params make the
            // configuration valid.
            isValidConfiguration = true;
        }
    }

    @Override
    protected void initializeForSql() {
        isValidConfiguration = false;
    }

    @Override
    protected void initializeForCde() {
        isValidConfiguration = false;
    }

    /**
     * SQL and CDE pipelineability cannot be set for this recipe; only the Spark flags in params
     * can.
     */
    @Override
    boolean canSetSqlPipelineability() {
        return false;
    }

    @Override
    boolean canSetCdePipelineability() {
        return false;
    }

    /**
     * Each of the three engine-specific setters throws IllegalStateException; setPipelineability
     * writes the flags directly instead.
     */
    @Override
    String setSparkPipelineability(boolean allowStart, boolean allowMerge) {
        throw new IllegalStateException("Should not come here");
    }

    @Override
    String setSqlPipelineability(boolean allowStart, boolean allowMerge) {
        throw new IllegalStateException("Should not come here");
    }

    @Override
    String setCdePipelineability(boolean allowStart, boolean allowMerge) {
        throw new IllegalStateException("Should not come here");
    }

    @Override
    public String setPipelineability(boolean allowStart, boolean allowMerge) {
        // The flags change in params only; the returned payload is the original string.
        params.pipelineAllowStart = allowStart;
        params.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    protected String getEngineType() {
        return "SPARK";
    }

    @Override
    protected boolean forcePipelinableForTests() {
        // A null params yields false here instead of a NullPointerException, so this hook is safe
        // to call before initialization.
        return params != null && params.forcePipelineableForTests;
    }

    @Override
    protected boolean useGlobalMetastore() {
        return params.useGlobalMetastore;
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception {
        // The payload is turned into the final query first, and the job definition is then built
        // from that query.
        SparkSQLQueryJobDefBuilder builder = new SparkSQLQueryJobDefBuilder(activity);
        String query = builder.buildFinalQuery(payload);
        // The output-schema overwrite setting and the read params come from the recipe params; the
        // third argument is always false here.
        elt.sparkSQL = builder.buildJobDef(query, params.overwriteOutputSchema, false, params.readParams);
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        // Returns the recipe's Spark override config; it needs params to be loaded.
        return params.sparkConfig;
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        // Returns the execution engine chosen in the recipe params.
        return params.executionEngine;
    }
}
