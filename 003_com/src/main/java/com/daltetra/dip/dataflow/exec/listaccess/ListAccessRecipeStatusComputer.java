/*
 * Reports the recipe's engine status as one selectable stream engine labelled DSS, after the base
 * class's containerized-execution checks have run on it. The full status opens a read transaction
 * and returns the fast status, so both calls give the same result and partitions play no part.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

public class ListAccessRecipeStatusComputer extends RecipeStatusComputer {

    public ListAccessRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The only engine offered, so buildSingleEngine below gets exactly one choice.
        RecipeEngineStatus dssEngineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS");
        dssEngineStatus.isSelectable = true;
        // Runs on the status object after isSelectable is set, so these checks see it as
        // selectable.
        performBasicCDEChecks(dssEngineStatus, authCtx);

        return RecipeStatus.buildSingleEngine(dssEngineStatus);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // The transaction is closed by try-with-resources after the fast status is computed;
        // requestData is not used.
        try (Transaction t = transactionService.beginRead()) {
            return fastStatusIgnorePartitions(authCtx);
        }
    }
}
