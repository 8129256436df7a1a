/*
 * Builds the status report for a PySpark recipe. An optional subgraph is computed from a
 * validation callable that runs outside a read transaction. The fast status and variable
 * substitutions are then built inside a second read transaction. After that transaction closes,
 * the code env is chosen from the recipe's params and the payload is compile-checked in it, with
 * messages added to the same status. The compile check runs whether or not a request was given.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.AbstractCodeBasedRecipeStatusComputer;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.python.PythonRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PySparkRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {

    /**
     * Both services are field-injected, and transactionService is used on every call.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GenericRecipesValidationService validationService;

    public PySparkRecipeStatusComputer(SerializedRecipe recipe,String payload) {
        super(recipe,payload);
    }
    
    /**
     * With a null request, no subgraph or substitutions are produced, but the code env selection
     * and compile check still run.
     */
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        // Assigned inside the second transaction before any use. If that block throws, the
        // exception propagates, so the compile step below never sees null.
        CodeBasedRecipeStatus ret = null;
        RecipeRunnableSubgraph subgraph = null;
        if (request != null) {
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try (Transaction transaction = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                FlowRecipe fr = graph.buildSingleRecipe(recipe);
                // The callable is kept outside the try block so it can be invoked after this read
                // transaction is closed.
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, fr, request.targetPartitionSpec);
            }
            // runs outside of the read transaction
            subgraph = subgraphCallable.call_NT();
        }
        try (Transaction transaction = transactionService.beginRead()) {
            ret = fastStatusIgnorePartitions(authCtx);
            if (request != null) {
                addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
            }
        }

        // This step runs after the second transaction has closed, so code env selection and
        // compilation happen outside any read transaction.
        CodeEnvSelection codeEnvSelection = recipe.getParamsAs(PySparkRecipeMeta.PySparkRecipeParams.class).getCodeEnvSelection();
        CodeEnvSelector envSelector = new CodeEnvSelector();
        String envName = envSelector.selectForPythonRecipe(recipe.getProjectKey(), codeEnvSelection);
        logger.info("Check script in code env : " + envName);
        // Compile results go into topLevelMessages of the status returned below, and they use the
        // stored payload rather than anything from requestData.
        PythonRecipeStatusComputer.checkPythonCompile(ret.topLevelMessages, payload, envName, recipe.getProjectKey());

        return ret;
    }
    
    /**
     * Runs the inherited structure checks on a new status, then declares a single Spark engine
     * with the PySpark type.
     */
    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        ret.addSingleEngine("SPARK", "Spark", "PY_SPARK", "PySpark", "Spark");

        return ret;
    }

    /**
     * A static logger shared by all instances, used to record which code env the script is checked
     * in.
     */
    private static Logger logger = Logger.getLogger("dip.pyspark.recipe.status");
}
