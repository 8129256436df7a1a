/*
 * Serves the public REST endpoints for the flow zones of one project: creating, listing, reading,
 * updating and deleting zones, listing and adding a zone's items, listing, adding and removing its
 * shared objects, and returning a zone's part of the flow graph. Each handler resolves the
 * caller's auth context from the request inside a read or write-for-API transaction, checks a
 * project-level privilege, then works through the zones DAO or the flow zones service. Handlers
 * that change zones also invalidate the flow graph cache, so later graph reads see the change. Two
 * nested classes serialize a zone graph with a per-node membership flag, and a third carries the
 * update payload.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/flow/zones")
public class PublicAPIFlowZonesController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;
	
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;
    
	@Autowired
    private FlowGraphService flowGraphService;
	
	@Autowired
	private ZonesDAO zonesDAO;
	
	@Autowired
	private FlowZonesService flowZonesService;
	
	@Autowired
	private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * Zone-specific form of the serialized flow graph: it overrides the node factory so that each
     * node it builds is a FlowZoneSerializedFlowGraphNode that records whether it belongs to the
     * given zone.
     */
    public static class SerializedFlowZoneGraph extends PublicAPIFlowController.SerializedFlowGraph<FlowZoneSerializedFlowGraphNode, FlowZone> {

        SerializedFlowZoneGraph() {}

        public SerializedFlowZoneGraph(FlowZone graph, String projectKey) {
            super(graph, projectKey);
        }

        @Override
        public FlowZoneSerializedFlowGraphNode get(GraphNode graphNode, String projectKey, PublicAPIFlowController.SerializedFlowGraphNodeType type, FlowZone flowZone) {
        	// The node's ref string is read as a smart name relative to projectKey and typed from
        	// the node type, so it can be compared with the SmartObjectRefs stored in the zone's
        	// items and shared lists.
        	SmartObjectRef ref = SmartObjectRef.fromSmartName(type.toTaggableType(), graphNode.getRef(projectKey));
        	// A node belongs when the zone lists it as an item. In the default zone it also
        	// belongs when it is not among that zone's shared objects. So in the default zone an
        	// unlisted, unshared dataset gives true, a shared-only one gives false, and in any
        	// other zone a shared-only object gives false.
        	boolean belongsToZone = flowZone.getZone().getItems().contains(ref) || (Zone.DEFAULT_ZONE_ID.equals(flowZone.getZone().getId()) && !flowZone.getZone().getShared().contains(ref));
        	return new FlowZoneSerializedFlowGraphNode(graphNode, projectKey, type, belongsToZone);
        }
    }
    
    public static class FlowZoneSerializedFlowGraphNode extends PublicAPIFlowController.SerializedFlowGraphNode {

        /**
         * Result of the membership rule computed in SerializedFlowZoneGraph.get; serialized
         * alongside the base node fields.
         */
        public boolean belongsToZone;
        
    	FlowZoneSerializedFlowGraphNode() {}
    	
        public FlowZoneSerializedFlowGraphNode(GraphNode internalNode, String contextProjectKey, PublicAPIFlowController.SerializedFlowGraphNodeType type, boolean belongsToZone) {
			super(internalNode, contextProjectKey, type);
			this.belongsToZone = belongsToZone;
		}
    }
    
    /**
     * PUT body for updateZone; besides name and color it inherits shortDesc, tags, description and
     * customFields, which updateZone copies onto the stored zone.
     */
    public class ZoneUpdate extends TaggableObjectsService.TaggableObjectMetadata {
    	@Nullable
    	String name;
    	@Nullable
    	String color;
    }
    
    @AuditedCall({"msgType", "flow-zone-create", "projectKey", "${projectKey}"})
    @RequestMapping(value="", method = RequestMethod.POST)
    @ResponseBody
    public Zone createZone(HttpServletRequest req, @PathVariable String projectKey, @RequestBody Zone data) throws DKUSecurityException, IOException {
    	// Validation runs before any transaction is opened, so a bad request touches nothing.
    	require(StringUtils.isNotBlank(data.getColor()), "Required field 'color' is missing.");
    	require(StringUtils.isNotBlank(data.getName()), "Required field 'name' is missing.");
    	// The parsed color is discarded; the call only parses the client's color string before the
    	// zone is stored.
    	Color.fromHTML(data.getColor());
    	// The client cannot choose the id or pre-fill membership: the id is cleared, both lists
    	// are emptied and the project key is forced to the path value.
    	data.setId(null);
    	data.getShared().clear();
    	data.getItems().clear();
    	data.setProjectKey(projectKey);
    	// The permission check runs inside the write transaction, after it begins and before the
    	// service call.
    	try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    		flowZonesService.create(projectKey, data, authCtx);
    		// The cache is invalidated before the commit, while the transaction is still open.
    		flowGraphService.invalidateCache(projectKey);
    		t.commit("Created zone");
    	}
		// The same object passed to create is returned, so whatever the service sets on it during
		// creation appears in the response.
		return data;
    }
	
	@AuditedCall({"msgType", "flow-zones-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="", method = RequestMethod.GET)
    @ResponseBody
    public Collection<Zone> retrieveZones(HttpServletRequest req, @PathVariable String projectKey) throws DKUSecurityException, IOException {
		try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
    		// The DAO collection is returned as is, without any per-zone filtering by this
    		// handler.
    		final Collection<Zone> zones = zonesDAO.listUnsafe(projectKey);
    		return zones;
		}
	}
	
	@AuditedCall({"msgType", "flow-zone-get", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}", method = RequestMethod.GET)
    @ResponseBody
    public Zone retrieveZone(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
		try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			return zonesDAO.getMandatory(projectKey, zoneId);
		}
	}
	
	@AuditedCall({"msgType", "flow-zone-update", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}", method = RequestMethod.PUT)
    @ResponseStatus(value = HttpStatus.OK)
    public void updateZone(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId, @RequestBody ZoneUpdate zoneUpdate) throws DKUSecurityException, IOException {
		
		// Although both fields are marked nullable, PUT requires both, so every update restates
		// name and color.
		require(StringUtils.isNotBlank(zoneUpdate.name), "Required field 'name' is missing.");
		require(StringUtils.isNotBlank(zoneUpdate.color), "Required field 'color' is missing.");
		
		Color.fromHTML(zoneUpdate.color);
		
    	try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    		final Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
    		// The metadata fields below replace the stored values wholesale: an absent tags or
    		// description in the body overwrites the stored one with whatever was deserialized.
    		// Items and shared lists are left untouched.
    		zone.setColor(zoneUpdate.color);
    		zone.setName(zoneUpdate.name);
    		zone.shortDesc = zoneUpdate.shortDesc;
    		zone.tags = zoneUpdate.tags;
    		zone.description = zoneUpdate.description;
    		zone.customFields = zoneUpdate.customFields;
    		flowZonesService.edit(projectKey, zone, authCtx);
    		flowGraphService.invalidateCache(projectKey);
    		// The commit message names the stored zone's id rather than the path value.
    		t.commitV("Zone:%s updated", zone.getId());
    	}
	}
	
	@AuditedCall({"msgType", "flow-zone-delete", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.OK)
    public void deleteZone(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
    	try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    		// Deletion goes through the service; the handler does not fetch the zone first.
    		flowZonesService.delete(projectKey, zoneId, authCtx);
    		t.commitV("Zone:%s deleted", zoneId);
    	}
    	// Here the cache is invalidated only after the transaction has closed, unlike create and
    	// update, which do it before committing.
    	flowGraphService.invalidateCache(projectKey);
    }
	
	@AuditedCall({"msgType", "flow-zone-items-list", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}/items", method = RequestMethod.GET)
    @ResponseBody
    public Collection<SmartObjectRef> retrieveZoneItems(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
		try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
			// Returns only the zone's explicit items; objects that fall into the default zone
			// without being listed are not included.
			return zone.getItems();
		}
	}
	
	@AuditedCall({"msgType", "flow-zone-item-add", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}/items", method = RequestMethod.POST)
    @ResponseBody
    public Zone addZoneItem(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId, @RequestBody SmartObjectRef data) throws DKUSecurityException, IOException {
		// The type check happens before the transaction, so an unsupported type never opens one.
		require(isValidType(data.objectType), "Required field 'objectType' is not a flow computable or a recipe.");
		// Builds the ref from the body's type, project and id, passing the path project as the
		// context project.
		SmartObjectRef item = SmartObjectRef.fromResolved(
				data.objectType, 
				data.projectKey, 
				data.objectId, 
				projectKey);
		
		Zone zone;
    	try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    		// Return value unused; the lookup is there for the zone check only.
    		zonesDAO.getMandatory(projectKey, zoneId); // Check zone exists
    		// The object is checked as a taggable ref in the path project's context, so adding an
    		// item that does not exist raises NotFoundException.
    		if (!taggableObjectsReadService.exists(item.toTaggableObjectRef(projectKey))) {
    			throw new NotFoundException(String.format("Item of type: %s with id: %s does not exist", item.objectType, item.getSmartName()));
    		}
			// Attaching can move other objects along with the item; the returned list holds those
			// impacted refs and is only counted below.
			List<TaggableObjectsService.TaggableObjectRef> impacts = flowZonesService.attachObjectToZoneWithImpacts(zoneId, projectKey, item, true);
			// The zone is read again after attaching, so the response includes the newly added
			// item.
			zone = zonesDAO.getMandatory(projectKey, zoneId);
			// The %d part is formatted first, leaving the two %s for commitV. With 2 impacts the
			// message reads "Item:X added to the zone:Z and 2 impacted items have been moved
			// also"; with none the suffix is empty.
			t.commitV("Item:%s added to the zone:%s" + (impacts.isEmpty() ? "" : String.format(" and %d impacted items have been moved also", impacts.size())), item.getSmartName(), zone.getId());
    	}
    	// The no-argument invalidation is called after the transaction closes.
    	flowGraphService.invalidateCache();
    	return zone;
    }
	
	@AuditedCall({"msgType", "flow-zone-shared-list", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}/shared", method = RequestMethod.GET)
    @ResponseBody
    public Collection<SmartObjectRef> retrieveZoneShared(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
		try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
			return zone.getShared();
		}
	}
	
	@AuditedCall({"msgType", "flow-zone-shared-add", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}/shared", method = RequestMethod.POST)
    @ResponseBody
    public Zone addZoneShared(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId, @RequestBody SmartObjectRef data) throws DKUSecurityException, IOException {
		// Same type rule as addZoneItem.
		require(isValidType(data.objectType), "Required field 'objectType' is not a flow computable or a recipe.");
		SmartObjectRef item = SmartObjectRef.fromResolved(
				data.objectType, 
				data.projectKey, 
				data.objectId, 
				projectKey);
		
		Zone zone;
    	// Unlike addZoneItem, no zone lookup precedes the service call here; the zone is only
    	// fetched after sharing.
    	try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    		if (!taggableObjectsReadService.exists(item.toTaggableObjectRef(projectKey))) {
    			throw new NotFoundException(String.format("Item of type:%s with id:%s does not exist", item.objectType , item.getSmartName()));
    		}
			flowZonesService.shareObjectToZone(zoneId, projectKey, item);
			// The project cache is invalidated inside the transaction, and the no-argument
			// invalidation follows after it closes.
			flowGraphService.invalidateCache(projectKey);
			zone = zonesDAO.getMandatory(projectKey, zoneId);
			t.commitV("Item:%s shared to the zone:%s", item.getSmartName(), zone.getId());
    	}
    	flowGraphService.invalidateCache();
    	return zone;
    }
	
    @AuditedCall({"msgType", "flow-zone-shared-delete", "projectKey", "${projectKey}","zoneId", "${zoneId}","type", "${type}","smartId", "${smartId}"})
    @RequestMapping(value="/{zoneId}/shared/{objectType}/{smartId:.+}", method=RequestMethod.DELETE)
    @ResponseBody
    public Zone deleteZoneShared(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId,
                                 @PathVariable String objectType, @PathVariable String smartId) throws DKUSecurityException, IOException {
		// The path type is upper-cased to the enum name, so "dataset" maps to DATASET; enum
		// valueOf throws IllegalArgumentException for an unknown type.
		SmartObjectRef smartRefCandidate = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.valueOf(objectType.toUpperCase()), smartId);
		// The parsed smart name is resolved again against the path project, so an unqualified id
		// and a qualified one for the same project give the same ref.
		SmartObjectRef ref = SmartObjectRef.fromResolved(smartRefCandidate.objectType, smartRefCandidate.projectKey, smartRefCandidate.objectId, projectKey);
    	Zone zone;
    	try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    		// Unlike the add handlers, no existence check is made on the object before unsharing.
    		flowZonesService.unshareObjectFromZone(projectKey, zoneId, ref);
    		flowGraphService.invalidateCache(projectKey);
    		zone = zonesDAO.getMandatory(projectKey, zoneId);
    		// The commit message uses the raw objectType from the path, not the enum name.
    		t.commitV("Removed shared:%s of type:%s from zone:%s", ref.getSmartName(), objectType, zoneId);
    	}
    	flowGraphService.invalidateCache();
    	return zone;    
    }
	
	@AuditedCall({"msgType", "flow-zone-graph-get", "projectKey", "${projectKey}", "zoneId", "${zoneId}"})
    @RequestMapping(value="/{zoneId}/graph", method = RequestMethod.GET)
    @ResponseBody
    public SerializedFlowZoneGraph getZoneGraph(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
		ProjectFlowGraph graph;
		// Only the graph fetch happens inside the read transaction; serialization runs after it
		// closes.
		try (com.daltetra.dip.transactions.ifaces.Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
	        // This read endpoint requires WRITE_CONF, not READ_CONF as the other GET handlers do.
	        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
	        graph = flowGraphService.getProjectGraph(projectKey, true);
		}
		// The per-node membership flags are computed here, during serialization, from the zone's
		// current items and shared lists.
		return new SerializedFlowZoneGraph(graph.getFlowZone(zoneId), projectKey);
	}
    
    /*
     * Only flow computables and recipes can be placed in a zone.
     */
    private boolean isValidType(ITaggingService.TaggableType type) {
    	// Accepts a type if FCType counts it as a flow computable, or if it is exactly RECIPE; any
    	// other taggable type is rejected.
    	return FlowComputable.FCType.isFlowComputable(type) ||
    			ITaggingService.TaggableType.RECIPE.equals(type);
    }
	
	private static DKULogger logger = DKULogger.getLogger("dku.api.projects.flow.zones");
}
