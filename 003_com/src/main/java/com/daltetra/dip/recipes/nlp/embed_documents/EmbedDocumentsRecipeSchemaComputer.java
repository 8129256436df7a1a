/*
 * Schema computer for embed-documents recipes. setPayload parses the JSON payload into
 * EmbedDocumentsRecipePayloadParams and keeps it, while getSchemasForOutputRole_NT returns null
 * for every role, so no output schema is derived for the knowledge bank or images outputs.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EmbedDocumentsRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private TransactionService transactionService;
    /**
     * Null until setPayload has been called with the recipe payload.
     */
    private EmbedDocumentsRecipePayloadParams desc;

    public EmbedDocumentsRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, EmbedDocumentsRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // No output schema is computed for any role
        return null;
    }
}
