/*
 * Validates a continuous Python recipe and builds its status. When a status request is parsed, it
 * builds a one-recipe flow graph and a validation subgraph from it. It then runs structure and
 * container checks and adds substitution variables from the subgraph. It returns early on a fatal
 * message. Otherwise it rejects function mode with no streaming source and finally compile-checks
 * the payload in the selected code environment.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.python.PythonRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ContinuousPythonRecipeStatusComputer extends PythonRecipeStatusComputer {

    public ContinuousPythonRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String fullStatusRequest) throws Exception {
        // When parsing yields null, no subgraph is built and substitution variables are skipped;
        // the function-mode source check is skipped as well.
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(fullStatusRequest, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        CodeBasedRecipeStatus ret = null;

        RecipeRunnableSubgraph subgraph = null;

        if (request != null) {
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try(Transaction t = transactionService.beginRead()) {
                // Renames the recipe object held by this computer before it goes into a standalone
                // single-recipe graph, so the rename persists after this call.
                recipe.name = "testRecipe";
                FlowGraph graph = new FlowGraph();
                FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, request.targetPartitionSpec);
            }
            // The callable is obtained inside the read transaction but called after that
            // transaction has closed.
            subgraph = subgraphCallable.call_NT();
        }

        ContinuousPythonRecipeParams params = recipe.getParamsAs(ContinuousPythonRecipeParams.class);

        try (Transaction t = transactionService.beginRead()) {
            // Fails before any check runs when the context is not allowed to run code.
            authCtx.failIfNoSafeCode("validate a Python recipe");
            ret = fastStatusIgnorePartitions(authCtx);

            checkContainerConfiguration(authCtx, ret, params, null);

            // An early return on a fatal message skips the function-mode and compile checks.
            if (ret.topLevelMessages.anyFatal()) {
                return ret;
            }

            if (request != null) {
                RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariables(authCtx, recipe.projectKey, subgraph, null);
                ret.substitutionVariables = vres.substitutionVariables;
            }
        }

        if(params.codeMode == ContinuousPythonRecipeParams.CodeMode.FUNCTION) {
            // The check needs a subgraph. For example, a function-mode recipe whose only sources
            // are datasets gets a fatal message. With no request, the check does not run.
            if(subgraph != null && subgraph.getSources().stream().noneMatch(s -> s instanceof FlowStreamingEndpoint)) {
                ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "At least one streaming input is needed for function mode");
            }
        }

        CodeEnvSelection codeEnvSelection = params.getCodeEnvSelection();
        String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), codeEnvSelection);
        logger.info("Check script in code env : " + envName);
        // Compilation is still checked after a function-mode fatal message, so both problems can
        // be reported together.
        checkPythonCompile(ret.topLevelMessages, payload, envName, recipe.getProjectKey());

        return ret;
    }

    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx)
            throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();

        performBasicStructureChecks(ret,  authCtx);

        // Declares one user-code Python engine, since the code runs in the user's Python
        // environment.
        ret.addSingleEngine("USER_CODE", "User code", "PYTHON", "Python", "Python (user code)");

        return ret;
    }

    private static Logger logger = Logger.getLogger("dip.python.recipe.status");
}
