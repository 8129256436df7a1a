/*
 * Acts as the pipeline helper for a recipe that cannot join a pipeline: it answers false to
 * canSetPipelineability and isValidConfiguration, returns the stored payload unchanged from
 * setPipelineability, leaves the three initializers empty, and throws from each hook that would
 * read engine, metastore or Spark settings or build a pipeline element.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

public class NotImplementedRecipePipelineHelper extends RecipePipelineHelper {

    /**
     * Passes every argument unchanged to the base helper; the recipe and payload read below are
     * its inherited fields.
     */
    public NotImplementedRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
            PipelineType pipelineType, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return null;
    }

    @Override
    protected void initializeForSpark() {

    }

    @Override
    protected void initializeForSql() {
    }

    @Override
    protected void initializeForCde() {
    }

    @Override
    public boolean canSetPipelineability() {
        // Returning false reports that pipelineability cannot be changed here; setPipelineability
        // below then only logs a warning.
        return false;
    }

    @Override
    String setSparkPipelineability(boolean allowStart, boolean allowMerge) {
        // The three per-engine setters throw because the setPipelineability override below returns
        // without dispatching to any of them.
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
        // Logs a warning and returns the original payload, so the recipe definition is unchanged
        // whatever allowStart and allowMerge are.
        logger.warnV("Setting pipelineability on non-pipelineable recipe %s has no effect", recipe.getDisplayName());
        return payload;
    }

    @Override
    protected String getEngineType() {
        // The message embeds the whole recipe serialized as JSON, so its length grows with the
        // recipe definition.
        throw new IllegalStateException("Cannot get engine type from this recipe: " + JSON.json(recipe));
    }

    @Override
    protected boolean isValidConfiguration() {
        logger.infoV("Recipe %s is not pipelineable", recipe.name);
        // Always false, with an info log naming the recipe, so its configuration never validates
        // for pipelining.
        return false;
    }

    @Override
    protected boolean useGlobalMetastore() {
        throw new NotImplementedException("Cannot get global metastore from this recipe: " + JSON.json(recipe));
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect,
            ResourcesGatherer gatherer) {
        // No Spark pipeline element can be built from this recipe, so the element is left
        // untouched and NotImplementedException carries the recipe JSON.
        throw new NotImplementedException("Cannot convert this recipe to pipeline: " + JSON.json(recipe));
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        throw new NotImplementedException("Cannot get spark config from this recipe: " + JSON.json(recipe));
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        throw new NotImplementedException("Cannot get spark execution engine from this recipe: " + JSON.json(recipe));
    }
}
