/*
 * Computes the validation status of a streaming Spark Scala recipe. When the request data parses
 * to a request, a runnable subgraph is prepared inside a read transaction and then computed after
 * that transaction closes. A second read transaction checks the safe-code permission, runs the
 * quick structural checks (stopping there if any message is fatal) and adds variable substitution.
 * The Scala streaming syntax check runs last, outside any transaction, and its messages are merged
 * into the same status. Without a request, only the quick status is returned.
 */
package com.daltetra.dip.recipes.streaming.scala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.AbstractCodeBasedRecipeStatusComputer;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.scala.ScalaService;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class StreamingSparkScalaRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ScalaService scalaService;

    @Autowired
    private GenericRecipesValidationService validationService;

    public StreamingSparkScalaRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * The order matters: the subgraph is built before the permission check, and the fatal-message
     * early return skips both variable substitution and the Spark syntax check.
     */
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = (CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest) JSON.parse(requestData,
                CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
        CodeBasedRecipeStatus ret = null;
        RecipeRunnableSubgraph subgraph = null;
        if (request != null) {
            final SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            // The graph contains only this recipe, built from the serialized recipe held by the
            // computer.
            try (Transaction t = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                FlowRecipe fr = graph.buildSingleRecipe(recipe);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, fr, request.targetPartitionSpec);
            }
            // Computed outside of the read transaction
            subgraph = subgraphCallable.call_NT();
        }

        try (Transaction t = transactionService.beginRead()) {
            // Throws before any status is built if the user may not run code.
            authCtx.failIfNoSafeCode("validate a Spark-Scala recipe");
            ret = fastStatusIgnorePartitions(authCtx);
            if (ret.topLevelMessages.anyFatal()) {
                // No need to spawn spark validation if it is already broken
                return ret;
            }
            if (request != null) {
                // subgraph is set only when a request was present, which is the same condition
                // tested here.
                addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
            }
        }
        if (request != null) {
            // Runs after the read transaction has closed, checking the payload against the
            // requested partition spec; its generic results are merged into the top-level
            // messages.
            ScalaService.ScalaRecipeValidationResult res = scalaService.checkSyntaxStreaming(authCtx, payload, recipe, request.targetPartitionSpec);
            ret.topLevelMessages.mergeFrom(res.genericCheckResult);
        }

        return ret;
    }

    /**
     * Runs only basic structure checks, with nothing that depends on partitions, then declares
     * SPARK as the single available engine.
     */
    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();
        performBasicStructureChecks(ret, authCtx);

        ret.addSingleEngine("SPARK", "Spark", "SPARK_SCALA", "Spark Scala", "Spark");
        return ret;
    }
}
