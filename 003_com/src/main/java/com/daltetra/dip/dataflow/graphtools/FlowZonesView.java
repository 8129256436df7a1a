/*
 * Maps each node of a project's flow to its zone for a flow view. computeState opens a read
 * transaction and fills a new state through getZoneNodeMap, which keys the zones themselves, the
 * taggable flow items and the exposed objects by graph node id. getFlowState rebuilds the state on
 * every call but keeps the earlier focus, while setFocus builds a state only when none exists.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class FlowZonesView extends AbstractFlowTool.FlowView {
	@Autowired
	private FlowZonesService flowZonesService;
	@Autowired
	private TaggableObjectsReadService taggableObjectsReadService;
	@Autowired
	private ZonesDAO zonesDAO;
	@Autowired
	private ProjectsService projectsService;

	/**
	 * Replaced with a new object by each computeState call; getZoneNodeMap writes into its
	 * zonesMap, so the state must exist before that method runs.
	 */
	private FlowZonesViewState state;

	public FlowZonesView(AuthCtx authCtx, String projectKey) {
		super(authCtx, projectKey);
	}

	@Override
	public AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
		// Note: focus can be retrieved separately
		if (state != null) {
			// computeState swaps in a new state whose focus is empty, so the old focus is saved
			// and put back; for example, a focus of {"a"} set earlier survives a refresh.
			Collection<String> currentFocus = state.focused;
			computeState();
			state.focused =  currentFocus;
		} else {
			computeState();
		}
		return state;
	}

	@Override
	public void setFocus(Collection<String> focusedItems) throws Exception {
		if (state == null) {
			computeState();
		}
		// A null argument clears the focus to an empty set; otherwise the collection passed in is
		// kept itself, not copied.
		if (focusedItems == null) {
			state.focused = new HashSet<String>();
		} else {
			state.focused = focusedItems;
		}
	}

	@Override
	public AbstractFlowTool.FlowState computeState() throws Exception {
		state = new FlowZonesViewState();

		try (Transaction t = transactionService.beginRead()) {
			state.valueByNode = getZoneNodeMap(projectKey);
		}

		return state;
	}

	public class FlowZonesViewState implements AbstractFlowTool.FlowState {
		Map<String, Zone> valueByNode = new HashMap<String, Zone>();
		Map<String, Zone> zonesMap = new HashMap<String, Zone>();
		public Collection<String> focused = new HashSet<String>();
	}

	/**
	 * An empty zone list returns an empty map at once, so no item gets an entry. Zone ids from
	 * retrieveZone are looked up in state.zonesMap, so an id that is not among the listed zones
	 * maps the node to null.
	 */
	public Map<String, Zone> getZoneNodeMap(String projectKey) throws Exception {
		Map<String, Zone> nodeMap = new HashMap<>();

		List<Zone> zoneList = zonesDAO.list(projectKey);

		if (zoneList.isEmpty()) return nodeMap;

		/* Push the zones in the map first */
		for (Zone zone : zoneList) {
			FutureProgressState.checkInterrupt();
			state.zonesMap.put(zone.getId(), zone);
			// Zone nodes use the id prefixed with "zone_"; for example, zone id abc becomes node
			// zone_abc.
			nodeMap.put("zone_" + zone.getId(), zone);
		}

		/* Get zone of all taggable objects */
		for(ITaggingService.TaggableType type : ITaggingService.TaggableType.values()) {
			FutureProgressState.checkInterrupt();
			if (!type.isFlowItem()) continue;
			for(TaggableObjectsService.TaggableObject to : taggableObjectsReadService.listUnsafe(projectKey, type)) {
				nodeMap.put(GraphIds.forRef(to.getRef()), state.zonesMap.get(flowZonesService.retrieveZone(projectKey, to)));
			}
		}

		/* Get zone of all exposed objects */
		for (ProjectsService.AnyLocWithType loc : projectsService.getAllExposedObjects(projectKey)) {
			FutureProgressState.checkInterrupt();
			if (loc.type == null || !loc.type.isFlowItem()) continue;
			// Exposed objects are read from their own project, but their zone is resolved against
			// this project's key; an object that cannot be found is skipped.
			TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), loc.type, loc.getId());
			if (to != null) {
				nodeMap.put(GraphIds.forRef(to.getRef()), state.zonesMap.get(flowZonesService.retrieveZone(projectKey, to)));
			}
		}		
		
		return nodeMap;
	}

}
