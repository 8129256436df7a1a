/*
 * Computes the validation status of a SparkR recipe from structural checks only, records Spark as
 * its single engine, and always warns that the R code itself is not checked. When the request data
 * parses to a request, it first builds the recipe's flow node and gets a runnable-subgraph
 * callable inside a read transaction. It runs that callable after the transaction closes. It then
 * applies variable substitution from the subgraph inside a second read transaction.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.AbstractCodeBasedRecipeStatusComputer;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkRRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {
    /**
     * Both services are injected by Spring rather than by the constructor, so getFullStatus_NT
     * fails if it is called before injection is done.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private GenericRecipesValidationService validationService;

    public SparkRRecipeStatusComputer(SerializedRecipe sr, String payload) {
        super(sr, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // When the parse yields null, the subgraph is neither computed nor used for substitution,
        // and only the basic checks and the warning remain.
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        CodeBasedRecipeStatus ret = null;

        RecipeRunnableSubgraph subgraph = null;
        if (request != null){
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try (Transaction t = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                FlowRecipe fr = graph.buildSingleRecipe(recipe);

                // Only the callable is obtained here, scoped to the request's target partition
                // spec.
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, fr, request.targetPartitionSpec);
            }
            // The subgraph is computed outside of the read transaction
            subgraph = subgraphCallable.call_NT();
        }

        // A second read transaction covers both the structural checks and the variable
        // substitution.
        try (Transaction t = transactionService.beginRead()) {
            ret = fastStatusIgnorePartitions(authCtx);

            if (request != null) {
                addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
            }
        }



        // Reached for every request, so the result carries this warning whether or not
        // substitution ran.
        ret.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_CODE_NOT_CHECKED,
                "Code of SparkR recipes is not checked - only global consistency checks were performed");
        return ret;
    }

    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        // This is the only engine added to the status.
        ret.addSingleEngine("SPARK", "Spark", "SPARK_R", "SparkR", "Spark");
        return ret;
    }
}
