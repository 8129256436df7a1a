/*
 * Spring MVC controller for the saved-model HTTP API. It reads, lists, saves and renames saved
 * models, and switches and deletes versions for prediction, clustering and LLM models. It also
 * manages LLM version deployments, creates scoring and evaluation recipes, imports external
 * MLflow, proxy, Databricks and archived models, and serves predicted-data tables. Nearly every
 * handler follows the same order: open a short transaction, resolve the user and run a project or
 * object permission check, load what it needs, close the transaction, then call the slower service
 * methods (many ending in _NT) outside it and write JSON. Long jobs are wrapped in future threads
 * and handed to FutureService, whose FutureResponse is returned to the client. Audit events come
 * from @AuditedCall templates or, for @AuditInline handlers, from explicit auditTrailService
 * calls.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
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
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeploymentWithStatus;
import com.daltetra.dip.analysis.ml.prediction.PredictedDataService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelDeployResult;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.llm.savedmodels.SavedModelVersionDeploymentCRUDService;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardCreatedSummary;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardService;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardSettings;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no request state of its own: every instance field is an injected service or DAO, and the
 * logger at the end is static. The two inner future-thread classes are non-static, so their
 * compute and execute methods can call these same services after the request thread has returned.
 */
@Controller
public class SavedModelsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private UIAuthService authService;
    /**
     * Main saved-model store for this controller. Most handlers load, list, save and rename
     * through it, while the LLM deployment handlers from getDeployment onward read models through
     * savedModelsDAO instead.
     */
    @Autowired
    private SavedModelsCRUDService service;
    @Autowired
    private FlowGraphService graphService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private PredictionRecipesService predictionRecipesService;
    /**
     * Prediction version management (set active, delete versions, status). Its clustering
     * counterpart is csmmService. LLM status is read through static LLMSMMgmtService calls, and
     * the injected llmsmService is used only for setting the active LLM version and deleting LLM
     * versions.
     */
    @Autowired
    private PredictionSMMgmtService psmmService;
    @Autowired
    private ClusteringRecipesService clusteringRecipesService;
    @Autowired
    private ClusteringSMMgmtService csmmService;
    @Autowired
    private LLMSMMgmtService llmsmService;
    @Autowired
    private NavigatorService navigatorService;
    @Autowired
    private TimelinesService timelinesService;
    @Autowired
    private InterestsService interestsService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private MLBaseService mlBaseService;
    /**
     * Runs the jobs built by guessTrainDeploy and refreshTable and turns them into FutureResponse
     * objects that the handlers write back as JSON.
     */
    @Autowired
    private FutureService futureService;
    @Autowired
    private PredictionService predictionService;
    @Autowired
    private ClusteringService clusteringService;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private GovernIntegrationService governIntegrationService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private ManagedFoldersService managedFoldersService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private SavedModelsService savedModelsService;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private MonitoringWizardService monitoringWizardService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private PredictedDataService predictedDataService;
    /**
     * Deployment service for LLM saved model versions. The deploy, list, get, attach, detach,
     * create and delete handlers all delegate to it once their own permission checks have passed.
     */
    @Autowired
    private SavedModelVersionDeploymentCRUDService smvDeploymentCrudService;
    @Autowired
    private ExposedObjectsService exposedObjectsService;

    /**
     * Returns the raw SavedModel JSON. The smart id may point into another project: the
     * SmartObjectRef resolves the owning project, with projectKey as context, and the
     * dashboard-read check is made on that reference before loading. Serialisation happens after
     * the read transaction closes, on the object already loaded.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${smartId}"})
    @RequestMapping("/api/savedmodels/get")
    public void getSavedModel(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey, @RequestParam String smartId) throws Exception {
        SavedModel sm;
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, smartId);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            sm = service.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }
        writeJSON(resp, sm);
    }

    /**
     * Builds the navigator full info inside the read transaction. It then adds status and extra
     * info through the _NT calls after the transaction has closed, so those two calls receive only
     * the info object and the user context captured in the block.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${id}"})
    @RequestMapping("/api/savedmodels/get-full-info")
    @ResponseBody
    public NavigatorService.SavedModelFullInfo getFullInfo(HttpServletRequest req, @RequestParam String projectKey,
                                          @RequestParam String id) throws Exception {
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
     * Returns the governance status of one model version. The access check is made on the saved
     * model given by id, and the governance lookup uses the parsed fullModelId. Parsing runs
     * before any transaction is opened.
     */
    @AuditedCall({"msgType", "savedmodels-governance-status-get", "projectKey", "${projectKey}", "modelId",
            "${id}", "fullModelId", "${fullModelId}"})
    @RequestMapping("/api/savedmodels/get-governance-status")
    public void getGovernanceStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String id, @RequestParam String fullModelId) throws Exception {

        FullModelId fmi = FullModelId.parse(fullModelId);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoSavedModelReadUseAccess(u, loc, projectKey);
        }

        // A one-element identifier list is sent and only the first returned status is written. An
        // empty result list is turned into an IllegalStateException that names the version, rather
        // than into an empty response.
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = governIntegrationService
                .buildDSSSavedModelVersionIdentifier(fmi);
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        dssItemIdentifierList.dssItemItentifiers.add(dssSavedModelVersionIdentifier);
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = governIntegrationService
                .getDSSItemsGovernanceStatus(dssItemIdentifierList);
        if (dssItemGovernanceStatusList.dssItemGovernanceStatuses.isEmpty()) {
            throw new IllegalStateException(
                    "Unexpected error: cannot retrieve governance status for model version:" + fmi.toString());
        }
        writeJSON(resp, dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0));
    }

    /**
     * Lists only the saved models stored in projectKey, gated on READ_CONF of that project. The
     * list is serialised after the transaction has closed.
     */
    @AuditedCall({"msgType", "savedmodels-list", "projectKey", "${projectKey}"})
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
     * Returns the same list as listSavedModels, extended with the saved models that other projects
     * expose to projectKey.
     */
    @AuditedCall({"msgType", "savedmodels-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/savedmodels/list-with-accessible")
    public void listSavedModelsWithAccessible(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        List<SavedModel> list;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            list = service.list(projectKey);
            // Append saved models that are supposed to be accessible from the given project 
            for (DatasetLocUtils.DatasetLoc loc : projectsService.getExposedSavedModels(projectKey)) {
                // Exposed entries whose model no longer exists (getOrNull returns null) are
                // skipped without error. For each existing one, a dashboard-read check against the
                // owning project runs before the model is appended.
                SavedModel savedModel = service.getOrNull(loc.getProjectKey(), loc.getId());
                if (savedModel != null) {
                    SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.SAVED_MODEL, loc.getProjectKey(), loc.getId(), loc.getProjectKey());
                    projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
                    list.add(savedModel);
                }
            }
        }
        writeJSON(resp, list);
    }

    /**
     * Returns lightweight list items carrying tag-based edition info, version counts and user
     * interest. With withForeign, saved models shared from other projects are appended. Shared
     * references that do not resolve to a model are dropped by the nonNull filter.
     */
    @AuditedCall({"msgType", "savedmodels-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/savedmodels/list-heads")
    @ResponseBody
    public List<SavedModel.SavedModelListItem> listSavedModelsHeads(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam(required = false, defaultValue = "false") boolean withForeign) throws Exception {
        List<SavedModel.SavedModelListItem> heads = new ArrayList<>();
        AuthCtx authCtx;
        List<SavedModel> smList;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            smList = service.list(projectKey);
            if (withForeign) {
                exposedObjectsService.getAllObjectsSharedToProjectStream(projectKey)
                        .filter(sref -> sref.type == ITaggingService.TaggableType.SAVED_MODEL)
                        .map(sref -> (SavedModel) savedModelsDAO.getOrNullUnsafeNoFail(sref.getLoc())).filter(Objects::nonNull)
                        .forEach(smList::add);
            }
            // heads and smList are filled in the same order, one item per model, and the loop
            // after the transaction pairs them by index. Any filtering must be applied to both
            // lists, or the version counts land on the wrong item. Example: two local models plus
            // one shared model give three entries in each list, and heads.get(2) describes
            // smList.get(2).
            for (SavedModel sm : smList) {
                SavedModel.SavedModelListItem item = new SavedModel.SavedModelListItem(sm);
                taggableObjectsService.setEditionInfoFromTags(sm, item);
                heads.add(item);
            }
        }
        // Version statuses are read after the transaction has closed. The switch dispatches on the
        // saved model type: the three LLM types share one static status reader, and any other type
        // aborts the whole listing with IllegalArgumentException.
        for (int i = 0; i < heads.size(); i++) {
            SavedModel sm = smList.get(i);
            SavedModel.SavedModelListItem item = heads.get(i);

            SMStatus<?> status;
            switch (sm.getType()) {
            case PREDICTION:
                status = psmmService.getStatus_NT(sm);
                break;
            case CLUSTERING:
                status = csmmService.getStatus_NT(sm);
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                status = LLMSMMgmtService.getStatus_NT(sm);
                break;
            default:
                throw new IllegalArgumentException(String.format("Unknown type %s", sm.getType()));
            }
            // Only the number of versions is kept from the status. The status object itself is
            // discarded.
            item.versionsCount = status.versions.size();
        }

        // Interest enrichment uses the DSS user taken from the auth context that was captured
        // inside the transaction.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }

    /**
     * Saves a whole SavedModel sent as JSON, then tells the UI whether changed conditional outputs
     * affect downstream scoring or evaluation recipes. The previous state is read before the save,
     * so the comparison below sees the old outputs.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/save")
    public void save(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String data,
                              @RequestParam(required = false) String saveInfo) throws Exception {
        SavedModel sm = JSON.parse(data, SavedModel.class);
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);

        SavedModel old;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, sm.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            old = service.getMandatory(sm.projectKey, sm.id);
            // A summary-only save passes 60000 and the IF_NOT_ALL_EXPLICIT git policy to commit,
            // with a summary message. Any other save makes a plain commit with a different
            // message.
            service.save(sm, false, si.summaryOnly);
            if (si.summaryOnly) {
                t.commit("Updated summary for saved model " + sm.projectKey + "." + sm.name + " (id: " + sm.id + ")", 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else {
                t.commit("Saved saved model " + sm.projectKey + "." + sm.name + " (id: " + sm.id + ")");
            }
            // The audit event is emitted only once the commit has returned, inside the same try
            // block. A failing commit therefore produces no save event.
            auditTrailService.generic("savedmodel-save").with("projectKey",sm.projectKey).with("modelId",sm.id).emit();
        }
        try (Transaction t = transactionService.beginRead()) {
            boolean hasOutputChange = false;
            // Outputs count as changed when the list sizes differ, or when the lists are equally
            // long and non-empty and the new list has an element missing from the old one. Order
            // is ignored: old [a, b] and new [b, a] have equal size and containsAll holds, so
            // there is no change. Two empty lists are never a change.
            if (old.conditionalOutputs.size() != sm.conditionalOutputs.size()) {
                hasOutputChange = true;
            } else if (old.conditionalOutputs.size() > 0) {
                hasOutputChange = !old.conditionalOutputs.containsAll(sm.conditionalOutputs);
            }

            if (!hasOutputChange) {
                // When the outputs are unchanged, the reply is an empty JSON object and no
                // successor recipes are looked up.
                writeJSONString(resp, "{}");
            } else {
                int hiddenRecipes = 0;

                StringBuilder sbr = new StringBuilder("[");
                JSONArray payloads = new JSONArray();
                // Successor recipes are gathered across projects, but only scoring and evaluation
                // recipes are reported. Those in another project are just counted in
                // hiddenRecipes. Those in the model's own project are serialised together with
                // their payload, so the recipes and payloads arrays stay index-aligned.
                for (SerializedRecipe sr : graphService.getSuccessorRecipesAccrossProjectsUnsafe(new AnyLoc(sm.projectKey, sm.id))) {
                    if (PredictionRecipesMeta.SCORING_META.getType().equals(sr.type) || PredictionRecipesMeta.EVALUATION_META.getType().equals(sr.type)) {
                        logger.info("Warn of modification for successor recipe: " + sr.name + " - " + sr.projectKey);
                        if (!sm.projectKey.equals(sr.projectKey)) {
                            hiddenRecipes++;
                        } else {
                            payloads.put(recipesDAO.getPayloadOrNull(sr.projectKey, sr.name));
                            // sbr starts as "[", so a length above 1 means an element was already
                            // written and a comma separator is needed first.
                            if (sbr.length() > 1) sbr.append(',');
                            sbr.append(JSON.json(sr));
                        }
                    }
                }
                sbr.append(']');
                // Example: one same-project scoring recipe and one foreign evaluation recipe give
                // hiddenRecipes 1, a recipes array with one element, and a payloads array with one
                // element.
                writeJSONString(resp, "{\"hiddenRecipes\":" + hiddenRecipes + ",\"recipes\":" + sbr.toString()
                    + ",\"payloads\":" + payloads.toString() + "}");
            }
        }
    }

    /**
     * Renames a saved model in projectKey under WRITE_CONF. The CRUD service does the rename, and
     * the commit message carries the new name and the id.
     */
    @AuditedCall({"msgType", "savedmodel-rename", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}", "newName", "${newName}"})
    @RequestMapping(value="/api/savedmodels/rename", method = RequestMethod.POST)
    public void rename(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String savedModelId,
                              @RequestParam String newName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            service.rename(projectKey, savedModelId, newName);
            t.commit("Renamed saved model to " + newName + " (id: " + savedModelId + ")");
        }
    }

    /**
     * Switches the active prediction version inside a single write transaction, passing the user
     * context to the version service.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "version", "${newActiveVersion}"})
    @RequestMapping("/api/savedmodels/prediction/set-active")
    public void savedModelSetActive(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String savedModelId,
                              @RequestParam String newActiveVersion) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);

            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            // schemaChanged is true only when setActive reports a change and the model also has a
            // downstream recipe. Because && short-circuits, hasDownstreamRecipe is not called when
            // setActive returns false. The JSON reply is written before the commit call.
            boolean schemaChanged = psmmService.setActive(authCtx, sm, newActiveVersion) && predictionRecipesService.hasDownstreamRecipe(sm);
            writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
            t.commit("Set active version of " + projectKey + "." + savedModelId + " to " + newActiveVersion);
        }
    }

    /**
     * Creates a new saved model version from an existing one, with different overrides. WRITE_CONF
     * is required on the project parsed from fullModelId. The creation runs after the read
     * transaction has closed, and its result is written as JSON.
     */
    @AuditedCall({"msgType", "savedmodel-new-model-version-with-different-overrides", "fullModelId", "${fullModelId}" })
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
        writeJSON(resp, predictionService.createSavedModelVersionWithDifferentOverrides_NT(
                user, originFmi, newModelName, overridesParams));
    }

    /**
     * Deletes a list of prediction versions. versions is a JSON array of version ids, for example
     * ["v1","v2"]. Each id is deleted in turn outside any transaction, with true as the third
     * argument, and partitioned models that are no longer referenced are cleaned afterwards. An
     * empty array deletes nothing but still runs that cleanup. An exception on one id stops the
     * loop before the cleanup.
     */
    @AuditedCall({"msgType", "savedmodel-delete-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versions", "${versions}"})
    @RequestMapping("/api/savedmodels/prediction/delete-versions")
    public void savedModelDeleteVersion(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String savedModelId,
                                        @RequestParam String versions) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sm = service.getMandatory(projectKey, savedModelId);
        }
        ArrayList<String> versionsList = (ArrayList<String>) JSON.parse(versions, new TypeToken<ArrayList<String>>(){});
        for (String version : versionsList) {
            psmmService.deleteVersion_NT(sm, version, true);
        }
        psmmService.cleanUnreferencedPartitionedModelsNoFail(sm);
    }

    /**
     * Returns prediction version status for a model named by smart id, possibly in another
     * project. onlyFinalVersions defaults to true and is passed straight to the status service,
     * which is called after the read transaction.
     */
    @AuditedCall({"msgType", "savedmodel-get-status", "projectKey", "${projectKey}", "modelId", "${savedModelId}"})
    @RequestMapping("/api/savedmodels/prediction/get-status")
    @ResponseBody
    public PredictionSMMgmtService.PredictionSMStatus getStatus(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String savedModelSmartId,
    		                            @RequestParam(defaultValue = "true") boolean onlyFinalVersions)  throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, savedModelSmartId);
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            sm = service.getMandatory(ref.getProjectKey(projectKey), ref.objectId);
        }
        return psmmService.getStatus_NT(sm, onlyFinalVersions);
    }

    /**
     * Creates an external saved model and audits the outcome by hand. On success it emits an event
     * with the new id and type. On failure it emits a failure event with the requested name and
     * type, then rethrows the exception. predictionType and proxyModelConfiguration are optional
     * and passed through as given.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value = "/api/savedmodels/prediction/create-external", method = RequestMethod.POST)
    public SavedModel createExternal(HttpServletRequest req, @RequestParam String projectKey,
                                     @RequestParam SavedModel.SavedModelType savedModelType,
                                     @RequestParam(required = false) PredictionMLTask.PredictionType predictionType,
                                     @RequestParam String name,
                                     @RequestParam(required = false) ProxyModelConfiguration proxyModelConfiguration)  throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }

            // Creation happens outside the read transaction. The service receives the user
            // captured inside it.
            SavedModel sm = savedModelsService.createExternalSavedModel(authCtx, projectKey, savedModelType, predictionType, name, proxyModelConfiguration);

            auditTrailService.generic("savedmodel-create").with("projectKey", projectKey).with("modelId", sm.id).with("type", sm.savedModelType.toString()).emit();
            return sm;
        } catch (Exception e) {
            auditTrailService.failure("savedmodel-create", e).with("projectKey", projectKey).with("name", name)
                    .with("type", savedModelType.toString()).emit();
            throw e;
        }
    }

    /**
     * Makes an LLM version active, optionally deploying it and removing the deployments of other
     * versions. Order matters: the new version is deployed first, inactive deployments are removed
     * next, and only then is the active version written in a write transaction. An exception in
     * either deployment step therefore leaves the stored active version unchanged.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "version", "${newActiveVersion}"})
    @RequestMapping("/api/savedmodels/llm-generic/set-active")
    public void llmGenericSetActive(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String savedModelId,
                                    @RequestParam boolean deployNewActiveModel,
                                    @RequestParam boolean deleteInactiveDeployments,
                                    @RequestParam String newActiveVersion) throws Exception {
        SavedModel sm;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            sm = service.getMandatory(projectKey, savedModelId);
            authCtx = authService.getMandatoryUser(req);
        }

        if (deployNewActiveModel) {
            FullModelId newModelId = new FullModelId(sm.projectKey, sm.getId(), newActiveVersion);
            this.smvDeploymentCrudService.deployFineTunedModel(authCtx, sm, newModelId);
        }

        if (deleteInactiveDeployments) {
            // Example: versions v1 (deployed), v2 (the new active version, deployed) and v3 (no
            // deployment) give a set holding only v1. The new active version and any version
            // without a deployment are left out.
            Set<LLMSMMgmtService.LLMSMVersionHeader> versionsToDelete = new HashSet<>();
            LLMSMMgmtService.LLMSMStatus status = LLMSMMgmtService.getStatus_NT(sm);
            for (LLMSMMgmtService.LLMSMVersionHeader versionHeader : status.versions) {
                // active version or no deployment for this version -> skip
                if (versionHeader.versionId.equals(newActiveVersion) || (((LLMModelSnippetData)versionHeader.snippet).deployment == null)) {
                    continue;
                }

                versionsToDelete.add(versionHeader);
            }

            this.smvDeploymentCrudService.deleteVersionsDeployments(authCtx, sm, versionsToDelete);
        }

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            llmsmService.setLLMGenericVersionActive(sm, newActiveVersion);
            t.commit("Set active version of " + projectKey + "." + savedModelId + " to " + newActiveVersion);
        }
    }

    /**
     * Deletes LLM versions one by one outside any transaction, passing false as the last argument,
     * then logs how many ids were in the request. versions is a JSON array of ids. An exception on
     * one id stops the remaining deletions and skips the log line.
     */
    @AuditedCall({"msgType", "savedmodel-delete-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versions", "${versions}"})
    @RequestMapping("/api/savedmodels/llm-generic/delete-versions")
    public void llmGenericDeleteVersions(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String projectKey,
                                         @RequestParam String savedModelId,
                                         @RequestParam String versions) throws Exception {
        AuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            sm = service.getMandatory(projectKey, savedModelId);
        }

        ArrayList<String> versionsList = (ArrayList<String>) JSON.parse(versions, new TypeToken<ArrayList<String>>(){});
        for (String version : versionsList) {
            llmsmService.deleteLLMGenericModelVersion_NT(authCtx, sm, version, false);
        }
        logger.info("Deleted " + versionsList.size() + " versions from " + projectKey + "." + savedModelId);
    }

    /**
     * Returns LLM version status. The smart id is resolved to a concrete location before the
     * read/use access check, and that resolved project and id are used to load the model.
     */
    @AuditedCall({"msgType", "savedmodel-get-status", "projectKey", "${projectKey}", "modelId", "${savedModelSmartId}" })
    @RequestMapping("/api/savedmodels/llm/get-status")
    @ResponseBody
    public LLMSMMgmtService.LLMSMStatus getLLMStatus(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String savedModelSmartId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            AnyLoc loc = AnyLoc.resolveSmart(projectKey, savedModelSmartId).resolved();
            projectsService.failIfNoSavedModelReadUseAccess(authCtx, loc, projectKey);

            sm = service.getMandatory(loc.getProjectKey(), loc.getId());
        }
        return LLMSMMgmtService.getStatus_NT(sm);
    }

    /**
     * Lists the deployments of an LLM saved model named by smart id. The model is loaded from its
     * resolved project, while projectKey itself is what gets passed to the deployment service.
     */
    @AuditedCall({"msgType", "savedmodel-list-deployments", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}" })
    @RequestMapping("api/savedmodels/llm-generic/deployments/list")
    @ResponseBody
    public List<LLMSavedModelVersionDeploymentWithStatus> listDeployments(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String savedModelId) throws Exception {
        AuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, savedModelId);
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            sm = service.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }

        return this.smvDeploymentCrudService.listDeployments(authCtx, projectKey, sm);
    }

    /**
     * Returns one version's deployment. fullModelId supplies both the saved model id, looked up in
     * projectKey, and the version id. When no deployment exists, the handler sends a 404 itself
     * and returns null, so no JSON body is produced.
     */
    @AuditedCall({"msgType", "savedmodel-get-deployment", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}" })
    @RequestMapping("api/savedmodels/llm-generic/deployments/get")
    @ResponseBody
    public LLMSavedModelVersionDeploymentWithStatus getDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String fullModelId) throws Exception {
        AuthCtx authCtx;
        FullModelId fmi;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx = authService.getMandatoryUser(req);
            fmi = FullModelId.parse(fullModelId);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, fmi.getSavedModelID());
        }

        Optional<LLMSavedModelVersionDeploymentWithStatus> deploymentOpt = this.smvDeploymentCrudService.getDeployment(authCtx, projectKey, sm, fmi.getSavedModelVersionID());

        if (deploymentOpt.isEmpty()) {
            send404("No deployment for version " + fmi.getSavedModelVersionID(), resp);
            return null;
        }
        return deploymentOpt.get();
    }

    /**
     * Detaches a version's deployment under WRITE_CONF. Unlike the other deployment calls, it
     * resolves no user and passes only the model and the parsed id to the service.
     */
    @AuditedCall({"msgTpe", "savedmodel-detach-deployment", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}" })
    @RequestMapping(value = "/api/savedmodels/llm-generic/deployments/detach", method = RequestMethod.DELETE)
    public void detachDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String fullModelId) throws Exception {
        FullModelId fmi;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            fmi = FullModelId.parse(fullModelId);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, fmi.getSavedModelID());
        }

        this.smvDeploymentCrudService.detachDeployment(sm, fmi);
    }

    /**
     * Attaches the existing deployment deploymentId to the version in fullModelId and returns the
     * resulting deployment with its status.
     */
    @AuditedCall({"msgTpe", "savedmodel-attach-deployment", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/savedmodels/llm-generic/deployments/attach", method = RequestMethod.PUT)
    @ResponseBody
    public LLMSavedModelVersionDeploymentWithStatus attachDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String fullModelId, @RequestParam String deploymentId) throws Exception {
        AuthCtx authCtx;
        FullModelId fmi;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            fmi = FullModelId.parse(fullModelId);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, fmi.getSavedModelID());
        }

        return this.smvDeploymentCrudService.attachDeployment(authCtx, projectKey, sm, fmi, deploymentId);
    }

    /**
     * Deletes the deployment of the version in fullModelId. The service receives the user resolved
     * inside the read transaction.
     */
    @AuditedCall({"msgTpe", "savedmodel-delete-deployment", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}" })
    @RequestMapping(value = "/api/savedmodels/llm-generic/deployments/delete", method = RequestMethod.DELETE)
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String fullModelId) throws Exception {
        AuthCtx authCtx;
        FullModelId fmi;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            fmi = FullModelId.parse(fullModelId);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, fmi.getSavedModelID());
        }

        this.smvDeploymentCrudService.deleteDeployment(authCtx, projectKey, sm, fmi);
    }

    /**
     * Creates a deployment named deploymentId for the version in fullModelId and returns it with
     * its status. As with attach and delete, the model is read from projectKey using the saved
     * model id part of fullModelId.
     */
    @AuditedCall({"msgTpe", "savedmodel-create-deployment", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/savedmodels/llm-generic/deployments/create", method = RequestMethod.POST)
    @ResponseBody
    public LLMSavedModelVersionDeploymentWithStatus createDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String fullModelId, @RequestParam String deploymentId) throws Exception {
        AuthCtx authCtx;
        FullModelId fmi;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            fmi = FullModelId.parse(fullModelId);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, fmi.getSavedModelID());
        }

        return this.smvDeploymentCrudService.createDeployment(authCtx, projectKey, sm, fmi, deploymentId);
    }

    /**
     * Builds the taggable-object summary. The model is loaded under READ_CONF inside the
     * transaction. The object timeline and the user's interest are fetched after the transaction
     * closes, using the creation and version tags of the loaded object.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping("/api/savedmodels/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        TaggableObjectsService.TaggableObjectSummary summ = new TaggableObjectsService.TaggableObjectSummary();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            summ.object = service.getMandatoryUnsafe(projectKey, id);
        }
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, id, summ.object.creationTag, summ.object.versionTag, 0, 100);
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, id);
        writeJSON(resp, summ);
    }

    /**
     * Plain holder grouping a recipe name with an input dataset name, a saved model and an output
     * dataset name. Its fields are package-private and it has no methods.
     */
    public static class ReplaceableSavedModel {
        String recipeName;

        String inputDatasetName;
        SavedModel savedModel;
        String outputDatasetName;
    }

    /**
     * Creates a prediction scoring recipe from JSON options. The write transaction is used only
     * for the checks: nothing is committed in it, and the recipe is created after it has closed.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/prediction/deploy-scoring")
    public void deployScoring(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey, @RequestParam String options) throws Exception {
        PredictionRecipesService.ScoringRecipeCreationOptions optionsObj = JSON.parse(options, PredictionRecipesService.ScoringRecipeCreationOptions.class);
        AuthCtx u = null;
        try (Transaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // When an existing output is reused instead of created, its name must be non-blank and
            // resolve to an existing dataset. A bad name therefore fails before any recipe is
            // created.
            if (!optionsObj.createOutput) {
                checkNotBlank(optionsObj.outputDatasetSmartName, "No output dataset name");

                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, optionsObj.outputDatasetSmartName);
                datasetAccessService.getMandatory(loc);
            }
        }
        // The reply is the new recipe's id wrapped in an Id object. The audit event is emitted
        // after the reply has been written.
        RecipeCreator.CreationResult result = predictionRecipesService.createScoringRecipe_NT(u, projectKey, optionsObj);
        writeJSON(resp, new Id(result.id));
        auditTrailService.generic("recipe-create").with("projectKey",projectKey).with("recipeType", "prediction-scoring").with("recipeName", result.id).emit();
    }

    /**
     * Creates a prediction evaluation recipe. At least one of scored dataset, metrics dataset or
     * evaluation store must be named, and each one given, plus the optional managed folder, must
     * already exist. Example: with only metricsDatasetSmartName set, the first check passes and
     * only the metrics dataset lookup runs.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/prediction/deploy-evaluation")
    public void deployEvaluation(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String options) throws Exception {
        PredictionRecipesService.EvaluationRecipeCreationOptions optionsObj = JSON.parse(options, PredictionRecipesService.EvaluationRecipeCreationOptions.class);
        AuthCtx u = null;
        try (Transaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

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
            if (StringUtils.isNotBlank(optionsObj.managedFolderSmartId)) {
                AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, optionsObj.managedFolderSmartId);
                managedFoldersService
                        .getMandatory(managedFolderLoc.getProjectKey(), managedFolderLoc.getId());
            }
        }
        // Creation runs once the checking transaction has closed and returns the recipe name,
        // which is both the reply and the audited recipeName.
        String recipeName = predictionRecipesService.createEvaluationRecipe_NT(u, projectKey, optionsObj);
        writeJSON(resp, new Id(recipeName));
        auditTrailService.generic("recipe-create").with("projectKey",projectKey).with("recipeType", "prediction-evaluation").with("recipeName", recipeName).emit();
    }

    /**
     * Creates a standalone evaluation recipe. It requires an existing model evaluation store, and
     * optionally an existing managed folder and reference managed folder, each resolved relative
     * to projectKey.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/prediction/deploy-standalone-evaluation")
    public void deployStandaloneEvaluation(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String options) throws Exception {
        PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions optionsObj = JSON.parse(options, PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions.class);
        AuthCtx u = null;
        try (Transaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Check input exists
            checkNotBlank(optionsObj.evaluationStoreSmartName, "No model evaluation store");
            DatasetLocUtils.DatasetLoc storeLoc = DatasetLocUtils.resolveSmart(projectKey,
                optionsObj.evaluationStoreSmartName);
            modelEvaluationStoresDAO.getMandatory(storeLoc);

            if (StringUtils.isNotBlank(optionsObj.managedFolderSmartId)) {
                AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, optionsObj.managedFolderSmartId);
                managedFoldersService
                        .getMandatory(managedFolderLoc.getProjectKey(), managedFolderLoc.getId());
            }
            if (StringUtils.isNotBlank(optionsObj.referenceManagedFolderSmartId)) {
                AnyLoc referenceManagedFolderLoc = AnyLoc.resolveSmart(projectKey, optionsObj.referenceManagedFolderSmartId);
                managedFoldersService
                        .getMandatory(referenceManagedFolderLoc.getProjectKey(), referenceManagedFolderLoc.getId());
            }
        }
        String recipeName = predictionRecipesService.createStandaloneEvaluationRecipe_NT(u, projectKey, optionsObj);
        writeJSON(resp, new Id(recipeName));
        auditTrailService.generic("recipe-create").with("projectKey",projectKey).with("recipeType", "prediction-standalone-evaluation").with("recipeName", recipeName).emit();
    }

    /**
     * Serves a generated model documentation file at most once. Only a logged-in user is required,
     * through the no-XSRF variant of the user check. The export folder and file are deleted in the
     * finally block, whether the download succeeds, fails or finds no file.
     */
    @AuditedCall({"msgType", "model-documentation-export", "exportId", "${exportId}"})
    @RequestMapping(value = "/api/savedmodels/model-documentation-export", method = RequestMethod.GET)
    public void downloadPreparedExport(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String exportId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }

        // The export id must not lead outside of the docgen folder
        if (exportId.contains("/") || exportId.contains("\\") || exportId.contains("..")) {
            send404("Generated file not found", resp);
            return;
        }

        // exportId is used as a single folder name under tmp/docgen. An id such as "../x" gets the
        // same 404 as a missing file, so the caller cannot tell the two cases apart.
        File parentFolder = DKUApp.getFile("tmp", "docgen/" + exportId);
        File outputFile = MDGFileUtil.getRenderedTemplateFile(parentFolder);

        try {
            if (outputFile != null) {
                MDGFileUtil.sendDocxDownload(outputFile, resp);
            } else {
                send404("Generated file not found", resp);
            }
        } finally {
            // Deletion runs even after a 404 or a failed send, so a second request for the same
            // export finds nothing.
            if (outputFile != null) {
                DKUFileUtils.forceDelete(outputFile);
            }
            DKUFileUtils.forceDelete(parentFolder);
        }
    }

    /**
     * Clustering counterpart of the prediction set-active. setActive takes no user context here,
     * and schemaChanged needs both a change reported and a downstream clustering recipe. The reply
     * is written before the commit.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "version", "${newActiveVersion}"})
    @RequestMapping("/api/savedmodels/clustering/set-active")
    public void clusteringSetActive(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String savedModelId,
                                    @RequestParam String newActiveVersion) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            boolean schemaChanged = csmmService.setActive(sm, newActiveVersion) && clusteringRecipesService.hasDownstreamRecipe(sm);
            writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
            t.commit("Set active version of " + projectKey + "." + savedModelId + " to " + newActiveVersion);
        }
    }

    /**
     * Unlike the prediction handler, versions are deleted inside one write transaction and
     * committed together, with their count in the message. An exception on any version means the
     * commit line is not reached.
     */
    @AuditedCall({"msgType", "savedmodel-delete-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}", "versions", "${versions}"})
    @RequestMapping("/api/savedmodels/clustering/delete-versions")
    public void clusteringDeleteVersion(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey,
                                          @RequestParam String savedModelId,
                                          @RequestParam String versions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = service.getMandatory(projectKey, savedModelId);
            ArrayList<String> versionsList = (ArrayList<String>) JSON.parse(versions, new TypeToken<ArrayList<String>>(){});
            for (String version : versionsList) {
                csmmService.deleteVersion(sm, version);
            }
            t.commit("Deleted " + versionsList.size() + " versions from " + projectKey + "." + savedModelId);
        }
    }

    /**
     * Returns clustering status for a model named by smart id, after a dashboard-read check on its
     * resolved project. The status is read after the transaction has closed.
     */
    @AuditedCall({"msgType", "savedmodel-get-status", "projectKey", "${projectKey}", "modelId", "${savedModelId}"})
    @RequestMapping("/api/savedmodels/clustering/get-status")
    @ResponseBody
    public ClusteringSMMgmtService.ClusteringSMStatus getClusteringStatus(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String savedModelSmartId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, savedModelSmartId);
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            sm = service.getMandatory(ref.getProjectKey(projectKey), ref.objectId);
        }
        return csmmService.getStatus_NT(sm);
    }

    /**
     * Creates a clustering scoring recipe from separate request parameters rather than a JSON
     * options object. ods is passed through to the recipe creator. When no output is created, the
     * named output dataset must already exist. Here the audit event is emitted before the reply,
     * unlike prediction scoring.
     */
    @AuditInline
    @RequestMapping("/api/savedmodels/clustering/deploy-scoring")
    public void deployClusteringScoring(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String savedModelSmartName,
                                        @RequestParam String inputDatasetSmartName,
                                        @RequestParam boolean createOutput,
                                        @RequestParam String outputDatasetSmartName,
                                        @RequestParam("outputDatasetSettings") ManagedDatasetsCreationService.ManagedDatasetCreationSettings ods) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginWriteForUI(req)) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            if (!createOutput) {
                checkNotBlank(outputDatasetSmartName, "No output dataset name");

                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, outputDatasetSmartName);
                datasetAccessService.getMandatory(loc);
            }
        }
        RecipeCreator.CreationResult result = clusteringRecipesService.createScoringRecipe_NT(u, projectKey, savedModelSmartName,
                                                                                inputDatasetSmartName, createOutput,
                                                                                outputDatasetSmartName, ods);
        auditTrailService.generic("recipe-create").with("projectKey",projectKey).with("recipeType", "clustering-scoring").with("recipeName", result.id).emit();
        writeJSON(resp, new Id(result.id));
    }

    /**
     * Starts a background job that re-guesses, retrains and redeploys the best model for a saved
     * model exported from a visual analysis. The read transaction checks three preconditions:
     * WRITE_CONF, a lastExportedFrom that parses to an ANALYSIS id, and a training recipe of this
     * project whose main output is this model.
     */
    @AuditedCall({"msgType", "savedmodel-guess-train-deploy", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping("/api/savedmodels/guess-train-deploy")
    public void guessTrainDeploy(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey, @RequestParam String modelId) throws Exception { 
        AuthCtx authCtx;
        SavedModel sm; 
        SerializedRecipe recipe = null; 
        MLTaskLoc mlTaskLoc;
        AnalysisCoreParams acp;
        MLTask mlTask;
        
        Set<String> trainingRecipeTypes = Sets.newHashSet(PredictionRecipesMeta.TRAINING_META.getType(), ClusteringRecipesMeta.TRAINING_META.getType());
        
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            sm = service.getMandatory(projectKey, modelId);
            FullModelId mlTaskFmi = FullModelId.parse(sm.lastExportedFrom);
            if (mlTaskFmi.type != FullModelId.Type.ANALYSIS) {
                throw new IllegalArgumentException("This model doesn't originate from an analysis");
            }
            // The first prediction or clustering training recipe whose main output ref equals
            // modelId is taken, and later matches are ignored. Recipes of other projects are not
            // searched.
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                if (trainingRecipeTypes.contains(sr.getType()) && modelId.equals(sr.getSingleOutput("main").ref)) {
                    recipe = sr;
                    break;
                }
            }
            if (recipe == null) {
                throw new IllegalArgumentException("Saved model is not built by a recipe of this project");
            }
            
            // analysisProjectKey is overwritten with projectKey, so the analysis and ML task are
            // looked up in the saved model's project. acp and mlTask are read here and refreshed
            // by the thread after re-guessing.
            mlTaskLoc = mlTaskFmi.getTaskLoc();
            mlTaskLoc.analysisProjectKey = projectKey;
            acp = analysisCRUDService.getCoreMandatory(projectKey, mlTaskLoc.analysisId);
            mlTask = analysisCRUDService.getMLTask(mlTaskLoc);
        }
        
        GuessTrainDeployThread ft = new GuessTrainDeployThread(authCtx, sm, recipe, mlTaskLoc, mlTask, acp);
        
        // The future is started with 0 as its second argument. Its FutureResponse, typed as String
        // because the job returns the chosen model id, is written to the client.
        writeJSON(resp, futureService.runFuture(ft, 0, new TypeToken<FutureResponse<String>>() {}));
    }
    
    /**
     * Future job that runs the three guess-train-deploy phases in order, each under its own
     * progress label. mlTask and acp are not final, because the re-guess phase replaces them with
     * freshly stored versions. sm is used only for the display name in the payload.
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
         * Refuses to start if the task is already guessing or training. Prediction tasks must also
         * have a prediction type that supports this flow. Any task type other than prediction or
         * clustering is rejected here, which is why the later else branches throw "unreachable".
         */
        @Override
        protected String compute() throws Exception {
            
            try (FutureProgress.AutocloseableFutureProgressState autocloseableFutureProgressState = FutureProgress.pushAutoCloseableState("Re-guessing task params")) {
                if (mlBaseService.isGuessing(mlTaskLoc)) {
                    throw new IllegalArgumentException("ML Task is already in guessing state. Wait for guessing to finish");
                }
                if (mlBaseService.isTraining(mlTaskLoc)) {
                    throw new IllegalArgumentException("ML Task is already in training state. Wait for training to finish");
                }
                if (mlTask.taskType.equals(MLTask.MLTaskType.PREDICTION)) {
                    PredictionMLTask predictionMLTask = (PredictionMLTask) mlTask;
                    if(!predictionMLTask.predictionType.supportsGuessTrainDeploy()) {
                        throw new IllegalArgumentException("Unsupported Guess-Train-Deploy: " + ((PredictionMLTask)mlTask).predictionType);
                    }
                    predictionService.reguess_NT(owner, acp, mlTaskLoc, predictionMLTask);
                } else if (mlTask.taskType.equals(MLTask.MLTaskType.CLUSTERING)) {
                    clusteringService.reguess_NT(owner, acp, mlTaskLoc, (ClusteringMLTask)mlTask);
                } else {
                    throw new IllegalArgumentException("Unknown ML task type: " + mlTask.taskType);
                }
                // Re-guessing changes the stored task, so acp and mlTask are reloaded in a fresh
                // read transaction. Training below must use these new settings, not the ones
                // captured by the request.
                try (Transaction t = transactionService.beginRead()) {
                    acp = analysisCRUDService.getCoreMandatory(mlTaskLoc.analysisProjectKey, mlTaskLoc.analysisId);
                    mlTask = analysisCRUDService.getMLTask(mlTaskLoc);
                }
            }
            
            try (FutureProgress.AutocloseableFutureProgressState autocloseableFutureProgressState = FutureProgress.pushAutoCloseableState("Re-training task models")) {
                String sessionId;
                if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
                    sessionId = predictionService.trainStart_NT(owner, acp, mlTaskLoc, (PredictionMLTask) mlTask, "Automatic retrain", "", false);
                } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
                    sessionId = clusteringService.trainStart_NT(owner, acp, mlTaskLoc, (ClusteringMLTask) mlTask, "Automatic retrain", "", false);
                } else {
                    throw new Error("unreachable"); 
                }
                logger.info("Started session " + sessionId);
                // Polls every 10 seconds until the task stops training. There is no upper bound,
                // so this phase lasts as long as training does.
                while (mlBaseService.isTraining(mlTaskLoc)) {
                    Thread.sleep(10000);
                }
            }
            
            try (FutureProgress.AutocloseableFutureProgressState autocloseableFutureProgressState = FutureProgress.pushAutoCloseableState("Redeploying best model")) {
                // Only the completed model ids of the task are considered, and among those only
                // snippets with train info in state DONE.
                List<FullModelId> fmis = mlBaseService.listCompletedModelIds(mlTaskLoc);
                if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
                    PredictionMLTask predictionMLTask = (PredictionMLTask) mlTask;
                    Map<String, PredictionModelSnippetData> models = predictionService.getSnippets_NT((PredictionMLTask) mlTask, fmis);
                    // Picks the best metric for the prediction type: r2 for regression, auc for
                    // binary, multiclass and image classification, and averagePrecisionIOU50 for
                    // object detection. Starting at negative infinity, any DONE model with a
                    // finite score beats the start. The comparison is strict, so on ties the first
                    // model met in map order wins, and a NaN score is never picked. Example: A auc
                    // 0.81, B auc 0.87, C not DONE gives B.
                    double bestScore = Double.NEGATIVE_INFINITY;
                    String bestFmi = null;
                    for (Map.Entry<String, PredictionModelSnippetData> model : models.entrySet()) {
                        PredictionModelSnippetData snippet = model.getValue();
                        if (snippet.trainInfo != null && snippet.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
                            double score = Double.NEGATIVE_INFINITY;
                            switch (predictionMLTask.predictionType) {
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
                                    throw new IllegalArgumentException("Cannot handle prediction type: " + predictionMLTask.predictionType);
                            }
                            if (score > bestScore) {
                                bestScore = score;
                                bestFmi = model.getKey();
                            }
                        }
                    }
                    if (bestFmi == null) {
                        throw new Exception("No model trained successfully, can't deploy");
                    }
                    // The winning id is applied to the existing training recipe, with true and
                    // default creation options, and is returned as the future's result.
                    predictionRecipesService.updateTrainingRecipePrep_NT(owner, FullModelId.parse(bestFmi), recipe, true, new PredictionRecipesService.TrainingRecipeCreationOptions());
                    return bestFmi;
                } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
                    // Clustering scores by silhouette, with the same strict greater-than choice
                    // and the same exception when no model reached DONE.
                    Map<String, ClusteringModelSnippetData> models = clusteringService.getSnippets_NT(fmis);
                    double bestScore = Double.NEGATIVE_INFINITY;
                    String bestFmi = null;
                    for (Map.Entry<String, ClusteringModelSnippetData> model : models.entrySet()) {
                        ClusteringModelSnippetData snippet = model.getValue();
                        if (snippet.trainInfo != null && snippet.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
                            double score = snippet.silhouette;
                            if (score > bestScore) {
                                bestScore = score;
                                bestFmi = model.getKey();
                            }
                        }
                    }
                    if (bestFmi == null) {
                        throw new Exception("No model trained successfully, can't deploy");
                    }
                    clusteringRecipesService.updateTrainingRecipePrep_NT(owner, FullModelId.parse(bestFmi), recipe, true);
                    return bestFmi;
                } else {
                    throw new Error("unreachable"); 
                }
                
            }
        }

        /**
         * Describes the job in the futures list as action guess-train-deploy, with a label built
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
     * Deploys an MLflow model found at folderRef and path as version versionId. Argument checks
     * run before any transaction: classification models that gather features from a dataset must
     * list class labels, and a proxy configuration is refused. After that, WRITE_CONF is required,
     * plus USE on the Python code env when one is named.
     */
    @AuditedCall({"msgType", "savedmodel-deploy-mlflow", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @ResponseBody
    @RequestMapping("/api/savedmodels/deploy-mlflow-model")
    public FutureResponse<MLflowModelDeployResult> deployMLflowModel(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String folderRef,
            @RequestParam String path,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam(required = false) MLflowOrigin origin,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports) throws Exception {

        if (StringUtils.isNotEmpty(modelVersionInfo.gatherFeaturesFromDataset)
            && (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION)) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels),
                    "Class labels must be specified for a prediction model");
        }

        // check the proxy parameters
        checkArgument(modelVersionInfo.proxyModelVersionConfiguration == null,
                "You cannot specify a proxyModelVersionConfiguration for a MLflow model. Please deploys this model as a \"proxy\" model instead.");

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (modelVersionInfo.pythonCodeEnvName != null) {
                permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON,
                        modelVersionInfo.pythonCodeEnvName, Privileges.CodeEnvLevelPrivilegeType.USE);
            }
        }

        // When a dataset is named for gathering features, it also becomes the evaluation dataset,
        // with samplingParam as its sampling. This changes the bound modelVersionInfo before it is
        // handed to the service.
        if (StringUtils.isNotBlank(modelVersionInfo.gatherFeaturesFromDataset)) {
            modelVersionInfo.evaluationDatasetSmartName = modelVersionInfo.gatherFeaturesFromDataset;
            modelVersionInfo.evaluationSamplingParam = samplingParam;
        }

        // The reply is the FutureResponse from the service's future-based deploy, carrying an
        // MLflowModelDeployResult.
        return savedModelsService.deployMLflowModelInFuture(authCtx, projectKey, smId, folderRef, path, versionId,
                modelVersionInfo, origin, samplingParam, activate, binaryClassificationThreshold, useOptimalThreshold,
                skipExpensiveReports);
    }

    /**
     * Deploys a proxy model version, reversing one MLflow rule: a proxyModelConfiguration inside
     * proxyModelVersionConfiguration is mandatory. The class-label rule and the code env check are
     * the same as in deployMLflowModel.
     */
    @AuditedCall({"msgType", "savedmodel-deploy-proxy", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @ResponseBody
    @RequestMapping("/api/savedmodels/deploy-proxy-model")
    public FutureResponse<MLflowModelDeployResult> deployProxyModel(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam ContainerExecSelection containerExecSelection,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports) throws Exception {

        if (StringUtils.isNotEmpty(modelVersionInfo.gatherFeaturesFromDataset)
                && (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION)) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels),
                    "Class labels must be specified for a prediction model");
        }

        // check the proxy parameters
        checkArgument(modelVersionInfo.proxyModelVersionConfiguration.proxyModelConfiguration != null,
                "proxyModelConfiguration must be specified for a proxy model");

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (modelVersionInfo.pythonCodeEnvName != null) {
                permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON,
                        modelVersionInfo.pythonCodeEnvName, Privileges.CodeEnvLevelPrivilegeType.USE);
            }
        }

        // Without samplingParam, the dataset selection defaults to
        // StreamableDatasetSelection.head10K(). Otherwise the selection is built from the given
        // sampling. The container selection is passed through unchanged.
        StreamableDatasetSelection selection = samplingParam == null ? StreamableDatasetSelection.head10K() : StreamableDatasetSelection.fromSamplingParam(samplingParam);
        return savedModelsService.deployProxyModelInFuture(authCtx, projectKey, smId, versionId, modelVersionInfo,
                selection, containerExecSelection, activate, binaryClassificationThreshold, useOptimalThreshold,
                skipExpensiveReports);
    }

    /**
     * Imports a model version from Databricks. It applies the same argument and permission checks
     * as deployMLflowModel, downloads the model into a temp folder, and deploys it from there as
     * an MLflow model. The origin records the model name, the version, the connection and the
     * Unity Catalog flag.
     */
    @AuditedCall({"msgType", "savedmodel-import-from-databricks", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @ResponseBody
    @RequestMapping("/api/savedmodels/import-from-databricks")
    public FutureResponse<MLflowModelDeployResult> importFromDatabricks(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String connectionName,
            @RequestParam(defaultValue = "false") boolean useUnityCatalog,
            @RequestParam String modelName,
            @RequestParam String modelVersion,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports) throws Exception {

        if (StringUtils.isNotEmpty(modelVersionInfo.gatherFeaturesFromDataset)
            && (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION)) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels),
                    "Class labels must be specified for a prediction model");
        }

        checkArgument(modelVersionInfo.proxyModelVersionConfiguration == null,
                "You cannot specify a proxyModelVersionConfiguration for a MLflow Databricks model. Please deploys this model as a \"proxy\" model instead."
        );

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The user is cast to DSSAuthCtx, and that typed context is passed to the connection,
            // ACL and download helpers below and to the deploy call.
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (modelVersionInfo.pythonCodeEnvName != null) {
                permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON,
                                                          modelVersionInfo.pythonCodeEnvName,
                                                          Privileges.CodeEnvLevelPrivilegeType.USE);
            }
        }
        DatabricksModelDeploymentConnection connection =
            DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(authCtx, connectionName);
        // The download target is an AutoDelete temp folder, on which the user is granted full
        // filesystem ACLs before downloading. The deployment reads from its absolute path, with a
        // null folder ref.
        AutoDelete modelFolder = DSSTempUtils.getTempFolder("dbx-model-download");
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, modelFolder);
        File file = savedModelsService.downloadModelFromDatabricks(authCtx,
                connection, useUnityCatalog,modelName, modelVersion, modelFolder);
        // Only evaluated when JVM assertions are enabled. It states that the download returns the
        // same folder it was given.
        assert null != file && file.equals(modelFolder);
        if (StringUtils.isNotBlank(modelVersionInfo.gatherFeaturesFromDataset)) {
            modelVersionInfo.evaluationDatasetSmartName = modelVersionInfo.gatherFeaturesFromDataset;
            modelVersionInfo.evaluationSamplingParam = samplingParam;
        }
        MLflowOrigin mlflowDBXOrigin =
            new MLflowOrigin(modelName, modelVersion, connection.name, useUnityCatalog);
        return savedModelsService.deployMLflowModelInFuture(authCtx, projectKey, smId, null,
                modelFolder.getAbsolutePath(), versionId, modelVersionInfo, mlflowDBXOrigin,
                samplingParam, activate, binaryClassificationThreshold, useOptimalThreshold, skipExpensiveReports);
    }

    /**
     * Runs the proxy endpoint check for one model version as a future returning info messages.
     * Only READ_CONF is required, and the version must pass checkAndParseProxyFmi.
     */
    @AuditedCall({"msgType", "savedmodel-check-proxy-model-endpoint", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @ResponseBody
    @RequestMapping(value = "/api/savedmodels/check-proxy-model-endpoint", method = RequestMethod.POST)
    public FutureResponse<InfoMessage.InfoMessages> checkProxyModelEndpoint(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        FullModelId fmi = checkAndParseProxyFmi(projectKey, smId, versionId);

        return savedModelsService.checkProxyModelEndpoint(authCtx, fmi);
    }

    /**
     * Sets up monitoring for a proxy model version through the monitoring wizard, with the named
     * connection and the wizard settings. It requires WRITE_CONF and a version that passes
     * checkAndParseProxyFmi.
     */
    @AuditedCall({"msgType", "savedmodel-setup-proxy-model-monitoring", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}", "connection", "${connection}"})
    @ResponseBody
    @RequestMapping(value = "/api/savedmodels/setup-proxy-model-monitoring", method = RequestMethod.POST)
    public MonitoringWizardCreatedSummary setupExternalModelMonitoring(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String versionId,
            @RequestParam String connection,
            @RequestParam MonitoringWizardSettings params) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        FullModelId fmi = checkAndParseProxyFmi(projectKey, smId, versionId);

        return monitoringWizardService.setupExternalModelMonitoring(authCtx, projectKey, fmi, connection, params);
    }

    /**
     * Builds the FullModelId from its three parts and validates the ids. It accepts the id only
     * when it is an external MLflow version whose imported metadata marks a proxy model. Anything
     * else raises IllegalArgumentException naming the id.
     */
    private FullModelId checkAndParseProxyFmi(String projectKey, String smId, String versionId) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(null);

        if (fmi.isExternalMLflowModelVersion() && fmi.getMLflowImportedModelMetadata().isProxyModel()) {
            return fmi;
        } else {
            throw new IllegalArgumentException(String.format("Model version %s is not an external (proxy) model", fmi));
        }
    }

    /**
     * Future job that computes the filtered predicted-data table for one model version. execute
     * fills the result object created with the job, and getResult returns that same object. The
     * payload is built once in the constructor, and getDangerosity reports 0.
     */
    class RefreshTableFutureThread extends FutureThread<SerializedMemTableV2> {
        final FullModelId fmi;
        final SerializedShakerScript displayScript;
        final FilterRequest frequest;
        final boolean allowCache;
        final FuturePayload futurePayload;
        SerializedMemTableV2 result = new SerializedMemTableV2();

        public RefreshTableFutureThread(DSSAuthCtx user, boolean allowCache, FullModelId fmi, SerializedShakerScript sss, FilterRequest filterRequest) {
            super(user);
            this.allowCache = allowCache;
            this.fmi = fmi;
            this.displayScript = sss;
            frequest = filterRequest;
            futurePayload = AnalysisPredictedDataController.buildFuturePayload(fmi);
        }

        @Override
        public SerializedMemTableV2 getResult() {
            return result;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Computes the table without cache under a log context naming the model, then fills result
         * with the display script and the values 64 and 32. Failures are logged and rethrown, and
         * the log context is popped in finally on every path.
         */
        public void execute() throws Exception {
            NDC.push("refresh-pml-table: " + fmi);
            try {
                MemScriptRunner.TableWithReport twr = predictedDataService.getUncachedFiltered_NT(fmi, displayScript, frequest);
                result.fill(twr, displayScript, 64, 32);
            } catch (Exception e) {
                logger.error("Failed to get table data", e);
                throw e;
            } finally
            {
                NDC.pop();
            }
        }

    }

    /**
     * Returns the prediction display script of the head ML task of the given model, after a
     * READ_CONF check on the model's project. The script is read after the transaction has closed.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/predicted/get-prediction-display-script")
    @ResponseBody
    public SerializedShakerScript getPredictionDisplayScript(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return fmi.getHeadMLTask().predictionDisplayScript;
    }

    /**
     * Starts the table-refresh future and writes its FutureResponse, using 2000 as the second
     * runFuture argument, all inside the read transaction. filters defaults to an empty string,
     * which is given to JSON.parse unchanged.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/predicted/refresh-table")
    public void refreshTable(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String displayScript,
            @RequestParam(value = "allowCache", required = false, defaultValue="false") boolean allowCache,
            @RequestParam(value = "filters", required = false, defaultValue = "") String filters)
            throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

            RefreshTableFutureThread ft = new RefreshTableFutureThread((DSSAuthCtx) user, allowCache, fmi, sss,
                    JSON.parse(filters, FilterRequest.class));

            writeJSON(resp,
                    futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<SerializedMemTableV2>>() {
                    }));
        }
    }

    /**
     * Returns one window of the predicted table, rows firstRow to firstRow+nbRows and columns
     * firstCol to firstCol+nbCols. The filtered table is recomputed without cache on every call,
     * then sliced using the script's coloring and column selection.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/predicted/get-table-chunk")
    public void getTableChunk(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String displayScript,
            @RequestParam int firstRow,
            @RequestParam int nbRows,
            @RequestParam int firstCol,
            @RequestParam int nbCols,
            @RequestParam String filters)
            throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

        }
        MemScriptRunner.TableWithReport twr = predictedDataService.getUncachedFiltered_NT(fmi, sss, JSON.parse(filters, FilterRequest.class));
        SerializedTableChunk stc = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        stc.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);
        writeJSON(resp, stc);
    }

    /**
     * Copies a sample as CSV. Besides READ_CONF, DataService.checkCanGetSampleAsCSV must pass
     * inside the transaction. The output size cap comes from the
     * dku.exports.maxBytesCopySampleToClipboard property, defaulting to 104857600 bytes, which is
     * 100 MiB.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/predicted/get-sample-as-csv")
    @ResponseBody
    public MemTable.TableString getSampleAsCSV(HttpServletRequest req, @RequestParam String fullModelId,
            @RequestParam("displayScript") SerializedShakerScript script, @RequestParam FilterRequest filters)
            throws Exception {

        FullModelId modelId = FullModelId.parse(fullModelId);
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, modelId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            DataService.checkCanGetSampleAsCSV();
        }
        MemScriptRunner.TableWithReport tableWithReport = predictedDataService.getUncachedFiltered_NT(modelId, script, filters);
        return tableWithReport.table.toCSV(
                DKUApp.getProperty("dku.exports.maxBytesCopySampleToClipboard", 104857600),
                script.columnsSelection, tableWithReport.filters);
    }

    /**
     * contextProjectKey is set to the model's project before the script-code permission check, so
     * the check and the analysis both see that project. alphanumMaxResults is passed through to
     * the column analysis unchanged.
     */
    @AuditNotNeeded
    @RequestMapping("/api/savedmodels/predicted/detailed-column-analysis")
    public void detailedColumnAnalysis(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam String displayScript,
            @RequestParam String column,
            @RequestParam int alphanumMaxResults) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        SerializedShakerScript ss = JSON.parse(displayScript, SerializedShakerScript.class);
        ss.contextProjectKey = fmi.getProjectKey();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        writeJSON(resp, predictedDataService.getDetailedColumnAnalysis(fmi, ss, column, alphanumMaxResults));
    }

    /**
     * Deploys a model from an uploaded zip identified by tmpPathKey. The temp archive named from
     * the key is unpacked into a temp folder whose name is extract_ plus the key. The folder is
     * then deployed through deployMLflowModel, which repeats its own argument and permission
     * checks.
     */
    @AuditedCall({"msgType", "deploy-model-archive", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @ResponseBody
    @RequestMapping("/api/savedmodels/deploy-model-archive")
    public FutureResponse<MLflowModelDeployResult> deployModelFromArchive(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String tmpPathKey,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam(required = false) MLflowOrigin origin,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        File tmpDir;
        try {
            File archive = DSSTempUtils.getTempFileWithSpecificName("saved_model", tmpPathKey, "zip");
            tmpDir = DSSTempUtils.getTempFolderWithSpecificName("saved_model", "extract_" + tmpPathKey);
            ZipUnzipDir.extractFolder(archive, tmpDir, false);
        } catch (Exception e) {
            logger.error("Failed to extract model archive", e);
            throw e;
        }

        // A missing extraction folder raises IOException. The folder ref is null, so the extracted
        // path alone locates the model.
        if (tmpDir != null && tmpDir.exists()) {
            return deployMLflowModel(req, projectKey, smId, null, tmpDir.getPath(), versionId, modelVersionInfo,
                    origin, samplingParam, activate, binaryClassificationThreshold, useOptimalThreshold, skipExpensiveReports);
        } else {
            throw new IOException("Failed to extract model archive");
        }
    }

    /**
     * Imports a saved model from an uploaded multipart file after a WRITE_CONF check. The
     * service's result is written as JSON once the transaction has closed.
     */
    @AuditedCall({"msgType", "savedmodel-import-archive", "projectKey", "${projectKey}", "filePath", "${filePath}"})
    @RequestMapping(value = "/api/savedmodels/import-archive", method = RequestMethod.POST)
    public void importModelFromArchive(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("projectKey") String projectKey, @RequestParam("file") MultipartFile filePart) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        writeJSON(resp, savedModelsService.importModelFromArchive(filePart));
    }
    
    /**
     * Static logger shared by all handlers and by both inner future threads.
     */
    static DKULogger logger = DKULogger.getLogger("dku.savedmodels.controller");
}
