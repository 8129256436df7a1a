/*
 * Computes an EDA recipe's status for a single fixed in-memory DSS engine.
 * fastStatusIgnorePartitions runs the basic structure checks and the target writability check.
 * getFullStatus_NT wraps that in a read transaction and adds the container configuration check
 * from the recipe's EDA params.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

public class EDARecipeStatusComputer extends RecipeStatusComputer {
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.eda.status");

    public EDARecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // The read transaction is opened here and covers both the fast checks and the container
        // check.
        try (Transaction t = transactionService.beginRead()) {
            RecipeStatus status = fastStatusIgnorePartitions(authCtx);

            EDARecipeParams params = this.recipe.getParamsAs(EDARecipeParams.class);
            checkContainerConfiguration(authCtx, status, params, status.selectedEngine);

            return status;
        }
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // EDA recipes offer only this one engine, so no engine selection happens.
        RecipeEngineStatus engineStatus = new RecipeEngineStatus(
                "DSS", "DSS", "MEMORY",
                "In-memory", "DSS");

        RecipeStatus status = RecipeStatus.buildSingleEngine(engineStatus);
        performBasicStructureChecks(status, authCtx);

        // The writability check needs a job activity, so a fake one is built from the recipe.
        JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);

        try {
            recipesValidationService.checkTargetsAreWritable(activity);
        } catch (CodedRuntimeException e) {
            status.topLevelMessages.withFatalV(e.code, e.getMessage());
        }
        return status;
    }
}
