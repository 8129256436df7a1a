/*
 * Exposes HTTP endpoints for saved models: reading, listing and saving their definitions,
 * switching and deleting versions for prediction and clustering models, creating externally hosted
 * models, creating scoring and evaluation recipes, serving a generated documentation file, and
 * deploying models through background futures. Most handlers open a read or write transaction to
 * resolve the user and check a project permission, then either commit inside it or close it and
 * continue with the objects loaded inside it. Long work runs as futures: GuessTrainDeployThread
 * re-guesses, retrains and redeploys an analysis task, and MLflow and proxy deployments are handed
 * to SavedModelsService. Audit events come either from @AuditedCall annotations or, for
 * @AuditInline handlers, from explicit auditTrailService calls.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.experimenttracking.MLflowExperimentRunOrigin;
import com.daltetra.dip.externalml.mlflow.MLFlowModelOperationsService;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelDeployResult;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SavedModelsController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    @Autowired private SavedModelsCRUDService service;
    @Autowired private FlowGraphService graphService;
    @Autowired private DatasetAccessService datasetAccessService;

    @Autowired private RecipesDAO recipesDAO;

    @Autowired private PredictionRecipesService predictionRecipesService;
    /**
     * Prediction saved-model management, used here for status, setting the active version,
     * deleting versions and cleaning unreferenced partitioned models.
     */
    @Autowired private PredictionSMMgmtService psmmService;

    @Autowired private ClusteringRecipesService clusteringRecipesService;
    /**
     * Clustering counterpart of psmmService, used here for status, setting the active version and
     * deleting versions.
     */
    @Autowired private ClusteringSMMgmtService csmmService;

    @Autowired private NavigatorService navigatorService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private InterestsService interestsService;

    @Autowired private AuditTrailService auditTrailService;

    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private MLBaseService mlBaseService;

    /**
     * Runs GuessTrainDeployThread in the background and returns its FutureResponse to the caller.
     */
    @Autowired private FutureService futureService;

    @Autowired private PredictionService predictionService;
    @Autowired private ClusteringService clusteringService;

    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired private GovernIntegrationService governIntegrationService;

    @Autowired private TaggableObjectsService taggableObjectsService;

    @Autowired private ManagedFoldersService managedFoldersService;

    @Autowired private SavedModelsDAO savedModelsDAO;

    @Autowired private SavedModelsService savedModelsService;

    @Autowired private MLFlowModelOperationsService mlflowModelOperationsService;

    @Autowired private PermissionsService permissionsService;

    /**
     * Returns one saved model named by a smart id. The id is parsed into a ref whose project key,
     * resolved with the request's projectKey, decides which project the model is read from. The
     * permission check is the dashboard-read one and receives both the ref and the request
     * project.
     */
    @AuditedCall({
            "msgType", "savedmodel-get",
            "projectKey", "${projectKey}",
            "modelId", "${smartId}"
    })
    @RequestMapping("/api/savedmodels/get")
    public void getSavedModel(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String smartId)
            throws Exception {
        SavedModel sm;
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, smartId);
        try (Transaction t = transactionService.beginRead()) {
                projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);

                sm = service.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }
        // Serialisation happens after the read transaction has closed, using the object loaded
        // inside it.
        writeJSON(resp, sm);
    }

    /**
     * Builds the navigator's full-info view of a saved model for the current user. The id is
     * resolved as a smart location, so it may point to another project, and read-use access is
     * checked on that location from the request project. Only the base info is built inside the
     * read transaction; status and per-user info are added afterwards by the _NT calls, outside
     * it, before the object is returned.
     */
    @AuditedCall({
            "msgType", "savedmodel-get",
            "projectKey", "${projectKey}",
            "modelId", "${id}"
    })
    @RequestMapping("/api/savedmodels/get-full-info")
    public @ResponseBody NavigatorService.SavedModelFullInfo getFullInfo(HttpServletRequest req,
                              @RequestParam String projectKey,
                              @RequestParam String id)
            throws Exception {
        NavigatorService.SavedModelFullInfo info;
        AuthCtx u;

        try (Transaction t = transactionService.beginRead()) {
                u = authService.getMandatoryUser(req);
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);

                projectsService.failIfNoSavedModelReadUseAccess(u, loc, projectKey);

                info = navigatorService.getSavedModelFullInfo(loc, projectKey, u);
        }
        navigatorService.addSavedModelStatus_NT(info);
        navigatorService.addInfo_NT(info, u);
        return info;
    }

    /**
     * Looks up the governance status of one saved model version. The read transaction is used only
     * for the access check; the governance lookups run after it closes. A single identifier is
     * sent, so only the first returned status is written, and an empty answer ends in an
     * AssertionError naming the model version.
     */
    @AuditedCall({
            "msgType", "savedmodels-governance-status-get",
            "projectKey", "${projectKey}",
            "modelId", "${id}",
            "fullModelId", "${fullModelId}"
    })
    @RequestMapping("/api/savedmodels/get-governance-status")
    public void getGovernanceStatus(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String id,
            @RequestParam String fullModelId)
            throws Exception {
        // Parsed before any transaction, so a malformed full model id fails before the permission
        // check is reached.
        FullModelId fmi = FullModelId.parse(fullModelId);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoSavedModelReadUseAccess(u, loc, projectKey);
        }

        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier =
                governIntegrationService.buildDSSSavedModelVersionIdentifier(fmi);

        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        dssItemIdentifierList.dssItemItentifiers.add(dssSavedModelVersionIdentifier);

        DSSItemGovernanceStatusList dssItemGovernanceStatusList =
                governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);

        if (dssItemGovernanceStatusList.dssItemGovernanceStatuses.isEmpty()) {
            throw new AssertionError("Unexpected error: cannot retrieve governance status for model version:" + fmi.toString());
        }

        writeJSON(resp, dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0));
    }

    /**
     * Lists only the saved models defined in the project itself; READ_CONF on the project is
     * required.
     */
    @AuditedCall({
            "msgType", "savedmodels-list",
            "projectKey", "${projectKey}"})
    @RequestMapping("/api/savedmodels/list")
    public void listSavedModels(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey) throws Exception {
        List<SavedModel> list;
        try (Transaction t = transactionService.beginRead()) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                list = service.list(projectKey);
        }
        writeJSON(resp, list);
    }

    /**
     * Same as the plain listing, with the saved models that other projects expose to this project
     * appended after the project's own models.
     */
    @AuditedCall({
            "msgType", "savedmodels-list",
            "projectKey", "${projectKey}"})
    @RequestMapping("/api/savedmodels/list-with-accessible")
    public void listSavedModelsWithAccessible(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey) throws Exception {
        List<SavedModel> list;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            list = service.list(projectKey);

            // Each exposed model is looked up in its own project; a reference whose model can no
            // longer be found yields null and is skipped rather than failing the whole call.
            for (DatasetLocUtils.DatasetLoc loc: projectsService.getExposedSavedModels(projectKey)) {
                SavedModel model = service.getOrNull(loc.getProjectKey(), loc.getId());
                if (model != null) {
                    list.add(model);
                }
            }
        }
        writeJSON(resp, list);
    }

    /**
     * Returns lightweight list items for the project's saved models, each carrying edition info
     * taken from tags, a version count and the current user's interests.
     */
    @AuditedCall({
            "msgType", "savedmodels-list",
            "projectKey", "${projectKey}"})
    @RequestMapping("/api/savedmodels/list-heads")
    public @ResponseBody List<SavedModel.SavedModelListItem> listSavedModelsHeads(HttpServletRequest req,
                                 @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        List<SavedModel.SavedModelListItem> heads = new ArrayList<>();
        List<SavedModel> smList;

        try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

                smList = service.list(projectKey);
                // heads and smList are filled in the same order, so index i refers to the same
                // model in both; the second loop relies on that pairing.
                for (SavedModel sm : smList) {
                    SavedModel.SavedModelListItem item = new SavedModel.SavedModelListItem(sm);
                    taggableObjectsService.setEditionInfoFromTags(sm, item);
                    heads.add(item);
                }
        }

        // Statuses are read after the transaction has closed. A model whose type is neither
        // prediction nor clustering aborts the whole listing with an IllegalArgumentException.
        for (int i = 0; i < heads.size(); i++) {
            SavedModel sm = smList.get(i);
            SavedModel.SavedModelListItem item = heads.get(i);
            SMStatus<?> smStatus;

            if (sm.getType() == MLTask.MLTaskType.PREDICTION) {
                smStatus = psmmService.getStatus_NT(sm);
            } else if (sm.getType() == MLTask.MLTaskType.CLUSTERING) {
                smStatus = csmmService.getStatus_NT(sm);
            } else {
                throw new IllegalArgumentException(String.format("Unknown type %s", sm.getType()));
            }
            // Only the number of versions is kept from the status; the rest of it is discarded.
            item.versionsCount = smStatus.versions.size();
        }
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }

    /**
     * Saves a saved model definition sent as JSON, then tells the UI whether a change in
     * conditional outputs affects downstream scoring or evaluation recipes. saveInfo is optional
     * and its summaryOnly flag is passed to the save and picks the commit message and options. The
     * response is either {} or an object with the count of hidden recipes, the visible recipes and
     * their payloads.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/save")
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam String data,
                     @RequestParam(required = false) String saveInfo)
        throws Exception {

        SavedModel sm = (SavedModel)JSON.parse(data, SavedModel.class);
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);

        boolean hasOutputChange = false;
        StringBuilder sbr;
        int hiddenRecipes = 0;
        JSONArray payloads;

        SavedModel old;

        // The previous definition is read before the save in the same write transaction, so it can
        // still be compared with the new one after the transaction has closed.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                projectsService.checkPerm(req, sm.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                old = service.getMandatory(sm.projectKey, sm.id);
                service.save(sm, false, si.summaryOnly);
                // Summary-only and full saves commit with different messages; the summary one also
                // passes an explicit numeric argument and the IF_NOT_ALL_EXPLICIT git commit
                // policy.
                if (si.summaryOnly) {
                    t.commit("Updated summary for saved model " + sm.projectKey + "." +
                        sm.name + " (id: " + sm.id + ")", 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else {
                    t.commit("Saved saved model " + sm.projectKey + "." +
                             sm.name + " (id: " + sm.id + ")");
                }
                // Emitted only after the commit returned, since a failing commit throws before
                // this line is reached.
                auditTrailService.generic("savedmodel-save").with("projectKey", sm.projectKey)
                    .with("modelId", sm.id)
                    .emit();
        }

        try (Transaction t = transactionService.beginRead()) {
                // Check if there's a change in the set of conditional outputs
                if (old.conditionalOutputs.size() != sm.conditionalOutputs.size()) {
                    hasOutputChange = true;
                } else if (old.conditionalOutputs.size() > 0) {
                    // Lists of equal size are compared by containment. Example: old [a,b] and new
                    // [b,a] give no change, old [a,b] and new [a,c] give a change. Two empty lists
                    // skip both branches and also mean no change.
                    hasOutputChange = !old.conditionalOutputs.containsAll(sm.conditionalOutputs);
                }
                if (!hasOutputChange) {
                    writeJSONString(resp, "{}");
                } else {
                    // Warn about downstream recipes (prediction scoring, prediction evaluation)
                    sbr = new StringBuilder("[");
                    payloads = new JSONArray();

                    // Successors are searched across projects from the saved model's location;
                    // only prediction scoring and evaluation recipes are reported, every other
                    // recipe type is skipped.
                    for (SerializedRecipe sr : graphService.getSuccessorRecipesAccrossProjectsUnsafe(new AnyLoc(sm.projectKey, sm.id))) {
                        if (!PredictionRecipesMeta.SCORING_META.getType().equals(sr.type) &&
                            !PredictionRecipesMeta.EVALUATION_META.getType().equals(sr.type)) {
                            continue;
                        }
                        logger.info("Warn of modification for successor recipe: " + sr.name + " - " + sr.projectKey);
                        // Recipes in other projects are only counted, so the response carries no
                        // details or payloads for them.
                        if (!sm.projectKey.equals(sr.projectKey)) {
                            hiddenRecipes++;
                            continue;
                        }
                        // payloads and the recipe list grow in the same order, one entry per
                        // same-project recipe, so index i in both refers to the same recipe; the
                        // payload itself may be null.
                        payloads.put(recipesDAO.getPayloadOrNull(sr.projectKey, sr.name));
                        // sbr starts as "[", so a length above 1 means a recipe was already
                        // appended and a comma is needed first. Example: two recipes give [r1,r2].
                        if (sbr.length() > 1) {
                            sbr.append(',');
                        }
                        sbr.append(JSON.json(sr));
                    }
                    sbr.append(']');
                    // Example: one same-project recipe and one recipe in another project give
                    // {"hiddenRecipes":1,"recipes":[{...}],"payloads":[...]}.
                    writeJSONString(resp, "{\"hiddenRecipes\":" + hiddenRecipes + ",\"recipes\":" + sbr.toString() + ",\"payloads\":" + payloads.toString() + "}");
                }
        }
    }

    /**
     * Makes another version of a prediction saved model the active one. schemaChanged is true only
     * when setActive reports a change and the model has a downstream recipe; the && skips the
     * downstream lookup when setActive returns false. The response is written inside the write
     * transaction, before the commit.
     */
    @AuditedCall({
            "msgType", "savedmodel-set-active",
            "projectKey", "${projectKey}",
            "modelId", "${savedModelId}",
            "version", "${newActiveVersion}"
    })
    @RequestMapping("/api/savedmodels/prediction/set-active")
    public void savedModelSetActive(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String savedModelId,
                                    @RequestParam String newActiveVersion) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            boolean schemaChanged = psmmService.setActive(sm, newActiveVersion) && predictionRecipesService.hasDownstreamRecipe(sm);
            // If schema changed, respond with signal to UI
            writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
            t.commit("Set active version of " + projectKey + "." + savedModelId +  " to " + newActiveVersion);
        }
    }

    /**
     * Creates a new model version from an existing one with different overrides. WRITE_CONF is
     * checked on the project of the origin model, the creation runs after the read transaction
     * closes, and its result is written as JSON.
     */
    @AuditedCall({
            "msgType", "savedmodel-new-model-version-with-different-overrides",
            "fullModelId", "${fullModelId}"
    })
    @RequestMapping("/api/savedmodels/prediction/create-model-version-with-different-overrides")
    public void createModelVersionWithDifferentOverrides(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String fullModelId,
                                          @RequestParam String newModelName,
                                          @RequestParam MLOverridesParams overridesParams) throws Exception {

        FullModelId originFmi = FullModelId.parse(fullModelId);

        AuthCtx user;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, originFmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            user = authService.getMandatoryUser(req);
        }

        writeJSON(resp, predictionService.createSavedModelVersionWithDifferentOverrides_NT(user, originFmi,
                                            newModelName, overridesParams));
    }

    /**
     * Deletes a JSON list of versions, for example ["v1","v2"], all in one write transaction, and
     * the commit message reports how many there were. After the commit, partitioned models no
     * longer referenced are cleaned outside the transaction, using the model loaded inside it.
     */
    @AuditedCall({
            "msgType", "savedmodel-delete-versions",
            "projectKey", "${projectKey}",
            "modelId", "${savedModelId}",
            "versions", "${versions}"
    })
    @RequestMapping("/api/savedmodels/prediction/delete-versions")
    public void savedModelDeleteVersion(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String savedModelId,
                                  @RequestParam String versions) throws Exception {
        SavedModel sm;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                sm = service.getMandatory(projectKey, savedModelId);
                // The anonymous TypeToken keeps the generic element type so the JSON array is read
                // as an ArrayList of String.
                ArrayList<String> versionsList = JSON.parse(versions, new TypeToken<ArrayList<String>>(){});
                for (String version : versionsList) {
                    psmmService.deleteVersion(sm, version, true);
                }
                t.commit("Deleted " + versionsList.size() + " versions from "  + projectKey + "." + savedModelId);
        }
        psmmService.cleanUnreferencedPartitionedModels(sm);
    }

    /**
     * Returns the prediction status of a saved model; only final versions are included unless
     * onlyFinalVersions is false. The status is computed after the read transaction has closed.
     */
    @AuditedCall({
            "msgType", "savedmodel-get-status",
            "projectKey", "${projectKey}",
            "modelId", "${savedModelId}"
    })
    @RequestMapping("/api/savedmodels/prediction/get-status")
    public @ResponseBody PredictionSMMgmtService.PredictionSMStatus getStatus(HttpServletRequest req,
                                    @RequestParam String projectKey,
                                    @RequestParam String savedModelId,
                                    @RequestParam(defaultValue = "true") boolean onlyFinalVersions) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = service.getMandatory(projectKey, savedModelId);
        }
        return psmmService.getStatus_NT(sm, onlyFinalVersions);
    }


    public static class ReplaceableSavedModel {
        String recipeName;
        String inputDatasetName;
        SavedModel savedModel;
    }

    /**
     * Protocols accepted for PROXY_MODEL saved models in createExternal; Guava's
     * ImmutableSet.contains returns false for null, so a proxy model without a protocol is
     * rejected.
     */
    public static final Set<String> ALLOWED_SAVED_MODEL_PROTOCOLS = ImmutableSet.of("sagemaker", "azure-ml", "vertex-ai");

    /**
     * Creates a saved model whose model is hosted outside: either a proxy model or an MLflow
     * pyfunc model. Arguments are validated before the try, so invalid input fails without a
     * failure audit; once inside the try, any exception is audited as a savedmodel-create failure
     * with the name and type, then rethrown unchanged.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/prediction/create-external", method = RequestMethod.POST)
    public SavedModel createExternal(HttpServletRequest req,
                                     @RequestParam String projectKey,
                                     @RequestParam SavedModel.SavedModelType savedModelType,
                                     @RequestParam(required = false) PredictionMLTask.PredictionType predictionType,
                                     @RequestParam String name,
                                     @RequestParam(required = false) String proxyModelProtocol,
                                     @RequestParam(required = false) String proxyModelConnection,
                                     @RequestParam(required = false) String proxyModelRegion) throws Exception {

        checkNotEmpty(name, "Name of Saved Model can not be empty");
        // predictionType is optional; when given it must be binary classification, multiclass or
        // regression.
        checkArgument(
            predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION
            || predictionType == PredictionMLTask.PredictionType.MULTICLASS
            || predictionType == PredictionMLTask.PredictionType.REGRESSION
            || predictionType == null,
            "Cannot use prediction type \"" + predictionType + "\" with external models.");

        checkArgument(
                savedModelType == SavedModel.SavedModelType.PROXY_MODEL ||
                        savedModelType == SavedModel.SavedModelType.MLFLOW_PYFUNC,
                "Invalid saved model type");

        // A proxy model needs one of the allowed protocols while an MLflow model must have none;
        // connection and region are passed on without checks in this method.
        if (savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
            checkArgument(
                    ALLOWED_SAVED_MODEL_PROTOCOLS.contains(proxyModelProtocol),
                    "Invalid proxy model protocol");
        } else if (savedModelType == SavedModel.SavedModelType.MLFLOW_PYFUNC) {
            checkArgument(
                    proxyModelProtocol == null,
                    "MLflow models cannot have a proxy model protocol");
        }

        try {
            AuthCtx authCtx;
            // Only the user lookup and the WRITE_CONF check use the read transaction; the creation
            // call runs after it closes.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            SavedModel sm = savedModelsService.createExternalSavedModel(authCtx, projectKey, savedModelType,
                    predictionType, name, proxyModelProtocol, proxyModelConnection, proxyModelRegion);
            auditTrailService.generic("savedmodel-create").with("projectKey", projectKey)
                    .with("modelId", sm.id).with("type", sm.savedModelType.toString()).emit();
            return sm;
        } catch (Exception e) {
            auditTrailService.failure("savedmodel-create", e).with("projectKey", projectKey)
                    .with("name", name).with("type", savedModelType.toString()).emit();
            throw e;
        }
    }

    /**
     * Builds a summary of a saved model: the object itself, then its timeline and the user's
     * interest. Only the object is read inside the transaction. getTaggableType of the loaded
     * object decides which timeline and interest are fetched, and the interest lookup is the
     * noFail variant.
     */
    @AuditedCall({
            "msgType", "savedmodel-get",
            "projectKey", "${projectKey}",
            "id", "${id}"
    })
    @RequestMapping("/api/savedmodels/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String projectKey,
                           @RequestParam String id)
            throws Exception {
        TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            summ.object = service.getMandatoryUnsafe(projectKey, id);
        }
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, id, 0, 100);
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, id);
        writeJSON(resp, summ);
    }

    /**
     * Creates a prediction scoring recipe from JSON options. When the options do not ask for the
     * output to be created, the named output dataset must already exist; that check runs in the
     * write transaction, while the recipe is created after it closes. The new recipe id is written
     * first and the audit event emitted afterwards.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/prediction/deploy-scoring")
    public void deployScoring(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey, @RequestParam String options) throws Exception {
        PredictionRecipesService.ScoringRecipeCreationOptions optionsObj = JSON.parse(options, PredictionRecipesService.ScoringRecipeCreationOptions.class);
        // Assigned inside the transaction and used after it; if the user lookup throws, the method
        // ends before u is read.
        AuthCtx u = null;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!optionsObj.createOutput) {
                checkNotBlank(optionsObj.outputDatasetSmartName, "No output dataset name");
                // The smart name may name a dataset in another project; it is resolved against
                // projectKey before the lookup.
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.outputDatasetSmartName);
                datasetAccessService.getMandatory(loc);
            }
        }

        RecipeCreator.CreationResult result = predictionRecipesService.createScoringRecipe_NT(u, projectKey, optionsObj);
        writeJSON(resp, new Id(result.id));
        auditTrailService.generic("recipe-create")
                .with("projectKey", projectKey)
                .with("recipeType", "prediction-scoring")
                .with("recipeName", result.id)
                .emit();
    }

    /**
     * Creates a prediction evaluation recipe. At least one output among the scored dataset, the
     * metrics dataset and the evaluation store must be named, and each one that is named must
     * exist, as must the optional managed folder.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/prediction/deploy-evaluation")
    public void deployEvaluation(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String options) throws Exception {

        PredictionRecipesService.EvaluationRecipeCreationOptions optionsObj = JSON.parse(options, PredictionRecipesService.EvaluationRecipeCreationOptions.class);
        AuthCtx u = null;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Example: with only metricsDatasetSmartName set, this check passes and only the
            // metrics dataset is looked up below.
            if (StringUtils.isBlank(optionsObj.scoredDatasetSmartName) && StringUtils.isBlank(optionsObj.metricsDatasetSmartName) && StringUtils.isBlank(optionsObj.evaluationStoreSmartName)) {
                throw new DSSIllegalArgumentException("No evaluation dataset nor metrics dataset nor evaluation store defined");
            }
            if (StringUtils.isNotBlank(optionsObj.scoredDatasetSmartName)) {
                DatasetLocUtils.DatasetLoc scoredLoc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.scoredDatasetSmartName);
                datasetAccessService.getMandatory(scoredLoc);
            }
            if (StringUtils.isNotBlank(optionsObj.metricsDatasetSmartName)) {
                DatasetLocUtils.DatasetLoc metricsLoc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.metricsDatasetSmartName);
                datasetAccessService.getMandatory(metricsLoc);
            }
            if (StringUtils.isNotBlank(optionsObj.evaluationStoreSmartName)) {
                DatasetLocUtils.DatasetLoc storeLoc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.evaluationStoreSmartName);
                modelEvaluationStoresDAO.getMandatory(storeLoc);
            }
            // The managed folder is optional and, unlike the other targets, is looked up from
            // projectKey and its smart id directly.
            if (StringUtils.isNotBlank(optionsObj.managedFolderSmartId)) {
                managedFoldersService.getMandatory(projectKey, optionsObj.managedFolderSmartId);
            }
        }

        String recipeName = predictionRecipesService.createEvaluationRecipe_NT(u, projectKey, optionsObj);
        writeJSON(resp, new Id(recipeName));
        auditTrailService.generic("recipe-create")
                .with("projectKey", projectKey)
                .with("recipeType", "prediction-evaluation")
                .with("recipeName", recipeName)
                .emit();
    }

    /**
     * Creates a standalone evaluation recipe; the model evaluation store is mandatory and must
     * exist, and the other options go to the recipe service without further checks here.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/prediction/deploy-standalone-evaluation")
    public void deployStandaloneEvaluation(HttpServletRequest req, HttpServletResponse resp,
                                           @RequestParam String projectKey, @RequestParam String options) throws Exception {

        PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions optionsObj = JSON.parse(options, PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions.class);
        AuthCtx u = null;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            checkNotBlank(optionsObj.evaluationStoreSmartName, "No model evaluation store");
            DatasetLocUtils.DatasetLoc storeLoc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.evaluationStoreSmartName);
            modelEvaluationStoresDAO.getMandatory(storeLoc);
        }

        String recipeName = predictionRecipesService.createStandaloneEvaluationRecipe_NT(u, projectKey, optionsObj);
        writeJSON(resp, new Id(recipeName));
        auditTrailService.generic("recipe-create")
                .with("projectKey", projectKey)
                .with("recipeType", "prediction-standalone-evaluation")
                .with("recipeName", recipeName)
                .emit();
    }

    /**
     * Sends a generated documentation file as a docx download and then deletes it. The user lookup
     * is the NoXSRF variant, and only the export id selects the file.
     */
    @AuditedCall({
            "msgType", "model-documentation-export",
            "exportId", "${exportId}"
    })
    @RequestMapping(value = "/api/savedmodels/model-documentation-export", method = RequestMethod.GET)
    public void downloadPreparedExport(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @RequestParam String exportId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
                authService.getMandatoryUserNoXSRF(req);
        }

        // The export id must name a single folder under docgen, since that folder gets deleted afterwards
        if (exportId.contains("/") || exportId.contains("\\") || exportId.contains("..")) {
            send404("Generated file not found", resp);
            return;
        }

        // Example: exportId abc resolves to tmp/docgen/abc under the application's files, and the
        // rendered file is looked for inside that folder.
        File parentFolder = DKUApp.getFile("tmp", "docgen/" + exportId);
        File outputFile = MDGFileUtil.getRenderedTemplateFile(parentFolder);

        // Deletion runs in finally, so the folder is removed whether the download succeeded,
        // threw, or found no file; a second request for the same id then gets a 404.
        try {
            if (outputFile != null) {
                MDGFileUtil.sendDocxDownload(outputFile, resp);
            } else {
                send404("Generated file not found", resp);
            }
        } finally {
            if(outputFile != null) DKUFileUtils.forceDelete(outputFile);
            DKUFileUtils.forceDelete(parentFolder);
        }
    }

    /**
     * Clustering counterpart of the prediction set-active handler, with the same schemaChanged
     * rule and the same order of response and commit.
     */
    @AuditedCall({
            "msgType", "savedmodel-set-active",
            "projectKey", "${projectKey}",
            "modelId", "${savedModelId}",
            "version", "${newActiveVersion}"
    })
    @RequestMapping("/api/savedmodels/clustering/set-active")
    public void clusteringSetActive(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String savedModelId,
            @RequestParam String newActiveVersion) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            boolean schemaChanged = csmmService.setActive(sm, newActiveVersion) && clusteringRecipesService.hasDownstreamRecipe(sm);

            // If schema changed, respond with signal to UI
            writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
            t.commit("Set active version of " + projectKey + "." + savedModelId + " to " + newActiveVersion);
        }
    }

    /**
     * Deletes clustering versions in one write transaction. Unlike the prediction handler,
     * deleteVersion takes no third argument and no partitioned-model cleanup follows the commit.
     */
    @AuditedCall({
            "msgType", "savedmodel-delete-versions",
            "projectKey", "${projectKey}",
            "modelId", "${savedModelId}",
            "versions", "${versions}"
    })
    @RequestMapping("/api/savedmodels/clustering/delete-versions")
    public void clusteringDeleteVersion(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String savedModelId,
                                        @RequestParam String versions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            ArrayList<String> versionsList = JSON.parse(versions, new TypeToken<ArrayList<String>>(){});
            for (String version : versionsList) {
                csmmService.deleteVersion(sm, version);
            }
            t.commit("Deleted " + versionsList.size() + " versions from " + projectKey + "." + savedModelId);
        }
    }

    /**
     * Returns the clustering status, computed outside the transaction from the model loaded inside
     * it.
     */
    @AuditedCall({
            "msgType", "savedmodel-get-status",
            "projectKey", "${projectKey}",
            "modelId", "${savedModelId}"
    })
    @RequestMapping("/api/savedmodels/clustering/get-status")
    public @ResponseBody ClusteringSMMgmtService.ClusteringSMStatus getClusteringStatus(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String savedModelId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req,  projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = service.getMandatory(projectKey, savedModelId);
        }
        return csmmService.getStatus_NT(sm);
    }

    /**
     * Creates a clustering scoring recipe from separate request parameters rather than a JSON
     * options object; the existing output dataset is checked only when createOutput is false. Here
     * the audit event is emitted before the response is written.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/clustering/deploy-scoring")
    public void deployClusteringScoring(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String savedModelSmartName,
            @RequestParam String inputDatasetSmartName, @RequestParam boolean createOutput,
            @RequestParam String outputDatasetSmartName,
            @RequestParam("outputDatasetSettings") ManagedDatasetsCreationService.ManagedDatasetCreationSettings ods)
                    throws Exception {
        AuthCtx u = null;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!createOutput) {
                checkNotBlank(outputDatasetSmartName, "No output dataset name");
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, outputDatasetSmartName);
                datasetAccessService.getMandatory(loc);
            }
        }

        RecipeCreator.CreationResult result = clusteringRecipesService.createScoringRecipe_NT(u, projectKey, savedModelSmartName, inputDatasetSmartName,
                createOutput, outputDatasetSmartName, ods);
        auditTrailService.generic("recipe-create")
                .with("projectKey", projectKey)
                .with("recipeType", "clustering-scoring")
                .with("recipeName", result.id)
                .emit();
        writeJSON(resp, new Id(result.id));
    }

    /**
     * Starts a background job that re-guesses, retrains and redeploys the analysis task a saved
     * model came from, and returns the future's response at once. Every lookup happens in the read
     * transaction: the model, the analysis it was exported from, the training recipe that outputs
     * it, and the task with its core params. WRITE_CONF is required.
     */
    @AuditedCall({
            "msgType", "savedmodel-guess-train-deploy",
            "projectKey", "${projectKey}",
            "modelId", "${modelId}"
    })
    @RequestMapping("/api/savedmodels/guess-train-deploy")
    public void guessTrainDeploy(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String modelId) throws Exception {
        AuthCtx authCtx;
        SavedModel sm;
        SerializedRecipe recipe = null;
        AnalysisCoreParams acp;
        MLTaskLoc mlTaskLoc;
        MLTask mlTask;
        // Both prediction and clustering training recipe types are accepted as the recipe that
        // builds the model.
        Set<String> trainingRecipeTypes = Sets.newHashSet(PredictionRecipesMeta.TRAINING_META.getType(), ClusteringRecipesMeta.TRAINING_META.getType());

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            sm = service.getMandatory(projectKey, modelId);

            // lastExportedFrom must name a model from an analysis; any other origin type is
            // rejected with an IllegalArgumentException.
            FullModelId mlTaskFmi = FullModelId.parse(sm.lastExportedFrom);
            if (mlTaskFmi.type != FullModelId.Type.ANALYSIS) {
                throw new IllegalArgumentException("This model doesn't originate from an analysis");
            }
            // The first training recipe of this project whose main output refers to the model id
            // is kept; recipes of other projects are not searched.
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                if (trainingRecipeTypes.contains(sr.getType()) && (modelId.equals(sr.getSingleOutput("main").ref))) {
                    recipe = sr;
                    break;
                }
            }
            if (recipe == null) {
                throw new IllegalArgumentException("Saved model is not built by a recipe of this project");
            }

            mlTaskLoc = mlTaskFmi.getTaskLoc();
            // The task location's analysis project is set to the request project, whatever project
            // the parsed full model id carried.
            mlTaskLoc.analysisProjectKey = projectKey;

            acp = analysisCRUDService.getCoreMandatory(projectKey, mlTaskLoc.analysisId);
            mlTask = analysisCRUDService.getMLTask(mlTaskLoc);
        }

        GuessTrainDeployThread ft = new GuessTrainDeployThread(authCtx, sm, recipe, mlTaskLoc, mlTask, acp);

        TypeToken<FutureResponse<String>> token = new TypeToken<FutureResponse<String>>() {};
        // The token types the FutureResponse; its String result is the full model id that the
        // thread chose and deployed.
        writeJSON(resp, futureService.runFuture(ft, 0L, token));
    }

    /**
     * Future body for guess-train-deploy. Being an inner class, it uses the controller's services
     * directly. Its three phases run in order, each under its own progress state: re-guess the
     * task, retrain and wait, then pick the best completed model and update the training recipe
     * with it. mlTask and acp are not final because they are reread after the re-guess.
     */
    public class GuessTrainDeployThread extends SimpleFutureThread<String> {
        private final SavedModel sm;
        private final MLTaskLoc mlTaskLoc;
        private MLTask mlTask;
        private AnalysisCoreParams acp;
        private final SerializedRecipe recipe;

        public GuessTrainDeployThread(AuthCtx owner, SavedModel sm, SerializedRecipe recipe, MLTaskLoc mlTaskLoc, MLTask mlTask, AnalysisCoreParams acp) {
            super(owner);
            this.sm = sm;
            this.recipe = recipe;
            this.mlTaskLoc = mlTaskLoc;
            this.mlTask = mlTask;
            this.acp = acp;
        }

        /**
         * Returns the full model id of the redeployed model; any exception thrown here fails the
         * future.
         */
        @Override
        protected String compute() throws Exception {
            String sessionId;

            // try-with-resources closes each phase's progress state at its end, also when a check
            // inside throws.
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Re-guessing task params")) {
                // A task that is already guessing or training is refused rather than waited for.
                if (mlBaseService.isGuessing(mlTaskLoc)) {
                    throw new IllegalArgumentException("ML Task is already in guessing state. Wait for guessing to finish");
                }
                if (mlBaseService.isTraining(mlTaskLoc)) {
                    throw new IllegalArgumentException("ML Task is already in training state. Wait for training to finish");
                }
                if (mlTask.taskType.equals(MLTask.MLTaskType.PREDICTION)) {
                    PredictionMLTask pmlt = (PredictionMLTask) mlTask;
                    // Only prediction types that support guess-train-deploy may be reguessed;
                    // others fail before any work starts.
                    if (!pmlt.predictionType.supportsGuessTrainDeploy()) {
                        throw new IllegalArgumentException("Unsupported Guess-Train-Deploy: " + ((PredictionMLTask) mlTask).predictionType);
                    }
                    predictionService.reguess_NT(owner, acp, mlTaskLoc, pmlt);
                } else if (mlTask.taskType.equals(MLTask.MLTaskType.CLUSTERING)) {
                    clusteringService.reguess_NT(owner, acp, mlTaskLoc, (ClusteringMLTask) mlTask);
                } else {
                    throw new IllegalArgumentException("Unknown ML task type: " + mlTask.taskType);
                }

                try (Transaction t = transactionService.beginRead()) {
                    // Reread the mltask now that we've recomputed guess
                    acp = analysisCRUDService.getCoreMandatory(mlTaskLoc.analysisProjectKey, mlTaskLoc.analysisId);
                    mlTask = analysisCRUDService.getMLTask(mlTaskLoc);
                }
            }

            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Re-training task models")) {
                if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
                    sessionId = predictionService.trainStart_NT(owner, acp, mlTaskLoc, (PredictionMLTask) mlTask, "Automatic retrain", "", false);
                } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
                    sessionId = clusteringService.trainStart_NT(owner, acp, mlTaskLoc, (ClusteringMLTask) mlTask, "Automatic retrain", "", false);
                } else {
                    // Unreachable because the re-guess phase already rejected every other task
                    // type.
                    throw new Error("unreachable");
                }
                logger.info("Started session " + sessionId);
                // Polls every 10 seconds until the task stops training; the loop has no timeout
                // and ends only when isTraining returns false or sleep is interrupted.
                while (mlBaseService.isTraining(mlTaskLoc)) {
                    Thread.sleep(10000L);
                }
            }
            // Find best train result to redeploy
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Redeploying best model")) {
                // Candidates are the ids returned by listCompletedModelIds for the task; their
                // snippets supply train state and metrics.
                List<FullModelId> fmis = mlBaseService.listCompletedModelIds(mlTaskLoc);
                if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
                    PredictionMLTask pmlt = (PredictionMLTask) mlTask;
                    Map<String, PredictionModelSnippetData> models = predictionService.getSnippets_NT(pmlt, fmis);

                    double bestScore = Double.NEGATIVE_INFINITY;
                    String bestFmi = null;
                    for (Map.Entry<String, PredictionModelSnippetData> model : models.entrySet()) {
                        PredictionModelSnippetData snippet = model.getValue();
                        // Train failed hard
                        if (snippet.trainInfo == null || snippet.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
                            continue;
                        }
                        // The metric depends on the prediction type: R2 for regression, AUC for
                        // binary, multiclass and image classification, averagePrecisionIOU50 for
                        // object detection; any other type aborts the job.
                        double score = Double.NEGATIVE_INFINITY;
                        switch (pmlt.predictionType) {
                        case REGRESSION:
                            score = snippet.r2;
                            break;
                        case BINARY_CLASSIFICATION:
                        case MULTICLASS:
                        case DEEP_HUB_IMAGE_CLASSIFICATION:
                            score = snippet.auc;
                            break;
                        case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                            score = snippet.averagePrecisionIOU50;
                            break;
                        default:
                            throw new IllegalArgumentException("Cannot handle prediction type: " + pmlt.predictionType);
                        }
                        // Strict comparison keeps the first of equal scores in the map's iteration
                        // order, and a NaN score never wins. Example: scores 0.7, 0.9, 0.9 select
                        // the second model.
                        if (score > bestScore) {
                            bestScore = score;
                            bestFmi = model.getKey();
                        }
                    }
                    // Reached when every model was skipped as not done, or when no score rose
                    // above negative infinity.
                    if (bestFmi == null) {
                        throw new Exception("No model trained successfully, can't deploy");
                    }
                    // The training recipe is updated with the winning model, and the returned id
                    // becomes the future's result.
                    predictionRecipesService.updateTrainingRecipePrep_NT(owner, FullModelId.parse(bestFmi), recipe, true, new PredictionRecipesService.TrainingRecipeCreationOptions());
                    return bestFmi;
                } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
                    Map<String, ClusteringModelSnippetData> models = clusteringService.getSnippets_NT(fmis);
                    double bestScore = Double.NEGATIVE_INFINITY;
                    String bestFmi = null;
                    for (Map.Entry<String, ClusteringModelSnippetData> model : models.entrySet()) {
                        ClusteringModelSnippetData snippet = model.getValue();
                        // Train failed hard
                        if (snippet.trainInfo == null || snippet.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
                            continue;
                        }
                        // Clustering models are ranked by silhouette alone, the highest value
                        // winning under the same tie and NaN rules as prediction.
                        double score = snippet.silhouette;
                        if (score > bestScore) {
                            bestScore = score;
                            bestFmi = model.getKey();
                        }
                    }
                    if (bestFmi == null) {
                        throw new Exception("No model trained successfully, can't deploy");
                    }
                    clusteringRecipesService.updateTrainingRecipePrep_NT(owner, FullModelId.parse(bestFmi), recipe, true);
                    return bestFmi;
                } else {
                    // Unreachable for the same reason as in the training phase.
                    throw new Error("unreachable");
                }
            }
        }

        /**
         * Describes the job to the futures service: a fixed action name and a display name built
         * from the model id and its project.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "guess-train-deploy";
            fp.displayName = "Regenerate model " + sm.id + " in project " + sm.getProjectKey();
            return fp;
        }
    }

    /**
     * Deploys an MLflow model found at a managed folder path as a version of a saved model, in a
     * future run by SavedModelsService. Classification types need class labels, and a
     * proxyModelsConfiguration is refused, since proxy models go through deploy-proxy-model. The
     * Python code env is checked for USE only when one is named.
     */
    @AuditedCall({
            "msgType", "savedmodel-deploy-mlflow",
            "projectKey", "${projectKey}",
            "modelId", "${smId}",
            "versionId", "${versionId}"
    })
    @ResponseBody
    @RequestMapping("/api/savedmodels/deploy-mlflow-model")
    public FutureResponse<MLflowModelDeployResult> deployMLflowModel(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String folderRef,
            @RequestParam String path,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam(required = false) MLflowExperimentRunOrigin origin,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports
    ) throws Exception {
        // Example: a MULTICLASS version whose classLabels list is null or empty is rejected before
        // any transaction is opened.
        if (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS
                || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels),
                    "Class labels must be specified for a prediction model");
        }

        checkArgument(modelVersionInfo.proxyModelsConfiguration == null,
                "You cannot specify a proxyModelsConfiguration for a MLflow model. Please deploys this model as a \"proxy\" model instead.");

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (modelVersionInfo.pythonCodeEnvName != null) {
                permissionsService.checkCodeEnvPrivileges(authCtx,
                        CodeEnvModel.EnvLang.PYTHON,
                        modelVersionInfo.pythonCodeEnvName,
                        Privileges.CodeEnvLevelPrivilegeType.USE);
            }
        }

        // Without a sampling parameter the selection falls back to the head10K preset.
        StreamableDatasetSelection selection = samplingParam == null ? StreamableDatasetSelection.head10K() : StreamableDatasetSelection.fromSamplingParam(samplingParam);

        return savedModelsService.deployMLflowModelInFuture(
                authCtx, projectKey, smId, folderRef, path, versionId, modelVersionInfo, origin,
                selection, activate, binaryClassificationThreshold, useOptimalThreshold, skipExpensiveReports
        );
    }

    /**
     * Proxy counterpart of the MLflow deployment: the same class-label and code env checks, but
     * proxyModelsConfiguration is required and a container exec selection is passed instead of a
     * folder reference and path.
     */
    @AuditedCall({
            "msgType", "savedmodel-deploy-proxy",
            "projectKey", "${projectKey}",
            "modelId", "${smId}",
            "versionId", "${versionId}"
    })
    @ResponseBody
    @RequestMapping("/api/savedmodels/deploy-proxy-model")
    public FutureResponse<MLflowModelDeployResult> deployProxyModel(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam ContainerExecSelection containerExecSelection,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports
    ) throws Exception {
        if (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS
                || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels),
                    "Class labels must be specified for a prediction model");
        }

        // The reverse of the MLflow rule: a proxy model without proxyModelsConfiguration is
        // rejected before any transaction.
        checkArgument(modelVersionInfo.proxyModelsConfiguration != null,
                "proxyModelsConfiguration must be specified for a proxy model");

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (modelVersionInfo.pythonCodeEnvName != null) {
                permissionsService.checkCodeEnvPrivileges(authCtx,
                        CodeEnvModel.EnvLang.PYTHON,
                        modelVersionInfo.pythonCodeEnvName,
                        Privileges.CodeEnvLevelPrivilegeType.USE);
            }
        }

        StreamableDatasetSelection selection = samplingParam == null ? StreamableDatasetSelection.head10K() : StreamableDatasetSelection.fromSamplingParam(samplingParam);

        return savedModelsService.deployProxyModelInFuture(
                authCtx,
                projectKey,
                smId,
                versionId,
                modelVersionInfo,
                selection,
                containerExecSelection,
                activate,
                binaryClassificationThreshold,
                useOptimalThreshold,
                skipExpensiveReports
        );
    }

    /**
     * Shared by the handlers and by GuessTrainDeployThread for info-level logging.
     */
    static DKULogger logger = DKULogger.getLogger("dku.savedmodels.controller");
}
