/*
 * Decides whether a custom code recipe can join a Spark pipeline and, if so, adds it as a Spark
 * Scala step. Only Spark initialization can mark the configuration valid, and only for plugin
 * recipes written in Spark Scala in function code mode whose params parse; the SQL and CDE
 * initializers always leave it invalid. The loaded params then supply the container selection,
 * metastore choice, Spark config, execution engine and pipeline flags, so those methods expect
 * Spark initialization to have succeeded.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeJobDefBuilder;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipeMeta;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.recipes.customcode.SparkCustomCodeRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SparkSQLDialect;

/** Helper to configure pipelineability for Spark Scala recipes */
public class CustomCodeRecipePipelineHelper extends RecipePipelineHelper {

    private LoadedCustomCodeRecipeDesc pluginDesc;
    private SparkCustomCodeRecipeParams params;
    /**
     * Starts false in each initializer and becomes true only on the Spark path;
     * assertConfiguration and isValidConfiguration both report it.
     */
    private boolean isValidConfiguration;

    public CustomCodeRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
            PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void initializeForSpark() {
        // Reset first so a recipe that fails any check below ends up invalid instead of keeping an
        // earlier result.
        isValidConfiguration = false;
        RecipeMeta meta = RecipeRegistry.getMeta(recipe);
        if (meta instanceof CustomCodeRecipeMeta) {
            pluginDesc = ((CustomCodeRecipeMeta) meta).getPluginDesc();
            CustomCodeRecipeDesc recipeDesc = pluginDesc.desc;
            if (recipeDesc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.SPARK_SCALA && recipeDesc.codeMode == CodeMode.FUNCTION) {
                params = recipe.getParamsAs(SparkCustomCodeRecipeParams.class);
                if (params != null) {
                    isValidConfiguration = true;
                    // The start and merge permissions are copied from the recipe params into the
                    // inherited flags.
                    allowPipelineStart = params.pipelineAllowStart;
                    allowPipelineMerge = params.pipelineAllowMerge;
                }
            }
        }
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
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
     * Both capability checks answer false, so SQL and CDE pipelineability cannot be set for this
     * recipe type.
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
     * The engine-specific setters throw; flags are set through the setPipelineability override
     * below.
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

    /**
     * Writes both flags onto the parsed params object and returns the payload field as held; it
     * needs params to have been loaded.
     */
    @Override
    public String setPipelineability(boolean allowStart, boolean allowMerge) {
        params.pipelineAllowStart = allowStart;
        params.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    protected String getEngineType() {
        return "SPARK";
    }

    @Override
    protected void assertConfiguration() {
        // The check only runs when the JVM has Java assertions enabled; otherwise this method does
        // nothing.
        assert isValidConfiguration();
    }

    @Override
    protected boolean isValidConfiguration() {
        return isValidConfiguration;
    }

    @Override
    protected boolean useGlobalMetastore() {
        return params.useGlobalMetastore;
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect,
            ResourcesGatherer gatherer) throws Exception {
        // Marks the element as a Spark Scala step and builds its job definition from the activity
        // and the plugin descriptor loaded during Spark initialization.
        elt.type = "spark_scala";
        elt.scala = new SparkScalaRecipeJobDefBuilder(activity, pluginDesc).build();
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        return params.sparkConfig;
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        return params.executionEngine;
    }

}
