/*
 * Marks the project's flow items that the current user watches or stars, for a flow view.
 * getWatchedItems fetches the user's interests, filtered to this project, and keeps only the flow
 * items that are watched or starred. computeState turns each kept reference into a graph node id.
 * getFlowState rebuilds the state on each call while carrying over the earlier focus.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class InterestsView extends AbstractFlowTool.FlowView {
	@Autowired
	private InterestsService interestsService;

	private InterestsViewState state;

	public InterestsView(AuthCtx authCtx, String projectKey) {
		super(authCtx, projectKey);
	}

	@Override
	public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
		// Note: focus can be retrieved separately
		if (state != null) {
			// The new state from computeState starts with an empty focus, so the old focus is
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
	public synchronized InterestsViewState computeState() throws Exception {
		state = new InterestsViewState();
		Map<TaggableObjectsService.TaggableObjectRef, WatchStarDesc> watched = getWatchedItems();
		for (Map.Entry<TaggableObjectsService.TaggableObjectRef, WatchStarDesc> e : watched.entrySet()) {
			FutureProgressState.checkInterrupt();
			TaggableObjectsService.TaggableObjectRef ref = e.getKey();
			String nodeId = GraphIds.forRef(ref);
			state.valueByNode.put(nodeId, e.getValue());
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
	 * Fetches the interests in one call, with 10000 as the paging size. An entry is kept only if
	 * it is watched or starred and its type is a non-null flow item. For example, an item that is
	 * starred but not watched gives w=false, s=true and is kept; an item that is neither is
	 * dropped.
	 */
	private Map<TaggableObjectsService.TaggableObjectRef, WatchStarDesc> getWatchedItems() {
		Map<TaggableObjectsService.TaggableObjectRef, WatchStarDesc> items = new HashMap<>();
		TaggableObjectsService.TaggableObjectFilter filter = new TaggableObjectsService.TaggableObjectFilter();
		filter.projectKey = projectKey;

		InterestsService.InterestsResponse interests = interestsService.getUserInterests_NT(authCtx.getAssociatedDSSUser(), 0, filter, 10000/* no big paging */, false);
		for(InterestsInternalDB.TaggableObjectRefWithInterest interest : interests.interests) {
			WatchStarDesc ws = new WatchStarDesc();
			ws.w = interest.watching.enabled();
			ws.s = interest.starred;
			if((ws.w || ws.s) && interest.objectType != null && interest.objectType.isFlowItem()) {
				// The reference is built with this view's project key, not with one read from the
				// interest.
				TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(projectKey, interest.objectType, interest.objectId);
				items.put(ref, ws);
			}
		}
		return items;
	}

	/**
	 * Holds two flags per node: w is true when the watching setting is enabled, and s copies the
	 * starred flag.
	 */
	public class WatchStarDesc {
		boolean w;
		boolean s;
	}

	public class InterestsViewState implements AbstractFlowTool.FlowState {
		Map<String, WatchStarDesc> valueByNode = new HashMap<String, WatchStarDesc>();
		public Collection<String> focused = new HashSet<String>();
	}

	static DKULogger logger = DKULogger.getLogger("dku.flow.tools.interests");
}
