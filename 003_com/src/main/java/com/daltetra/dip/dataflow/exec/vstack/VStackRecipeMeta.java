/*
 * Describes the stack recipe type to the platform: its type key, its localized description and the
 * factories for its runner, schema computer, creator, status computer and pipeline helper. The
 * recipe keeps its settings in a JSON payload, so the engine getters parse that payload into
 * VStackRecipePayloadParams and read one field. The engine setters parse it, change one field and
 * return a fresh pretty-printed string that the caller must store. Lineage is computed by building
 * a schema computer from the payload, computing the output schema, and then linking input columns
 * to output columns in a way chosen by the schema merge mode.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.VStackRecipePipelineHelper;
import com.daltetra.dip.datalineage.RecipeLineage;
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
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VStackRecipeMeta extends RecipeMeta implements MetaWithContainerizablePayload {

    /**
     * Single shared instance used to refer to this recipe type.
     */
    public static final VStackRecipeMeta META = new VStackRecipeMeta();

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        // Settings live in the JSON payload rather than in a params object, which is why
        // hasJsonPayload returns true and every engine accessor below works on the payload string.
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "vstack";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new VStackRecipeRunner(activity);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new VStackRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new VStackRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new VStackRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // The no-argument form falls back to English texts.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang)
    {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        RecipeDesc desc = RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.STACK.NAME", "stack"), null);
        // The description starts with one input role; making it n-ary lets any number of datasets
        // be stacked into the single output.
        RecipeDesc.IORoleDef mainInput = desc.inputRoles.get(0);
        mainInput.arity = RecipeDesc.IOArity.NARY;
        mainInput.withEditable(true, false);
        mainInput.description = ts.translateNoContext(lang, "RECIPE.IO.INPUT_DATASETS_CAN_BE_ADDED", "Input datasets can be added/removed from the settings tab");
        // Marked multi-engine, matching the runner, which extends MultiEngineRecipeRunner and
        // chooses its executor per engine.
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
        // Each accessor parses the payload afresh; engineParams and its sparkSQL, impala or hive
        // section must be present in the parsed object, or the field access throws
        // NullPointerException.
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        return params.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        params.engineParams.sparkSQL.sparkConfig = config;
        // The payload argument is a Java string and is not changed; only the returned string
        // carries the new setting.
        return JSON.pretty(params);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        params.engineType = engine;
        return JSON.pretty(params);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        params.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(params);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        params.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(params);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        return params.engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        params.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(params);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType,
                                                    AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        return new VStackRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors,
                                          String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
        RecipeLineage recipeLineage = new RecipeLineage();
        // Returns an empty lineage when there are no inputs or no outputs, and this happens before
        // the single-output check below.
        if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
            return recipeLineage;
        }
        // More than one output dataset fails with IllegalArgumentException.
        Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Stack recipe can have only one output dataset");

        // After the size check the map holds exactly one entry, so get() cannot fail here.
        SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();
        VStackRecipeSchemaComputer schemaComputer = new VStackRecipeSchemaComputer(authCtx, activity);
        // setPayload loads the params through the service using the schema computer's own recipe,
        // and getParams then returns that parsed object.
        schemaComputer.setPayload(payload);
        VStackRecipePayloadParams vstackParams = schemaComputer.getParams();
        Schema outputSchema;
        // Any failure while computing the schema is rethrown as a coded lineage error that keeps
        // the original cause.
        try {
            outputSchema = schemaComputer.getSchema();
        } catch (Exception e) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Stack Recipe: Failed to compute output schema", e);
        }

        // A null mode would make this switch throw NullPointerException.
        switch (vstackParams.mode) {
            case CUSTOM:
            case UNION:
            case INTERSECT:
            case FROM_DATASET:
            case FROM_INDEX: {
                // Columns are matched by name: for example, inputs A(id, x) and B(id, y) with
                // output (id, x) give the relations A.id to id, A.x to x and B.id to id, while B.y
                // is dropped.
                for (SerializedDataset predecessor: predecessors.datasetsByFullName.values()) {
                    Schema schema = predecessor.getSchema();
                    for (SchemaColumn column : schema.getColumns()) {
                        String columnName = column.getName();
                        if (outputSchema.hasColumn(columnName)) {
                            recipeLineage.addRelation(columnName, columnName, predecessor, outputDataset);
                        }
                    }
                }
                break;
            }
            case REMAP: {
                // REMAP with no selected columns returns an empty lineage and skips
                // keepValidRelations.
                if (vstackParams.selectedColumns == null) {
                    return recipeLineage;
                }
                int nSelectedColumns = vstackParams.selectedColumns.size();
                // Position i in selectedColumns names an output column, and position i in each
                // input's columnsMatch names the input column mapped to it. For example,
                // selectedColumns [a, b] and columnsMatch [x, ""] give x to a only, because blank
                // entries are skipped.
                for (int i = 0; i < nSelectedColumns; i++) {
                    String outputColumnName = vstackParams.selectedColumns.get(i);
                    if (outputSchema.hasColumn(outputColumnName)) {
                        for (VStackRecipePayloadParams.InputDesc inputDesc : vstackParams.virtualInputs) {
                            String inputDatasetName = inputDesc.name;
                            // The input dataset is found by the virtual input's name among the
                            // predecessors.
                            SerializedDataset inputDataset = getSerializedDataset(predecessors.datasetsByFullName, inputDatasetName);
                            try {
                                // The match list is fetched through inputDesc.index rather than
                                // from inputDesc itself, so index must be a valid position in
                                // virtualInputs.
                                List<String> columnsMatch = vstackParams.virtualInputs.get(inputDesc.index).columnsMatch;
                                String inputColumnName = columnsMatch.get(i);
                                if (StringUtils.isNotBlank(inputColumnName)) {
                                    recipeLineage.addRelation(inputColumnName, outputColumnName, inputDataset, outputDataset);
                                }
                            } catch (Exception e) {
                                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED,
                                        "Stack Recipe: No column found in dataset " + inputDatasetName + " at index " + i, e);
                            }
                        }
                    }
                }
            }
        }
        // Reached after the name-based modes and after REMAP with selected columns; the early
        // returns above skip it.
        recipeLineage.keepValidRelations();
        return recipeLineage;
    }

    @Override
    public ContainerExecSelection getContainerExecSelection(SerializedRecipe sr, String payload) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        // The container selection is stored inside engineParams.
        return params.getContainerSelection();
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SCALAR;
    }

    @Override
    public Class<? extends ParamsWithContainerizable> getContainerizableBearingParamsClass() {
        // Names the params class that carries the container selection, the same class the
        // accessors above parse.
        return VStackRecipePayloadParams.class;
    }
}
