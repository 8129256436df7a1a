/*
 * Saves and deletes retrievable knowledge objects, and works out what a deletion would take with
 * it. A save records the update and picks a rename or edit action. It then runs the pre-save
 * policy hook, stores the object, publishes events when the transaction ends and drops cached flow
 * graphs. A delete first builds a DeletionImpact from computeDeletionImpact. It then removes the
 * object plus the recipes and saved models listed as deleted, and the object's search tool. The
 * impact gathers linked recipes, RAG saved models, datasets built by implicit recipes, and
 * readable objects in projects the knowledge is exposed to.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.AvailableDeletionOptions;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataset;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedSavedModel;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RetrievableKnowledgeCRUDService {
    @Autowired private RetrievableKnowledgeDAO dao;
    @Autowired private FlowGraphService graphService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private TaggingService taggingService;
    @Autowired
    TaggableObjectDiffService taggableObjectDiffService;
    @Autowired
    PubSubService pubSubService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired protected PermissionsService permissionsService;
    @Autowired private SavedModelsRetrievalAugmentedLlmService retrievalAugmentedLlmService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired private KnowledgeBankDataService knowledgeBankDataService;

    /**
     * Must run inside a write transaction, because the acting user comes from
     * TransactionContext.retrieveWrite. summaryOnly only suppresses the changed event. The
     * metadata diff publish and the tagging update still happen.
     */
    public RetrievableKnowledge save(RetrievableKnowledge rk, boolean summaryOnly) throws IOException, CodedException {
        Preconditions.checkNotNull(rk.projectKey);
        Preconditions.checkNotNull(rk.id);

        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Null on a first save, which then always takes the edit path, with the diff computed
        // against null.
        RetrievableKnowledge preExisting = dao.getOrNullUnsafe(rk.projectKey, rk.id);

        taggableObjectsService.handleUpdate(rk, preExisting);
        // On the rename path this empty diff is kept and no field diff is computed, so only the
        // rename event carries the change.
        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", rk.name);

        ActionType action;
        // Rename needs a non-null new name, a stored version and a different name. Example: "docs"
        // saved over "manuals" gives RENAME with newName "docs" and oldName "manuals". A first
        // save or a null name gives EDIT.
        if(rk.name != null && preExisting != null && !rk.name.equals(preExisting.name)){
            action = ActionType.RETRIEVABLE_KNOWLEDGE_RENAME;
            details.addProperty("newName", rk.name);
            details.addProperty("oldName", preExisting.name);
        }else{
            action = ActionType.RETRIEVABLE_KNOWLEDGE_EDIT;
            diff = taggableObjectDiffService.diff(preExisting, rk, t.getUser().getIdentifier());
        }

        // The hook runs before dao.save, so an exception thrown here stops the object from being
        // stored.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(rk.projectKey, rk.id) , rk);

        dao.save(rk);

        // Publishing is deferred until the transaction ends, so nothing is announced if the save
        // rolls back.
        if (diff.metadataChanged()) {
            taggableObjectDiffService.publishAfterTransaction(diff);
        }
        if(!summaryOnly) {
            pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.RETRIEVABLE_KNOWLEDGE, rk.projectKey, rk.id, t.getUser(), action).withDetails(details));
        }
        taggingService.onObjectSaved(rk.projectKey, rk.tags);

        // A rename clears the cache for every project, since no project key is passed. A changed
        // source dataset clears only this project's graph. Any other edit keeps the cache.
        if (action == ActionType.RETRIEVABLE_KNOWLEDGE_RENAME) {
            graphService.invalidateCache();
        } else if (preExisting != null && hasDatasetCreatedFlowDependencyChanged(preExisting, rk)) {
            graphService.invalidateCache(rk.projectKey);
        }

        return rk;
    }

    /**
     * Compares the source dataset refs after trimming, with blank treated as null. Example: " ds1
     * " vs "ds1" and "" vs null are unchanged, while "ds1" vs "ds2" is a change.
     */
    static boolean hasDatasetCreatedFlowDependencyChanged(RetrievableKnowledge preExisting, RetrievableKnowledge rk) {
        return !Objects.equals(StringUtils.trimToNull(preExisting.sourceDatasetRef),
                StringUtils.trimToNull(rk.sourceDatasetRef));
    }

    /**
     * Objects in ignored are left out of the impact, so they are neither deleted nor listed.
     */
    public void delete(AuthCtx liu, String projectKey, String id, Set<TaggableObjectRef> ignored) throws Exception {
        RetrievableKnowledge rk = dao.getOrNull(projectKey, id);
        // The policy hook can veto the deletion before anything is removed.
        customPolicyHooksRegistry.onPreObjectDelete(liu, rk);
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", rk.name);

        // Only same-project recipes and saved models from the impact are deleted here. Foreign
        // entries are only listed. The impact is computed while the stored object still exists.
        DeletionImpact di = computeDeletionImpact(liu, projectKey, id, ignored);
        // Only recipes and saved models from the impact are removed in this method. Datasets
        // listed in it are not deleted here.
        dao.delete(projectKey, id);
        for (ImpactedRecipe recipe : di.deletedRecipes) {
            recipeSaveService.delete(liu, recipe.projectKey, recipe.name);
        }

        for (ImpactedSavedModel savedModel : di.deletedSavedModels) {
            savedModelsDAO.delete(savedModel.projectKey, savedModel.id);
        }

        // Runs after the stored object is gone, using the instance loaded at the start.
        agentToolsCRUDService.deleteVirtualKBSearchTool(rk);
        pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.RETRIEVABLE_KNOWLEDGE, projectKey, id, liu, ActionType.RETRIEVABLE_KNOWLEDGE_DELETE).withDetails(details));
    }

    /**
     * Takes the successors of the knowledge node. For each implicit recipe among them, every
     * output dataset is marked deleted and that dataset's own deletion impact is merged in. Other
     * node types are skipped. A failure on one node is logged at info and the loop goes on, so the
     * impact stays partial rather than failing.
     */
    private void addImplicitRecipesToDeletionImpact(AuthCtx authCtx, List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        for(GraphNode s: nodes) {
            try {
                if(s instanceof FlowImplicitRecipe) {
                    for (GraphNode ss: s.getSuccessors()) {
                        if (ss instanceof FlowDataset fd) {
                            SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                            di.deletedDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                            di.merge(datasetDeletionService.computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignored));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get knowledge bank info: ", e);
            }
        }
    }

    /**
     * Same walk over a foreign project's graph, but datasets are only listed as foreign readable
     * and no nested impact is computed.
     */
    private void addForeignImplicitRecipesToDeletionImpact(List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        for(GraphNode s: nodes) {
            try {
                if(s instanceof FlowImplicitRecipe) {
                    for (GraphNode ss: s.getSuccessors()) {
                        if (ss instanceof FlowDataset fd) {
                            SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                            di.foreignReadableDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get knowledge bank info: ", e);
            }
        }
    }

    /**
     * Recipes in ignored, matched by project, RECIPE type and name, are skipped. A recipe in the
     * context project goes to deletedRecipes. One in another project is listed as foreign readable
     * only if the user has READ_CONF there, otherwise it is left out entirely.
     */
    private void addRecipeToDeletionImpact(AuthCtx authCtx, SerializedRecipe sr, DeletionImpact di, @NonNull String contextProjectKey, Set<TaggableObjectRef> ignored) throws DKUSecurityException {
        String recipeProjectKey = sr.getProjectKey();
        if(ignored == null || !ignored.contains(new TaggableObjectRef(sr.getProjectKey(), TaggableType.RECIPE, sr.name))) {
            ImpactedRecipe impactedRecipe = new ImpactedRecipe(recipeProjectKey, sr.name, sr.type);
            if(contextProjectKey.equals(recipeProjectKey)) {
                di.deletedRecipes.add(impactedRecipe);
            } else {
                if(permissionsService.hasProjectPrivilege(authCtx, recipeProjectKey, ProjectLevelPrivilegeType.READ_CONF)) {
                    di.foreignReadableRecipes.add(impactedRecipe);
                }
            }
        }
    }

    /**
     * Mirrors addRecipeToDeletionImpact for RAG saved models. Ignored matching uses the model
     * name. A same-project model also merges its own saved-model deletion impact, so its
     * dependents show up too.
     */
    private void addRAModelToDeletionImpact(AuthCtx authCtx, SavedModel raModel, DeletionImpact di, @NonNull String contextProjectKey, Set<TaggableObjectRef> ignored) throws Exception {
        String raModelProjectKey = raModel.getProjectKey();
        if(ignored == null || !ignored.contains(new TaggableObjectRef(raModelProjectKey, TaggableType.SAVED_MODEL, raModel.name))) {
            ImpactedSavedModel impactedRaModel = new ImpactedSavedModel(raModel.projectKey, raModel.getId(), raModel.name, raModel.savedModelType);
            if(contextProjectKey.equals(raModelProjectKey)) {
                di.deletedSavedModels.add(impactedRaModel);
                di.merge(savedModelsCRUDService.computeDeletionImpact(authCtx, contextProjectKey, raModelProjectKey, raModel.id, ignored));
            } else {
                if(permissionsService.hasProjectPrivilege(authCtx, raModelProjectKey, ProjectLevelPrivilegeType.READ_CONF)) {
                    di.foreignReadableSavedModels.add(impactedRaModel);
                }
            }
        }
    }

    /**
     * Case where the deletion is requested from the project that owns the knowledge.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String rkId, Set<TaggableObjectRef> ignored) throws Exception {
        return computeDeletionImpact(authCtx, projectKey, projectKey, rkId, ignored);
    }

    /**
     * contextProjectKey is the project the deletion is viewed from, and projectKey owns the
     * knowledge. When they differ, objects in the context project that reference the knowledge are
     * also gathered.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, @NonNull String contextProjectKey, String projectKey, String rkId, Set<TaggableObjectRef> ignored) throws Exception {
        DeletionImpact di = new DeletionImpact();
        RetrievableKnowledge rk = dao.getOrNullUnsafe(projectKey, rkId);
        AnyLoc rkLoc = new AnyLoc(projectKey, rkId);

        // as soon as a recipe is connected to this rk we put the recipe in deletion impact.
        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(rkLoc);

        for(SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(authCtx, sr, di, contextProjectKey, ignored);
        }

        // RAG saved models in the owning project whose kbRef points at this knowledge.
        for(SavedModel raModel: retrievalAugmentedLlmService.listRetrievalAugmentedLLMFromKbRef(projectKey, rkId)) {
            addRAModelToDeletionImpact(authCtx, raModel, di, contextProjectKey, ignored);
        }

        // suggestions for impacted recipes if the rk's project is not the current one.
        if(!contextProjectKey.equals(projectKey)) {
            // Inputs and outputs are resolved relative to the context project, so a reference
            // written from there still matches rkLoc.
            for(SerializedRecipe sr : recipesDAO.listUnsafe(contextProjectKey)) {
                if (sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(rkLoc))
                        || sr.getFlatOutputs().stream().map(output -> output.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(rkLoc))) {
                    addRecipeToDeletionImpact(authCtx, sr, di, contextProjectKey, ignored);
                }
            }
            // Reference to the knowledge as written from the context project, used to find RAG
            // models there that point to it.
            String contextRkId = rkLoc.getSmartName(contextProjectKey);
            for(SavedModel raModel: retrievalAugmentedLlmService.listRetrievalAugmentedLLMFromKbRef(contextProjectKey, contextRkId)) {
                addRAModelToDeletionImpact(authCtx, raModel, di, contextProjectKey, ignored);
            }
        }

        // When knowledge bank dependency is through an implicit recipe, we display one further node dependency for implicit recipes.
        // Here we add computeDeletionImpact for datasets produced by this implicit recipe.
        FlowGraph graphUnsafe = graphService.getProjectGraphUnsafe(projectKey);
        // Looks the knowledge up in the graph by full id, for example "P1" and "kb7" give
        // "P1.kb7". If it is absent from the graph, the implicit-recipe step is skipped.
        FlowComputable fdsUnsafe = graphUnsafe.getComputable(projectKey + "." + rkId);
        if(fdsUnsafe != null){
            addImplicitRecipesToDeletionImpact(authCtx, fdsUnsafe.getSuccessors(), di, ignored);
        }

        // Projects that have been granted this knowledge. Those where the user lacks READ_CONF are
        // skipped altogether.
        Set<String> smExpositionTargetProjects = projectsService.getObjectExpositionTargetProjects(rkLoc.getProjectKey(), rkLoc.getId());
        for(String targetProject: smExpositionTargetProjects){
            if(!permissionsService.hasProjectPrivilege(authCtx, targetProject, ProjectLevelPrivilegeType.READ_CONF)) {
                continue;
            }

            FlowGraph foreignGraphUnsafe = graphService.getProjectGraphUnsafe(targetProject);
            // The foreign graph knows the knowledge under the same full id as in its owning
            // project.
            FlowComputable foreignFcUnsafe = foreignGraphUnsafe.getComputable(projectKey + "." + rkId);
            if (foreignFcUnsafe != null) {
                addForeignImplicitRecipesToDeletionImpact(foreignFcUnsafe.getSuccessors(), di, ignored);
            }
            String targetRkId = rkLoc.getSmartName(targetProject);
            for (SavedModel raModel : retrievalAugmentedLlmService.listRetrievalAugmentedLLMFromKbRef(targetProject, targetRkId)) {
                // Here ownership is tested against projectKey, so a model in the target project is
                // listed as foreign readable rather than deleted.
                addRAModelToDeletionImpact(authCtx, raModel, di, projectKey, ignored);
            }
        }

        AvailableDeletionOptions availableOptions = new AvailableDeletionOptions();
        availableOptions.shouldGiveOptionToDropData = knowledgeBankDataService.canClearData(authCtx, rk);
        // Keyed by "<project>.<id>" of the knowledge, telling the caller whether to offer dropping
        // its stored data.
        di.availableOptions.put(rkLoc.getProjectKey() + "." + rkLoc.getId(), availableOptions);

        return di;
    }

    /**
     * Receives the info logs for nodes skipped during impact computation.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.services.retrievableknowledge");
}
