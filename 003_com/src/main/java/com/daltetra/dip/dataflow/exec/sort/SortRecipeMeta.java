/*
 * Describes the "sort" recipe type: it supplies the runner, schema computer, creator, status
 * computer and pipeline helper, plus accessors over the recipe's JSON payload. Each payload
 * accessor parses the payload into `SortRecipePayloadParams`. Setters change one engine setting
 * and return the whole params pretty-printed. The payload must therefore parse with non-null
 * `engineParams` and the nested engine sections these methods touch. `META` is a shared instance.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.SortRecipePipelineHelper;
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

public class SortRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

    // not used, we always use the payload to define params
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return NoParams.class;
    }

    @Override
    public String getType() {
        // The type string that identifies this recipe kind.
        return "sort";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SortRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // The output schema is declared reliably computable from configuration, which
        // `SortRecipeCreator` relies on when it sets the output schema at creation.
        return OutputSchemaComputability.RELIABLE_STATIC;
    }


    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new SortRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SortRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SortRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Falls back to English when no language is given.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // The display name comes from the translation key RECIPE.SORT.NAME. The descriptor is
        // single-input, single-output and marked multi-engine.
        return RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.SORT.NAME", "sort"), null).multiEngine(true);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        // Listed as both a visual SQL recipe and a visual recipe.
        return new RecipeCategoryFlags().withVisualSQL().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Reads the Spark config directly; fails with NullPointerException if `engineParams` or
        // `sparkSQL` is null.
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        // The edited params are written back as pretty-printed JSON, which becomes the new
        // payload.
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        // The engine name is stored as given, with no check against known engines here.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        // Only the Impala stream-mode flag changes; other Impala settings are kept.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        // Returns whatever Hive execution engine the payload holds, possibly null.
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        // Only the Spark SQL execution engine changes; the Spark config and read params are kept.
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        // Read params live under the Spark SQL engine section of the payload.
        return JSON.parse(payload, SortRecipePayloadParams.class).engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        return new SortRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        // Lineage comes from the params through `BasicRecipeLineageHandler`, matching datasets by
        // full name among predecessors and successors.
        return getBasicValidRecipeLineage(params, predecessors.datasetsByFullName, successors.datasetsByFullName);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
        // Container selection is kept inside `engineParams`; see `SortRecipePayloadParams`.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Tells callers which class to parse the payload into for container settings.
        return SortRecipePayloadParams.class;
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        // Grouped with the simple shuffling visual recipes.
        return VisualRecipeFamily.SIMPLE_SHUFFLING;
    }

    /**
     * Shared instance; the class holds no per-recipe state.
     */
    public static final SortRecipeMeta META = new SortRecipeMeta();
    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.sort");
}
