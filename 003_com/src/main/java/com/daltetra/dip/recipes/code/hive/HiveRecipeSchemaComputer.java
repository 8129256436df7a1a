/*
 * Computes a Hive recipe's output schema by checking the stored query with HiveRecipeTester,
 * without running the recipe. A read transaction covers building a single-recipe flow graph and
 * getting the validation subgraph callable. The callable runs after that transaction closes. A
 * second read transaction covers starting the check, and running and finishing it happen outside
 * any transaction. The tester's schema result is returned, or an exception is thrown if the check
 * cannot proceed.
 */
package com.daltetra.dip.recipes.code.hive;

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

public class HiveRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    
    @Autowired private TransactionService transactionService;
    @Autowired private GenericRecipesValidationService validationService;
        
    /**
     * Holds the Hive script from setPayload; getAutoupdateResult_NT passes it to the tester.
     */
    private String query;

    public HiveRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }
    
    @Override
    public void setPayload(String payload) {
        this.query = payload;
    }

    @Override
    public boolean computesDiffItself() {
        // Tells the caller that the schema result from the tester already contains the diff.
        return true;
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {
        HiveRecipeTester tester = new HiveRecipeTester();
        
        SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
        try (Transaction t = transactionService.beginRead()) {
            FlowGraph graph = new FlowGraph();
            FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
            // Only the callable is built inside the transaction; call_NT below runs after it
            // closes.
            subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, null);
        }
        RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();
        
        HiveRecipeTester.HiveCheckContext ctx;
        try (Transaction t = transactionService.beginRead()) {
           // Assumes recipe.params is a HiveRecipeParams; a different params class fails with
           // ClassCastException.
           ctx = tester.startCheckHive(authCtx, recipe, (HiveRecipeMeta.HiveRecipeParams) recipe.params, false, query, subgraph);
        }
        
        // If the check cannot proceed, the first fatal message from the gathered status goes into
        // an IllegalArgumentException.
        if (ctx.proceed) {
           tester.doCheckHive_NT(ctx);
           tester.finishCheckHive_NT(ctx);
            return ctx.status.schemaResult;
        } else {
            throw ErrorContext.iae("Failed to compute output schema: " + ctx.status.gatherAllMessages().firstFatal());
        }
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.hive.schema.computer");
}
