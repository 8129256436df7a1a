/*
 * Validates a Python recipe for its status view. When request data is given, a one-recipe flow
 * graph is built to get the runnable subgraph for the target partition, and that subgraph's
 * substitution variables are added to the status. It then runs the structural checks and the
 * container configuration check, and returns early on any fatal message. Otherwise it compiles the
 * script in the resolved code env and adds any syntax error as a fatal message.
 */
package com.daltetra.dip.recipes.code.python;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PythonRecipeStatusComputer extends PythonRecipeStatusComputerBase {
    
    public PythonRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // Note: this request may be null
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = 
                (CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest) JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        
        CodeBasedRecipeStatus ret = null;
        RecipeRunnableSubgraph subgraph = null;
        if (request != null){
            
            // The callable is obtained inside a read transaction but called only after that
            // transaction closes.
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable; 
            try (Transaction t = transactionService.beginRead()) {
                // The recipe object is renamed before the graph is built from it, and the new name
                // stays on this object.
                recipe.name = "testRecipe";
                FlowGraph graph = new FlowGraph();
                FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, request.targetPartitionSpec);
            }
            
            subgraph = subgraphCallable.call_NT();
        }
        
        PythonRecipeMeta.PythonRecipeParams params = recipe.getParamsAs(PythonRecipeMeta.PythonRecipeParams.class);
        
        try (Transaction t = transactionService.beginRead()) {
            authCtx.failIfNoSafeCode("validate a Python recipe");
            // Perform a fast status computation to make sure we have a valid structure
            ret = fastStatusIgnorePartitions(authCtx);
            checkContainerConfiguration(authCtx, ret, params, null);
            // Fatal structural or container messages stop here, so the script is not compiled and
            // no variables are added.
            if (ret.topLevelMessages.anyFatal()) {
                return ret;
            }
            
            if (request != null) {
                RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariables(authCtx, recipe.projectKey, subgraph, null);
                ret.substitutionVariables = vres.substitutionVariables;
            }
        }
        
        CodeEnvSelection codeEnvSelection = params.getCodeEnvSelection();
        String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), codeEnvSelection);
        logger.info("Check script in code env : " + envName);
        // Compilation runs after the read transaction has closed; its errors go into the same
        // top-level messages as the earlier checks.
        checkPythonCompile(ret.topLevelMessages, payload, envName, recipe.getProjectKey());

        return ret;
    }

    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The fast status runs only the basic structure checks, ignores partitions, and declares
        // the single user-code Python engine.
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        ret.addSingleEngine("USER_CODE", "User code", "PYTHON", "Python", "Python (user code)");
        return ret;
    }
    private static Logger logger = Logger.getLogger("dip.python.recipe.status");
}
