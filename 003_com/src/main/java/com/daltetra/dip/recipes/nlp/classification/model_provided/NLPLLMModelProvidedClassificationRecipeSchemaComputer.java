/*
 * Computes the output schema of the "main" role for model-provided classification. setPayload
 * parses the JSON payload into desc. getSchemasForOutputRole_NT then starts from a copy of the
 * input dataset's schema when the recipe's main input role has items, or from an empty schema when
 * it has none, and adds the four result columns. The input schema is read inside a read
 * transaction opened on the Spring-injected transactionService.
 */
package com.daltetra.dip.recipes.nlp.classification.model_provided;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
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

public class NLPLLMModelProvidedClassificationRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    /**
     * This field is set by Spring injection, not by the constructor, so getInputSchemaCopy works
     * only on an instance that has been wired.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Enum of output columns
     */
    public static enum NLPLLMModelProvidedClassificationRecipeColumn {
        /**
         * Each constant gives one output column's name and type. The creator loops over the same
         * values, so adding a constant adds a column in both places.
         */
        OUTPUT("prediction", Type.STRING),
        OUTPUT_SCORE("prediction_score", Type.DOUBLE),
        LLM_RAW_OUTPUT("llm_raw_response", Type.STRING),
        LLM_ERROR_MSG("llm_error_message", Type.STRING)
        ;

        final String name;
        final Type type;

        NLPLLMModelProvidedClassificationRecipeColumn(String name, Type type) {
            this.name = name;
            this.type = type;
        }
    }

    public NLPLLMModelProvidedClassificationRecipeSchemaComputer(AuthCtx authCtx, JobActivity parentActivity) {
        super(authCtx, parentActivity);
    }

    /**
     * Holds the params parsed by the most recent setPayload call, and stays null until that call.
     */
    private NLPLLMModelProvidedClassificationRecipePayloadParams desc;

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, NLPLLMModelProvidedClassificationRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any other role throws an IllegalArgumentException whose message includes the role it
        // received.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
        Schema schema = new Schema();
        // The output role name is used to look up the input role, which works because both are
        // named "main".
        SerializedRecipe.InputRole inputRole = recipe.getInputsUnsafe().get(role);
        boolean copyInput = !inputRole.items.isEmpty();
        // Example: input columns text and id give text, id, prediction, prediction_score,
        // llm_raw_response, llm_error_message. With no input items, only the four result columns
        // are produced.
        if (copyInput) {
            // copy the input schema (probably what you want for an NLP task)
            schema = getInputSchemaCopy();
        }
        for (NLPLLMModelProvidedClassificationRecipeColumn col : NLPLLMModelProvidedClassificationRecipeColumn.values()) {
            schema.withColumn(col.name, col.type);
        }
        return Collections.singletonList(schema);
    }

    private Schema getInputSchemaCopy() throws Exception {
        Dataset inputDataset;
        try (Transaction t = transactionService.beginRead()) {
            // The recipe is checked against its description before the input location is resolved,
            // so a recipe that fails the check throws before any dataset lookup.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            // The single "main" input is resolved relative to the recipe's own project key.
            AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
        }
        // Runs after the transaction has closed. The caller adds columns to the result of getCopy,
        // not to the input dataset's schema object.
        return inputDataset.getSchema().getCopy();
    }
}
