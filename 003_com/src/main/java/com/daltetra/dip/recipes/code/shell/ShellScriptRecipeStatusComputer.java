/*
 * Builds the status report for a shell script recipe in two phases. When the request data parses
 * to a non-null request, a single-recipe flow graph is built inside a read transaction, and the
 * validation service returns a callable for the requested partition spec. That callable runs after
 * the transaction closes and yields a runnable subgraph. A second read transaction builds the fast
 * status, adds variable substitutions from that subgraph and from a fake job activity, and
 * attaches a "code not checked" warning.
 */
package com.daltetra.dip.recipes.code.shell;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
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
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class ShellScriptRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {
    /**
     * Opens both read transactions and is used on every call, while validationService is used only
     * when a request is present.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GenericRecipesValidationService validationService;
    public ShellScriptRecipeStatusComputer(SerializedRecipe recipe,String payload) {
        super(recipe,payload);
    }
    /**
     * If requestData parses to null, no subgraph is built, no variables are added, and the result
     * is the fast status plus the warning.
     */
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        // This stays null when there is no request, and it is read only under the same request !=
        // null guard further down.
        RecipeRunnableSubgraph subgraph = null;
        if (request != null) {
            // Declared outside the try block so the callable outlives the read transaction in
            // which it is obtained.
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try (Transaction transaction = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                FlowRecipe fr = graph.buildSingleRecipe(recipe);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, fr, request.targetPartitionSpec);
            }
            // runs outside of the read transaction
            subgraph = subgraphCallable.call_NT();
        }
        // The try-with-resources closes this transaction when the method returns, so the status is
        // fully built before the transaction ends.
        try (Transaction transaction = transactionService.beginRead()) {
            CodeBasedRecipeStatus ret = fastStatusIgnorePartitions(authCtx);
            if (request != null) {
                addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
                // merge in the shell-specific variables computed for the flow
                JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
                // These shell variables come from the subgraph of a fake activity built from the
                // recipe alone, not from the validation subgraph, and are merged after the generic
                // substitutions.
                Map<String, String> variables = new ShellRecipeHelper().getVariablesForFlow_NT(authCtx, (RecipeRunnableSubgraph) activity.getSubgraph(), recipe);
                ret.mergeSubstitutionVariables(variables);
            } 
            // Added on every path, including when the request is null, since nothing inspects the
            // script content.
            ret.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_CODE_NOT_CHECKED, "Code of shell recipes is not checked - only global consistency checks were performed");
            return ret;
        }
    }                          
    /**
     * Runs the inherited structure checks on a new status, then declares the fixed shell user-code
     * engine.
     */
    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        ret.addSingleEngine("USER_CODE", "User code", "SHELL", "Shell", "Shell (user code)");
        return ret;
    }
}
