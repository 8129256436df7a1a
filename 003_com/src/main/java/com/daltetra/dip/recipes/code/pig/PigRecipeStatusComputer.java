/*
 * Computes the validation status of a Pig recipe. If the request data parses to null, only
 * structural checks run, inside a read transaction. Otherwise it builds a single-recipe flow graph
 * and a validation subgraph for the requested target partition. It then runs the tester's three
 * phases: the start phase inside a read transaction, and the Pig check and schema comparison
 * outside any transaction. Both paths report Pig as the only engine.
 */
package com.daltetra.dip.recipes.code.pig;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.hive.HiveRecipeTester;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class PigRecipeStatusComputer extends RecipeStatusComputer {
    @Autowired private TransactionService transactionService;
    @Autowired private GenericRecipesValidationService validationService;

    public PigRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // A null result here selects the fast path. When the result is not null, its target
        // partition spec drives the subgraph.
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        if (request == null) {
            try (Transaction t = transactionService.beginRead()) {
                return fastStatusIgnorePartitions(authCtx);
            }
        }

        PigRecipeTester tester = new PigRecipeTester();

        PigRecipeTester.PigCheckContext ctx = null;
        SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
        try (Transaction t = transactionService.beginRead()) {
            // The rename is applied to this computer's own recipe field, so the field keeps the
            // new name after the call.
            recipe.name = "testRecipe";
            FlowGraph graph = new FlowGraph();
            FlowRecipe flowRecipe = graph.buildSingleRecipe(recipe);
            assert flowRecipe != null;
            // The callable is obtained inside the read transaction, but it is called only after
            // that transaction closes.
            subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, flowRecipe, request.targetPartitionSpec);
        }
        // Built outside of the read transaction
        RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();

        try (Transaction t = transactionService.beginRead()) {
            ctx = tester.startCheckPig(authCtx, recipe, payload, subgraph);
        }

        // The engine is added before the fatal check, so statuses returned early also list Pig.
        ctx.status.addSingleEngine("PIG", "Pig", null, null, "Pig");

        // Any fatal message from the start phase returns the status without contacting a kernel.
        // This covers consistency, preprocessing and substitution failures, as well as fatal
        // messages from the miscellaneous checks.
        if (ctx.status.gatherAllMessages().anyFatal()) {
            return ctx.status;
        }

        // Both calls happen with no transaction open; finishCheckPig_NG opens its own read
        // transaction.
        tester.doCheckPig_NT(ctx);
        tester.finishCheckPig_NG(ctx);

        return ctx.status;
    }

    @Override
    public HiveRecipeTester.HiveRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Uses only structural checks on the recipe, so no subgraph is built and no kernel is
        // used.
        HiveRecipeTester.HiveRecipeStatus ret = new HiveRecipeTester.HiveRecipeStatus();
        performBasicStructureChecks(ret, authCtx);

        ret.addSingleEngine("PIG", "Pig", null, null, "Pig");
        return ret;
    }
}
