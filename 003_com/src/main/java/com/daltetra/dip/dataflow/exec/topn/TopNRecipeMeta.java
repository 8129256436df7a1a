/*
 * Registers the "topn" recipe type with the framework. It supplies factories for the creator,
 * runner, schema computer, status computer and pipeline helper. It describes the recipe as single
 * input, single output with an extra unary "rejects" output for the remaining rows, and marks it
 * multi-engine. Recipe params are empty, and every setting is kept in the JSON payload. Each
 * engine accessor parses that payload into TopNRecipePayloadParams; each setter changes one field
 * and returns the pretty-printed JSON, which the caller must store because the string passed in is
 * not changed.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.TopNRecipePipelineHelper;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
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
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class TopNRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

    /**
     * Shared instance of this meta.
     */
    public static final TopNRecipeMeta META = new TopNRecipeMeta();

    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.topn");

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // Recipe-level params are empty because every top-N setting lives in the JSON payload.
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "topn";
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new TopNRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new TopNRecipeRunner(activity);
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        // Reported as RELIABLE_STATIC; TopNRecipeCreator computes the output schema from the
        // payload before any run.
        return RecipeMeta.OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new TopNRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new TopNRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // The no-argument form always describes the recipe in English.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // Each translated text passes a translation key along with an English string.
        final RecipeDesc desc = RecipeDesc.newSisoDesc(
                ts.translateNoContext(lang, "RECIPE.TOPN.NAME", "topn"), null);

        // "rejects" is added next to the single main output, with unary arity, so at most one
        // dataset receives the rows left out of the top N.
        final RecipeDesc.IORoleDef rejects = new RecipeDesc.IORoleDef("rejects",
                ts.translateNoContext(lang, "RECIPE.TOPN.REMANING_ROWS", "Remaining rows"));
        rejects.description = ts.translateNoContext(lang, "RECIPE.TOPN.OUTPUT_OTHER_ROWS", "Output all the other rows that are not in accordance with TopN definitions");
        rejects.arity = RecipeDesc.IOArity.UNARY;
        desc.outputRoles.add(rejects);

        // Marked multi-engine, which matches the engine setters below and the Hive and Impala
        // executors.
        desc.isMultiEngine = true;

        return desc;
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
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        // The config comes from a freshly parsed object, so changing it does not change the
        // payload unless setSparkConf is called.
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        // The engine string is stored as given; nothing here checks it.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
    	TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
    	return params.engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        return new TopNRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity,
                cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        // Lineage is built only from the parsed params and the datasets, keyed by full name,
        // before and after the recipe.
        return getBasicValidRecipeLineage(params, predecessors.datasetsByFullName, successors.datasetsByFullName);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        // The container selection is read from the payload, and
        // getContainerizableBearingParamsClass below names the same params class.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        return TopNRecipePayloadParams.class;
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SIMPLE_SHUFFLING;
    }
}
