/*
 * Computes the output schema without running the job. It reads the input dataset's stored schema
 * inside a read transaction and passes it, with the sanitized payload params, to the same
 * computeOutputSchema the creator uses. Params default until setPayload is called.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ConversationReassemblerRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    /**
     * Filled by Spring field injection; getSchemasForOutputRole_NT depends on it being wired.
     */
    @Autowired private TransactionService transactionService;

    private ConversationReassemblerRecipePayloadParams params = new ConversationReassemblerRecipePayloadParams();

    public ConversationReassemblerRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String str) {
        params = ConversationReassemblerRecipeSupport.sanitizeParams(JSON.parse(str, ConversationReassemblerRecipePayloadParams.class));
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // "main" is the only output role the recipe declares, so any other role is rejected.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);

        // The read transaction is held while the recipe and input dataset are looked up, and
        // try-with-resources closes it.
        try (Transaction t = transactionService.beginRead()) {
            // The recipe is checked against its declared roles before its single "main" input is
            // resolved.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            // The input reference is resolved relative to the recipe's own project key.
            AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            Dataset inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
            return List.of(ConversationReassemblerRecipeSupport.computeOutputSchema(inputDataset.getSchema(), params));
        }
    }
}
