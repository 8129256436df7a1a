/*
 * Saved-model persistence and lifecycle service. It passes reads and listings through to the saved
 * models DAO. It also validates and saves models, renames them, and deletes them together with the
 * recipes and datasets that depend on them, queuing change events that are published after the
 * transaction. Saving, renaming and deletion take the current write transaction from
 * TransactionContext, and its user stamps creation tags, policy hooks and events. Deletion calls
 * computeDeletionImpact, removes the impacted datasets and recipes, detaches the model from
 * collections and exposure, and deletes the model itself last. The analysis-related methods scan
 * each model's versions folder on disk and read per-version origin files to relate versions to the
 * analyses they were exported from.
 */
package com.daltetra.dip.analysis.coreservices.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingWriteAsUserUpdater;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataset;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all field-injected, so an instance only works once the
 * container has wired it.
 */
@Service
public class SavedModelsCRUDService implements ISavedModelsCRUDService {

    /**
     * Backing store for saved model definitions; every read, list, save and delete in this class
     * ends up here.
     */
    @Autowired
    private SavedModelsDAO dao;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RecipeSaveService recipeSaveService;

    @Autowired
    private PubSubService pubSub;

    /**
     * Compares the stored and incoming model on edits; its diff is published only when metadata
     * actually changed.
     */
    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;

    @Autowired
    private TaggingService taggingService;

    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private DatasetDeletionService datasetDeletionService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private ExposedObjectsService exposedObjectsService;

    /**
     * Used while computing deletion impact to keep recipes and exposed graphs of projects the
     * caller cannot read out of the result.
     */
    @Autowired
    protected PermissionsService permissionsService;

    /**
     * Supplies the projects a saved model is exposed to, which the deletion impact also inspects.
     */
    @Autowired
    protected ProjectsService projectsService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private DataCollectionsService dataCollectionsService;

    @Override
    public SavedModel getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    @Override
    public SavedModel getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    @Override
    public SavedModel getMandatory(String projectKey, String id) throws IOException {
        return dao.getMandatory(projectKey, id);
    }

    @Override
    public SavedModel getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    /**
     * Resolves the lookup as an id first, so an id match wins over a model whose name equals the
     * same string. Otherwise it scans the project's models and returns the first whose name
     * matches, in listing order. For example, lookup "churn" returns the model with id "churn"
     * even if another model is named "churn". With no match at all it throws NotFoundException
     * naming the lookup and project.
     */
    public SavedModel lookupMandatoryUnsafe(String projectKey, String lookup) throws IOException {
        SavedModel ret = dao.getOrNullUnsafe(projectKey, lookup);
        if (ret != null) return ret;
        for (SavedModel sm : dao.listUnsafe(projectKey)) {
            if (sm.name.equals(lookup)) return sm;
        }
        throw new NotFoundException("Saved model with id/name '" + lookup + "' does not exist in project " + projectKey);
    }

    @Override
    public SavedModel getRecipeInput(SerializedRecipe sr) throws IOException {
        // Uses only the first input in the recipe's "model" role, resolved relative to the
        // recipe's project key, so the returned model can belong to another project. A recipe with
        // no such input makes get(0) throw.
        var modelLoc = AnyLoc.resolveSmart(sr.projectKey, sr.getInputsForRole("model").get(0).ref);
        return getMandatory(modelLoc.getProjectKey(), modelLoc.getId());
    }

    /**
     * Rewrites the stored MLflow-imported metadata of every version directory so proxy versions
     * pick up the model's current proxy configuration. It returns silently when the model has no
     * versions folder. Non-proxy versions are left untouched. An IOException on one version is
     * logged and the loop continues, so one broken version does not stop the others from being
     * updated.
     */
    private void denormalizeProxyModelFields(SavedModel sm) {
        File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
        if(!versionsFolder.isDirectory()) return;

        for (File f : versionsFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES)) {
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, f.getName());
            try {
                MLFlowModelVersionInfo mlFlowImportedModelMetadata = fmi.getMLflowImportedModelMetadata();
                if(mlFlowImportedModelMetadata.isProxyModel()){
                    mlFlowImportedModelMetadata.proxyModelVersionConfiguration.proxyModelConfiguration.setFromSavedModel(sm, false);
                    fmi.writeMLflowImportedModelMetadata(mlFlowImportedModelMetadata);
                }
            } catch (IOException ioe) {
                logger.error("Error updating proxy model configuration of SMV " + fmi.toString(), ioe);
            }
        }
    }

    /**
     * Public overloads all funnel into the private save, defaulting to no duplication source and
     * an empty duplicated-versions mapping.
     */
    @Override
    public SavedModel save(SavedModel sm, boolean creation, boolean summaryOnly) throws Exception {
        return save(sm, creation, summaryOnly, null, Map.of());
    }

    /**
     * A non-null sourceId marks a creation as a duplicate of that model; the source is looked up
     * only when creation is true.
     */
    public SavedModel save(SavedModel sm, boolean creation, boolean summaryOnly, @Nullable String sourceId) throws Exception{
        return save(sm, creation, summaryOnly, sourceId, Map.of());
    }
    
    @Override
    public SavedModel save(SavedModel sm, boolean creation, boolean summaryOnly,  Map<String, SavedModel.SavedModelInlineVersion> duplicatedVersionsMapping) throws Exception{
        return save(sm, creation, summaryOnly, null, duplicatedVersionsMapping);
    }

    /**
     * Validates the model, derives the event action and its details, runs the policy hook,
     * persists, then queues the diff and change events and updates tags and the graph cache. Any
     * exception thrown before dao.save leaves nothing persisted. This includes failed
     * preconditions, a missing duplication source and a changed proxy protocol.
     */
    private SavedModel save(SavedModel sm, boolean creation, boolean summaryOnly, @Nullable String sourceId, Map<String, SavedModel.SavedModelInlineVersion> duplicatedVersionsMapping) throws Exception {
        Preconditions.checkNotNull(sm.projectKey);
        Preconditions.checkNotNull(sm.id);
        Preconditions.checkArgument(StringUtils.isNotBlank(sm.name), "Required field 'name' is empty.");
        // A PROXY_MODEL must carry a proxy configuration with a non-blank protocol; other types
        // pass this check whatever their configuration.
        Preconditions.checkArgument(sm.savedModelType != SavedModel.SavedModelType.PROXY_MODEL || (sm.proxyModelConfiguration != null && StringUtils.isNotBlank(sm.proxyModelConfiguration.protocol)), "Field 'protocol' is required for the savedModelType '"+sm.savedModelType+"'.");

        // The transaction's user is reused below for write-as-user logging, the creation tag, the
        // metadata diff, the policy hook and the change event.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // The stored state is read before anything is modified. It drives the disabled carry-over,
        // the write-as-user update, the tagging update, rename detection and the proxy
        // protocol/connection checks. On creation it is normally null.
        SavedModel preExisting = dao.getOrNullUnsafe(sm.projectKey, sm.id);

        // Keep the existing disabled flag of agents and retrieval-augmented LLMs on edit
        if (!creation && preExisting != null && preExisting.savedModelType != null && preExisting.savedModelType.isAgentOrRetrievalAugmentedLlm()) {
            sm.disabled = preExisting.disabled;
        }

        // Since this is an object modification, write as the current user
        LLMInteractionLoggingWriteAsUserUpdater.updateWriteAsUser(t.getUser(), sm, preExisting, duplicatedVersionsMapping);

        // Receives both the new and the previous object so the tagging side can react to what
        // changed.
        taggableObjectsService.handleUpdate(sm, preExisting);

        // Starts as a fresh, empty diff. Only the edit branch replaces it with a computed one, so
        // creations and duplicates never go through diff computation.
        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        // Event payload. Gson stores JsonNull for the properties whose source object is missing,
        // e.g. taskType when the model has no miniTask.
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", sm.name);
        details.addProperty("savedModelType", (sm.savedModelType != null) ? sm.savedModelType.toString() : null);
        details.addProperty("taskType", (sm.miniTask != null) ? sm.miniTask.taskType.toString() : null);
        details.addProperty("proxyModelProtocol", (sm.proxyModelConfiguration != null) ? sm.proxyModelConfiguration.protocol : null);
        details.addProperty("backendType", (sm.miniTask != null) ? sm.miniTask.backendType.toString() : null);

        // The cast is guarded by the PREDICTION task type check, and predictionType is only added
        // when set, so other task types carry no such property.
        if((sm.miniTask != null) && (sm.getType() == MLTask.MLTaskType.PREDICTION)){
            PredictionMLTask miniTask = (PredictionMLTask) sm.miniTask;
            if (miniTask.predictionType != null) {
                details.addProperty("predictionType", miniTask.predictionType.toString());
            }
        }

        // Becomes true only on edits where both old and new models have a proxy configuration and
        // the connection differs. Version metadata is then re-synced after the save.
        boolean updateSMVs = false;

        TaggableObjectChangedEvent.ActionType action;
        if (creation) {
            // Default metrics and checks are only installed on creation; edits keep whatever the
            // model already carries.
            addDefaultMetricsStuff(sm);
            sm.creationTag = new VersionTag(t.getUser().getIdentifier());
            if (sourceId == null) {
                action = TaggableObjectChangedEvent.ActionType.SAVED_MODEL_CREATE;
            } else {
                // The duplication source must exist, otherwise getMandatoryUnsafe throws and the
                // creation is aborted before any write.
                var source = dao.getMandatoryUnsafe(sm.projectKey, sourceId);
                action = TaggableObjectChangedEvent.ActionType.SAVED_MODEL_DUPLICATE;
                details.addProperty("copy", true);
                details.addProperty("originalObjectDisplayName", source.name);
                details.addProperty("originalObjectId", source.id);
            }
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sm);
        } else {
            // Edits default to EDIT and become RENAME when the name differs from the stored one.
            // With no stored model the action stays EDIT and the proxy checks are skipped.
            action = TaggableObjectChangedEvent.ActionType.SAVED_MODEL_EDIT;
            if(preExisting != null){
                if(!sm.name.equals(preExisting.name)){
                    action = TaggableObjectChangedEvent.ActionType.SAVED_MODEL_RENAME;
                    details.addProperty("newName", sm.name);
                    details.addProperty("oldName", preExisting.name);
                }

                boolean bothProxyModels = sm.proxyModelConfiguration != null && preExisting.proxyModelConfiguration != null;
                if (bothProxyModels) {
                    // The proxy protocol is immutable once saved; a changed protocol rejects the
                    // whole save. Only a changed connection is accepted, and it triggers the
                    // version re-sync.
                    if(!StringUtils.equals(preExisting.proxyModelConfiguration.protocol, sm.proxyModelConfiguration.protocol)){
                        throw new IllegalArgumentException("The protocol field cannot be updated.");
                    };
                    if(!StringUtils.equals(preExisting.proxyModelConfiguration.connection, sm.proxyModelConfiguration.connection)){
                        updateSMVs = true;
                    }
                }
            }

            // The diff is computed against the stored model, which may be null if an edit targets
            // a model that is not stored yet.
            diff = colaborativeMetadataDiffService.diff(preExisting, sm, t.getUser().getIdentifier());
        }

        // The hook is given the currently stored model, re-read here, which is null on a genuine
        // creation, and the incoming model; it runs before anything is written.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(sm.projectKey, sm.id), sm);

        // Persisting precedes the version re-sync, so versions are only rewritten after the model
        // itself was saved successfully.
        dao.save(sm);

        if (updateSMVs) {
            denormalizeProxyModelFields(sm);
        }

        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }

        // summaryOnly suppresses only the change event. Diff publication, tag bookkeeping and
        // cache invalidation still happen.
        if (!summaryOnly) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(
                ITaggingService.TaggableType.SAVED_MODEL,
                sm.projectKey,
                sm.id,
                t.getUser(),
                action
            ).withDetails(details));
        }

        taggingService.onObjectSaved(sm.projectKey, sm.tags);

        // Renames and models whose type is compatible with interaction logging and metrics change
        // what the flow graph shows, so its cached graph is dropped for those saves only.
        if (action == TaggableObjectChangedEvent.ActionType.SAVED_MODEL_RENAME || (sm.savedModelType != null && sm.savedModelType.isCompatibleWithInteractionLoggingAndMetrics())) {
            graphService.invalidateCache();
        }

        return sm;
    }

    /**
     * Renames without the full save path: no diff, no creation handling, no proxy checks. The
     * blank check runs before trimming, so a whitespace-only name is rejected. A name equal to the
     * current one after trimming is a no-op. For example, " Churn " on a model named "Churn"
     * returns without writing or publishing anything.
     */
    public void rename(final String projectKey, final String savedModelId, final String newName) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(newName), "Saved model name cannot be blank");
        SavedModel savedModel = dao.getMandatory(projectKey, savedModelId);
        String newNameTrimmed = newName.trim();
        if (newNameTrimmed.equals(savedModel.name)) {
            return; // Nothing to do
        }
        // A second load is the one edited. The first is passed as the previous state to the
        // tagging and policy hooks and provides oldName for the event.
        SavedModel renamedSavedModel = dao.getMandatory(projectKey, savedModelId);
        renamedSavedModel.name = newNameTrimmed;
        taggableObjectsService.handleUpdate(renamedSavedModel, savedModel);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), savedModel, renamedSavedModel);
        dao.save(renamedSavedModel);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", renamedSavedModel.name);
        details.addProperty("oldName", savedModel.name);
        details.addProperty("newName", renamedSavedModel.name);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(
            ITaggingService.TaggableType.SAVED_MODEL,
            renamedSavedModel.projectKey,
            renamedSavedModel.id,
            t.getUser(),
            TaggableObjectChangedEvent.ActionType.SAVED_MODEL_RENAME
        ).withDetails(details));

        // Unlike save, a rename always invalidates the flow graph cache.
        graphService.invalidateCache();
    }

    /**
     * Replaces any metrics and checks on the model with a fresh probe set and check set. Both are
     * pinned to the same displayed partition, and the build-duration metric is listed by default.
     * It is called only for creations and is protected so subclasses can change the defaults.
     */
    protected void addDefaultMetricsStuff(SavedModel sm) {
        ProbesSet metrics = new ProbesSet();
        metrics.displayedState.partition = "NP";
        metrics.displayedState.metrics.add("reporting:BUILD_DURATION");
        sm.metrics = metrics;

        ChecksSet checks = new ChecksSet();
        checks.displayedState.partition = "NP";
        sm.metricsChecks = checks;
    }

    @Override
    public List<SavedModel> list(String projectKey) throws IOException {
        return dao.list(projectKey);
    }

    @Override
    public List<SavedModel> listUnsafe(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    @Override
    public List<SavedModel> list(String projectKey, SavedModel.SavedModelType savedModelType) throws IOException {
        // Filters by reference equality on the enum, so passing null returns the models that have
        // no saved model type.
        return dao.list(projectKey).stream().filter(sm -> sm.savedModelType == savedModelType).toList();
    }

    @Override
    public List<SavedModel> listUnsafe(String projectKey, SavedModel.SavedModelType savedModelType) throws IOException {
        return dao.listUnsafe(projectKey).stream().filter(sm -> sm.savedModelType == savedModelType).toList();
    }

    @Override
    public void performDeletion(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectRef> ignored) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();
        try {
            SavedModel sm = dao.getOrNull(projectKey, id);
            // The policy hook is consulted even when no model was found, in which case it receives
            // null.
            customPolicyHooksRegistry.onPreObjectDelete(authCtx, sm);
            if(sm != null){
                details.addProperty("objectDisplayName", sm.name);
                details.addProperty("savedModelType", (sm.savedModelType != null) ? sm.savedModelType.toString() : null);
                details.addProperty("taskType", (sm.miniTask != null) ? sm.miniTask.taskType.toString() : null);
                details.addProperty("proxyModelProtocol", (sm.proxyModelConfiguration != null) ? sm.proxyModelConfiguration.protocol : null);
                details.addProperty("backendType", (sm.miniTask != null) ? sm.miniTask.backendType.toString() : null);

                if((sm.miniTask != null) && (sm.getType() == MLTask.MLTaskType.PREDICTION)){
                    PredictionMLTask miniTask = (PredictionMLTask) sm.miniTask;
                    if (miniTask.predictionType != null) {
                        details.addProperty("predictionType", miniTask.predictionType.toString());
                    }
                }
            }
        }catch(CodedException e){
            throw e;
        }catch(Exception e){
            logger.warn("Error when getting SavedModel", e);
        }

        // Impact is computed with the same ignored set the caller gave, so ignored recipes and
        // datasets survive the deletion.
        DeletionImpact di = computeDeletionImpact(authCtx, projectKey, id, ignored);

        // Impacted datasets are deleted before impacted recipes. Foreign and merely deletable
        // entries in the impact are not acted on here.
        for(ImpactedDataset deletedDataset : di.deletedDatasets){
            datasetSaveService.delete(deletedDataset.projectKey, deletedDataset.name);
        }

        for (ImpactedRecipe recipe : di.deletedRecipes) {
            recipeSaveService.delete(authCtx, recipe.projectKey, recipe.name);
        }

        dataCollectionsService.removeItemFromAllCollections(new AbstractDataCollectionItemRef.SavedModelRef(projectKey, id));

        // Failing to remove the exposure does not abort the deletion; it is logged as a warning.
        try {
            exposedObjectsService.removeExposedObject(authCtx, projectKey, ITaggingService.TaggableType.SAVED_MODEL, id);
        } catch (Exception e) {
            logger.warnV(e, "Unable to remove objet sharing for %s(%s) on project %s.", ITaggingService.TaggableType.SAVED_MODEL, id, projectKey);
            // Deleting objet sharing is not critical here, so just warn and continue.
        }

        // The delete event is queued before the model itself is removed; it is published only
        // after the transaction.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(
            ITaggingService.TaggableType.SAVED_MODEL,
            projectKey,
            id,
            t.getUser(),
            TaggableObjectChangedEvent.ActionType.SAVED_MODEL_DELETE
        ).withDetails(details));

        // A missing model on disk is tolerated so the deletion still completes; other IOExceptions
        // propagate.
        try {
            dao.delete(projectKey, id);
        } catch (FileNotFoundException e) {
            logger.error("Saved model was not found during deletion, proceeding");
        }
    }

    @Override
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String smId, Set<TaggableObjectRef> ignored) throws Exception {
        // Uses the model's own project as the context project, so only recipes of that project are
        // marked for deletion.
        return computeDeletionImpact(authCtx, projectKey, projectKey, smId, ignored);
    }
    
    /**
     * contextProjectKey is the project from which the deletion is viewed. Recipes and
     * implicit-recipe outputs in that project are marked deleted or deletable, while those of
     * other projects are only reported when readable. The result also includes data collection
     * impacts.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, @NonNull String contextProjectKey, String projectKey, String smId, Set<TaggableObjectRef> ignored) throws Exception {
        DeletionImpact di = new DeletionImpact();
        AnyLoc smLoc = new AnyLoc(projectKey, smId);

        // Recipes connected to the saved model, across projects
        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(smLoc);
        for (SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(authCtx, sr, di, contextProjectKey, ignored);
        }

        // Similar but for recipes of the context project using the saved model
        if (!contextProjectKey.equals(projectKey)) {
            // Input and output locations are resolved relative to the context project, so
            // references from that project to the model in projectKey compare equal to smLoc.
            for (SerializedRecipe sr : recipesDAO.listUnsafe(contextProjectKey)) {
                if (!sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(smLoc)) &&
                        !sr.getFlatOutputs().stream().map(output -> output.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(smLoc))) {
                    continue;
                }
                addRecipeToDeletionImpact(authCtx, sr, di, contextProjectKey, ignored);
            }
        }

        // Also propose to delete implicit recipes on the saved model
        FlowGraph graphUnsafe = graphService.getProjectGraphUnsafe(projectKey);
        // Computables in the graph are keyed as "projectKey.id"; a model absent from its project
        // graph contributes no implicit recipe impact.
        FlowComputable fcUnsafe = graphUnsafe.getComputable(projectKey+"."+smId);
        if (fcUnsafe != null) {
            addImplicitRecipesToDeletionImpact(authCtx, contextProjectKey, fcUnsafe.getSuccessors(), di, ignored);
        }

        // Implicit recipes are already handled but the ones on exposed smv also requires specific handling
        Set<String> smExpositionTargetProjects = projectsService.getObjectExpositionTargetProjects(smLoc.getProjectKey(), smLoc.getId());
        // Exposed-to projects the caller cannot read are skipped entirely, and their implicit
        // outputs do not appear in the impact.
        for(String targetProject : smExpositionTargetProjects){
            if (!permissionsService.hasProjectPrivilege(authCtx, targetProject, ProjectLevelPrivilegeType.READ_CONF)) {
                continue;
            }
            FlowGraph foreignGraphUnsafe = graphService.getProjectGraphUnsafe(targetProject);
            // The same "projectKey.id" key is used in the foreign graph because the exposed model
            // keeps its home project key there.
            FlowComputable foreignFcUnsafe = foreignGraphUnsafe.getComputable(projectKey+"."+smId);
            if (foreignFcUnsafe != null) {
                addForeignImplicitRecipesToDeletionImpact(foreignFcUnsafe.getSuccessors(), di, ignored);
            }
        }

        dataCollectionsService.computeDeletionImpact(di, new AbstractDataCollectionItemRef.SavedModelRef(smLoc.getProjectKey(), smLoc.getId()), authCtx);

        return di;
    }
    /**
     * Recipes listed in the ignored set are skipped. Recipes of the context project are marked for
     * deletion. Recipes in other projects are only reported as foreign when the caller can read
     * their project's configuration, and are dropped from the impact otherwise.
     */
    private void addRecipeToDeletionImpact(AuthCtx authCtx, SerializedRecipe sr, DeletionImpact di, @NonNull String contextProjectKey, Set<TaggableObjectRef> ignored) throws DKUSecurityException {
        String recipeProjectKey = sr.getProjectKey();
        if (ignored != null && ignored.contains(new TaggableObjectRef(sr.getProjectKey(), TaggableType.RECIPE, sr.name))) {
            return;
        }
        ImpactedRecipe impactedRecipe = new ImpactedRecipe(recipeProjectKey, sr.name, sr.type);
        if (contextProjectKey.equals(recipeProjectKey)) {
            di.deletedRecipes.add(impactedRecipe);
        } else if (permissionsService.hasProjectPrivilege(authCtx, recipeProjectKey, ProjectLevelPrivilegeType.READ_CONF)) {
            di.foreignReadableRecipes.add(impactedRecipe);
        }
    }
    
    /**
     * Only implicit recipes among the nodes are considered, and only their dataset successors. A
     * dataset that can survive without its predecessor is proposed as deletable, and only when it
     * belongs to the context project. A dataset that cannot survive is forced into deleted, and
     * its own deletion impact is merged in, so removal cascades downstream. A failure on any node
     * is logged at info level and that node's outputs are left out of the impact.
     */
    private void addImplicitRecipesToDeletionImpact(AuthCtx authCtx, @NonNull String contextProjectKey, List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored){
        for (GraphNode s : nodes) {
            try {
                if (s instanceof FlowImplicitRecipe implicitRecipe) {
                    for (GraphNode ss : s.getSuccessors()) {
                        if (!(ss instanceof FlowDataset fd)) {
                            continue;
                        }
                        // The dataset is loaded before the ignored check, so a dataset that cannot
                        // be loaded is dropped through the catch even if it was not ignored.
                        SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);

                        boolean successorIndependent = implicitRecipe.canSuccessorSurviveWithoutPredecessor();
                        if (ignored != null && ignored.contains(new TaggableObjectRef(sds.projectKey, TaggableType.DATASET, sds.name))) {
                            continue;
                        }
                        if (successorIndependent) {
                            if (!contextProjectKey.equals(sds.projectKey)) {
                                continue;
                            }
                            di.deletableDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                        } else {
                            di.deletedDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                            // Since we delete the dataset see what needs/can be deleted further
                            di.merge(datasetDeletionService.computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignored));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get saved model info: ", e);
            }
        }
    }
    
    /**
     * For implicit recipes in another project's graph, every dataset successor not in the ignored
     * set is only reported as a foreign readable dataset. Independence from the predecessor is not
     * checked and no cascading impact is computed.
     */
    private void addForeignImplicitRecipesToDeletionImpact(List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored){
        for (GraphNode s : nodes) {
            try {
                if (!(s instanceof FlowImplicitRecipe)) {
                    continue;
                }
                for (GraphNode ss : s.getSuccessors()) {
                    if (!(ss instanceof FlowDataset fd)) {
                        continue;
                    }
                    SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                    if (ignored != null && ignored.contains(new TaggableObjectRef(sds.projectKey, TaggableType.DATASET, sds.name))) {
                        continue;
                    }
                    di.foreignReadableDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                }
            } catch (Exception e) {
                logger.info("Failed to get saved model info: ", e);
            }
        }
    }

    /**
     * Inner, non-static class, so each instance is tied to the service instance that created it.
     * nbVersions counts all version directories of the model, and nbVersionsFromAnalysis counts
     * those exported from the requested analysis.
     */
    public class SavedModelWithVersions {
        public SavedModel savedModel;
        public int nbVersions = 0;
        public int nbVersionsFromAnalysis = 0;

        public SavedModelWithVersions(SavedModel savedModel) {
            this.savedModel = savedModel;
        }
    }

    /**
     * Returns only models with at least one version exported from the given analysis. A version
     * counts when its origin file exists, its origin is EXPORTED_FROM_ANALYSIS, and its
     * fullModelId starts with the analysis prefix. Versions without an origin file are never
     * counted. For example, a model with three version directories, two of them exported from the
     * analysis, yields nbVersions 3 and nbVersionsFromAnalysis 2.
     */
    public List<SavedModelWithVersions> listWithVersionsFromAnalysis(String projectKey, String analysisId) throws IOException {
        List<SavedModelWithVersions> matchingModels = new ArrayList<>();

        String analysisPrefix = FullModelId.analysisPrefix(projectKey, analysisId);
        for (SavedModel sm: dao.list(projectKey)) {
            File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
            SavedModelWithVersions savedModelWithVersions = null;
            if (!versionsFolder.isDirectory()) continue;
            File[] versionsDir = versionsFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES);
            for (File f: versionsDir) {
                String versionId = f.getName();
                FullModelId versionFMI = new FullModelId(sm.projectKey, sm.id, versionId);
                if (versionFMI.getSmOriginFile().isFile()) {
                    SavedModelOriginInfo versionOrigin = versionFMI.getSmOrigin();
                    if (versionOrigin.origin == SavedModelOriginInfo.Origin.EXPORTED_FROM_ANALYSIS && versionOrigin.fullModelId != null) {
                        if (versionOrigin.fullModelId.startsWith(analysisPrefix)) {
                            if (savedModelWithVersions == null) {
                                savedModelWithVersions = new SavedModelWithVersions(sm);
                            }
                            savedModelWithVersions.nbVersionsFromAnalysis++;
                        }
                    }
                }
            }

            if (savedModelWithVersions != null) {
                // nbVersions is set from all version directories, including those from other
                // analyses or other origins.
                savedModelWithVersions.nbVersions = versionsDir.length;
                matchingModels.add(savedModelWithVersions);
            }
        }
        return matchingModels;
    }

    /**
     * List analyses for which a version is already deployed in the project.
     * @param projectKey The project in which analyses will be examined
     * @return Map analysisId -> hasActiveVersion
     */
    public Map<String, Boolean> listAnalysesWithVersions(String projectKey) throws IOException {
        // Builds the map by OR-ing, per analysis, whether each exported version is the model's
        // active version, across all models of the project. For example, v1 from analysis A that
        // is inactive puts false, and a later active v2 from A turns it true; once true, an entry
        // never goes back to false. Analyses with exported versions that are all inactive map to
        // false.
        Map<String, Boolean> analysisWithSavedModel = new HashMap<>();

        for (SavedModel sm: dao.list(projectKey)) {
            File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
            if (!versionsFolder.isDirectory()) continue;
            for (File f: versionsFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES)) {
                String versionId = f.getName();
                FullModelId versionFMI = new FullModelId(sm.projectKey, sm.id, versionId);
                if (versionFMI.getSmOriginFile().isFile()) {
                    SavedModelOriginInfo versionOrigin = versionFMI.getSmOrigin();
                    if (versionOrigin.origin == SavedModelOriginInfo.Origin.EXPORTED_FROM_ANALYSIS && versionOrigin.fullModelId != null) {
                        String originalAnalysisId = FullModelId.extractAnalysisId(versionOrigin.fullModelId);
                        Boolean isActive = analysisWithSavedModel.get(originalAnalysisId);
                        if (isActive == null) {
                            isActive = Boolean.FALSE;
                        }
                        analysisWithSavedModel.put(originalAnalysisId, isActive || f.getName().equals(sm.activeVersion));
                    }
                }
            }
        }
        return analysisWithSavedModel;
    }

    @Override
    public void addDeployedSavedModelVersionSuffixAndUpdateLabel(SavedModel sm, String newVersion) throws IOException {
        FullModelId baseFMI = new FullModelId(sm.projectKey, sm.id, newVersion);
        ModelUserMeta baseUserMeta = baseFMI.getUserMeta();
        baseUserMeta.name += sm.getInitialVersionSuffix();
        baseUserMeta.labels = EvaluationLabelsHelper.setModelNameToLabels(baseUserMeta.labels, baseUserMeta.name);
        baseFMI.saveUserMeta(baseUserMeta);
    }

    /**
     * Instance logger shared by all methods; it is an ordinary field, so it is set when the
     * instance is constructed.
     */
    private final DKULogger logger = DKULogger.getLogger("dku.services.savedmodelsCRUD");
}
