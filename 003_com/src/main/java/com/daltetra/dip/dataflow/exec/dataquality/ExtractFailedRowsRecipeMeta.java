/*
 * Describes the extract-failed-rows recipe type to the recipe framework by handing out its runner,
 * schema computer, status computer, creator and pipeline helper, and by declaring it a visual,
 * multi-engine recipe with one input and one output. Engine settings are kept in the JSON payload
 * rather than in typed params, so each getter parses the payload into
 * ExtractFailedRowsRecipePayloadParams and each setter parses it, replaces one field and
 * re-serialises the whole object. Column lineage starts from basic lineage and then links each
 * outcome column, taken from the schema computer's pre-override schema, back to the column of the
 * rule that produced it.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.pipeline.ExtractFailedRowsRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.rules.ColumnEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnMeaningValidityRule;
import com.daltetra.dip.dataquality.rules.ColumnNotEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnUniqueValuesRule;
import com.daltetra.dip.dataquality.rules.ValuesInRangeRule;
import com.daltetra.dip.dataquality.rules.ValuesInSetRule;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.NoParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.dataquality.ExtractFailedRowsRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

public class ExtractFailedRowsRecipeMeta extends RecipeMeta implements BasicRecipeLineageHandler {
    private static final DKULogger logger = DKULogger.getLogger("dip.recipe.dataquality");

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return NoParams.class;
    }

    @Override
    public String getType() {
        return "extract_failed_rows";
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new ExtractFailedRowsRecipeRunner(activity);
    }

    /**
     * Pairs with buildSchemaComputer below, which derives the output schema from the payload and
     * the input dataset alone.
     */
    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.RELIABLE_STATIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ExtractFailedRowsRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public ExtractFailedRowsRecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new ExtractFailedRowsRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ExtractFailedRowsRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Falls back to English when no language is given.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // The description is built as a newSisoDesc with the translated recipe name and flagged
        // multi-engine.
        RecipeDesc ret = RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.EXTRACT_FAILED_ROWS.NAME", "extract failed rows"), null).multiEngine(true);
        // Only the first output role is adjusted so that it accepts a dataset as output.
        RecipeDesc.IORoleDef out = ret.outputRoles.get(0);
        out.acceptsDataset = true;
        return ret;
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
        // The payload is parsed again on every call, so the returned config is a fresh object;
        // changing it does not touch the payload, and setSparkConf must be used to store a change.
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        return p.engineParams.sparkSQL.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        // Read-modify-write: every other field keeps its parsed value and only sparkConfig is
        // replaced. The result is pretty-printed, so its formatting can differ from the payload
        // passed in.
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        p.engineParams.sparkSQL.sparkConfig = config;
        return JSON.pretty(p);
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        // The engine string is stored exactly as given; nothing here checks it against known
        // engines.
        p.engineType = engine;
        return JSON.pretty(p);
    }

    @Override
    public String setImpalaMode(SerializedRecipe sr, String payload, boolean runInStreamMode) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        p.engineParams.impala.forceStreamMode = runInStreamMode;
        return JSON.pretty(p);
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        return p.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        p.engineParams.hive.executionEngine = executionEngine;
        return JSON.pretty(p);
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        p.engineParams.sparkSQL.executionEngine = executionEngine;
        return JSON.pretty(p);
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        return p.engineParams.sparkSQL.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        ExtractFailedRowsRecipePayloadParams p = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        p.engineParams.sparkSQL.readParams = inputDatasetsReadParams;
        return JSON.pretty(p);
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(
            SerializedRecipe recipe,
            String payload,
            RecipePipelineHelper.PipelineType pipelineType,
            AuthCtx authCtx,
            JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        // The helper receives the raw payload string, not the parsed params.
        return new ExtractFailedRowsRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity,
                cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(
            DataLineageService.SerializedGraphNodes predecessors,
            DataLineageService.SerializedGraphNodes successors,
            String payload, AuthCtx authCtx, JobActivity activity,
            SerializedRecipe serializedRecipe) throws Exception {
        // An empty lineage is returned while the recipe is not yet linked on either side, before
        // the single-dataset checks below would throw.
        if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
            return new RecipeLineage();
        }

        // More than one input or output dataset makes Preconditions throw
        // IllegalArgumentException.
        Preconditions.checkArgument(predecessors.datasetsByFullName.size() == 1, "Extract failed rows recipe can have only one input dataset");
        Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Extract failed rows recipe can have only one output dataset");

        // Each map is known to hold exactly one entry here, so findFirst().get() cannot come up
        // empty.
        SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();
        SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();

        // The parsed params feed both the basic lineage and the column renames applied at the end.
        ExtractFailedRowsRecipePayloadParams payloadParams = JSON.parse(payload, ExtractFailedRowsRecipePayloadParams.class);
        RecipeLineage recipeLineage = buildBasicRecipeLineage(payloadParams, inputDataset, outputDataset);

        // A fresh computer is built for each call. setPayload must run before
        // getSchemaWithDetailsBeforeOverride, because that method reads the params loaded by
        // setPayload.
        ExtractFailedRowsRecipeSchemaComputer computer = new ExtractFailedRowsRecipeSchemaComputer(authCtx, activity);
        computer.setPayload(payload);
        ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails schemaDetails = computer.getSchemaWithDetailsBeforeOverride();

        // Each entry maps a key holding a ruleId and ruleColumn to an output column name. For
        // example, a key with ruleId "r1" and ruleColumn "age" mapped to "age_r1" adds a relation
        // from input "age" to output "age_r1".
        schemaDetails.outcomeColumnsDetails.outcomeColumns.forEach((outcomeColumnKey, outputColumnName) -> {
            // orElseThrow raises NoSuchElementException when an outcome column refers to a rule id
            // missing from the input dataset's rule set.
            DataQualityRule theRule = inputDataset.getDataQualityRuleSet()
                    .getRules()
                    .stream()
                    .filter(r -> r.getId().equals(outcomeColumnKey.ruleId))
                    .findFirst().orElseThrow();

            // Every visit overload does the same thing, so the lineage does not depend on the
            // rule's concrete type. The visitor captures recipeLineage and both datasets from the
            // enclosing method.
            class LineageVisitor implements FailedRowsExtractRuleVisitor {
                ExtractFailedRowsSchemaGenerator.OutcomeColumnKey outcomeColumnKey;
                String outputColumnName;

                public LineageVisitor(ExtractFailedRowsSchemaGenerator.OutcomeColumnKey outcomeColumnKey, String outputColumnName) {
                    this.outcomeColumnKey = outcomeColumnKey;
                    this.outputColumnName = outputColumnName;
                }

                @Override
                public void visit(ValuesInSetRule rule) {
                    abstractMultiColumnRuleVisit();
                }

                @Override
                public void visit(ValuesInRangeRule rule) {
                    abstractMultiColumnRuleVisit();
                }

                @Override
                public void visit(ColumnNotEmptyRule rule) {
                    abstractMultiColumnRuleVisit();
                }

                @Override
                public void visit(ColumnEmptyRule rule) {
                    abstractMultiColumnRuleVisit();
                }

                @Override
                public void visit(ColumnUniqueValuesRule rule) {
                    abstractMultiColumnRuleVisit();
                }

                @Override
                public void visit(ColumnMeaningValidityRule rule) {
                    abstractMultiColumnRuleVisit();
                }

                /**
                 * Records a relation from the rule's input column to the outcome column between
                 * the single input and output datasets.
                 */
                public void abstractMultiColumnRuleVisit() {
                    recipeLineage.addFactorizedColumnRelations(
                            this.outcomeColumnKey.ruleColumn,
                            this.outputColumnName,
                            inputDataset,
                            outputDataset);
                }
            }
            // accept dispatches to the visit overload that matches the rule's runtime type.
            theRule.accept(new LineageVisitor(outcomeColumnKey, outputColumnName));
        });
        // Relations above use pre-override names, so the renames from outputColumnNameOverrides
        // are applied only after all of them exist.
        handleColumnNameOverrides(payloadParams, recipeLineage);
        recipeLineage.keepValidRelations();
        return recipeLineage;
    }

    /**
     * Shared single instance of this stateless meta.
     */
    public final static ExtractFailedRowsRecipeMeta META = new ExtractFailedRowsRecipeMeta();
}
