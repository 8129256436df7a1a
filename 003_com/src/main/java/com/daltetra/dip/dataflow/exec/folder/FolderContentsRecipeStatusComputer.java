/*
 * Reports recipe status with exactly one engine, a stream engine labelled DSS and marked
 * selectable. The full variant only opens a read transaction and delegates to the fast path, so
 * both return the same result, ignoring partitions and request data.
 */
package com.daltetra.dip.dataflow.exec.folder;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Status computer exposing a single DSS stream engine
 */
public class FolderContentsRecipeStatusComputer extends RecipeStatusComputer {
    
    public FolderContentsRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }
    
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return fastStatusIgnorePartitions(authCtx);
        }
    }
    
    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {        
        RecipeEngineStatus dssEngineStatus = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS");            
        dssEngineStatus.isSelectable = true;

        // Runs the inherited CDE checks against this engine status before it is wrapped, so their
        // findings travel with the single engine.
        performBasicCDEChecks(dssEngineStatus, authCtx);
        
        return RecipeStatus.buildSingleEngine(dssEngineStatus);
    }
}
