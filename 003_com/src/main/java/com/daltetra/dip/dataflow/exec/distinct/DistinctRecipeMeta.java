/*
 * Registers the "distinct" recipe type. Execution and schema computation reuse the grouping runner
 * and schema computer, while creation, status and pipelines use distinct-specific classes. Most
 * overrides parse the JSON payload into DistinctRecipePayloadParams, then read one engine field or
 * change it and return the payload re-serialized with JSON.pretty; the caller must keep the
 * returned string. filterPayload clears the distinct flag on the pre- and post-filters, and is
 * applied before status computation and before the creator's output-schema step. META is one
 * shared instance; the class declares no instance fields.
 */
package com.daltetra.dip.dataflow.exec.distinct;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeRunner;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeSchemaComputer;
import com.daltetra.dip.dataflow.pipeline.DistinctRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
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

public class DistinctRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

    /**
     * Parses the payload, sets distinct to false on whichever filters are non-null, and serializes
     * the result with JSON.json. Example: a payload whose preFilter has distinct=true comes back
     * identical except for distinct=false. The input string is left as it was.
     */
    public static String filterPayload(String payload) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        if (params.preFilter != null) {
            params.preFilter.distinct = false;
        }
        if (params.postFilter != null) {
            params.postFilter.distinct = false;
        }
        return JSON.json(params);
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // The recipe keeps no settings in a params object; they are all in the JSON payload, as
        // hasJsonPayload reports.
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "distinct";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        // Runs through the grouping runner, so a distinct recipe executes with grouping's
        // machinery and its payload shape.
        return new GroupingRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new GroupingRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx requestContext) {
        return new DistinctRecipeCreator(requestContext, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String recipeJSON) {
        // The status computer receives the filtered payload, so a distinct flag on a filter plays
        // no part in status, just as in output-schema computation.
        return new DistinctRecipeStatusComputer(recipe, DistinctRecipeMeta.filterPayload(recipeJSON));
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Defaults to English.
        return this.getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        // Looks up the translation service from Spring on each call. The name comes from the key
        // RECIPE.DISTINCT.NAME for the requested language, and the description is marked
        // multi-engine.
        TranslationService ts = SpringUtils.getBean(TranslationService.class);

        return RecipeDesc.newSisoDesc(
                ts.translateNoContext(lang, "RECIPE.DISTINCT.NAME", "distinct"),
                null).multiEngine(true);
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
    public SparkOverrideConfig getSparkConf(SerializedRecipe recipe, String payload) {
        // Each getter works on a freshly parsed copy of the payload; changing the returned object
        // does not change the stored payload.
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe recipe, String payload, SparkOverrideConfig config) {
        // Each setter works on a parsed copy and returns new pretty-printed JSON; only that
        // returned string carries the change.
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe recipe, String payload, String engine) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        // The engine is stored as the given string without any check.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe recipe, String payload, boolean runInStreamMode) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        // The stream-mode choice is stored as the Impala forceStreamMode flag.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);

    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe recipe, String payload) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe recipe, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe recipe, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe recipe, String payload) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        return params.engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe recipe, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx,
            JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // Unlike status computation, the pipeline helper receives the payload as given, without
        // the filter distinct flags cleared.
        return new DistinctRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx,
            JobActivity activity, SerializedRecipe sr) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        // Lineage is built by the shared basic handler from the parsed params, including their
        // output column renames, and the predecessor and successor dataset maps.
        return getBasicValidRecipeLineage(params, predecessors.datasetsByFullName, successors.datasetsByFullName);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe recipe, String payload) {
        DistinctRecipePayloadParams params = JSON.parse(payload, DistinctRecipePayloadParams.class);
        // Container selection is read from the engine params inside the payload.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // This params class is the one the container-selection helpers parse the payload into.
        return DistinctRecipePayloadParams.class;
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SIMPLE_SHUFFLING;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.distinct");

    /**
     * One shared instance; safe to share because the class keeps no per-instance data.
     */
    public final static DistinctRecipeMeta META = new DistinctRecipeMeta();
}
