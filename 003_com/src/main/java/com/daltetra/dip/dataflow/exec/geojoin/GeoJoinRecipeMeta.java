/*
 * Defines the "geojoin" recipe type: its inputs and engine options, and the runner, schema
 * computer, creator, status computer and pipeline helper built for it. The recipe's settings live
 * in a JSON payload string. Each setter parses it into GeoJoinRecipePayloadParams, changes one
 * field, and returns the whole payload re-serialized with JSON.pretty. Each getter parses it the
 * same way and reads one field. The class keeps no instance state between calls, so the payload
 * string is the only state passed around.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.GeoJoinRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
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
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;

public class GeoJoinRecipeMeta extends RecipeMeta implements MetaWithContainerizablePayload {
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // No separate params class is used; settings are read from the JSON payload (see
        // hasJsonPayload), parsed as GeoJoinRecipePayloadParams.
        return NoParams.class;
    }

    @Override
    public String getType() {
        // Must match the type name given to RecipeDesc.newSisoDesc in getRecipeDesc.
        return "geojoin";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new GeoJoinRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new GeoJoinRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new GeoJoinRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new GeoJoinRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Starts from a single-input, single-output description and then widens the first input
        // role, so one role can hold all joined datasets.
        RecipeDesc desc = RecipeDesc.newSisoDesc("geojoin", null);
        RecipeDesc.IORoleDef mainInput = desc.inputRoles.get(0);
        // NARY lets any number of datasets be attached to the one input role, which a join of
        // several tables needs.
        mainInput.arity = RecipeDesc.IOArity.NARY;
        mainInput.withEditable(true, false);
        mainInput.description = "Input datasets can be added/removed from the settings tab";
        // Multi-engine matches the runner, which extends MultiEngineRecipeRunner and can either
        // generate SQL or use a built-in executor.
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
        // Reads the Spark overrides nested under engineParams.sparkSQL; the payload is only read,
        // not rewritten.
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        // Replaces the whole sparkConfig object rather than merging entries. The caller must store
        // the returned string in place of the old payload, because the change exists only there.
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        // The engine name is stored exactly as given; no check against known engines happens here.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        // Only the Impala stream-mode flag changes; every other payload field is written back
        // unchanged.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload,
                                                    RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity,
                                                    CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // The helper receives the raw payload string and parses it itself; nothing parsed here is
        // passed along.
        return new GeoJoinRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        // Goes through getContainerSelection, which reads engineParams.containerSelection.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Same class that every payload parse in this meta uses, so container settings are found
        // in the same place they are edited.
        return GeoJoinRecipePayloadParams.class;
    }

    /**
     * With no instance state, one shared instance serves every caller.
     */
    public static final GeoJoinRecipeMeta META = new GeoJoinRecipeMeta();
}
