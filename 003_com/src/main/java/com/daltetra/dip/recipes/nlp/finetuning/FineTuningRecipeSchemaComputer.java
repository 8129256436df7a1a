/*
 * Schema computer for the fine-tuning recipe. It parses the same payload type as the runner but
 * reports no dataset schemas, since the recipe's output is a saved model.
 */
package com.daltetra.dip.recipes.nlp.finetuning;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class FineTuningRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired private TransactionService transactionService;

    private FineTuningRecipePayloadParams desc;

    public FineTuningRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, FineTuningRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Returns null for every role, whatever the payload holds.
        return null;
    }
}
