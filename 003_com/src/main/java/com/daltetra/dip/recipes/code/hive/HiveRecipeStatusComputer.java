/*
 * Computes a Hive recipe's validation status in one of two modes. When the request data parses to
 * null, it returns a quick structural status inside a read transaction. Otherwise it builds a
 * runnable subgraph for the requested partition spec and then drives HiveRecipeTester through its
 * start, check and finish steps. Read transactions wrap only the steps that read stored state. The
 * subgraph computation and the `_NT` steps run with no transaction open.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring injects the two fields into each instance, and they are used only on the full status
 * path.
 */
public class HiveRecipeStatusComputer extends RecipeStatusComputer {
	
	@Autowired private TransactionService transactionService;
	@Autowired private GenericRecipesValidationService validationService;

	public HiveRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
	}
	
	@Override
	public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
		// A null parse result means no partition spec was given, so the quick path is taken.
		CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);
		if (request == null) {
			try(Transaction t = transactionService.beginRead()) {
				return fastStatusIgnorePartitions(authCtx);
			}
		} else {
			HiveRecipeTester tester = new HiveRecipeTester();
			HiveRecipeTester.HiveCheckContext ctx = null;
			SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
			{
				try(Transaction t = transactionService.beginRead()) {
					FlowGraph graph = new FlowGraph();
					FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
					// Only the callable is built inside the read transaction. It is invoked after
					// the transaction closes.
					subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, request.targetPartitionSpec);
				}
			}
			// Computed outside of the read transaction
			RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();
			{
				try(Transaction t = transactionService.beginRead()) {
					ctx = tester.startCheckHive(
							authCtx, 
							recipe, (HiveRecipeMeta.HiveRecipeParams)recipe.params, false, 
							payload,
							subgraph
					);
				}
			}
			// The engine is added before the fatal check, so an early return still reports Hive as
			// the engine.
			ctx.status.addSingleEngine("HIVE", "Hive", null, null, "Hive");
			// The method stops here when the start step recorded a fatal message. After a failed
			// consistency check the context has no preprocessor or cluster settings, which the
			// later steps need.
			if (ctx.status.gatherAllMessages().anyFatal()) {
				return ctx.status;
			}
			// The check step must run first because it fills `rawHiveResponse`, which the finish
			// step reads. Both steps run outside any transaction.
			tester.doCheckHive_NT(ctx);
			tester.finishCheckHive_NT(ctx);
			return ctx.status;
		}
	}

	@Override
	public HiveRecipeTester.HiveRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
		HiveRecipeTester.HiveRecipeStatus ret = new HiveRecipeTester.HiveRecipeStatus();
		performBasicStructureChecks(ret, authCtx);
		ret.addSingleEngine("HIVE", "Hive", null, null, "Hive");
		return ret;
	}
}
