/*
 * Manages flow zones for a project: moving flow objects into and out of zones, sharing them,
 * finding an object's zone, and creating, editing and deleting zones. Zone membership is read from
 * the project flow graph, then the stored Zone is reloaded from ZonesDAO, changed and saved, and
 * the changing methods first assert an attached read-write transaction. Moving an object can carry
 * its graph neighbours along, and callers may ask for the graph cache to be invalidated
 * afterwards. The "default" zone is implicit: objects in no zone report it, it is created before
 * the first other zone and deleted when it is the only zone left. Create, edit and delete publish
 * change events after the transaction.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskInput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowZonesService {

    /**
     * Id of the implicit zone. Attaching to it only removes the object from its previous zone,
     * because no item is ever added to it.
     */
    private static final String DEFAULT_ZONE_NAME = "default";
    /**
     * Size given to a new zone only when manual zone positioning places it.
     */
    private static final double DEFAULT_ZONE_WIDTH = 428.0;
    private static final double DEFAULT_ZONE_HEIGHT = 428.0;

    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private ProjectsService projectsService;

    // object given in context of the project
    public void attachObjectToZone(String zoneId, String projectKey, TaggableObject newObj) throws IOException {
        // Delegates with invalidateCache false, so the cached graph can still show the old zone
        // after this call.
        attachObjectToZone(zoneId, projectKey, newObj.getRef(), false);
    }

    public void attachObjectToZone(String zoneId, String projectKey, TaggableObject newObj, boolean invalidateCache) throws IOException {
        attachObjectToZone(zoneId, projectKey, newObj.getRef(), invalidateCache);
    }

    public void attachObjectToZone(String zoneId, String projectKey, TaggableObjectRef newObjRef, boolean invalidateCache) throws IOException {
        // object given fully qualified
        SmartObjectRef smRef = SmartObjectRef.fromResolved(newObjRef.type, newObjRef.projectKey, newObjRef.id, projectKey);
        // The ref's own project is resolved against the context project before delegating, so
        // objects from other projects keep their origin.
        attachObjectToZone(zoneId, projectKey, smRef, invalidateCache);
    }

    // object given in context of the project
    public void attachObjectToZone(String zoneId, String projectKey, SmartObjectRef newObjRef, boolean invalidateCache) throws IOException {
        // A blank zone id changes nothing, and returns before the transaction check.
        if (StringUtils.isBlank(zoneId)) {
            // Nothing to do here
            return;
        }
        TransactionContext.assertAttachedRWTransaction();
        // When no graph is returned, nothing is changed and the cache is not invalidated.
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
        if (projectGraph != null) {
            // If it's already part of a fzone, remove it from it
            Zone newObjZone = projectGraph.getZone(newObjRef);
            if (newObjZone != null) {
                // The graph's zone is used only for its id. The stored zone is reloaded so the
                // removal is applied to the persisted copy.
                Zone zone = zonesDAO.getMandatory(projectKey, newObjZone.getId());
                zone.removeItem(newObjRef);
                zonesDAO.save(projectKey, zone);
            }

            // Attach the object to the new fzone
            Zone zoneFound = projectGraph.getZone(zoneId);
            // Targeting the default zone, or a zone id the graph does not know, leaves the object
            // detached, which reads back as "default" through retrieveZone.
            if (zoneFound != null && !DEFAULT_ZONE_NAME.equals(zoneId)) {
                Zone zone = zonesDAO.getMandatory(projectKey, zoneFound.getId());
                zone.addItem(newObjRef);
                zonesDAO.save(projectKey, zone);
            }

            // The graph used above still reflects the state before this move. Invalidating lets
            // later reads see it.
            if (invalidateCache) {
                flowGraphService.invalidateCache(projectKey);
            }
        }
    }

    /**
     * Moves the object, then moves each node returned by computeMovingImpacts to the same zone. It
     * returns the refs of those extra nodes, not of the object itself. The impacts are computed
     * after the first move, from getProjectGraph(projectKey, true).
     */
    public List<TaggableObjectRef> attachObjectToZoneWithImpacts(String zoneId, String projectKey, SmartObjectRef newObjRef, boolean invalidateCache) throws IOException {
        attachObjectToZone(zoneId, projectKey, newObjRef, invalidateCache);
        List<GraphNode> impacts = computeMovingImpacts(projectKey, newObjRef);
        List<TaggableObjectRef> refs = new ArrayList<>(impacts.size());
        for (GraphNode node : impacts) {
            if (node instanceof FlowRecipe) {
                SerializedRecipe model = ((FlowRecipe) node).getModel();
                // Recipes go through the overload that does not invalidate the cache.
                attachObjectToZone(zoneId, projectKey, model);
                refs.add(model.getRef());
            } else if (node instanceof FlowComputable) {
                // The full id is split into project key and id so a computable from another
                // project keeps its own project in the ref.
                AnyLoc anyLoc = AnyLoc.resolveFull(node.getFullId());
                TaggableObjectRef ref = new TaggableObjectRef(anyLoc.getProjectKey(), ((FlowComputable) node).getType().toTaggableType(), anyLoc.getId());
                // Computables invalidate the cache on every move.
                attachObjectToZone(zoneId, projectKey, ref, true);
                refs.add(ref);
            }
        }
        return refs;
    }

    /**
     * Returns the successors of a runnable node, skipping realNode by full id. Non-runnable nodes
     * give an empty list. For example, for the recipe that produces a dataset being moved, this
     * returns that recipe's other outputs but not the dataset.
     */
    private List<GraphNode> addSuccessors(GraphNode node, GraphNode realNode) {
        if (!(node instanceof FlowRunnable)) {
            return Collections.emptyList();
        }
        List<GraphNode> computedImpact = new ArrayList<>();
        for (GraphNode successor : node.getSuccessors()) {
            if (realNode != null && Objects.equals(successor.getFullId(), realNode.getFullId())) {
                continue;
            }
            computedImpact.add(successor);
        }
        return computedImpact;
    }

    /**
     * Recipes are looked up by id in the project, and other types by their full id in the context
     * project. For a non-runnable node such as a dataset, the result holds each predecessor plus
     * that predecessor's other successors. It then adds the node's own successors, which is
     * non-empty only for a runnable node.
     */
    private List<GraphNode> computeMovingImpacts(String projectKey, SmartObjectRef ref) throws IOException {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraph(projectKey, true);
        GraphNode node = ref.objectType == TaggableType.RECIPE ? projectGraph.getRecipe(projectKey, ref.objectId) : projectGraph.getComputable(ref.getFullId(projectKey));
        List<GraphNode> computedImpact = new ArrayList<>();
        // An object missing from the graph moves nothing else.
        if (node == null) {
            return computedImpact;
        }
        for (GraphNode predecessor : node.getPredecessors()) {
            // The check is on node, not predecessor, so moving a runnable never pulls in its
            // inputs.
            if (predecessor != null && !(node instanceof FlowRunnable)) {
                computedImpact.add(predecessor);
                computedImpact.addAll(addSuccessors(predecessor, node));
            }
        }
        // When moving a recipe, all its outputs are moved together
        computedImpact.addAll(addSuccessors(node, null));
        return computedImpact;
    }

    /**
     * Adds the object to the zone's shared list, which listContains checks alongside the items.
     * The zone must exist, and a blank id does nothing.
     */
    public void shareObjectToZone(String zoneId, String projectKey, SmartObjectRef sharingItem) throws IOException {
        if (StringUtils.isBlank(zoneId)) {
            // Nothing to do here
            return;
        }
        TransactionContext.assertAttachedRWTransaction();
        Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
        zone.addZoneShared(sharingItem);
        zonesDAO.save(projectKey, zone);
    }

    /**
     * Removes the object from whichever zone the graph places it in. An object in no zone, or a
     * missing graph, leaves everything unchanged. The zone is saved under its own project key.
     */
    public void detachObjectFromZone(final String contextProjectKey, SmartObjectRef to) throws IOException {
        TransactionContext.assertAttachedRWTransaction();
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphUnsafe(contextProjectKey);
        if (projectGraph != null) {
            Zone zoneFound = projectGraph.getZone(to);
            if (zoneFound != null) {
                Zone zone = zonesDAO.getMandatory(contextProjectKey, zoneFound.getId());
                zone.removeItem(to);
                zonesDAO.save(zone.getProjectKey(), zone);
            }
        }
    }

    /**
     * Both detaches the object and removes it from every shared list, with the ref resolved in the
     * context project.
     */
    public void cleanupObjectFromZones(String projectKey, TaggableObject to) throws IOException {
        SmartObjectRef smRef = toSmartObjectRef(projectKey, to);
        detachObjectFromZone(projectKey, smRef);
        unshareObjectFromZones(projectKey, smRef);
    }

    private SmartObjectRef toSmartObjectRef(String contextProject, TaggableObject to) {
        return SmartObjectRef.fromResolved(to.getTaggableType(), to.getProjectKey(), to.getId(), contextProject);
    }

    /**
     * Zones with no shared entries are skipped. Every other zone is saved, even if the ref was not
     * among its shared entries.
     */
    public void unshareObjectFromZones(final String contextProjectKey, SmartObjectRef smRef) throws IOException {
        TransactionContext.assertAttachedRWTransaction();
        List<Zone> zones = zonesDAO.list(contextProjectKey);
        for (Zone zone : zones) {
            if (zone.getShared().isEmpty()) {
                continue;
            }
            zone.removeZoneShared(smRef);
            zonesDAO.save(contextProjectKey, zone);
        }
    }

    /**
     * Same removal for one zone, which must exist. A zone with nothing shared is not saved.
     */
    public void unshareObjectFromZone(final String contextProjectKey, String zoneId, SmartObjectRef smRef) throws IOException {
        TransactionContext.assertAttachedRWTransaction();
        Zone zone = zonesDAO.getMandatory(contextProjectKey, zoneId);
        if (zone.getShared().isEmpty()) {
            return;
        }
        zone.removeZoneShared(smRef);
        zonesDAO.save(contextProjectKey, zone);
    }

    public String retrieveZone(String projectKey, TaggableObject object) throws IOException {
        return retrieveZone(projectKey,
                SmartObjectRef.fromResolved(object.getTaggableType(), object.getProjectKey(), object.getId(), projectKey));
    }

    public String retrieveZone(String projectKey, TaggableObjectRef object) throws IOException {
        return retrieveZone(projectKey,
                SmartObjectRef.fromResolved(object.type, object.projectKey, object.id, projectKey));
    }

    /**
     * Three outcomes: the zone id, "default" when a graph exists but the object is in no zone, or
     * null when no graph is returned.
     */
    public String retrieveZone(String projectKey, SmartObjectRef smartObjectRef) throws IOException {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
        if (projectGraph != null) {
            Zone zone = projectGraph.getZone(smartObjectRef);
            if (zone != null) {
                return zone.getId();
            } else {
                return DEFAULT_ZONE_NAME;
            }
        }
        return null;
    }

    /**
     * Returns the zone of the first main input dataset that exists and has a non-blank zone.
     * Because retrieveZone gives "default" for an unzoned dataset, the first existing input
     * usually decides. The result is null with no inputs, no existing datasets or no graph.
     */
    public String retrieveInputZone(SerializedRecipe recipe) throws IOException {
        List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
        // Only recipe types with this prefix fall back, and only when they have no main input.
        if (recipe.type.startsWith("CustomCode_") && inputs.isEmpty()) {
            // Custom code recipes may have no main input: fall back to all inputs
            inputs = recipe.getFlatInputs();
        }
        for (SerializedRecipe.RecipeInput input : inputs) {
            // Inputs whose dataset cannot be found are skipped.
            Dataset dataset = datasetAccessService.getOrNull(input.getLoc(recipe.projectKey));
            if (dataset != null) {
                String zoneId = retrieveZone(recipe.projectKey, dataset.getModel());
                if (StringUtils.isNotBlank(zoneId)) {
                    return zoneId;
                }
            }
        }
        // Don't fall back to the default zone when no input zone was found
        return null;
    }

    /**
     * Same search as for recipes, over all of the labeling task's inputs.
     */
    public String retrieveInputZone(LabelingTask labelingTask) throws IOException {
        List<LabelingTaskInput> inputs = labelingTask.getFlatInputs();
        for (LabelingTaskInput input : inputs) {
            Dataset dataset = datasetAccessService.getOrNull(input.getLoc(labelingTask.projectKey));
            if (dataset != null) {
                String zoneId = retrieveZone(labelingTask.projectKey, dataset.getModel());
                if (StringUtils.isNotBlank(zoneId)) {
                    return zoneId;
                }
            }
        }
        return null;
    }

    // Object given in context of the project
    public void create(String projectKey, Zone zone, AuthCtx authCtx) throws IOException {
        // Creating the default zone goes through this same method, where the id check stops
        // further recursion. So the first non-default zone in an empty project saves two zones and
        // publishes two events.
        if (!DEFAULT_ZONE_NAME.equals(zone.getId()) && zonesDAO.approximateCount(projectKey) == 0) {
            // If there are no zones present yet, create the default zone first
            create(projectKey, Zone.newDefaultZone(projectKey), authCtx);
        }
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        // The position is computed before a blank id is replaced.
        if (sp.settings.flowDisplaySettings.zonesManualPositioning) {
            computeNewZonePosition(projectKey, zone);
        }
        // A blank id gets a project-unique generated id before validation and saving.
        if (StringUtils.isBlank(zone.getId())) {
            zone.setId(zonesDAO.generateUniqueId(projectKey));
        }
        TaggableObjectsService.checkObjectId(zone);

        zonesDAO.save(projectKey, zone);

        pubSubService.publishAfterTransaction(
                new TaggableObjectChangedEvent(TaggableType.FLOW_ZONE, projectKey, zone.getId(), authCtx.getIdentifier(), ActionType.FLOW_ZONE_CREATE)
        );
    }

    /**
     * Places the zone 100 units right of the rightmost existing right edge, at the average Y of
     * the existing zones, ignoring null values. For example, right edges 500 and 900 with Y values
     * 100 and 300 give (1000, 200). With no zones, the result is (100, 0).
     */
    private void computeNewZonePosition(String projectKey, Zone zone) throws IOException {
        List<Zone> allExistingZones = zonesDAO.listUnsafe(projectKey);
        double newX = allExistingZones
                .stream()
                .map(Zone::getRightMostX).filter(Objects::nonNull)
                .reduce(Math::max)
                .orElse(0d) + 100.0;
        double newY = allExistingZones
                .stream()
                .map(Zone::getY).filter(Objects::nonNull)
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0d);

        zone.setCoordinates(newX, newY);
        zone.setDimensions(DEFAULT_ZONE_WIDTH, DEFAULT_ZONE_HEIGHT);
    }

    // Object given in context of the project
    public void edit(String projectKey, Zone zone, AuthCtx authCtx) throws IOException {
        // The stored zone is read before saving, so the diff compares the old state with the new
        // one.
        Zone preExisting = zonesDAO.getMandatory(projectKey, zone.getId());
        JsonObject details = new JsonObject();
        // Tag changes are recorded into details, which travel with the edit event.
        TaggableObjectDiffService.addTagEditInfoIfNeeded(preExisting, zone, details);
        zonesDAO.save(projectKey, zone);
        pubSubService.publishAfterTransaction(
                new TaggableObjectChangedEvent(TaggableType.FLOW_ZONE, projectKey, zone.getId(), authCtx.getIdentifier(), ActionType.FLOW_ZONE_EDIT)
                        .withDetails(details)
        );
    }

    public void delete(String projectKey, String zoneId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        delete(projectKey, zoneId, authCtx, false);
    }

    /**
     * forceDefaultDeletion is set only by the recursive call below.
     */
    private void delete(String projectKey, String zoneId, AuthCtx authCtx, boolean forceDefaultDeletion) throws IOException, UnauthorizedException {
        if (!forceDefaultDeletion && Objects.equals(zoneId, DEFAULT_ZONE_NAME)) {
            throw new UnauthorizedException("Action forbidden", "cannot-delete-default-zone");
        }
        zonesDAO.delete(projectKey, zoneId);
        // When one zone remains, the zone with the default id is force-deleted. That nested call
        // deletes and publishes first, and sees a count of 0 afterwards, so it does not recurse
        // again.
        if (zonesDAO.approximateCount(projectKey) == 1) {
            // auto-delete the default zone once it is the only zone left in the project
            delete(projectKey, DEFAULT_ZONE_NAME, authCtx, true);
        }
        pubSubService.publishAfterTransaction(
                new TaggableObjectChangedEvent(TaggableType.FLOW_ZONE, projectKey, zoneId, authCtx.getIdentifier(), ActionType.FLOW_ZONE_DELETE)
        );
    }

    /**
     * Fills the default zone in memory with flow items, from the graph including orphans, that are
     * in no explicit zone. The zone is not saved here, and any other zone is returned unchanged.
     */
    public void addImplicitItemsToDefaultZone(Zone zone) throws IOException {
        final String defaultZoneId = DEFAULT_ZONE_NAME;

        if (!defaultZoneId.equals(zone.getId())) {
            return;
        }

        String projectKey = zone.getProjectKey();
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphWithOrphans(projectKey);
        Map<String, TaggableObject> graphElements = projectGraph.getGraphElements(defaultZoneId);

        for (TaggableObject graphElement : graphElements.values()) {
            SmartObjectRef smRef = SmartObjectRef.fromResolved(graphElement.getTaggableType(), graphElement.getProjectKey(), graphElement.getId(), projectKey);
            if (smRef.objectType.isFlowItem()) {
                if (projectGraph.getZone(smRef) == null) { // only items not already in a zone
                    zone.addItem(smRef);
                }
            }
        }
    }

    /**
     * Collects zones, in the object's project and in every project it is exposed to, that hold the
     * object as an item or as a shared entry. The ref is rebuilt and normalized for each context
     * project, so it matches how that project stores it.
     */
    public List<Zone> listContains(String projectKey, TaggableType type, String objectId) throws IOException {
        // accumulate list of project containing exposed version of the object
        Preconditions.checkNotNull(objectId, "objectID cannot be null");

        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        Set<String> projectsExposedTo = sp.exposedObjects.getProjectsExposedTo(type, objectId);
        projectsExposedTo.add(projectKey);

        List<Zone> zones = new ArrayList<>();
        for (String contextProjectKey : projectsExposedTo) {
            SmartObjectRef ref = Zone.normalizeFlowRef(SmartObjectRef.fromResolved(type, projectKey, objectId, contextProjectKey));
            List<Zone> projectZones = zonesDAO.listUnsafe(contextProjectKey);
            // Projects with no zones are skipped.
            if (projectZones != null && !projectZones.isEmpty()) {
                for (Zone zone : projectZones) {
                    if (zone.getItems().contains(ref) || zone.getShared().contains(ref)) {
                        zones.add(zone);
                    }
                }
            }
        }
        return zones;
    }

}
