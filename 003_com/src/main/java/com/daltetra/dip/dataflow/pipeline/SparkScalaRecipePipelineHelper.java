/*
 * Lets a Spark Scala code recipe take part in a Spark pipeline and adds its element to the
 * pipeline definition. Only the Spark initialization reads the recipe params. The SQL and CDE
 * initializations mark the configuration invalid, so this recipe can join only Spark pipelines. A
 * recipe counts as valid only in FUNCTION code mode, and its stored start and merge flags are
 * copied into the base class fields. useGlobalMetastore, sparkConfig, sparkExecutionEngine and
 * setPipelineability all dereference params, so they need initializeForSpark to have found params.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeJobDefBuilder;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SparkSQLDialect;

public class SparkScalaRecipePipelineHelper extends RecipePipelineHelper {
    /**
     * Null until initializeForSpark runs, and still null if the recipe has no params.
     */
    SparkScalaRecipeMeta.SparkScalaRecipeParams params;
    private boolean isValidConfiguration;

    public SparkScalaRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe,
                                          String payload, PipelineType pipelineType,
                                          JobActivity jobActivity,
                                          CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        // No container selection is provided for this recipe type.
        return null;
    }

    @Override
    protected void initializeForSpark() {
        // Reset first, so a recipe without params stays invalid. Params in another code mode also
        // end invalid, although their start and merge flags are still copied.
        isValidConfiguration = false;
        params = recipe.getParamsAs(SparkScalaRecipeMeta.SparkScalaRecipeParams.class);
        if (params != null) {
            isValidConfiguration = params.codeMode == CodeMode.FUNCTION;
            allowPipelineStart = params.pipelineAllowStart;
            allowPipelineMerge = params.pipelineAllowMerge;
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
     * SQL pipelineability cannot be set for a Scala recipe.
     */
    @Override
    boolean canSetSqlPipelineability() {
        return false;
    }

    /**
     * Each of the three engine-specific setters throws IllegalStateException; the flags are
     * written through setPipelineability instead.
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
        // The flags are written onto the params object, but the payload string is returned
        // unchanged, so the new values exist only in params.
        params.pipelineAllowStart = allowStart;
        params.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    protected String getEngineType() {
        return "SPARK";
    }

    @Override
    protected boolean isValidConfiguration() {
        return isValidConfiguration;
    }

    @Override
    protected boolean useGlobalMetastore() {
        return params.useGlobalMetastore;
    }

    /**
     * The element's Scala part is built from the activity alone; the dialect and the resource
     * gatherer are not used.
     */
    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception {
        elt.scala = new SparkScalaRecipeJobDefBuilder(activity).build();
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        // Returns the recipe's own Spark override config; it throws if params was never loaded.
        return params.sparkConfig;
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        // Returns the execution engine chosen in the recipe params.
        return params.executionEngine;
    }
}
