/*
 * Describes the pivot recipe type to the platform. It declares the "pivot" type, factories for the
 * creator, runner, schema computer, status computer and pipeline helper, a translated description,
 * category flags and a visual family. Settings live in a JSON payload instead of a params class.
 * Each engine-related getter therefore parses the payload into PivotRecipePayloadParams and reads
 * one field under engineParams (sparkSQL, hive or impala) or engineType. Each setter parses,
 * changes that one field and returns the re-serialized pretty JSON. One shared instance is exposed
 * as META.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.PivotRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;

public class PivotRecipeMeta extends RecipeMeta implements MetaWithContainerizablePayload {
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // NoParams is returned because all recipe settings come from the JSON payload, as
        // hasJsonPayload states.
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "pivot";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new PivotRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new PivotRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
       // Flags output schema computation as expensive.
       return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new PivotRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload){
        return new PivotRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // The default description is the English one.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // The translated name for lang is looked up under RECIPE.PIVOT.NAME, with "pivot" passed
        // as the third argument. The description is marked multi-engine, matching the Hive, Impala
        // and Spark settings handled below.
        return RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.PIVOT.NAME", "pivot"), null).multiEngine(true);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualSQL().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        // The parsed payload must contain engineParams and its sparkSQL part for this read to
        // succeed.
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        // Setters never change the payload string they receive. The caller must store the returned
        // JSON for the change to take effect.
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        // Re-serializes the whole params object, so the returned text is pretty-printed even if
        // the input was compact.
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        // The engine name is stored as given, with no check against known engines.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        // Only the Impala forceStreamMode flag changes; every other payload field is written back
        // as parsed.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        // The Hive engine is a separate field from the Spark engine set in setSparkEngine, so
        // changing one leaves the other as it was.
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }
    
    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        // Read-only: the payload is parsed for this one field and nothing is serialized back.
        return JSON.parse(payload, PivotRecipePayloadParams.class).engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // The helper receives the raw payload string and parses it itself if needed.
        return new PivotRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
        // Container selection is derived by the params object itself and not by a single field
        // path.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Names the payload class as the one carrying the containerizable settings, the same class
        // parsed by getContainerExecSelection.
        return PivotRecipePayloadParams.class;
    }

    @Override
    public RecipeMeta.VisualRecipeFamily getVisualFamily() {
        // Places pivot in the EXPANDING_SHUFFLING family of visual recipes.
        return VisualRecipeFamily.EXPANDING_SHUFFLING;
    }

    /**
     * Built once at class initialization. PivotRecipeMeta declares no fields of its own, so
     * sharing this instance carries no per-recipe state from this class.
     */
    public static final PivotRecipeMeta META = new PivotRecipeMeta();
}
