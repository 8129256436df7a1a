/*
 * Builds a project's flow graph zone by zone when the project has zones and zone drawing is
 * requested, and otherwise falls back to the inherited whole-project build. Every build first
 * indexes each zone's items by normalized reference. A zoned build then loads each object list
 * once and hands the same lists to one FlowZone per zone, building the zone with id "default"
 * after all the others. Built zones are kept by id. getGraphElements merges their elements with
 * one "zone_"-prefixed entry per zone, and uses the inherited elements when nothing was collected.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectFlowGraph extends FlowGraph {
	@Autowired protected ZonesDAO zonesDAO;

    /**
     * Keyed by zone id and filled only by addZone, so it stays empty when the inherited
     * whole-project build is used.
     */
    private Map<String, FlowZone> flowZones = new HashMap<>();

	/**
	 * Object lists are loaded once per zoned build and shared by every FlowZone; they stay null
	 * when the inherited build runs instead.
	 */
	List<SerializedDataset> allDatasets;
	List<SerializedRecipe> allRecipes;
	List<LabelingTask> allLabelingTasks;
	List<SavedModel> allSavedModels;
    List<ModelEvaluationStore> allModelEvaluationStores;
    List<RetrievableKnowledge> allRetrievableKnowledge;
	List<ManagedFolder> allManagedFolders;
	List<StreamingEndpoint> allStreamingEndpoints;

	/**
	 * Keyed by normalized reference and filled on every build, whatever drawZones is; if two zones
	 * list the same object, the zone later in the list wins because put overwrites.
	 */
	private Map<SmartObjectRef, Zone> zoneByObjects = new HashMap<>();
	/**
	 * Filled only through addZone, so getZone(String) returns null for every id when zones were
	 * not drawn.
	 */
	private Map<String, Zone> zoneByIds = new HashMap<>();

	public boolean hasZones = false;

	private String projectKey;

	@Override
	public void buildForProject(String projectKey, boolean includeOrphans, boolean drawZones) throws IOException {
		buildForProject_(projectKey, includeOrphans, drawZones);
	}

	@Override
	public void buildForProjectUnsafe(String projectKey, boolean includeOrphans, boolean drawZones) throws IOException {
		// The flag is set before building so that list() uses listUnsafe for every DAO; it is
		// never reset on this instance.
		this.unsafe = true;
		buildForProject_(projectKey, includeOrphans, drawZones);
	}

	private void buildForProject_(String projectKey, boolean includeOrphans, boolean drawZones) throws IOException {
		this.projectKey = projectKey;
		// Zones are always listed through listUnsafe, whatever the unsafe flag is.
		List<Zone> zones = zonesDAO.listUnsafe(projectKey);
		this.hasZones = !zones.isEmpty();
		// Indexing runs before the branch, so zone lookups by object work even when the inherited
		// build is used.
		indexObjectForZones(zones);
		if (!zones.isEmpty() && drawZones) {
			allDatasets = list(datasetsDAO, projectKey);
			allRecipes = list(recipesDAO, projectKey);
			allLabelingTasks = list(labelingTaskDAO, projectKey);
			allSavedModels = list(smDAO, projectKey);
            allModelEvaluationStores = list(modelEvaluationStoresDAO, projectKey);
            allManagedFolders = list(odbDAO, projectKey);
            allStreamingEndpoints = list(seDAO, projectKey);
            allRetrievableKnowledge = list(retrievableKnowledgeDAO, projectKey);

			Zone defaultZone = null;
			for (Zone zone : zones) {
				// The default zone is held back and built after every other zone.
				if ("default".equals(zone.getId())) {
					defaultZone = zone;
					continue;
				}
				// A failing non-default zone is logged and skipped so the remaining zones still
				// build; a failure in the default zone is not caught here and propagates.
				try {
                    addZone(zone, projectKey, includeOrphans, drawZones);
				} catch (IOException e) {
					logger.errorV(e, "Zone '%s' cannot be include in the flow", zone.getName());
				}
			}
			if (defaultZone != null) {
				addZone(defaultZone, projectKey, includeOrphans, drawZones);
			} else {
				logger.warnV("default zone for %s is not there, flow will be incomplete", projectKey);
			}
		} else {
			// Reached when the project has no zones or drawZones is false.
			super.buildForProject(projectKey, includeOrphans, drawZones);
		}
	}

	private void indexObjectForZones(List<Zone> zones) {
		for (Zone zone : zones) {
			for (SmartObjectRef objectRef : zone.getItems()) {
				// References are normalized on insert, and getZone(SmartObjectRef) normalizes the
				// same way, so both sides compare equal forms.
				zoneByObjects.put(Zone.normalizeFlowRef(objectRef), zone);
			}
		}
	}

	private <T> List<T> list(IStandardDAO<T> dao, String projectKey) throws IOException {
		// Chooses between the two DAO listings according to the unsafe flag set by
		// buildForProjectUnsafe.
		return unsafe ? dao.listUnsafe(projectKey) : dao.list(projectKey);
	}

    /**
     * The zone is registered only after its build succeeds, so a zone whose build throws is absent
     * from flowZones and zoneByIds.
     */
    private FlowZone addZone(final Zone zone, String projectKey, boolean includeOrphans, boolean drawZones) throws IOException {
		FlowZone flowZone = new FlowZone(
		    this,
		    zone,
		    allDatasets,
		    allRecipes,
		    allLabelingTasks,
		    allSavedModels,
            allModelEvaluationStores,
		    allManagedFolders,
		    allStreamingEndpoints,
            allRetrievableKnowledge);
		flowZone.buildForProject(projectKey, includeOrphans, drawZones);
		flowZones.put(zone.getId(), flowZone);
		zoneByIds.put(zone.getId(), zone);
		return flowZone;
	}

	public Collection<FlowZone> getFlowZones() {
        return flowZones.values();
    }

	public FlowZone getFlowZone(String zoneId) {
		return flowZones.get(zoneId);
	}

	@Override
	public Map<String, TaggableObjectsService.TaggableObject> getGraphElements() throws IOException {
		// An empty id counts as blank, so elements of every zone are collected.
		return getGraphElements("");
	}

	public Map<String, TaggableObjectsService.TaggableObject> getGraphElements(String zoneId) throws IOException {
	    Map<String, TaggableObjectsService.TaggableObject> graphElements = new HashMap<>();
	    for (FlowZone zone : getFlowZones()) {
	    	// A blank zoneId keeps every zone; otherwise only the zone with that exact id is kept,
	    	// and an unknown id leaves the map empty.
	    	if (!StringUtils.isBlank(zoneId) && !Objects.equals(zone.getZone().getId(), zoneId)) {
	    		continue;
	    	}
	    	graphElements.putAll(zone.getGraphElements());
            // The zone object itself is added under its id with a prefix, for example zone "abc"
            // becomes "zone_abc".
            graphElements.put("zone_" + zone.getZone().getId(), zone.getZone());
	    }
	    // An empty result, because no zones were built or none matched zoneId, is replaced by the
	    // inherited whole-project elements.
	    if (graphElements.isEmpty()) {
	        graphElements = super.getGraphElements();
	    }
	    return graphElements;
    }

    public String getProjectKey() {
        return projectKey;
    }
    
    public Zone getZone(String zoneId) {
        return zoneByIds.get(zoneId);
    }

    public Zone getZone(TaggableObjectsService.TaggableObject taggableObject) {
        if (taggableObject == null) {
            return null;
        }
        // The object is turned into a reference resolved against this graph's project key, then
        // looked up through the normalizing overload.
        return getZone(SmartObjectRef.fromResolved(taggableObject.getTaggableType(), taggableObject.getProjectKey(), taggableObject.getId(), projectKey));
    }

    public Zone getZone(SmartObjectRef smRef) {
    	return zoneByObjects.get(Zone.normalizeFlowRef(smRef));
    }
}
