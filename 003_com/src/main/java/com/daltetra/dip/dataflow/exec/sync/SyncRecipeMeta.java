/*
 * Describes the "sync" recipe type to the recipe framework. It names SyncRecipeParams as the
 * params class and builds the runner, schema computer, status computer, creator and pipeline
 * helper used at each stage of the recipe's life. The recipe has no JSON payload. Each engine
 * getter and setter therefore works on the SyncRecipeParams obtained from the SerializedRecipe,
 * and the setters hand the payload back unchanged. A single shared instance is exposed as META.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.SyncRecipePipelineHelper;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.sync.SyncRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class SyncRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler {

    @Override
    public Class< ? extends RecipeParams> paramsClass() {
        return SyncRecipeParams.class;
    }

    @Override
    public String getType() {
        return "sync";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SyncRecipeRunner(activity);
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new SyncRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SyncRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SyncRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // The no-argument form returns the English description.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        // Builds a single-input, single-output description whose display name is translated from
        // the RECIPE.SYNC.NAME key, with "sync" passed as the default text, and marks it
        // multi-engine. The first output role always accepts datasets, and also accepts streaming
        // endpoints when streaming is enabled.
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        RecipeDesc ret = RecipeDesc.newSisoDesc(
                ts.translateNoContext(lang, "RECIPE.SYNC.NAME", "sync"),
                null)
                .multiEngine(true);
        RecipeDesc.IORoleDef out = ret.outputRoles.get(0);
        if (StreamingEndpointService.isStreamingEnabled()) {
            out.acceptsStreamingEndpoint = true;
        }
        out.acceptsDataset = true;
        return ret;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        // Recipe settings are read from the SerializedRecipe params, not from a payload; the
        // payload-taking methods below ignore payload apart from returning it.
        return false;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Spark settings, Spark read params and the Spark execution engine all sit under
        // engineParams.sparkSQL, so they share one nested object.
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return payload;
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        // The engine name is stored as given, with no check against known engines here.
        params.engineType = engine;
        return payload;
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        // The Impala choice is stored as forceStreamMode, so true forces stream mode and false
        // leaves the mode unforced.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return payload;
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return payload;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return payload;
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        return sr.getParamsAs(SyncRecipeParams.class).engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        SyncRecipeParams params = sr.getParamsAs(SyncRecipeParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return payload;
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // Pipeline handling is delegated entirely to SyncRecipePipelineHelper, which receives the
        // full context, including the CDE compatibility checker.
        return new SyncRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload,
                                          AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        // Like the other methods, lineage reads params from serializedRecipe, since there is no
        // JSON payload.
        SyncRecipeParams params = serializedRecipe.getParamsAs(SyncRecipeParams.class);
        // Uses the basic lineage from BasicRecipeLineageHandler, resolving the recipe's inputs and
        // outputs against the predecessor and successor dataset maps keyed by full name.
        return getBasicValidRecipeLineage(params, predecessors.datasetsByFullName, successors.datasetsByFullName);
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SCALAR;
    }

    /**
     * Shared instance; the class declares no instance fields, so one instance serves every caller.
     */
    public static final SyncRecipeMeta META = new SyncRecipeMeta();
    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.sync");

}
