/*
 * Computes the output schemas of the LLM evaluation recipe from the payload set by setPayload. The
 * "main" schema is a copy of the input schema with one DOUBLE column per metric appended, and the
 * "metrics" schema is a date column followed by the same metric columns. In both, "bertScore"
 * expands to three columns, "rouge" to nine, and each custom metric adds one column named after
 * it. Every request first checks compliance with the recipe description in a read transaction. A
 * role with no configured output yields an empty list, the evaluation store yields no schema, and
 * an unknown role throws.
 */
package com.daltetra.dip.recipes.nlp.llm_evaluation;

import com.daltetra.dip.analysis.model.core.LLMCustomEvaluationMetric;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class LLMEvaluationRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    /**
     * "bertScore" adds these three columns: precision, recall and F1.
     */
    public static final List<SchemaColumn> BERT_SCORE_METRIC_SCHEMA_COLUMNS = List.of(
        new SchemaColumn("bertScorePrecision", Type.DOUBLE),
        new SchemaColumn("bertScoreRecall", Type.DOUBLE),
        new SchemaColumn("bertScoreF1", Type.DOUBLE)
    );
    /**
     * "rouge" adds nine columns: precision, recall and F1 for each of rouge1, rouge2 and rougeL.
     */
    public static final List<SchemaColumn> ROUGE_METRIC_SCHEMA_COLUMNS = List.of(
        new SchemaColumn("rouge1Precision", Type.DOUBLE),
        new SchemaColumn("rouge1Recall", Type.DOUBLE),
        new SchemaColumn("rouge1F1", Type.DOUBLE),
        new SchemaColumn("rouge2Precision", Type.DOUBLE),
        new SchemaColumn("rouge2Recall", Type.DOUBLE),
        new SchemaColumn("rouge2F1", Type.DOUBLE),
        new SchemaColumn("rougeLPrecision", Type.DOUBLE),
        new SchemaColumn("rougeLRecall", Type.DOUBLE),
        new SchemaColumn("rougeLF1", Type.DOUBLE)
    );

    @Autowired private TransactionService transactionService;
    @Autowired protected DatasetsDAO datasetsDAO;

    /**
     * Null until setPayload is called; both schema builders iterate its metrics and customMetrics.
     */
    private LLMEvaluationRecipePayloadParams params;

    public LLMEvaluationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        params = JSON.parse(payload, LLMEvaluationRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Compliance with the recipe description is checked in a read transaction before any role
        // is handled.
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
        }
        switch(role) {
        case "main":
            return recipe.getOutputsForRole("main").isEmpty() ? Collections.emptyList() : Lists.newArrayList(getMainSchema_NT());
        case "metrics":
            return recipe.getOutputsForRole("metrics").isEmpty() ? Collections.emptyList() : Lists.newArrayList(getMetricsSchema());
        case "evaluationStore":
            return Collections.emptyList();
        default:
            throw new IllegalArgumentException(String.format("Output role %s is not compatible with the LLM Evaluation recipe.", role));
        }
    }

    private Schema getMainSchema_NT() throws Exception {
        // The "main" input role must have an item, because the output schema is derived from the
        // input schema.
        if (((SerializedRecipe.InputRole) recipe.getInputsUnsafe().get("main")).items.isEmpty()) {
            throw new IllegalArgumentException("The LLM Evaluation recipe requires an input dataset.");
        }

        // Columns are added to the returned copy rather than to the input dataset's schema object.
        Schema schema = getInputSchemaCopy();

        // Metrics column
        for (String s : params.metrics) {
            if ("bertScore".equals(s)) {
                schema.addColumns(BERT_SCORE_METRIC_SCHEMA_COLUMNS);
            }
            else if ("rouge".equals(s)) {
                schema.addColumns(ROUGE_METRIC_SCHEMA_COLUMNS);
            }
            else {
                schema.addColumn(new SchemaColumn(s, Type.DOUBLE));
            }
        }
        for (LLMCustomEvaluationMetric m : params.customMetrics) {
            schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
        }

        logger.infoV("Output dataset schema : %s", schema);
        return schema;
    }

    private Schema getInputSchemaCopy() throws Exception {
        Dataset inputDataset;
        // The input dataset is looked up inside a read transaction; its schema is copied after the
        // transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
        }
        return inputDataset.getSchema().getCopy();
    }

    private Schema getMetricsSchema() {
        // For example, metrics ["rouge"] with no custom metrics produce the date column plus nine
        // ROUGE columns, ten columns in all.
        Schema schema = new Schema();
        schema.addColumn(new SchemaColumn("date", Type.DATE));
        for (String s : params.metrics) {
            if ("bertScore".equals(s)) {
                schema.addColumns(BERT_SCORE_METRIC_SCHEMA_COLUMNS);
            }
            else if ("rouge".equals(s)) {
                schema.addColumns(ROUGE_METRIC_SCHEMA_COLUMNS);
            }
            else {
                schema.addColumn(new SchemaColumn(s, Type.DOUBLE));
            }
        }
        for (LLMCustomEvaluationMetric m : params.customMetrics) {
            schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
        }
        logger.infoV("Metrics schema: %s", schema);
        return schema;
    }

    private static final DKULogger logger = DKULogger.getLogger("recipes.nlp.llm_evaluation.schema");

}
