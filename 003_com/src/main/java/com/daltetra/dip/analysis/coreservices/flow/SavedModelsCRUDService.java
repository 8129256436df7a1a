/*
 * Spring service that creates, reads, updates and deletes saved models, handing plain reads and
 * listings to the DAO and adding side effects around writes. A save checks the input, picks a
 * create, edit or rename action, runs the pre-save policy hook and stores the model. It then
 * rewrites proxy settings in the model's version folders when the connection or region changed,
 * queues change events for after the transaction and notifies tagging. A deletion computes its
 * impact from the flow graph, deletes the affected recipes, removes the model's exposure, queues
 * an event and deletes the model. Both writes read the current write transaction from
 * TransactionContext, so they must run inside one; other methods scan version folders to link
 * versions to the analyses they were exported from.
 */
package com.daltetra.dip.analysis.coreservices.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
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
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils.FileFilter;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SavedModelsCRUDService implements ISavedModelsCRUDService {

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
     * The lookup is tried as an id first and only then as a name, so an id match wins over another
     * model with that name. The name scan returns the first match in listing order, and a
     * NotFoundException is thrown when neither matches.
     */
    public SavedModel lookupMandatoryUnsafe(String projectKey, String lookup) throws IOException {
        SavedModel ret = dao.getOrNullUnsafe(projectKey, lookup);
        if (ret != null) {
            return ret;
        }
        for (SavedModel sm : dao.listUnsafe(projectKey)) {
            if (sm.name.equals(lookup)) {
                return sm;
            }
        }
        throw new NotFoundException("Saved model with id/name '" + lookup + "' does not exist in project " + projectKey);
    }

    @Override
    public SavedModel getRecipeInput(SerializedRecipe sr) throws IOException {
        // Only the first input of the "model" role is used, and a recipe without such an input
        // makes get(0) throw. resolveSmart lets the reference point to a model in another project,
        // which is why the project key comes from the resolved location.
        AnyLoc modelLoc = AnyLoc.resolveSmart(sr.projectKey, sr.getInputsForRole("model").get(0).ref);
        return getMandatory(modelLoc.getProjectKey(), modelLoc.getId());
    }

    /**
     * Updates the exported proxy-model versions from the modified saved model after proxy-related changes
     */
    private void denormalizeProxyModelFields(SavedModel sm) {
        // Each subdirectory of the versions folder is treated as one version id. If the folder
        // does not exist, the model has no versions and nothing is rewritten.
        File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
        if (!versionsFolder.isDirectory()) {
            return;
        }
        for (File f: versionsFolder.listFiles(FileFilter.DIRECTORIES)) {
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, f.getName());
            // Only versions whose imported metadata marks them as proxy models are rewritten. An
            // IOException is logged per version, so one bad version does not stop the others from
            // being updated.
            try {
                MLFlowModelVersionInfo mlFlowImportedModelMetadata = fmi.getMLflowImportedModelMetadata();
                if (mlFlowImportedModelMetadata.isProxyModel()) {
                    mlFlowImportedModelMetadata.proxyModelsConfiguration.setFromSavedModel(sm, false);
                    fmi.writeMLflowImportedModelMetadata(mlFlowImportedModelMetadata);
                }
            } catch (IOException ioe) {
                logger.error("Error updating proxy model configuration of SMV " + fmi.toString(), ioe);
            }
        }
    }

    @Override
    public SavedModel save(SavedModel sm, boolean creation, boolean summaryOnly) throws Exception {
        // These checks run before any read or write, so invalid input never reaches the hooks or
        // the DAO. A proxy-model type with a blank proxyModelProtocol is rejected here.
        Preconditions.checkNotNull(sm.projectKey);
        Preconditions.checkNotNull(sm.id);
        Preconditions.checkArgument(StringUtils.isNotBlank(sm.name), "Required field 'name' is empty.");
        Preconditions.checkArgument(sm.savedModelType != SavedModel.SavedModelType.PROXY_MODEL || StringUtils.isNotBlank(sm.proxyModelProtocol),
            "Field 'proxyModelProtocol' is required for the savedModelType '" + sm.savedModelType + "'.");
        // The transaction's user is used for the creation tag, the metadata diff, the policy hook
        // and the change event.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // The stored copy is read before anything changes, so it is the baseline for rename
        // detection, protocol immutability and the diff. It is null for a brand-new model.
        SavedModel preExisting = dao.getOrNullUnsafe(sm.projectKey, sm.id);
        taggableObjectsService.handleCreationVersionTagOnObjectUpdateNullAllowed(sm, preExisting);

        TaggableObjectDiffService.TaggableObjectsDiff diff = new TaggableObjectDiffService.TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", sm.name);

        // This is set only on the edit path with an existing model, when the connection or region
        // differs. In that case the proxy metadata of every version is refreshed after the save.
        boolean updateSMVs = false;
        ActionType action;
        if (creation) {
            // A creation replaces any incoming metrics, checks and creation tag, and fills in
            // default custom fields. The diff stays empty on this path, so no metadata-change
            // publication follows.
            addDefaultMetricsStuff(sm);
            sm.creationTag = new VersionTag(t.getUser().getIdentifier());
            action = ActionType.SAVED_MODEL_CREATE;
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sm);
        } else {
            action = ActionType.SAVED_MODEL_EDIT;
            if (preExisting != null) {
                // A name change turns the edit into a rename, which records both names and later
                // invalidates the graph cache.
                if (!sm.name.equals(preExisting.name)) {
                    action = ActionType.SAVED_MODEL_RENAME;
                    details.addProperty("newName", sm.name);
                    details.addProperty("oldName", preExisting.name);
                }
                // StringUtils.equals treats two nulls as equal, so only a real protocol change
                // throws. The throw happens before anything is stored.
                if (!StringUtils.equals(preExisting.proxyModelProtocol, sm.proxyModelProtocol)) {
                    throw new IllegalArgumentException("The proxyModelProtocol field cannot be updated.");
                }

                if (!StringUtils.equals(preExisting.proxyModelConnection, sm.proxyModelConnection)) updateSMVs = true;
                if (!StringUtils.equals(preExisting.proxyModelRegion, sm.proxyModelRegion)) updateSMVs = true;
            }
            // The diff is computed even when preExisting is null.
            diff = colaborativeMetadataDiffService.diff(preExisting, sm, t.getUser().getIdentifier());
        }

        // The hook sees the stored model as returned by getOrNull, which can be null, together
        // with the new state, and it runs before dao.save. A hook that throws therefore prevents
        // the write.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(sm.projectKey, sm.id), sm);

        dao.save(sm);

        // This runs after dao.save, so a failed save never touches the version folders.
        if (updateSMVs) {
            denormalizeProxyModelFields(sm);
        }

        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }

        // summaryOnly suppresses only the change event. The metadata diff publication and tagging
        // notification still happen, and both publications are deferred until the transaction
        // completes.
        if (!summaryOnly) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.SAVED_MODEL, sm.projectKey, sm.id, t.getUser(), action).withDetails(details));
        }

        taggingService.onObjectSaved(sm.projectKey, sm.tags);
        // Only a rename invalidates the flow graph cache; plain edits leave it as it is.
        if (action == ActionType.SAVED_MODEL_RENAME) {
            graphService.invalidateCache();
        }
        return sm;
    }

    /**
     * This replaces whatever metrics and checks the model carried. Both sets get partition "NP",
     * and the probes show the single reporting metric "reporting:BUILD_DURATION".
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
    public void performDeletion(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectRef> ignoredObjects) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();
        // A CodedException, such as one raised by the delete policy hook, is rethrown and aborts
        // the deletion. Any other failure here is only logged and the deletion goes on without a
        // display name. The hook is called even when the model lookup returns null.
        try {
            SavedModel sm = dao.getOrNull(projectKey, id);
            customPolicyHooksRegistry.onPreObjectDelete(authCtx, sm);
            if (sm != null) {
                details.addProperty("objectDisplayName", sm.name);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("Error when getting SavedModel", e);
        }

        // Without a context project, the impact covers recipes found through the graph and
        // datasets built by implicit recipes. Only the recipes in the impact are deleted here.
        TaggableObjectsDeletionService.DeletionImpact di = computeDeletionImpact(authCtx, projectKey, id, ignoredObjects);
        for (TaggableObjectsDeletionService.ImpactedRecipe recipe : di.deletedRecipes) {
            recipeSaveService.delete(recipe.projectKey, recipe.name);
        }
        try {
            // A failure to remove the exposure is logged and does not stop the deletion.
            exposedObjectsService.removeExposedObject(projectKey, TaggableType.SAVED_MODEL, id);
        } catch (Exception e) {
            logger.warnV(e, "Unable to remove objet sharing for %s(%s) on project %s.", TaggableType.SAVED_MODEL, id, projectKey);
        }
        // The event is queued for after the transaction, so it is emitted after dao.delete has run
        // within the same transaction.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.SAVED_MODEL, projectKey, id, t.getUser(), ActionType.SAVED_MODEL_DELETE).withDetails(details));
        try {
            dao.delete(projectKey, id);
        } catch (FileNotFoundException e) {
            logger.error("Saved model was not found during deletion, proceeding");
        }
    }

    @Override
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String smId, Set<TaggableObjectRef> ignoredObjects) throws Exception {
        return computeDeletionImpact(authCtx, null, projectKey, smId, ignoredObjects);
    }

    /**
     * When contextProjectKey is given, that project's recipes are also scanned. A recipe is
     * included when any input or output, resolved relative to that project, equals the model
     * location, which catches references the graph lookup may not return.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, @Nullable String contextProjectKey, String projectKey, String smId, Set<TaggableObjectRef> ignoredObjects) throws Exception {
        TaggableObjectsDeletionService.DeletionImpact di = new TaggableObjectsDeletionService.DeletionImpact();
        AnyLoc smLoc = new AnyLoc(projectKey, smId);
        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAccrossProjectsUnsafe(smLoc);
        for (SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(sr, di, ignoredObjects);
        }
        if (contextProjectKey != null) {
            recipesDAO.listUnsafe(contextProjectKey).stream()
                .filter(sr -> 
                    sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(smLoc)) ||
                    sr.getFlatOutputs().stream().map(output -> output.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(smLoc))
                )
                .forEach(sr -> addRecipeToDeletionImpact(sr, di, ignoredObjects));
        }
        FlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
        // Flow computables are keyed as "projectKey.smId". If no node exists, no implicit-recipe
        // datasets are added.
        FlowComputable fds = graph.getComputable(projectKey + "." + smId);
        if (fds != null) {
            addImplicitRecipesToDeletionImpact(authCtx, fds.getSuccessors(), di, ignoredObjects);
        }
        return di;
    }

    private void addRecipeToDeletionImpact(SerializedRecipe sr, TaggableObjectsDeletionService.DeletionImpact di, Set<TaggableObjectRef> ignoredObjects) {
        // A null ignoredObjects means nothing is skipped. Otherwise a recipe is skipped when the
        // set holds a RECIPE reference with the same project key and name.
        if (ignoredObjects == null || !ignoredObjects.contains(new TaggableObjectRef(sr.getProjectKey(), TaggableType.RECIPE, sr.name))) {
            di.deletedRecipes.add(new TaggableObjectsDeletionService.ImpactedRecipe(sr.getProjectKey(), sr.name, sr.type));
        }
    }

    /**
     * Only implicit-recipe successors are followed, and for each one only its dataset outputs.
     * Each dataset is listed and its own deletion impact is merged, so effects chain further
     * downstream.
     */
    private void addImplicitRecipesToDeletionImpact(AuthCtx authCtx, List<? extends GraphNode> nodes, TaggableObjectsDeletionService.DeletionImpact di, Set<TaggableObjectRef> ignoredObjects) {
        for (GraphNode s : nodes) {
            try {
                if (!(s instanceof FlowImplicitRecipe)) {
                    continue;
                }
                for (GraphNode ss: s.getSuccessors()) {
                    if (!(ss instanceof FlowDataset)) {
                        continue;
                    }
                    FlowDataset fd = (FlowDataset) ss;
                    SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                    di.deletedDatasets.add(new TaggableObjectsDeletionService.ImpactedDataset(sds.projectKey, sds.name, sds.type));
                    di.merge(datasetDeletionService.computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignoredObjects));
                }
            } catch (Exception e) {
                logger.info("Failed to get dataset info: ", e);
            }
        }
    }

    /**
     * This is an inner, non-static class, so instances carry a reference to the enclosing service.
     * nbVersions counts all version folders, while nbVersionsFromAnalysis counts only those
     * exported from the requested analysis.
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
     * A model is returned only if at least one version has an origin file marked
     * EXPORTED_FROM_ANALYSIS with a fullModelId under the analysis prefix. For example, 3 version
     * folders of which 2 came from the analysis give nbVersions 3 and nbVersionsFromAnalysis 2.
     * Versions without an origin file add to nbVersions only.
     */
    public List<SavedModelWithVersions> listWithVersionsFromAnalysis(String projectKey, String analysisId) throws IOException {
        List<SavedModelWithVersions> matchingModels = new ArrayList<>();

        String analysisPrefix = FullModelId.analysisPrefix(projectKey, analysisId);
        for (SavedModel sm : dao.list(projectKey)) {
            File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
            // The wrapper is created lazily, on the first matching version, so models with no
            // match add nothing to the result.
            SavedModelWithVersions savedModelWithVersions = null;
            if (!versionsFolder.isDirectory()) {
                continue;
            }
            File[] versionsDir = versionsFolder.listFiles(FileFilter.DIRECTORIES);
            for (File f: versionsDir) {
                String versionId = f.getName();
                FullModelId versionFMI = new FullModelId(sm.projectKey, sm.id, versionId);
                if (versionFMI.getSmOriginFile().isFile()) {
                    SavedModelOriginInfo versionOrigin = versionFMI.getSmOrigin();
                    if (versionOrigin.origin == SavedModelOriginInfo.Origin.EXPORTED_FROM_ANALYSIS && versionOrigin.fullModelId != null && versionOrigin.fullModelId.startsWith(analysisPrefix)) {
                        if (savedModelWithVersions == null) {
                            savedModelWithVersions = new SavedModelWithVersions(sm);
                        }
                        savedModelWithVersions.nbVersionsFromAnalysis++;
                    }
                }
            }
            if (savedModelWithVersions != null) {
                savedModelWithVersions.nbVersions = versionsDir.length;
                matchingModels.add(savedModelWithVersions);
            }
        }
        return matchingModels;
    }

    /**
     * Returns a map with key : analysis id, and value : a boolean indicating if the analysis contains an active Saved Model.
     */
    public Map<String, Boolean> listAnalysesWithVersions(String projectKey) throws IOException {
        // A model whose versions folder is missing is skipped.
        Map<String, Boolean> analysisWithSavedModel = new HashMap<>();

        for (SavedModel sm : dao.list(projectKey)) {
            File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
            if (!versionsFolder.isDirectory()) {
                continue;
            }
            for (File f: versionsFolder.listFiles(FileFilter.DIRECTORIES)) {
                String versionId = f.getName();
                FullModelId versionFMI = new FullModelId(sm.projectKey, sm.id, versionId);
                if (versionFMI.getSmOriginFile().isFile()) {
                    SavedModelOriginInfo versionOrigin = versionFMI.getSmOrigin();
                    if (versionOrigin.origin == SavedModelOriginInfo.Origin.EXPORTED_FROM_ANALYSIS && versionOrigin.fullModelId != null) {
                        String originalAnalysisId = FullModelId.extractAnalysisId(versionOrigin.fullModelId);
                        // Values are combined with OR, so an analysis stays true once any of its
                        // versions is the model's active version, whatever the iteration order.
                        // For example, versions v1 and v2 both from analysis A with v2 active give
                        // false after v1 and true after v2. If v1 comes second, the value stays
                        // true.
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
        // The suffix is appended to the current name of the given version's user meta, so calling
        // this twice on the same version appends it twice. The labels are rebuilt from the new
        // name before the metadata is saved.
        FullModelId baseFMI = new FullModelId(sm.projectKey, sm.id, newVersion);
        ModelUserMeta baseUserMeta = baseFMI.getUserMeta();
        baseUserMeta.name = baseUserMeta.name + sm.getInitialVersionSuffix();
        baseUserMeta.labels = EvaluationLabelsHelper.setModelNameToLabels(baseUserMeta.labels, baseUserMeta.name);
        baseFMI.saveUserMeta(baseUserMeta);
    }

    /**
     * All collaborators are field-injected by Spring, so this class only works as a managed bean.
     * On an instance built by hand these fields stay null.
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
    private ProjectsService projectsService;

    @Autowired
    private ExposedObjectsService exposedObjectsService;

    /**
     * A single named logger is shared by all methods for the warnings and errors that are logged
     * instead of thrown.
     */
    private final DKULogger logger = DKULogger.getLogger("dku.services.savedmodelsCRUD");
}
