/*
 * Reports the export recipe's engine status as one selectable DSS stream engine, after running the
 * inherited basic checks on it. The full status reuses the fast status, computed inside a read
 * transaction.
 */
package com.daltetra.dip.recipes.export;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

public class ExportRecipeStatusComputer extends RecipeStatusComputer {

    public ExportRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The only engine offered, marked selectable.
        RecipeEngineStatus dssEngineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS");
        dssEngineStatus.isSelectable = true;

        // Run on the engine status before it is wrapped, so any changes it makes appear in the
        // returned result.
        performBasicCDEChecks(dssEngineStatus, authCtx);

        return RecipeStatus.buildSingleEngine(dssEngineStatus);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // The full status is the same as the fast one, computed inside a read transaction
        try (Transaction t = transactionService.beginRead()) {
            return fastStatusIgnorePartitions(authCtx);
        }
    }

}
