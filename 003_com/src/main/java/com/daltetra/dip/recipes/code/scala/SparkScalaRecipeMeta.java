/*
 * Describes the "spark_scala" recipe type to the recipe framework by naming its parameter class,
 * supplying a description and category flags, and building the creator, runner, status computer
 * and pipeline helper for it. Spark configuration and execution engine are read from and written
 * to the SparkScalaRecipeParams decoded from the serialized recipe, while the JSON content string
 * passes through untouched. One shared instance is exposed as META.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.dataflow.pipeline.SparkScalaRecipePipelineHelper;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkOverrideConfig;

public class SparkScalaRecipeMeta extends RecipeMeta {

    /**
     * Parameters decoded from a serialized recipe of this type; on top of the inherited Spark
     * settings it adds a metastore switch and a code mode, defaulting to false and FREE_FORM.
     */
    public static class SparkScalaRecipeParams extends AbstractSparkRecipeParams {
        public boolean useGlobalMetastore = false;
        public CodeMode codeMode = CodeMode.FREE_FORM;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return SparkScalaRecipeParams.class;
    }

    @Override
    public String getType() {
        return "spark_scala";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SparkScalaRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity parentActivity) {
        return new SparkScalaRecipeRunner(parentActivity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe sr, String recipeJsonContent) {
        return new SparkScalaRecipeStatusComputer(sr, recipeJsonContent);
    }


    @Override
    public RecipeDesc getRecipeDesc() {
        return RecipeDesc.newDescWithNaryAny("Spark scala",  null);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        // Marks the type as both user code and Spark.
        return new RecipeCategoryFlags().withUserCode().withSpark();
    }

    @Override
    public boolean hasJsonPayload() {
        // With no JSON payload, the Spark setters below return recipeJsonContent exactly as given
        // and record their change only on the params object.
        return false;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String recipeJsonContent) {
        // Decodes the recipe's params as this type's params class to read the override config; the
        // JSON content argument is not consulted.
        SparkScalaRecipeParams params = sr.getParamsAs(SparkScalaRecipeParams.class);
        return params.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String recipeJsonContent, SparkOverrideConfig sparkConfig) {
        SparkScalaRecipeParams params = sr.getParamsAs(SparkScalaRecipeParams.class);
        // The new config is set on the object returned by getParamsAs, and the returned string is
        // the input content, unchanged.
        params.sparkConfig = sparkConfig;
        return recipeJsonContent;
    }

    @Override
    public AbstractSparkRecipeParams.SparkExecutionEngine getSparkEngine(SerializedRecipe sr, String recipeJsonContent) {
        SparkScalaRecipeParams params = sr.getParamsAs(SparkScalaRecipeParams.class);
        return params.executionEngine;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String recipeJsonContent, AbstractSparkRecipeParams.SparkExecutionEngine engine) {
        SparkScalaRecipeParams params = sr.getParamsAs(SparkScalaRecipeParams.class);
        // Same pattern as setSparkConf: the engine goes onto the decoded params and the content
        // string is passed back untouched.
        params.executionEngine = engine;
        return recipeJsonContent;
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe sr, String recipeJsonContent, RecipePipelineHelper.PipelineType pipelineType, AuthCtx callerAuthCtx, JobActivity parentActivity,
                                                    CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // The caller auth context comes first here, ahead of the serialized recipe, unlike the
        // order of this method's own parameters.
        return new SparkScalaRecipePipelineHelper(callerAuthCtx, sr, recipeJsonContent, pipelineType, parentActivity, cdeCompatibilityCheckerService);
    }

    /**
     * Shared instance; this class declares no instance fields of its own, so one object serves
     * every caller.
     */
    public static final SparkScalaRecipeMeta META = new SparkScalaRecipeMeta();
}
