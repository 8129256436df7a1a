/*
 * Computes the validation status of an R recipe without analysing its code. The status comes from
 * the basic structure checks, a container configuration check and, when a request body parses to a
 * non-null request, variables substitution based on a runnable subgraph. The subgraph callable is
 * built inside one read transaction and is called only after that transaction closes. A second
 * read transaction then wraps the status checks. Any result with no fatal message also gets a
 * warning that the R code was not checked.
 */
package com.daltetra.dip.recipes.code.r;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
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

public class RRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {
    @Autowired private TransactionService transactionService;
    @Autowired private GenericRecipesValidationService validationService;

    public RRecipeStatusComputer(SerializedRecipe recipe, String previousStatusBody) {
        super(recipe, previousStatusBody);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // If parsing yields null, the subgraph stays null and variables substitution is skipped
        // further down.
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);

        RecipeRunnableSubgraph subgraph = null;
        if (request != null) {
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            // The callable is only obtained inside this transaction. It is invoked after the try
            // block closes the transaction.
            try (Transaction t = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                // This graph holds just this recipe, and it is used to resolve the subgraph for
                // the requested target partition.
                FlowRecipe flowRecipe = graph.buildSingleRecipe(recipe);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, flowRecipe, request.targetPartitionSpec);
            }
            subgraph = subgraphCallable.call_NT();
        }

        try (Transaction t = transactionService.beginRead()) {
            CodeBasedRecipeStatus ret = fastStatusIgnorePartitions(authCtx);
            checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(RRecipeMeta.RRecipeParams.class), null);
            // With a fatal message the method returns early, so neither variables substitution nor
            // the unchecked-code warning is added.
            if (ret.topLevelMessages.anyFatal()) {
                return ret;
            }
            // This uses the same null check as the subgraph step above, so the subgraph is
            // non-null whenever substitution runs.
            if (request != null) {
                addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
            }
            ret.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_CODE_NOT_CHECKED, "Code of R recipes is not checked - only global consistency checks were performed");
            return ret;
        }
    }

    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        ret.addSingleEngine("USER_CODE", "User code", "R", "R", "R (user code)");
        return ret;
    }
}
