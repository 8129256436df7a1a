/*
 * Describes a plugin-provided custom-code recipe type. It wraps the loaded plugin descriptor and
 * answers each RecipeMeta question by switching on the descriptor's language kind. The kind
 * decides the params class, runner, status computer, category flags and whether Spark settings
 * apply: JAVA, PYTHON and R are plain plugin code, while PYSPARK and SPARK_SCALA use Spark params
 * and the Spark category. Creation goes through CustomCodeRecipeCreator, which reads this object's
 * descriptor back through getPluginDesc, and schema checks read output roles from getRecipeDesc.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.pipeline.CustomCodeRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;

public class CustomCodeRecipeMeta extends RecipeMeta implements IPluginifiedMeta {
    /**
     * Loaded plugin descriptor. Its inner desc holds the language kind and recipe definition used
     * throughout, and its recipeType is reported as this meta's type.
     */
    private LoadedCustomCodeRecipeDesc desc;

    public CustomCodeRecipeMeta(LoadedCustomCodeRecipeDesc desc) {
        this.desc = desc;
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return desc.recipeType;
    }

    @Override
    public LLMMetricsSupport getLLMMetricsSupport() {
        // Only PYTHON recipes report opt-in LLM metrics support; every other kind, the Spark ones
        // included, reports unsupported.
        return desc.desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.PYTHON ? LLMMetricsSupport.SUPPORTED_ON_OPT_IN : LLMMetricsSupport.UNSUPPORTED;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // The Spark kinds need SparkCustomCodeRecipeParams because getSparkConf, setSparkConf and
        // setSparkEngine read its sparkConfig and executionEngine fields.
        switch (desc.desc.kind) {
        case JAVA:
        case PYTHON:
        case R:
            return CustomCodeRecipeParams.class;
        case PYSPARK:
        case SPARK_SCALA:
            return SparkCustomCodeRecipeParams.class;
        }
        throw new Error("unreachable");
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {

        // Before the runner is returned, the engine type is recorded on the current job activity
        // summary: JAVA, PYTHON and R share one value, and both Spark kinds share another.
        switch (desc.desc.kind) {
            case JAVA:
                JobContext.getCurrentActivitySummary().engineType = "DSS";
                return new CustomJavaRecipeRunner(activity);
            case PYTHON:
                JobContext.getCurrentActivitySummary().engineType = "DSS";
                return new CustomPythonRecipeRunner(activity);
            case R:
                JobContext.getCurrentActivitySummary().engineType = "DSS";
                return new CustomRRecipeRunner(activity);
            case PYSPARK:
                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                return new CustomPysparkRecipeRunner(activity);
            case SPARK_SCALA:
                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                return new CustomSparkScalaRecipeRunner(activity);
            default:
                throw new Error("unreachable");
        }

    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        // Returns null if the descriptor, its inner desc or its kind is missing, and also for any
        // kind not matched below; JULIA gets a status computer here.
        if (desc == null || desc.desc == null || desc.desc.kind == null)
            return null;
        switch (desc.desc.kind) {
        case JAVA:
            return RecipeMeta.defaultStatusComputer("PLUGIN_CODE", "Plugin", "STREAM", "Java", "Java (plugin code)");

        case PYTHON:
            return RecipeMeta.defaultStatusComputer("PLUGIN_CODE", "Plugin", "PYTHON", "Python", "Python (plugin code)");
        case R:
            return RecipeMeta.defaultStatusComputer("PLUGIN_CODE", "Plugin", "R", "R", "R (plugin code)");

        case PYSPARK:
            // Both Spark kinds share the same first, second and fifth arguments and differ only in
            // the language-specific pair.
            return RecipeMeta.defaultStatusComputer("SPARK", "Spark", "PY_SPARK", "PySpark", "Spark");

        case SPARK_SCALA:
            return RecipeMeta.defaultStatusComputer("SPARK", "Spark", "SPARK_SCALA", "Spark Scala", "Spark");

        case JULIA:
            return RecipeMeta.defaultStatusComputer("PLUGIN_CODE", "Plugin", "JULIA", "Julia", "Julia (plugin code)");
        }
        return null;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        logger.info("Creating creator for custom recipe");
        // Uses the two-argument constructor, so pre-filled params are left at the superclass
        // default.
        return new CustomCodeRecipeCreator(authCtx, this);
    }

    public LoadedCustomCodeRecipeDesc getPluginDesc() {
        return desc;
    }

    @Override
    public RecipeDesc getRecipeDesc(){
        return desc.desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        // JAVA, PYTHON and R get the plugin flag only; the Spark kinds also get the Spark flag.
        switch (desc.desc.kind) {
            case JAVA:
            case PYTHON:
            case R:
                return new RecipeCategoryFlags().withPlugin();
            case PYSPARK:
            case SPARK_SCALA:
                return new RecipeCategoryFlags().withPlugin().withSpark();
        }
        throw new Error("unreachable");
    }

    @Override
    public boolean hasJsonPayload() {
        // Custom-code recipes declare no JSON payload, and setSparkConf and setSparkEngine hand
        // back the payload argument they were given.
        return false;
    }

    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // Non-Spark kinds reject Spark settings with a coded ERR_RECIPE_CANNOT_USE_ENGINE error
        // naming the recipe's type. Spark kinds read the config from the recipe's params as
        // SparkCustomCodeRecipeParams.
        switch (desc.desc.kind) {
            case JAVA:
            case PYTHON:
            case R:
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Spark is not a valid engine for recipe type " + sr.type);
            case PYSPARK:
            case SPARK_SCALA:
                return sr.getParamsAs(SparkCustomCodeRecipeParams.class).sparkConfig;
        }
        throw new Error("unreachable");
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        switch (desc.desc.kind) {
            case JAVA:
            case PYTHON:
            case R:
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Spark is not a valid engine for recipe type " + sr.type);
            case PYSPARK:
            case SPARK_SCALA:
                // The new config is assigned onto the params object returned by getParamsAs, and
                // the payload argument is returned as the result.
                sr.getParamsAs(SparkCustomCodeRecipeParams.class).sparkConfig = config;
                return payload;
        }
        throw new Error("unreachable");
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        switch (desc.desc.kind) {
            case JAVA:
            case PYTHON:
            case R:
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Spark is not a valid engine for recipe type " + sr.type);
            case PYSPARK:
            case SPARK_SCALA:
                // Follows the same kind rules as setSparkConf, but assigns the execution engine
                // instead of the config.
                sr.getParamsAs(SparkCustomCodeRecipeParams.class).executionEngine = executionEngine;
                return payload;
        }
        throw new Error("unreachable");
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe,
                                                    String payload,
                                                    RecipePipelineHelper.PipelineType pipelineType,
                                                    AuthCtx authCtx,
                                                    JobActivity jobActivity,
                                                    CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // All arguments are passed through to CustomCodeRecipePipelineHelper regardless of kind.
        return new CustomCodeRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.plugins");
}
