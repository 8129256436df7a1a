/*
 * Builds the reply to an edit of a recipe's inputs and outputs. It deep-copies the edited recipe,
 * runs a dependency fixup on that copy inside a read transaction, and then collects schema-change
 * messages by comparing the before and after versions.
 */
package com.daltetra.dip.recipes.services;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe.SerializedRecipeAndPayload;
import com.daltetra.dip.server.services.RecipeSchemaChangeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecipeIOChangeService {

    @Autowired private TransactionService transactionService;

    @Autowired private RecipeSchemaChangeService recipeSchemaChangeService;

    /**
     * Carries the fixed-up recipe copy and its messages; messages starts empty so results can be
     * merged in without a null check.
     */
    public static class RecipeIOChangeResponse {
        SerializedRecipeAndPayload updated;
        InfoMessages messages = new InfoMessages();
    }

    public RecipeIOChangeResponse getChangeResponse_NT(SerializedRecipeAndPayload beforeChange, SerializedRecipeAndPayload afterChange,
            String projectKey) throws IOException {

        // We start from the afterChange recipe
        SerializedRecipeAndPayload updated = (SerializedRecipeAndPayload) JSON.deepCopy(afterChange);
        RecipeIOChangeResponse ret = new RecipeIOChangeResponse();

        // The fixup runs inside a read transaction, which try-with-resources closes before any
        // messages are collected.
        try (Transaction t = transactionService.beginRead()) {
            // See if one dependent must be added
            new PDepsFixuper().fixupInPlace(updated.recipe);
        }

        // Messages compare the original afterChange, not the fixed-up copy, so fixup edits do not
        // appear in them.
        InfoMessages messages = recipeSchemaChangeService.collectIOChanges_NT(projectKey, beforeChange, afterChange);
        ret.messages.mergeFrom(messages);
        ret.updated = updated;
        return ret;
    }


}
