/*
 * Builds the flow graph of one zone of a project and, in the same pass, adds every object it
 * places into the enclosing project-wide graph. Each object's zone is looked up in the project
 * graph and compared by id with this zone; objects with no zone belong to the zone whose id is
 * "default". The lists given to the constructor are changed in place: buildForProject removes from
 * most of them the objects it places, so a caller reusing the same lists for another zone sees
 * only what is left. Element ids are qualified with this zone, and the zone's shared objects are
 * added to the graph elements next to the ones it owns.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.utils.FlowExposedObjects;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;

/** A flow graph which is restricted only to the objects inside a zone */
public class FlowZone extends FlowGraph{

    /**
     * Candidate lists, changed in place by buildForProject; placed objects and nulls are removed
     * from all but the saved-model list.
     */
    private List<SerializedDataset> allDatasets;
    private List<SerializedRecipe> allRecipes;
    private List<LabelingTask> allLabelingTasks;
    private List<SavedModel> allSavedModels;
    private List<ModelEvaluationStore> allModelEvaluationStores;
    private List<RetrievableKnowledge> allRetrievableKnowledge;
    private List<ManagedFolder> allManagedFolders;
    private List<StreamingEndpoint> allStreamingEndpoints;

    /**
     * Project-wide graph; it answers zone lookups and receives the same add calls as this graph.
     */
    private final ProjectFlowGraph projectFlowGraph;
    private Zone zone;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    public FlowZone(ProjectFlowGraph projectFlowGraph, Zone zone,
                    List<SerializedDataset> allDatasets, List<SerializedRecipe> allRecipes,
                    List<LabelingTask> allLabelingTasks,
                    List<SavedModel> allSavedModels, List<ModelEvaluationStore> allModelEvaluationStores,
                    List<ManagedFolder> allManagedFolders, List<StreamingEndpoint> allStreamingEndpoints,
                    List<RetrievableKnowledge> allRetrievableKnowledge) {
        this.projectFlowGraph = projectFlowGraph;
        this.zone = zone;
        this.allDatasets = allDatasets;
        this.allRecipes = allRecipes;
        this.allLabelingTasks = allLabelingTasks;
        this.allSavedModels = allSavedModels;
        this.allModelEvaluationStores = allModelEvaluationStores;
        this.allManagedFolders = allManagedFolders;
        this.allStreamingEndpoints = allStreamingEndpoints;
        this.allRetrievableKnowledge = allRetrievableKnowledge;

        // Copies the project graph's unsafe flag, which getGraphElements uses to pick the
        // unchecked or checked lookup for shared objects.
        this.unsafe = projectFlowGraph.unsafe;
    }

    /**
     * drawZones is not read here. Recipes and labeling tasks are added first, then datasets,
     * saved-model implicit recipes and knowledge banks; standalone objects, shared objects and
     * exposed objects are added only when includeOrphans is set.
     */
    @Override
    public void buildForProject(final String projectKey, final boolean includeOrphans, boolean drawZones) throws IOException {
        /*
         * Objects belonging to this zone are removed from the lists once they have been added to the flow.
         */
        iterateAndRemove(allRecipes, recipe -> {
            // Project variables are applied through the override table first, and both graphs
            // receive the overridden recipe.
            if (recipe.overrideTable != null) {
                recipe = recipe.overrideTable.overrideObject(variablesService.getForProject(projectKey), recipe, SerializedRecipe.class);
            }
            // A failure is only logged; iterateAndRemove still removes the recipe from the list
            // afterwards.
            try {
                addRecipe(recipe);
                projectFlowGraph.addRecipe(recipe);
            } catch (Exception e1) {
                logger.error("Failed to read recipe " + recipe.name, e1);
            }
        });

        iterateAndRemove(allLabelingTasks, labelingTask -> {
            try {
                addLabelingTask(labelingTask);
                projectFlowGraph.addLabelingTask(labelingTask);
            } catch (Exception e1) {
                logger.error("Failed to read labeling task " + labelingTask.name, e1);
            }
        });

        iterateAndRemove(allDatasets, dataset -> {
            try {
                // Without includeOrphans, a dataset gets no node of its own here and reaches the
                // graph only through addImplicitRecipe.
                if (includeOrphans) {
                    // Add dataset to graph regardless of any recipe
                    addComputable(dataset.projectKey, dataset.name, ITaggingService.TaggableType.DATASET);
                    projectFlowGraph.addComputable(dataset.projectKey, dataset.name, ITaggingService.TaggableType.DATASET);
                }
                addImplicitRecipe(dataset);
                projectFlowGraph.addImplicitRecipe(dataset);
            } catch (Exception e1) {
                logger.error("Failed to read dataset " + dataset.name, e1);
            }
        });

        // addSavedModelImplicitRecipes runs for every non-null saved model, whatever its zone, and
        // only the saved models in this zone are also passed to the project graph. Nothing is
        // removed from the list here.
        iterate(allSavedModels, sm -> {
            if (sm == null) return;
            addSavedModelImplicitRecipes(sm);
            if (includeInZone(sm)) {
                projectFlowGraph.addSavedModelImplicitRecipes(sm);
            }
        }, false);

        // A knowledge bank in this zone is added only when shouldIncludeInProjectFlow accepts it,
        // and it is removed from the list only after both adds succeed. Rejected or failing
        // entries, nulls and entries from other zones stay in the list.
        ListIterator<RetrievableKnowledge> retrievableKnowledgeIterator = allRetrievableKnowledge.listIterator();
        while (retrievableKnowledgeIterator.hasNext()) {
            RetrievableKnowledge rk = retrievableKnowledgeIterator.next();
            if (! includeInZone(rk)) continue;
            if (shouldIncludeInProjectFlow(rk)) {
                try {
                    addComputable(projectKey, rk.id, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
                    projectFlowGraph.addComputable(projectKey, rk.id, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
                    retrievableKnowledgeIterator.remove();
                } catch (Exception e) {
                    logger.error("Failed to read knowledge bank " + rk.id, e);
                }
            }
        }

        if (includeOrphans) {
            // The true flag limits this pass to saved models in this zone; they stay in the list.
            iterate(allSavedModels, sm -> {
                try {
                    addComputable(projectKey, sm.id, ITaggingService.TaggableType.SAVED_MODEL);
                    projectFlowGraph.addComputable(projectKey, sm.id, ITaggingService.TaggableType.SAVED_MODEL);
                } catch (Exception e) {
                    logger.error("Failed to read savedModel " + sm.name, e);
                }
            }, true);

            iterateAndRemove(allModelEvaluationStores, mes -> {
                try {
                    addComputable(projectKey, mes.id, ITaggingService.TaggableType.MODEL_EVALUATION_STORE);
                    projectFlowGraph.addComputable(projectKey, mes.id, ITaggingService.TaggableType.MODEL_EVALUATION_STORE);
                } catch (Exception e) {
                    logger.error("Failed to read modelEvaluationStore " + mes.name, e);
                }
            });

            iterateAndRemove(allManagedFolders, mf -> {
                try {
                    addComputable(projectKey, mf.id, ITaggingService.TaggableType.MANAGED_FOLDER);
                    projectFlowGraph.addComputable(projectKey, mf.id, ITaggingService.TaggableType.MANAGED_FOLDER);
                } catch (Exception e) {
                    logger.error("Failed to read managedFolder " + mf.name, e);
                }
            });

            iterateAndRemove(allStreamingEndpoints, se -> {
                try {
                    addComputable(projectKey, se.id, ITaggingService.TaggableType.STREAMING_ENDPOINT);
                    projectFlowGraph.addComputable(projectKey, se.id, ITaggingService.TaggableType.STREAMING_ENDPOINT);
                } catch (Exception e) {
                    logger.error("Failed to read streaming endpoint " + se.id, e);
                }
            });

            // A shared reference is added only if it exists and the unchecked lookup returns an
            // object; otherwise it is only logged. These adds sit outside any try, so an exception
            // here ends buildForProject.
            for(SmartObjectRef smRef : zone.getShared()) {
                TaggableObjectsService.TaggableObjectRef tor = smRef.toTaggableObjectRef(projectFlowGraph.getProjectKey());
                if (!this.taggableObjectsReadService.exists(tor)) {
                    logger.info(String.format("Taggable Object Ref: %s does not exist anymore", tor));
                } else {
                    TaggableObjectsService.TaggableObject taggableObject = this.taggableObjectsReadService.getOrNullUnsafe(tor);
                    if (taggableObject == null) {
                        logger.info(String.format("Taggable Object: %s does not exist anymore", tor));
                    } else {
                        addComputable(taggableObject.getProjectKey(), taggableObject.getId(), taggableObject.getTaggableType());
                        projectFlowGraph.addComputable(taggableObject.getProjectKey(), taggableObject.getId(), taggableObject.getTaggableType());
                    }
                }
            }

            // handle exposed objects : if TaggableObject lies within current zone, we add it to our list of zone objects
            ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
            // Exposed objects are split by kind, and each kind is resolved through its own DAO
            // below.
            FlowExposedObjects allExposedObjects = new FlowExposedObjects(projectsService.getAllExposedObjects(projectKey));

            addExposedElements(allExposedObjects.allExposedSavedModels, smDAO);
            addExposedElements(allExposedObjects.allExposedModelEvaluationStores, modelEvaluationStoresDAO);
            addExposedElements(allExposedObjects.allExposedManagedFolders, odbDAO);
            addExposedElements(allExposedObjects.allExposedDatasets, datasetsDAO);
            addExposedElements(allExposedObjects.allExposedStreamingEndpoints, seDAO);
        }
    }

    /**
     * Resolves each exposed location through the DAO, skips any not found, and adds the objects in
     * this zone under the type recorded with the location; exceptions propagate to the caller.
     */
    private void addExposedElements(List<ProjectsService.AnyLocWithType> elements, IStandardDAO<? extends TaggableObjectsService.TaggableObject> dao) throws IOException {
        for (ProjectsService.AnyLocWithType locToAdd: elements) {
            TaggableObjectsService.TaggableObject to = dao.getOrNullUnsafe(locToAdd);
            if (to == null) continue;
            if (includeInZone(to)) {
                addComputable(to.getProjectKey(), to.getId(), locToAdd.type);
                projectFlowGraph.addComputable(to.getProjectKey(), to.getId(), locToAdd.type);
            }
        }
    }

    /**
     * Removes nulls, and removes each object in this zone right after func runs, even if func only
     * logged a failure; objects of other zones stay. Example: with this zone Z and the list [a in
     * Z, null, b in Y], func(a) runs and the list becomes [b].
     */
    private <T extends TaggableObjectsService.TaggableObject> void iterateAndRemove(List<T> list, Consumer<T> func) {
        ListIterator<T> listIterator = list.listIterator();
        while (listIterator.hasNext()) {
            T obj = listIterator.next();
            if (obj == null) {
                listIterator.remove();
            } else if (includeInZone(obj)) {
                func.accept(obj);
                listIterator.remove();
            }
        }
    }

    /**
     * Skips nulls and never changes the list; with shouldBelongToZone false, func runs on every
     * element, otherwise only on elements in this zone.
     */
    private <T extends TaggableObjectsService.TaggableObject> void iterate(List<T> list, Consumer<T> func, boolean shouldBelongToZone) {
        list.forEach(t -> {
            if (t == null) return;
            if (!shouldBelongToZone || includeInZone(t)) {
                func.accept(t);
            }
        });
    }

    /**
     * Only the target's zone is checked, so an implicit recipe whose source lies in another zone
     * is still kept, as long as the source is not null.
     */
    @Override
    protected boolean doesImplicitRecipeBelongToGraph(TaggableObjectsService.TaggableObject source, TaggableObjectsService.TaggableObject target) {
        return source != null && includeInZone(target);
    }

    /**
     * Example: an object without a zone is in this zone only if this zone's id is "default"; an
     * object in zone "z1" is in this zone only when this zone's id is "z1".
     */
    private boolean includeInZone(TaggableObjectsService.TaggableObject taggableObject) {
        if (taggableObject == null) return false;
        Zone objectZone = this.projectFlowGraph.getZone(taggableObject);
        if (objectZone != null) {
            return Objects.equals(objectZone.getId(), this.getZone().getId());
        } else {
            return Objects.equals("default", this.getZone().getId());
        }
    }

    /**
     * Shared references that no longer exist are logged and skipped. Each found object is stored
     * under its zone-qualified id and replaces any entry already under that key.
     */
    @Override
    public Map<String, TaggableObjectsService.TaggableObject> getGraphElements() throws IOException {
        Map<String, TaggableObjectsService.TaggableObject> result = super.getGraphElements();

        //Push shared objects in this zone
        for(SmartObjectRef smRef : zone.getShared()) {
            TaggableObjectsService.TaggableObjectRef tor = smRef.toTaggableObjectRef(projectFlowGraph.getProjectKey());
            if (!this.taggableObjectsReadService.exists(tor)) {
                logger.info(String.format("Taggable Object Ref: %s does not exist anymore", tor));
            } else {
                TaggableObjectsService.TaggableObject to = this.unsafe ?
                        this.taggableObjectsReadService.getMandatoryUnsafe(tor) :
                        this.taggableObjectsReadService.getMandatory(tor);
                result.put(getID(to), to);
            }
        }
        return result;
    }

    public Zone getZone() {
        return zone;
    }

    /**
     * Wraps the base id with this zone through GraphIds.forZone, so every id this graph produces,
     * including the keys in getGraphElements, is zone-qualified.
     */
    @Override
    protected String getID(TaggableObjectsService.TaggableObject to) {
        return GraphIds.forZone(this.zone, super.getID(to));
    }
}
