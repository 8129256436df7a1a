/*
 * Computes output schemas for the RAG embedding recipe and parses its payload into desc; no output
 * role receives a schema.
 */
package com.daltetra.dip.recipes.nlp.rag_embedding;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class RAGEmbeddingRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private TransactionService transactionService;

    private RAGEmbeddingRecipePayloadParams desc;

    public RAGEmbeddingRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Returns null for every role, including the knowledge bank output, so no schema is
        // proposed.
        return null;
    }

    @Override
    public void setPayload(String payload) {
        // Parses the payload into the same params class that the runner uses.
        desc = JSON.parse(payload, RAGEmbeddingRecipePayloadParams.class);
    }

}
