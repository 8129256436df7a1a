/*
 * Computes the output schemas of the LLM evaluation recipe from the parsed payload, which
 * setPayload must fill before any schema is requested. The main output takes the input dataset
 * schema and appends metric columns, one DOUBLE column per custom metric and columns that depend
 * on the input format. The metrics output starts with a date and a sample row count column, then
 * adds the same metric columns, token counts for PROMPT_RECIPE and the custom metrics. The
 * evaluation store role never gets a schema, and a role with no output yields an empty list.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class LLMEvaluationRecipeSchemaComputer extends RecipeSchemaComputer
        implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    protected TransactionService transactionService;

    @Autowired
    protected DatasetsDAO datasetsDAO;

    /**
     * Filled by setPayload and read by every schema method.
     */
    private LLMEvaluationRecipePayloadParams params;

    public LLMEvaluationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        params = JSON.parse(payload, LLMEvaluationRecipePayloadParams.class);
    }

    /**
     * Checks compliance with the recipe description in a read transaction before computing
     * anything. A role whose outputs are empty gets an empty list, so its schema and the input
     * lookup behind it are never computed; an unknown role throws.
     */
    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Check that the recipe is compliant with the description from the recipe json
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
        }
        // compute the schemas for the output roles
        List<Schema> list;
        switch (role) {
            case "main":
                list = recipe.getOutputsForRole("main").isEmpty() ?
                        Collections.emptyList() :
                        Lists.newArrayList(getMainSchema_NT());
                break;
            case "metrics":
                list = recipe.getOutputsForRole("metrics").isEmpty() ?
                        Collections.emptyList() :
                        Lists.newArrayList(getMetricsSchema());
                break;
            case "evaluationStore":
                list = Collections.emptyList();
                break;
            default:
                throw new IllegalArgumentException(String.format("Output role %s is not compatible with the LLM Evaluation recipe.", role));
        }
        return list;
    }

    /**
     * Column order is input columns, built-in metric columns, custom metric columns, then
     * format-specific columns. Fails when the main input role has no items, before any dataset
     * lookup.
     */
    protected Schema getMainSchema_NT() throws Exception {
        if (((SerializedRecipe.InputRole) recipe.getInputsUnsafe().get("main")).items.isEmpty()) {
            throw new IllegalArgumentException("The LLM Evaluation recipe requires an input dataset.");
        }

        Schema schema = getInputSchemaCopy();
        schema.addColumns(getMetricsColumns(params.metrics, params.inputFormat));
        for (GenAiCustomEvaluationMetric m : params.customMetrics) {
            schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
        }
        // Only PROMPT_RECIPE gets reconstructed input, parsed output and row-level token counts.
        // DALTETRA_ANSWERS adds parsed contexts only.
        if (params.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE) {
            schema.addColumn("dkuReconstructedInput", Type.STRING);
            schema.addColumn("dkuParsedOutput", Type.STRING);
            schema.addColumn("dkuParsedContexts", Type.STRING);
            schema.addColumns(GenAIEvaluationUtils.EvalRecipesSchemaColumns.LLM_OUTPUT_DATASET_ROW_LEVEL_TOKEN_COUNT_METRICS);
        } else if (params.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.DALTETRA_ANSWERS) {
            schema.addColumn("dkuParsedContexts", Type.STRING);
        }
        logger.infoV("Output dataset schema : %s", schema);
        return schema;
    }

    /**
     * Unlike the main schema, the PROMPT_RECIPE token count columns come before the custom metric
     * columns here.
     */
    protected Schema getMetricsSchema() {
        Schema schema = new Schema();
        schema.addColumn(new SchemaColumn("date", Type.DATE));
        schema.addColumn(new SchemaColumn("sampleRowCount", Type.INT));
        schema.addColumns(getMetricsColumns(params.metrics, params.inputFormat));
        if (params.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE) {
            schema.addColumns(GenAIEvaluationUtils.EvalRecipesSchemaColumns.LLM_METRICS_DATASET_GLOBAL_TOKEN_COUNT_METRICS);
        }
        for (GenAiCustomEvaluationMetric m : params.customMetrics) {
            schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
        }
        logger.infoV("Metrics schema: %s", schema);
        return schema;
    }

    /**
     * Maps each selected metric, in order, to its columns. bertScore and rouge expand into fixed
     * column groups. The two multimodal metrics become a DOUBLE column only with PROMPT_RECIPE
     * input and are otherwise logged and dropped. Any other name becomes one DOUBLE column of that
     * name. For example, bertScore, faithfulness and multimodalRelevancy with a non-prompt format
     * give the BERT score columns plus faithfulness. A null format also drops the multimodal
     * metrics, since equals is called on the constant.
     */
    private static List<SchemaColumn> getMetricsColumns(List<String> selectedMetrics,
                                                        AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat inputFormat) {
        List<SchemaColumn> columns = new ArrayList<>();
        for (String s : selectedMetrics) {
            if ("multimodalFaithfulness".equals(s) || "multimodalRelevancy".equals(s)) {
                if (AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE.equals(inputFormat)) {
                    columns.add(new SchemaColumn(s, Type.DOUBLE));
                } else {
                    logger.infoV(
                            "The input format of the evaluation dataset is not Prompt Recipe (is %s): not considering multimodal metric %s",
                            inputFormat,
                            s);
                }
            } else {
                if ("bertScore".equals(s)) {
                    columns.addAll(GenAIEvaluationUtils.EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS);
                } else if ("rouge".equals(s)) {
                    columns.addAll(GenAIEvaluationUtils.EvalRecipesSchemaColumns.LLM_ALL_DATASET_LEVEL_ROUGE_METRICS);
                } else {
                    columns.add(new SchemaColumn(s, Type.DOUBLE));
                }
            }

        }
        return columns;
    }

    /**
     * Reads the single main input inside a read transaction and returns the result of getCopy on
     * its schema; the callers append their columns to that result.
     */
    protected Schema getInputSchemaCopy() throws Exception {
        Dataset inputDataset;
        try (Transaction t = transactionService.beginRead()) {
            AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
        }
        return inputDataset.getSchema().getCopy();
    }

    private static final DKULogger logger = DKULogger.getLogger("recipes.nlp.evaluation.llm.schema");
}
