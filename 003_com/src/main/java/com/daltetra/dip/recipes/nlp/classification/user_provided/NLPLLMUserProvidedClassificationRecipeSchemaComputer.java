/*
 * Computes the output schema for the classification recipe: the input dataset's columns, when an
 * input is set, followed by the columns the recipe adds. The explanation column is included only
 * when explainOutput is on. setPayload must be called first because the schema depends on desc.
 */
package com.daltetra.dip.recipes.nlp.classification.user_provided;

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
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public class NLPLLMUserProvidedClassificationRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired private TransactionService transactionService;
    private NLPLLMUserProvidedClassificationRecipePayloadParams desc;

    /**
     * The runner creates its output columns from these same names, so the computed schema and the
     * written columns line up.
     */
    public enum NLPLLMUserProvidedClassificationRecipeColumn {
        OUTPUT_CLASS("prediction", Type.STRING),
        EXPLANATION("prediction_explanation", Type.STRING),
        LLM_RAW_OUTPUT("llm_raw_response", Type.STRING),
        LLM_ERROR_MSG("llm_error_message", Type.STRING);

        final String name;
        final Type type;
        NLPLLMUserProvidedClassificationRecipeColumn(String name, Type type) {
            this.name = name;
            this.type = type;
        }
    }

    public NLPLLMUserProvidedClassificationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, NLPLLMUserProvidedClassificationRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Only the "main" role exists; any other role fails with IllegalArgumentException.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: "+role);

        Schema schema = new Schema();
        // With no items in the "main" input role, the schema holds only the added columns.
        if (!((SerializedRecipe.InputRole) recipe.getInputsUnsafe().get(role)).items.isEmpty()) {
            schema = getInputSchemaCopy();
        }
        for (NLPLLMUserProvidedClassificationRecipeColumn column: NLPLLMUserProvidedClassificationRecipeColumn.values()) {
            // EXPLANATION is skipped unless explanations are enabled, matching the runner, which
            // only creates that column under the same flag.
            if (desc.explainOutput || !Objects.equals(column.name, NLPLLMUserProvidedClassificationRecipeColumn.EXPLANATION.name))
                schema.withColumn(column.name, column.type);
        }

        return Collections.singletonList(schema);
    }

    /**
     * The input dataset is resolved inside a read transaction, after the recipe is checked against
     * its descriptor.
     */
    private Schema getInputSchemaCopy()
        throws Exception {
        Dataset inputDataset;
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
        }
        return inputDataset.getSchema().getCopy();
    }
}
