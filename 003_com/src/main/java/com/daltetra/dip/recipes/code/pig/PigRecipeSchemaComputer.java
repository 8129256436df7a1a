package com.daltetra.dip.recipes.code.pig;

import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Computes output schemas by running the same three Pig checks used for recipe status, and returns
 * their schema autoupdate result.
 */
public class PigRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired private TransactionService transactionService;
    @Autowired private GenericRecipesValidationService validationService;

    private String query;

    public PigRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String query) {
        this.query = query;
    }

    @Override
    public boolean computesDiffItself() {
        // The result already carries each dataset's computed schema and the incompatibility count,
        // so no diff is made by the caller.
        return true;
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {
        PigRecipeTester tester = new PigRecipeTester();

        SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
        try (Transaction t = transactionService.beginRead()) {
            // This renames the recipe object held by this computer, not a copy.
            recipe.name = "testRecipe";
            FlowGraph graph = new FlowGraph();
            FlowRecipe flowRecipe = graph.buildSingleRecipe(recipe);
            assert flowRecipe != null;
            // No target partition is given when computing schemas.
            subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, flowRecipe, null);
        }
        // Built outside of the read transaction
        RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();

        PigRecipeTester.PigCheckContext ctx;
        try (Transaction t = transactionService.beginRead()) {
            // Only the start phase runs inside a transaction. The Pig call and finishCheckPig_NG
            // run outside it, and the latter asserts that none is attached.
            ctx = tester.startCheckPig(authCtx, recipe, query, subgraph);
        }

        if (ctx.proceed) {
            tester.doCheckPig_NT(ctx);
            // A Pig error leaves proceed false, and no schema is then computed from its response.
            if (ctx.proceed) {
                tester.finishCheckPig_NG(ctx);

                // schemaResult starts non-null, so a result is returned, even one listing
                // incompatibilities. A schema coercion failure adds a fatal message and counts no
                // incompatibility, so it is reported below.
                if (ctx.status.schemaResult.totalIncompatibilities > 0 || !ctx.status.gatherAllMessages().anyFatal()) {
                    return ctx.status.schemaResult;
                }
            }
        }
        // Reached when consistency checks, preprocessing, the Pig check or schema coercion failed,
        // and reports the first fatal message.
        throw ErrorContext.iaef("Failed to compute output schema: %s", ctx.status.gatherAllMessages().firstFatal());
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.pig.schema.computer");

}
