/*
 * Declares the "spark_sql_query" recipe type: its parameter class, its description, and factories
 * that build a fresh schema computer, status computer, creator, runner or pipeline helper from the
 * context given on each call. The recipe has no JSON payload; Spark config, execution engine and
 * input read params are kept in the recipe params. Each setter writes into the object returned by
 * getParamsAs and returns the payload unchanged. A shared instance is available as META.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.SparkSqlQueryRecipePipelineHelper;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;

public class SparkSQLQueryRecipeMeta extends RecipeMeta {
    /**
     * Per-recipe settings on top of the common Spark params. Defaults: global metastore off,
     * output schema overwrite on, the test pipelineable flag off, and read params set to a fresh
     * instance.
     */
    public static class SparkSQLQueryRecipeParams extends AbstractSparkRecipeParams {
        public boolean useGlobalMetastore = false;
        public boolean overwriteOutputSchema = true;
        public boolean forcePipelineableForTests = false;

        public InputDatasetsReadParams readParams = new InputDatasetsReadParams();
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return SparkSQLQueryRecipeParams.class;
    }

    @Override
    public String getType() {
        return "spark_sql_query";
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Reports computing the output schema as EXPENSIVE rather than cheap.
        return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new SparkSQLRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SparkSQLRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SparkSQLRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SparkSQLQueryRecipeRunner(activity);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Input and output roles start out n-ary; then the first output role is narrowed to unary
        // arity.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("SparkSQL", null);
        desc.outputRoles.get(0).arity = RecipeDesc.IOArity.UNARY;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags()
            .withUserCode()
            .withSpark();
    }

    @Override
    public boolean hasJsonPayload() {
        // False because all settings live in the recipe params, which is why the Spark setters
        // hand the payload back untouched.
        return false;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Reads the Spark override config from the recipe params; the payload argument is not
        // used.
        SparkSQLQueryRecipeParams params = sr.getParamsAs(SparkSQLQueryRecipeParams.class);
        return params.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        // Sets the config on the params object from getParamsAs; the payload string is returned as
        // it was given.
        SparkSQLQueryRecipeParams params = sr.getParamsAs(SparkSQLQueryRecipeParams.class);
        params.sparkConfig = config;

        return payload;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        // Same pattern as setSparkConf, but for the execution engine field.
        SparkSQLQueryRecipeParams params = sr.getParamsAs(SparkSQLQueryRecipeParams.class);
        params.executionEngine = executionEngine;

        return payload;
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        return sr.getParamsAs(SparkSQLQueryRecipeParams.class).readParams;
    }

    @Override
    public String setInputDatasetsReadParams(
            SerializedRecipe sr,
            String payload, InputDatasetsReadParams inputDatasetsReadParams
    ) {
        SparkSQLQueryRecipeParams params = sr.getParamsAs(SparkSQLQueryRecipeParams.class);
        // Replaces the whole read-params object instead of merging into the existing one.
        params.readParams = inputDatasetsReadParams;

        return payload;
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(
            SerializedRecipe recipe,
            String payload,
            RecipePipelineHelper.PipelineType pipelineType,
            AuthCtx authCtx,
            JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService
    ) {
        return new SparkSqlQueryRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    /**
     * Shared instance of this stateless recipe description.
     */
    public static final SparkSQLQueryRecipeMeta META = new SparkSQLQueryRecipeMeta();
}
