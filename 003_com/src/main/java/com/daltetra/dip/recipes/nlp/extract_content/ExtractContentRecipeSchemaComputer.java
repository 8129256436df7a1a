/*
 * Computes output schemas for the extract-content recipe within a read transaction. It checks the
 * recipe against its description first, and the dataset schema itself comes from
 * ExtractedDataDatasetWriter. ExtractContentRecipeCreator also calls getMainOutputSchema directly
 * when it sets up a new recipe.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractContentRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private TransactionService transactionService;

    private ExtractContentRecipePayloadParams desc;

    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, ExtractContentRecipePayloadParams.class);
    }

    public ExtractContentRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" or "images" fails with an IllegalArgumentException that names
        // the role it received.
        Preconditions.checkArgument(ArrayUtils.contains(new String[]{"main", "images"}, role), "Recipe only has output roles 'main' or 'images', got: " + role);
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            // When the optional "images" output is absent, an empty list is returned instead of a
            // schema.
            if (role.equals("images") && recipe.getOutputsForRole(role).isEmpty()) {
                return Lists.newArrayList();
            }

            // The dataset lookup may return null, and getMainOutputSchema accepts a nullable
            // dataset.
            Dataset outputDataset = datasetAccessService.getOrNull(recipe.getSingleOutput(role).getLoc(recipe.projectKey));
            return Lists.newArrayList(getMainOutputSchema(outputDataset));
        }
    }

    /**
     * Delegates to the static schema of the dataset writer, so the schema computed here and the
     * rows the writer produces share a single definition.
     */
    public Schema getMainOutputSchema(@Nullable Dataset dataset) {
        return ExtractedDataDatasetWriter.getMainOutputSchema(dataset);
    }
}
