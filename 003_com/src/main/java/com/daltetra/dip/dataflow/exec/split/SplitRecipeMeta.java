/*
 * Describes the split recipe type to the recipe framework: it names the type "split", hands out
 * its creator, runner, schema computer, status computer and pipeline helper, and declares its
 * input/output shape. The split settings live in a JSON payload rather than in a params class.
 * Every engine accessor below therefore parses the payload into SplitRecipePayloadParams and reads
 * or changes one field under engineParams. The setters return re-serialized text, and a caller
 * must store that returned string for a change to stick, because the String passed in is never
 * modified.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.SplitRecipePipelineHelper;
import com.daltetra.dip.datalineage.RecipeLineage;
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
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class SplitRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler, MetaWithContainerizablePayload {

    public static final SplitRecipeMeta META = new SplitRecipeMeta();
    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.split");

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // The split settings are not a RecipeParams class; they are read from the JSON payload
        // declared by hasJsonPayload and parsed as SplitRecipePayloadParams by the methods below.
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "split";
    }

    @Override
    public SplitRecipeCreator buildCreator(AuthCtx authCtx) {
        return new SplitRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SplitRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new SplitRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String localPayload) {
        return new SplitRecipeStatusComputer(recipe, localPayload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Takes the first output role of the description built by newSisoDesc and makes it n-ary,
        // so several output datasets can attach to that one role; the input roles are left as
        // built.
        RecipeDesc desc = RecipeDesc.newSisoDesc("split", null);
        RecipeDesc.IORoleDef mainOutput = desc.outputRoles.get(0);
        mainOutput.arity = RecipeDesc.IOArity.NARY;
        mainOutput.withEditable(true, false);
        mainOutput.description = "Output datasets can be added/removed from the settings tab";

        // Marks the recipe as multi-engine, which matches the payload carrying separate Spark,
        // Hive and Impala settings that the methods below read and write.
        desc.isMultiEngine = true;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // Reads engineParams.sparkSQL.sparkConfig; setSparkConf writes the same field, so the two
        // form a get/set pair over one payload path.
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        SplitRecipePayloadParams params = JSON.parse(payload,SplitRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // The engine name is stored as given; nothing here checks it against the engines the
        // recipe supports.
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // Only the Impala block changes; the other engine settings are carried through the parse
        // and re-serialize.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // The Spark execution engine sits in the same sparkSQL block as the Spark config and the
        // input read params.
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // getInputDatasetsReadParams and setInputDatasetsReadParams share the
        // engineParams.sparkSQL.readParams path.
        return params.engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override @SuppressWarnings("rawtypes")
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String localPayload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // The helper receives the raw local payload and does its own parsing; nothing is parsed
        // here.
        return new SplitRecipePipelineHelper(authCtx, recipe, localPayload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes inDatasets, DataLineageService.SerializedGraphNodes outDatasets, String payload, AuthCtx authCtx,
                                          JobActivity jobActivity, SerializedRecipe serializedRecipe) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // Lineage is built by the shared BasicRecipeLineageHandler logic from the parsed payload
        // and the input and output datasets keyed by full name.
        return getBasicValidRecipeLineage(params, inDatasets.datasetsByFullName, outDatasets.datasetsByFullName);
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // The container choice is stored in engineParams.containerSelection, the same field
        // SplitRecipePayloadParams exposes through its getter and setter.
        return params.getContainerSelection();
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Names the same class the payload is parsed into above, so container settings are found
        // in the same shape.
        return SplitRecipePayloadParams.class;
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SCALAR;
    }
}
