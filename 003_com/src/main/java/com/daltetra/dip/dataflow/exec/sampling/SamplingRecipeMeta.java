/*
 * Describes the "sampling" recipe type to the recipe framework. It names its params class and
 * builds the schema computer, creator, runner, status computer and pipeline helper, each getting
 * the auth context, activity or serialized recipe it needs. Every engine getter and setter
 * resolves the recipe's params as SamplingRecipeParams and reads or writes one field of the nested
 * engine params. The setters then return the payload they were given, unchanged, because they only
 * touch params. The nested params types carry the dataset selection, an optional engine choice and
 * the engine settings, including the container selection and a thread count for the stream engine.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.SamplingRecipePipelineHelper;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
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
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Recipe metadata for the "sample / filter" recipe type. Engine, Spark, Hive and Impala settings
 * are read and written on the recipe params, which are also used for lineage.
 */
public class SamplingRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler {
    /**
     * Params stored on a sampling recipe; SamplingRecipeRunner reads them through RecipeRegistry,
     * and the meta's engine accessors reach them through getParamsAs.
     */
    @UIModel
    public static class SamplingRecipeParams extends RecipeParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {
        /**
         * Defaults to a full selection; the runner treats a null selection or a FULL sampling
         * method as allowing the parallel file-system executor.
         */
        public StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        /**
         * Stays null unless setEngine stores a value; the runner applies the Spark fallback only
         * while this is null.
         */
        public String engineType;
        /**
         * Created eagerly so the container selection accessors and the Spark, Hive and Impala
         * setters have an object to write into on freshly built params.
         */
        public SamplingRecipeEngineParams engineParams = new SamplingRecipeEngineParams();

        /**
         * Container selection lives inside engineParams, which is where the runner reads it when
         * asking the CDE checker for a container config.
         */
        @Override
        public ContainerExecSelection getContainerSelection() {
            return engineParams.containerSelection;
        }

        @Override
        public void setContainerSelection(ContainerExecSelection selection) {
            engineParams.containerSelection = selection;
        }
    }

    /**
     * Visual SQL engine settings plus one extra value for the stream ("DSS") engine.
     */
    public static class SamplingRecipeEngineParams extends VisualSQLRecipeEngineParams {
        /**
         * Thread count passed to FSToAnySamplingExecutor, used only when the runner picks the
         * parallel file-system path.
         */
        public int dssEngineMaxThreads = 4;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return SamplingRecipeParams.class;
    }

    @Override
    public String getType() {
        // Type identifier under which this meta handles recipes.
        return "sampling";
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new SamplingRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new SamplingRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new SamplingRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new SamplingRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Falls back to the English description.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        // The translation service is looked up from Spring on every call rather than injected.
        TranslationService ts = (TranslationService)SpringUtils.getBean(TranslationService.class);
        // Single-input, single-output description marked multi-engine, matching the runner's
        // choice among SQL, Spark, Impala, Hive and stream executors.
        return RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.SAMPLING.NAME", "sample / filter"), null).multiEngine(true);
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        // The payload is JSON; the runner turns it into a FilterDesc through
        // SamplingRecipeService.loadParams.
        return true;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Spark overrides are kept under engineParams.sparkSQL, not in the payload, so the payload
        // argument is ignored.
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        return payload;
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        // Storing a non-null engine here stops the runner from substituting a fallback when the
        // selected engine is Spark.
        params.engineType = engine;
        return payload;
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        // Only the Impala stream-mode flag changes; the payload is returned unchanged.
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return payload;
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return payload;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return payload;
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        // Input read params are shared with the Spark SQL settings object.
        return sr.getParamsAs(SamplingRecipeParams.class).engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        SamplingRecipeParams params = sr.getParamsAs(SamplingRecipeParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return payload;
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // Pipeline building is handed to SamplingRecipePipelineHelper with the recipe, the payload
        // and the CDE compatibility checker.
        return new SamplingRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        // Like the setters above, lineage reads the recipe params rather than the payload.
        SamplingRecipeParams params = serializedRecipe.getParamsAs(SamplingRecipeParams.class);
        // Basic lineage is built from the params and the input and output datasets, both keyed by
        // full name.
        return getBasicValidRecipeLineage(params, predecessors.datasetsByFullName, successors.datasetsByFullName);
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SCALAR;
    }

    /**
     * Shared instance for callers that need the meta without building one.
     */
    public static final SamplingRecipeMeta META = new SamplingRecipeMeta();
    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.sampling");
}
