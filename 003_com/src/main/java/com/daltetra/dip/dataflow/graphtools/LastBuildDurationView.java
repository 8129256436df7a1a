/*
 * Gives each recipe node of a project the duration of its last successful build, for a flow view.
 * computeState lists the recipes in a read transaction. After that transaction closes, it looks up
 * each recipe's last successful build through the navigator service. getFlowState rebuilds the
 * state on each call and keeps the earlier focus.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class LastBuildDurationView extends AbstractFlowTool.FlowView {
	@Autowired
	private NavigatorService navigatorService;

	private LastBuildDurationViewState state;

	public LastBuildDurationView(AuthCtx authCtx, String projectKey) {
		super(authCtx, projectKey);
	}

	@Override
	public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
		// Note: focus can be retrieved separately
		if (state != null) {
			// computeState replaces the state and empties its focus, so the previous focus is
			// saved and restored.
			Collection<String> currentFocus = state.focused;
			computeState();
			state.focused =  currentFocus;
		} else {
			computeState();
		}
		return state;
	}

	@Override
	public synchronized LastBuildDurationViewState computeState() throws Exception {
		state = new LastBuildDurationViewState();

		List<SerializedRecipe> recipes;
		try (Transaction tr = transactionService.beginRead()) {
			recipes = recipesDAO.listUnsafe(projectKey);
		}

		for (SerializedRecipe recipe : recipes) {
			FutureProgressState.checkInterrupt();
			String nodeId = GraphIds.forRecipe(recipe.name);
			ReadOnlyJobsInternalDB.ObjectBuild ob = navigatorService.getRecipeLastSuccessfulBuild(recipe);
			// Recipes with no successful build get no entry. The duration is end time minus start
			// time; for example, a start of 1000 and an end of 4500 store 3500.
			if (ob != null) {
				add(nodeId, ob.buildEndTime - ob.buildStartTime);
			}
		}
		return state;
	}

	@Override
	public synchronized void setFocus(Collection<String> focused) throws Exception {
		if (state == null) {
			computeState();
		}
		// Builds the state first if none exists. A null focus becomes an empty set; otherwise the
		// given collection is kept as it is.
		if (focused == null) {
			state.focused = new HashSet<String>();
		} else {
			state.focused = focused;
		}
	}

	private void add(String nodeId, Long lastBuildDuration) {
		state.valueByNode.put(nodeId, lastBuildDuration);
	}

	public class LastBuildDurationViewState implements AbstractFlowTool.FlowState {
		Map<String, Long> valueByNode = new HashMap<String, Long>();
		public Collection<String> focused = new HashSet<String>();
	}
	
}
