/*
 * Registers the "generate_features" recipe type and hands out its runner, schema computer, creator
 * and status computer, and describes its inputs and outputs. Settings live in a JSON payload
 * rather than a params class. Each payload editor parses the payload into
 * AutoFeatureGenerationRecipePayloadParams, overwrites one field and returns the whole payload
 * pretty-printed. The input rules depend on a general setting read each time the description is
 * built: when Spark is off, or the setting cannot be read, every input must be an SQL dataset.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.NotImplementedRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AutoFeatureGenerationRecipeMeta extends RecipeMeta {

    /**
     * NoParams is returned because the recipe's real settings come from the JSON payload, as
     * hasJsonPayload declares.
     */
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "generate_features";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new AutoFeatureGenerationRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new AutoFeatureGenerationRecipeSchemaComputer(authCtx,activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new AutoFeatureGenerationRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new AutoFeatureGenerationRecipeStatusComputer(recipe, payload);
    }

    /**
     * Reads the Spark flag from the general settings bean on each call. An IOException is logged
     * and treated as Spark disabled, which makes getRecipeDesc demand SQL inputs.
     */
    private static boolean isSparkEnabled() {
        try {
            return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().sparkSettings.sparkEnabled;
        } catch (IOException e) {
            logger.warn("Unable to check if spark is enabled", e);
            return false;
        }
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from a single-input, single-output description. The one input role is then
        // widened to accept any number of datasets, and users add or remove them in settings
        // rather than in the editable input list.
        RecipeDesc desc = RecipeDesc.newSisoDesc("feature generation", null);
        RecipeDesc.IORoleDef mainInput = desc.inputRoles.get(0);
        mainInput.arity = RecipeDesc.IOArity.NARY;
        mainInput.withEditable(true,false);
        mainInput.description = "Input datasets can be added/removed from the settings tab";


        // without Spark, inputs must be SQL datasets
        boolean isSparkEnabled = AutoFeatureGenerationRecipeMeta.isSparkEnabled();

        // Constraints go on the role, so they apply to each dataset added to the n-ary input: a
        // schema is required and partitioned datasets are refused.
        for (RecipeDesc.IORoleDef input : desc.inputRoles) {
            input.mustHaveSchema = true;
            input.mustNotBePartitioned = true;
            if (!isSparkEnabled)
                input.mustBeSQL = true;
        }

        // Outputs share only the partitioning rule; the SQL requirement applies to inputs alone.
        for (RecipeDesc.IORoleDef output : desc.outputRoles) {
            output.mustNotBePartitioned = true;
        }

        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualSQL();
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    /**
     * Reads the Spark override from engineParams.sparkSQL of the parsed payload, so the payload
     * must parse and contain that section.
     */
    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        AutoFeatureGenerationRecipePayloadParams params = JSON.parse(payload, AutoFeatureGenerationRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    /**
     * Each setter here follows the same round trip: parse the payload, overwrite one field, and
     * return the whole payload re-serialized with JSON.pretty. The string passed in is not
     * modified.
     */
    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        AutoFeatureGenerationRecipePayloadParams params = JSON.parse(payload, AutoFeatureGenerationRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        AutoFeatureGenerationRecipePayloadParams params = JSON.parse(payload, AutoFeatureGenerationRecipePayloadParams.class);
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        AutoFeatureGenerationRecipePayloadParams params = JSON.parse(payload, AutoFeatureGenerationRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }


    /**
     * Every pipeline type gets the same NotImplementedRecipePipelineHelper, built from all the
     * arguments passed in.
     */
    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // not yet implemented
        return new NotImplementedRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SPARK_ONLY;
    }

    /**
     * Shared instance. The logger below is static too, so the static isSparkEnabled can log
     * through it.
     */
    public static final AutoFeatureGenerationRecipeMeta META = new AutoFeatureGenerationRecipeMeta();
    private static Logger logger = Logger.getLogger("dku.recipes.autofeaturegeneration");

}
