/*
 * Computes validation status for a Spark-Scala recipe. getFullStatus_NT parses the request; when
 * one is present, it first builds the validation subgraph inside a read transaction. It then runs
 * the basic structure checks and variable substitution in a second read transaction, and finally
 * merges in the Scala syntax check result. fastStatusIgnorePartitions does only the structure
 * checks and declares Spark as the single engine.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.AbstractCodeBasedRecipeStatusComputer;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkScalaRecipeStatusComputer extends AbstractCodeBasedRecipeStatusComputer {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ScalaService scalaService;


    @Autowired
    private GenericRecipesValidationService validationService;
    
	public SparkScalaRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
	}

	@Override
	public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String computeRequest) throws Exception {
		CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(computeRequest, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);

		CodeBasedRecipeStatus ret = null;
		RecipeRunnableSubgraph subgraph = null;
		// A null request skips the subgraph, the variable substitution and the syntax check, so
		// only the fast structure status is returned.
		if (request != null) {
			SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
			try(Transaction t = transactionService.beginRead()) {
				FlowGraph graph = new FlowGraph();
				FlowRecipe fr = graph.buildSingleRecipe(recipe);
				subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, fr, request.targetPartitionSpec);
			}
			// Run outside of the read transaction
			subgraph = subgraphCallable.call_NT();
		}
		
		try (Transaction t = transactionService.beginRead()) {
			// The permission check runs before any structure check, so a refused caller gets an
			// exception instead of a status.
			authCtx.failIfNoSafeCode("validate a Spark-Scala recipe");
			ret = fastStatusIgnorePartitions(authCtx);
			if (ret.topLevelMessages.anyFatal()) {
				return ret; // no point continuing
			}

			// Substitution needs the subgraph, which only exists when a request was parsed.
			if (request != null) {
				addVariablesSubstitutionWithoutCheck(authCtx, ret, subgraph);
			}
		}

		// The syntax check runs outside any transaction. It is reached only when the structure
		// checks found nothing fatal, and its messages are merged into the same top-level
		// messages.
		if (request != null) {
			ScalaService.ScalaRecipeValidationResult res = scalaService.checkSyntax(
					authCtx, payload, recipe, request.targetPartitionSpec
			);
			ret.topLevelMessages.mergeFrom(res.genericCheckResult);
		}
		return ret;
	}

    @Override
    public CodeBasedRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
		CodeBasedRecipeStatus ret = new CodeBasedRecipeStatus();

		performBasicStructureChecks(ret, authCtx);

        // Spark is registered as the one engine this recipe can use.
        ret.addSingleEngine("SPARK", "Spark", "SPARK_SCALA", "Spark Scala", "Spark");
		return ret;
	}
}
