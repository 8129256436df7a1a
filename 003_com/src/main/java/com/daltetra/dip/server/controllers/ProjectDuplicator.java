/*
 * Shares objects between a source project and a target project into which it is being duplicated.
 * shareForeignObjects scans the source flow graph, with orphans, for objects that live in other
 * projects and exposes each one the source project can use to the target as well.
 * shareAndRemapInputObjects first exposes every source dataset and managed folder of the source
 * flow to the target and fills an ExposedInputDatasets. It then rewrites the target's recipe
 * inputs so they read those objects from the source project. The collected deletion items,
 * taggable objects and ignored refs are returned to the caller.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectDuplicator {

    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private FlowGraphService graphService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private ExposedObjectsService exposedObjectsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Source project: graphs, datasets, folders and recipe payloads are all read from this key.
     */
    private final String projectKey;
    /**
     * Target project: receives the exposures, and its recipes are rewritten and saved under this
     * key.
     */
    private final String targetProjectKey;

    /**
     * Accumulator filled by replaceObject: each shared source object adds one entry to each of its
     * four collections.
     */
    public static class ExposedInputDatasets {
        // object id -> location of the object in the source project
        Map<String, AnyLoc> toRemap = new HashMap<>();
        /**
         * Objects of the target project to delete, as they are replaced by the shared source objects
         */
        Set<DeletionRequestItem> deletionRequestItems = new HashSet<>();
        /**
         * The taggable object of each deletion request item
         */
        Map<DeletionRequestItem, TaggableObject> taggableObjectsMap = new HashMap<>();

        /**
         * References of the target objects replaced by shared source objects
         */
        Set<TaggableObjectRef> ignored = new HashSet<>();
    }

    /**
     * The keys are stored before autowiring, and autowire must run before any method because every
     * service field is injected rather than passed in.
     */
    public ProjectDuplicator(String projectKey, String targetProjectKey) {
        this.projectKey = projectKey;
        this.targetProjectKey = targetProjectKey;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Runs on the flow graph that includes orphans, so foreign objects referenced only by orphan
     * parts are also considered.
     */
    public void shareForeignObjects() throws Exception {

        FlowGraph projectGraph = graphService.getProjectGraphWithOrphansUnsafe(projectKey, false);
        List<TaggableObjectRef> foreignObjects = gatherUsedForeignObjects(projectGraph);
        for(TaggableObjectRef object : foreignObjects) {
            // Availability is checked against the source project key, so the target is only given
            // objects the source could already use.
            if (this.projectsService.isObjectAvailableInProject(new SmartObjectRef(object.projectKey, object.type, object.id), this.projectKey)) {
                exposedObjectsService.addExposedObject(object.projectKey, object.type, object.id, targetProjectKey);
            }
        }
    }

    /**
     * The order is required: remapInputDatasets looks up ids in toRemap, which only
     * shareInputObjects fills.
     */
    public ExposedInputDatasets shareAndRemapInputObjects() throws Exception {
        ExposedInputDatasets exposedInputDatasets = shareInputObjects();

        remapInputDatasets(exposedInputDatasets);

        return exposedInputDatasets;
    }

    /* Visible for tests */
    @VisibleForTesting
    void remapInputDatasets(ExposedInputDatasets exposedInputDatasets) throws IOException {
        // fix inputs of targetProjectKey recipes
        List<String> recipes = recipesDAO.listUsedNames(targetProjectKey);
        Map<String, AnyLoc> toRemap = exposedInputDatasets.toRemap;
        // Every target recipe is saved, changed or not, and its payload is read from the source
        // project under the same recipe name.
        for (String recipe : recipes) {
            SerializedRecipe sr = recipesDAO.getMandatory(targetProjectKey, recipe);
            Map<String, SerializedRecipe.InputRole> inputsUnsafe = sr.getInputsUnsafe();

            boolean hasChangedInput = false;
            for (Map.Entry<String, SerializedRecipe.InputRole> entry : inputsUnsafe.entrySet()) {
                SerializedRecipe.InputRole inputUnsafe = entry.getValue();
                List<SerializedRecipe.RecipeInput> items = inputUnsafe.items;
                // Index kept by hand so a matching item can be replaced in place with set while
                // the list is iterated.
                int itemNumber = 0;
                for(SerializedRecipe.RecipeInput item : items) {
                    // Relative inputs resolve against the target, e.g. toRemap {orders -> SRC
                    // orders} and input "orders" gives target/orders, id "orders" matches, and the
                    // item becomes the full name of SRC's orders.
                    AnyLoc loc = item.getLoc(targetProjectKey);
                    String id = loc.getId();
                    // toRemap is keyed by bare object id, so only inputs of the target project
                    // itself are looked up.
                    AnyLoc locId = targetProjectKey.equals(loc.getProjectKey()) ? toRemap.get(id) : null;
                    if (locId != null) {
                        String targetId = locId.getFullName();
                        inputUnsafe.items.set(itemNumber, new SerializedRecipe.RecipeInput(targetId));
                        hasChangedInput = true;
                    }
                    itemNumber++;
                }
            }
            if (hasChangedInput) {
                // The items were already replaced inside inputsUnsafe; this writes that map back
                // into the recipe only when at least one input changed.
                sr.setInputs_INT(inputsUnsafe);
            }
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipe);
            recipesDAO.save(targetProjectKey, recipe, sr, payload);
        }
    }

    /**
     * Shares the source datasets and managed folders of the flow with the target project.
     */
    @VisibleForTesting
    ExposedInputDatasets shareInputObjects() throws Exception {
        FlowGraph projectGraph = graphService.getProjectGraphUnsafe(projectKey);
        ExposedInputDatasets ret = new ExposedInputDatasets();
        // Only datasets present in the graph (non-null lookup) and classed as sources by
        // FlowGraph.isSource are shared and remapped.
        for (SerializedDataset dataset : datasetsDAO.listUnsafe(projectKey)) {
            FlowDataset fd = projectGraph.getDataset(projectKey, dataset.name);
            if (fd != null && FlowGraph.isSource(fd)) {
                ITaggingService.TaggableType objectType = dataset.getTaggableType();
                String objectId = dataset.getId();
                // The object is exposed before replaceObject runs, so a failure in replaceObject
                // leaves this exposure in place.
                exposedObjectsService.addExposedObject(projectKey, objectType, objectId, targetProjectKey);
                replaceObject(objectType, objectId, ret);
            }
        }

        for (ManagedFolder folder : managedFolderDAO.listUnsafe(projectKey)) {
            // Folders are looked up in the graph by id, while datasets above are looked up by
            // name.
            FlowManagedFolder fd = projectGraph.getFolder(projectKey, folder.getId());
            if (fd != null && FlowGraph.isSource(fd)) {
                ITaggingService.TaggableType taggableType = folder.getTaggableType();
                String id = folder.getId();
                this.exposedObjectsService.addExposedObject(projectKey, taggableType, id, targetProjectKey);
                replaceObject(taggableType, id, ret);
            }
        }

        return ret;
    }

    /**
     * Relies on the target already holding an object of the same type and id, which is read
     * through the taggable objects service for the taggable objects map.
     */
    private void replaceObject(ITaggingService.TaggableType objectType, String objectId, ExposedInputDatasets exposedInputDatasets)
        throws IOException {
        // target recipes will read the object from the source project
        exposedInputDatasets.toRemap.put(objectId, new AnyLoc(projectKey, objectId));

        // the copy of the object in the target project is to be deleted
        DeletionRequestItem deletionRequestItem = new DeletionRequestItem(targetProjectKey, objectType, objectId);
        exposedInputDatasets.deletionRequestItems.add(deletionRequestItem);

        // Resolving the deletion item's location yields the project key and id used to read the
        // target object.
        AnyLoc loc = deletionRequestItem.getLoc().resolved();
        exposedInputDatasets.taggableObjectsMap.put(deletionRequestItem, this.taggableObjectsReadService.getMandatoryUnsafe(
            loc.getProjectKey(), deletionRequestItem.type, loc.getId()));
        // The ignored ref uses the same project, type and id as the deletion item.
        exposedInputDatasets.ignored.add(new TaggableObjectRef(deletionRequestItem.projectKey, deletionRequestItem.type, deletionRequestItem.id));
    }

    /**
     * Results follow category order: datasets, folders, models, streaming endpoints, evaluation
     * stores, then retrievable knowledge; recipes are not scanned.
     */
    private List<TaggableObjectRef> gatherUsedForeignObjects(FlowGraph projectGraph) {
        List<TaggableObjectRef> ep = new ArrayList<>();
        gatherUsedForeignObjects(ep, projectGraph.datasets);
        gatherUsedForeignObjects(ep, projectGraph.folders);
        gatherUsedForeignObjects(ep, projectGraph.models);
        gatherUsedForeignObjects(ep, projectGraph.streamingEndpoints);
        gatherUsedForeignObjects(ep, projectGraph.evaluationStores);
        gatherUsedForeignObjects(ep, projectGraph.retrievableKnowledges);

        return ep;
    }

    /**
     * A null category map adds nothing; otherwise every computable whose resolved project key
     * differs from the source key is added, e.g. source P and an object in project Q yields a ref
     * with Q, its taggable type and its id.
     */
    private void gatherUsedForeignObjects(List<TaggableObjectRef> foreignObjects, Map<String, ? extends FlowComputable> computables) {
        if (computables != null) {
            for (FlowComputable computable : computables.values()) {
                AnyLoc loc = AnyLoc.resolveFull(computable.getFullId());
                boolean isLocal = loc.getProjectKey().equals(projectKey);
                if (!isLocal) {
                    ITaggingService.TaggableType type = computable.getType().toTaggableType();
                    foreignObjects.add(new TaggableObjectRef(loc.getProjectKey(), type, loc.getId()));
                }
            }
        }
    }
}
