/*
 * Computes the status of a Julia recipe; the Julia code itself is never parsed or checked. The
 * fast status runs the structure checks and reports one user-code Julia engine. When the request
 * parses to non-null, the full status first builds a runnable subgraph for the target partitions.
 * It then, under a second read transaction, checks the container configuration, adds variable
 * substitutions and attaches a warning that the code was not checked.
 */
package com.daltetra.dip.recipes.code.julia;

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

public class JuliaRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {
    public JuliaRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Autowired private TransactionService transactionService;
    @Autowired private GenericRecipesValidationService validationService;
    
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        
        RecipeRunnableSubgraph subgraph = null;
        if (request != null) {
            // The callable is obtained inside the read transaction but invoked after that
            // transaction closes, so the subgraph is computed outside it.
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try (Transaction t = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                // The graph holds only this recipe, and that single node is what the validation
                // service receives.
                FlowRecipe fr = graph.buildSingleRecipe(recipe);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, fr, request.targetPartitionSpec);
            }
            subgraph = subgraphCallable.call_NT();
        }
        
        try (Transaction t = transactionService.beginRead()) {
            CodeBasedRecipeStatus ret = fastStatusIgnorePartitions(authCtx);
            checkContainerConfiguration(authCtx, ret, recipe.getParamsAs(JuliaRecipeMeta.JuliaRecipeParams.class), null);
            // Any fatal message returns early, skipping variable substitution and the not-checked
            // warning.
            if (ret.topLevelMessages.anyFatal()) {
                return ret;
            }
            
            if (request != null) {
                // subgraph is non-null here because it was built under the same request check
                // above.
                addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
            }
            
            // Added to every status that has no fatal message, since only global consistency
            // checks ran.
            ret.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_CODE_NOT_CHECKED, "Code of Julia recipes is not checked - only global consistency checks were performed");
            return ret;
        }
    }

    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        ret.addSingleEngine("USER_CODE", "User code", "JULIA", "Julia", "Julia (user code)");
        return ret;
    }

}
