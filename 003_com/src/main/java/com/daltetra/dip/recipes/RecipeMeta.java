/*
 * Describes one recipe type to the rest of the program. Subclasses must supply the type name,
 * params class, payload format, runner, status computer, description and category flags. The
 * remaining methods give defaults that either report no support (empty sets, null, false, NONE,
 * NA) or throw a coded error for features the type lacks, so a type overrides only what it
 * supports. Payload-editing methods take the serialized recipe plus its raw payload string and
 * return the payload string to keep. Lineage comes either from a type-specific getRecipeLineage or
 * from getBestGuessRecipeLineage, which pairs every input dataset with every output dataset by
 * matching columns.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.GeneratorEvaluator;
import com.daltetra.dip.dataflow.pipeline.NotImplementedRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class RecipeMeta {

    /**
     * Mutable set of category booleans that all start false. Each with-method turns on one flag
     * and returns the same instance so calls chain; for example, new
     * RecipeCategoryFlags().withSpark().withVisualRecipe() leaves isSpark and isVisualRecipe true
     * and the other five false.
     */
    public static class RecipeCategoryFlags {
        public boolean isSpark, isVisualSQL, isML, isPlugin, isUserCode, isNlp, isVisualRecipe;

        public RecipeCategoryFlags withSpark() {
            isSpark = true;
            return this;
        }

        public RecipeCategoryFlags withVisualSQL() {
            isVisualSQL = true;
            return this;
        }

        public RecipeCategoryFlags withML() {
            isML = true;
            return this;
        }

        public RecipeCategoryFlags withPlugin() {
            isPlugin = true;
            return this;
        }

        public RecipeCategoryFlags withUserCode() {
            isUserCode = true;
            return this;
        }

        public RecipeCategoryFlags withVisualRecipe() {
            isVisualRecipe = true;
            return this;
        }

        public RecipeCategoryFlags withNlp() {
            isNlp = true;
            return this;
        }
    }

    public enum OutputSchemaComputability {
        RELIABLE_STATIC,
        RELIABLE_DYNAMIC,
        EXPENSIVE,
        NONE
    }

    public enum VisualRecipeFamily {
        SCALAR, SIMPLE_SHUFFLING, EXPANDING_SHUFFLING, SPARK_ONLY, NA
    }

    /**
     * Get the type of the recipe
     */
    public abstract String getType();

    /**
     * Return the class of the params
     */
    public abstract Class<? extends RecipeParams> paramsClass();

    /**
     * Indicates wheter the payload in SerializedRecipe.payload is a JSON or not.
     */
    public abstract boolean hasJsonPayload();

    /**
     * Create the job runner object
     */
    public abstract RecipeRunner buildRunner(JobActivity activity) throws Exception;

    /**
     * Class that can determine the status of the recipe
     */
    public abstract RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception;

    /**
     * Return description of the recipe, such as inputs, outputs, engines, functionalities, etc.
     */
    public abstract RecipeDesc getRecipeDesc();

    /**
     * Build a recipe desc for a language. Default return getRecipeDesc
     * @param language language code, e.g. en | fr
     * @return recipe desc
     */
    public RecipeDesc getRecipeDesc(String language) {
        return getRecipeDesc();
    }

    /**
     * isSupported is true for both SUPPORTED values, while isEnabledByDefault is true only for
     * SUPPORTED_BY_DEFAULT. SUPPORTED_ON_OPT_IN therefore counts as supported but off unless
     * chosen.
     */
    public enum LLMMetricsSupport {
        UNSUPPORTED,
        SUPPORTED_BY_DEFAULT,
        SUPPORTED_ON_OPT_IN;

        public boolean isSupported() {
            return this != UNSUPPORTED;
        }

        public boolean isEnabledByDefault() {
            return this == SUPPORTED_BY_DEFAULT;
        }
    }

    /**
     * By default a recipe type reports no LLM metrics; a type must override this to report either
     * supported value.
     */
    public LLMMetricsSupport getLLMMetricsSupport() {
        return LLMMetricsSupport.UNSUPPORTED;
    }

    /**
     * Whether this recipe is continuous
     */
    public boolean isContinuous() {
        return false;
    }

    /**
     * The default creator is the generic one, with this meta passed to it alongside the auth
     * context.
     */
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new GenericRecipeCreator(authCtx, this);
    }

    public abstract RecipeCategoryFlags getCategoryFlags();

    public boolean usesDefaultLifecycleHook() {
        return true;
    }

    /**
     * Defaults to NONE. A type returning any other value also needs its own buildSchemaComputer,
     * because the base version below throws NotImplementedException.
     */
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.NONE;
    }

    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        throw new NotImplementedException();
    }

    /**
     * The base throws for every role and names the role in the message. Any type asked this
     * question must override it, and the same holds for the output-role check below.
     */
    public boolean isInputRoleAvailableForPayload(RecipeDesc.IORoleDef role, String payload) {
        throw new IllegalArgumentException(String.format("Rules for availability of input role %s not implemented", role.name));
    }

    public boolean isOutputRoleAvailableForPayload(RecipeDesc.IORoleDef role, String payload) {
        throw new IllegalArgumentException(String.format("Rules for availability of output role %s not implemented", role.name));
    }

    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.NA;
    }

    /**
     * Builds a status computer with one fixed engine that never looks at payload or partitions.
     * Both constructor arguments are null, and the five labels are captured from this call.
     */
    public static RecipeStatusComputer defaultStatusComputer(String engineType, String engineLabel, String variant, String variantLabel, String label) {
        return new RecipeStatusComputer(null, null) {

            @Override
            public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String payload) {
                // Full status is the same as the fast status, since nothing here depends on the
                // payload.
                return fastStatusIgnorePartitions(authCtx);
            }

            @Override
            public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {
                // Wraps the five captured labels into a single engine entry; buildSingleEngine
                // turns that entry into the whole status.
                RecipeEngineStatus engineRecipeStatus = new RecipeEngineStatus(engineType, engineLabel, variant, variantLabel, label);
                return RecipeStatus.buildSingleEngine(engineRecipeStatus);
            }

        };
    }

    /**
     * An empty set means the type references no connections unless it overrides this. The payload
     * may be null.
     */
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, @Nullable String payload) {
        return Collections.emptySet();
    }

    public Set<String> underlyingLLMIds(SerializedRecipe serializedRecipe, @Nullable String payload) {
        return Collections.emptySet();
    }

    public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, @Nullable String payload, Map<String, String> replacements) {
        return null;
    }

    public boolean isGenerator() {
        return false;
    }

    /**
     * Only meaningful when isGenerator is true; the base throws, which matches isGenerator
     * defaulting to false.
     */
    public GeneratorEvaluator getGeneratorEvaluator(SerializedRecipe serializedRecipe) {
        throw new IllegalArgumentException("Not a generator recipe");
    }

    /**
     * Returns the Spark configuration of the recipe
     */
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        // This getter and the Spark, Impala, Hive and engine setters below all throw a
        // CodedRuntimeException naming sr.type. A type must override the ones for engines it
        // supports. The codes separate three cases: no Spark config, engine not changeable, and
        // engine not usable.
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_SPARK, "Cannot get spark configuration for recipe type " + sr.type);
    }

    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig sc) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_SPARK, "Cannot set spark configuration for recipe type " + sr.type);
    }

    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_CHANGE_ENGINE, "Cannot change engine for recipe type " + sr.type);
    }

    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Impala is not a valid engine for recipe type " + sr.type);
    }

    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Hive is not a valid engine for recipe type " + sr.type);
    }

    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Hive is not a valid engine for recipe type " + sr.type);
    }

    public AbstractSparkRecipeParams.SparkExecutionEngine getSparkEngine(SerializedRecipe sr, String payload) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Spark is not a valid engine for recipe type " + sr.type);
    }

    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Spark is not a valid engine for recipe type " + sr.type);
    }

    /**
     * By default there are no read params: the getter returns null and the setter returns the
     * payload unchanged, so an update is ignored without error.
     */
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        return null;
    }

    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        return payload;
    }

    public void updateImplicitIOBeforeSave(String projectKey, SerializedRecipe sr, @Nullable String payload) {
        // do nothing
    }

    /**
     * The container selection comes from the params when they implement ParamsWithContainerizable.
     * Any other params, including null (instanceof is false for null), give null.
     */
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        if (sr.params instanceof ParamsWithContainerizable) {
            return ((ParamsWithContainerizable) sr.params).getContainerSelection();
        } else {
            return null;
        }
    }

    public RecipePipelineHelper buildPipelineHelper(final SerializedRecipe recipe, final String payload,
                                                    final RecipePipelineHelper.PipelineType pipelineType,
                                                    final AuthCtx authCtx, final JobActivity jobActivity,
                                                    final CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // The default helper is the not-implemented variant, built from the same arguments.
        return new NotImplementedRecipePipelineHelper(authCtx, recipe, payload, pipelineType,
                jobActivity, cdeCompatibilityCheckerService);
    }

    /**
     * Called during recipe save, allows changing the SerializedRecipe and the payload if necessary.
     */
    public void prepareForSave(AuthCtx authCtx, SerializedRecipe recipe, PasswordEncryptionService cryptoService) {
        // nothing by default
    }

    /**
     * Parses and re-serializes the payload as pretty JSON, which normalizes its formatting. A type
     * whose payload is not JSON must override this, or saving fails with ParseException.
     */
    public String preparePayloadForSave(@NonNull String payload) throws ParseException {
        return JSON.pretty(new JSONParser().parse(payload));
    }

    public RecipeLineage getRecipeLineage(final DataLineageService.SerializedGraphNodes predecessors, final DataLineageService.SerializedGraphNodes successors, final String payload,
                                          final AuthCtx authCtx, final JobActivity jobActivity,
                                          final SerializedRecipe serializedRecipe) throws Exception {
        // The base throws NotImplementedException, naming this type via getType().
        throw new NotImplementedException("Column relations not implemented yet for recipe type: " + getType());
    }

    /**
     * Looks up a dataset by full name for lineage. A missing entry becomes a coded lineage-failure
     * error instead of null, so callers can use the result directly.
     */
    protected @NonNull SerializedDataset getSerializedDataset(final @NonNull Map<String, SerializedDataset> datasetsByFullName,
                                                              final @NonNull String datasetFullName) {
        final SerializedDataset sd = datasetsByFullName.get(datasetFullName);

        if (sd == null) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED,
                    getType() + " recipe: Failed to fetch serialized dataset " + datasetFullName);
        }

        return sd;
    }

    public RecipeLineage getBestGuessRecipeLineage(final DataLineageService.@NonNull SerializedGraphNodes predecessors,
                                                   final DataLineageService.@NonNull SerializedGraphNodes successors) {
        final RecipeLineage recipeLineage = new RecipeLineage();
        // If either side has no datasets, the result is an empty lineage flagged uncertain rather
        // than a guess.
        if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
            // Do not return anything meaningful if either the predecessors or the successors are empty
            recipeLineage.setUncertain(true);
            return recipeLineage;
        }

        // Cross product of inputs and outputs: with 2 predecessors and 3 successors, 6 pair
        // lineages are built, each keyed by the two full names and holding only direct column
        // relations between the two schemas.
        predecessors.datasetsByFullName.forEach((predecessorFullName, predecessor) -> {
            final Schema predecessorSchema = predecessor.getSchema();
            successors.datasetsByFullName.forEach((successorFullName, successor) -> {
                final Schema successorSchema = successor.getSchema();
                final DatasetPairLineage datasetPairLineage = new DatasetPairLineage(
                        predecessorFullName, predecessorSchema, successorFullName, successorSchema);
                // Here we set only direct column relations between predecessors and successors columns.
                // Recipes with complex types of column relations (between non-corresponding columns)
                // should override it.
                datasetPairLineage.initializeDirectColumnRelations();
                recipeLineage.setDatasetPairLineage(predecessorFullName, successorFullName, datasetPairLineage);
            });
        });

        recipeLineage.keepValidRelations();
        return recipeLineage;
    }

}
