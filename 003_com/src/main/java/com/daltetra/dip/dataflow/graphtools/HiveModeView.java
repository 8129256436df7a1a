/*
 * Labels each recipe node of a project with the Hive execution engine it runs with, for a flow
 * view. computeState lists the recipes inside one read transaction and hands each one to the
 * private add. That method stores a mode string through the inherited String overload of add, and
 * a recipe that does not run on Hive gets no entry.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.Collection;
import java.util.HashSet;

public class HiveModeView extends SimpleFlowView {
	public HiveModeView(AuthCtx authCtx, String projectKey) {
		super(authCtx, projectKey);
	}

	@Override
	public synchronized SimpleFlowViewState computeState() throws Exception {
		state = new SimpleFlowViewState();

		try (Transaction tr = transactionService.beginRead()) {
			Collection<SerializedRecipe> recipes = recipesDAO.listUnsafe(projectKey);

			for (SerializedRecipe sr : recipes) {
				FutureProgressState.checkInterrupt();
				String nodeId = GraphIds.forRecipe(sr.name);
				add(nodeId, sr);
			}
		}

		return state;
	}

	@Override
	public synchronized void setFocus(Collection<String> focused) throws Exception {
		if (state == null) {
			computeState();
		}
		if (focused == null) {
			state.focused = new HashSet<String>();
		} else {
			state.focused = focused;
		}
	}

	/**
	 * Hive recipes take the engine straight from their params. Any other recipe counts only if its
	 * fast status, which ignores partitions, selects an engine of type HIVE. A missing payload,
	 * status computer or status ends the method with nothing stored.
	 */
	private void add(String nodeId, SerializedRecipe sr) {
		try {
			if (HiveRecipeMeta.META.getType().equals(sr.getType())) {
				HiveRecipeMeta.HiveRecipeParams params = sr.getParamsAs(HiveRecipeMeta.HiveRecipeParams.class);
				String mode = params.executionEngine.toString();
				add(nodeId, mode);
				return;
			}

			RecipeMeta meta = RecipeRegistry.getMeta(sr);
			String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
			if (payload == null) return;
			RecipeStatusComputer cs = meta.buildStatusComputer(sr, payload);
			if (cs == null) return;
			RecipeStatus status = cs.fastStatusIgnorePartitions(authCtx);
			if (status == null) return;

			RecipeEngineStatus engineStatus = status.selectedEngine;
			if (engineStatus == null || !"HIVE".equals(engineStatus.type)) {
				return;
			}
			String mode = meta.getHiveEngine(sr, payload).toString();
			add(nodeId, mode);
		} catch (Exception e) {
			logger.info("Failed to get recipe settings", e);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.hive");
}
