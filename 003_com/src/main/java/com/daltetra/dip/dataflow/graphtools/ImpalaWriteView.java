/*
 * Labels each recipe node of a project with how it writes through Impala, either "Stream" or
 * "Impala write", for a flow view. computeState lists the recipes inside one read transaction and
 * hands each one to the private add. That method stores the label through the inherited String
 * overload of add, and a recipe that does not use Impala gets no entry.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.Collection;
import java.util.HashSet;

public class ImpalaWriteView extends SimpleFlowView {
	public ImpalaWriteView(AuthCtx authCtx, String projectKey) {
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
	 * Impala recipes read runInStreamMode from their params: true gives "Stream" and false gives
	 * "Impala write". Any other recipe counts only when its fast status, which ignores partitions,
	 * selects an IMPALA engine. The payload is then parsed as visual SQL params, and
	 * forceStreamMode picks between the same two labels.
	 */
	private void add(String nodeId, SerializedRecipe sr) {
		try {
			if (ImpalaRecipeMeta.META.getType().equals(sr.getType())) {
				ImpalaRecipeMeta.ImpalaRecipeParams params = sr.getParamsAs(ImpalaRecipeMeta.ImpalaRecipeParams.class);
				String mode = params.runInStreamMode ? "Stream" : "Impala write";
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
			if (engineStatus == null || !"IMPALA".equals(engineStatus.type)) {
				return;
			}

			VisualSQLRecipePayloadParams payloadParams = JSON.parse(payload, VisualSQLRecipePayloadParams.class);
			// If the parsed payload, its engineParams or its impala settings are missing, the
			// recipe gets no entry.
			if (payloadParams == null || payloadParams.engineParams == null || payloadParams.engineParams.impala == null) return;

			String mode = payloadParams.engineParams.impala.forceStreamMode ? "Stream" : "Impala write";
			add(nodeId, mode);
		} catch (Exception e) {
			logger.info("Failed to get recipe settings", e);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.impala");
}
