/*
 * Predicts the summarization recipe's output schema without running it. The result is a copy of
 * the input dataset's schema followed by the string columns "summary" and "llm_error_message".
 * Reading the input schema opens a read transaction and first checks the recipe against its
 * description.
 */
package com.daltetra.dip.recipes.nlp.summarization;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SummarizationRecipeSchemaComputer extends RecipeSchemaComputer
        implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired
    private TransactionService transactionService;

    private SummarizationRecipePayloadParams desc;

    /**
     * The order of the constants decides the order in which the result columns are appended, here
     * and in the creator.
     */
    public enum SummarizationRecipeColumn {
        SUMMARIZED_TEXT("summary", Type.STRING),
        LLM_ERROR_MSG("llm_error_message", Type.STRING);

        final String name;
        final Type type;

        private SummarizationRecipeColumn(String name, Type type) {
            this.name = name;
            this.type = type;
        }
    }

    public SummarizationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, SummarizationRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" fails with IllegalArgumentException.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
        Schema schema = new Schema();
        // With no input bound, the schema holds only the two result columns.
        if (!recipe.getInputsUnsafe().get(role).items.isEmpty()) {
            schema = getInputSchemaCopy();
        }
        for (SummarizationRecipeColumn column : SummarizationRecipeColumn.values()) {
            schema.withColumn(column.name, column.type);
        }
        return Collections.singletonList(schema);
    }

    private Schema getInputSchemaCopy() throws Exception {
        Dataset inputDataset;
        try (Transaction t = transactionService.beginRead()) {
            // The compliance check runs inside the transaction before the single "main" input is
            // resolved to a dataset.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
        }

        // A copy is returned because the caller appends the result columns to it.
        return inputDataset.getSchema().getCopy();
    }
}
