/*
 * Serves internal HTTP endpoints under /api/tintercom/savedmodels for reading, versioning,
 * exporting and fine-tuning saved models. Each handler opens a read or write transaction, resolves
 * the caller and checks project privileges before it touches the model. Write handlers then commit
 * with a message naming the project, model and version involved. Version-level calls dispatch on
 * the model type to the clustering, prediction or LLM management services. The Python scoring
 * export runs as a background future, and its archive is later fetched by export id through a
 * separate download endpoint.
 */
package com.daltetra.dip.server.intercom.t;

import static com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo.makeInfo;
import static com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfoType.SAVEDMODEL;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelListItem;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper.LocationInfo;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.savedmodels.SavedModelsService.FinetuningConfig;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.scoring.exports.ScoringModelExportThread;
import com.daltetra.dip.scoring.exports.ScoringModelExportThread.ScoringExportResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SavedModelsIntercomController extends DIPInternalControllerBase {

    /**
     * Resolves the ticket or key on an incoming request into an AuthCtxUsage; read handlers open
     * it in the same try as the transaction so both are closed together.
     */
    @Autowired private MetaAuthService authService;
    @Autowired private ClusteringSMMgmtService csmmService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private LLMSMMgmtService llmsmService;
    /**
     * Main way handlers load and save saved models; getModelDetails is the only handler that reads
     * through smDao instead.
     */
    @Autowired private SavedModelsCRUDService smcService;
    @Autowired private SavedModelsService savedModelsService;
    @Autowired private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired private SavedModelsRetrievalAugmentedLlmService retrievalAugmentedLlmService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsDAO smDao;
    @Autowired private PubSubService pubSub;
    /**
     * Runs the Python export thread as a future in exportPython.
     */
    @Autowired private FutureService futureService;

    /**
     * Requires WRITE_CONF on the project; the whole switch runs inside one write transaction,
     * which is committed whatever branch was taken.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${smId}", "version", "${versionId}"})
    @RequestMapping("/api/tintercom/savedmodels/set-active")
    public void setActive(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam("projectKey") String projectKey,
                          @RequestParam("smId") String smId,
                          @RequestParam("versionId") String versionId) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = smcService.getMandatory(projectKey, smId);

            // Only the CLUSTERING and PREDICTION branches can set this, so LLM and unlisted types
            // never reach the log below.
            boolean schemaChanged = false;
            switch (sm.getType()) {
            case CLUSTERING:
                schemaChanged = csmmService.setActive(sm, versionId);
                break;
            case PREDICTION:
                schemaChanged = psmmService.setActive(t.getUser(), sm, versionId);
                break;
            case LLM_GENERIC_RAW:       // FALLTHROUGH
            case LLM_GENERIC_PROMPTABLE_COMPLETION:  // FALLTHROUGH
            case LLM_CLASSIFICATION:
                // Within the LLM types the finer savedModelType field picks the service; since it
                // holds one value, at most one of the three calls runs. A model whose
                // savedModelType matches none of them is left unchanged, but the transaction is
                // still committed.
                if (sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT) {
                    savedModelsAgentsService.setVersionActive(sm, versionId);
                }
                if (sm.savedModelType == SavedModel.SavedModelType.LLM_GENERIC) {
                    llmsmService.setLLMGenericVersionActive(sm, versionId);
                }
                if (sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                    retrievalAugmentedLlmService.setVersionActive(sm, versionId);
                }
                break;
            default:
                break;
            }

            // A schema change is only logged; the new active version is committed anyway.
            if (schemaChanged) {
                logger.info("The active version does not have the same preparation script schema as the previous one");
            }
            t.commit("Set active version of " + projectKey + "." + smId + " to " + versionId);
        }
    }

    /**
     * Bumps the model's last-train index for the given job and saves the model inside one write
     * transaction that requires WRITE_CONF.
     */
    @AuditedCall({"msgType", "savedmodel-increment-last-train", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping("/api/tintercom/savedmodels/increment-last-train")
    public void increment(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam("projectKey") String projectKey,
                          @RequestParam("smId") String smId,
                          @RequestParam("jobId") String jobId) throws Exception {

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = smcService.getMandatory(projectKey, smId);
            sm.incrementLastTrainIndex(jobId);
            smcService.save(sm, false, false);
            // lastTrainIndex is read after incrementLastTrainIndex, so the commit message shows
            // the new value.
            t.commit("Increment last train index of " + projectKey + "." + smId + " to " + sm.lastTrainIndex);
        }
    }

    /**
     * Response body of get-model-details: the absolute path of the version folder, the full saved
     * model, and the string form of the full model id.
     */
    public static class SMDetails {
        public String model_folder;
        public SavedModel saved_model;
        public String fmi;
    }

    /**
     * Needs only READ_CONF. The folder path is derived from projectKey, smId and versionId; this
     * handler does not itself check that the folder exists.
     */
    @AuditedCall({"msgType", "savedmodel-get-model-details", "projectKey", "${projectKey}", "modelId", "${smId}", "version", "${versionId}"})
    @RequestMapping("/api/tintercom/savedmodels/get-model-details")
    public void getModelDetails(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam("projectKey") String projectKey,
                                @RequestParam("smId") String smId,
                                @RequestParam("versionId") String versionId) throws Exception {

        // Resources in a try-with-resources are closed in reverse order, so the auth context is
        // released before the read transaction ends.
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, READ_CONF);

            SMDetails details = new SMDetails();
            // One FullModelId feeds two fields: its folder for model_folder and its toString for
            // fmi, so both describe the same version.
            FullModelId fmi = new FullModelId(projectKey, smId, versionId);

            details.model_folder = fmi.getModelFolder().getAbsolutePath();
            details.saved_model = smDao.getMandatory(projectKey, smId);
            details.fmi = fmi.toString();

            writeJSON(resp, details);
        }
    }

    /**
     * Returns one saved model as JSON after a READ_CONF check.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${savedModelId}"})
    @RequestMapping("/api/tintercom/savedmodels/get")
    public void getModel(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam("projectKey") String projectKey,
                         @RequestParam("savedModelId") String savedModelId) throws Exception {
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, READ_CONF);
            SavedModel savedModel = this.smcService.getMandatory(projectKey, savedModelId);
            // Both fields are nulled on the fetched object before writeJSON, so their contents
            // never reach the caller.
            savedModel.miniTask = null;
            savedModel.conditionalOutputs = null;
            writeJSON(resp, savedModel);
        }
    }

    @AuditedCall({"msgType", "savedmodel-get-versions", "projectKey", "${projectKey}", "modelId", "${savedModelId}"})
    @RequestMapping("/api/tintercom/savedmodels/list-versions")
    @ResponseBody
    public List<? extends SMVersionHeader<?>> listVersions(HttpServletRequest req,
                                                           @RequestParam("projectKey") String projectKey,
                                                           @RequestParam("savedModelId") String savedModelId) throws Exception {
        // The model is loaded inside the read transaction, which closes before the switch, so the
        // status lookups below run outside it through the _NT methods.
        SavedModel sm;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, READ_CONF);
            sm = this.smcService.getMandatory(projectKey, savedModelId);
        }
        SMStatus<? extends SMVersionHeader<?>> smStatus;
        switch (sm.getType()) {
            case CLUSTERING:
                smStatus = csmmService.getStatus_NT(sm);
                break;
            case PREDICTION:
                smStatus = psmmService.getStatus_NT(sm);
                break;
            case LLM_GENERIC_RAW:                     // FALLTHROUGH
            case LLM_GENERIC_PROMPTABLE_COMPLETION:   // FALLTHROUGH
            case LLM_CLASSIFICATION:
                smStatus = llmsmService.getStatus_NT(sm);
                break;
            // Unlike setActive, which silently ignores other types, an unlisted type here fails
            // the request.
            default:
                throw new IllegalArgumentException(String.format("Unknown type %s", sm.getType()));
        }
        // Only the versions list of the status is returned; the rest of SMStatus is dropped.
        return smStatus.versions;
    }

    /**
     * Lists every saved model of a project, wrapping each in a SavedModelListItem so the response
     * carries the list-item form rather than full models. A project with no models yields an empty
     * list.
     */
    @AuditedCall({"msgType", "savedmodel-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/savedmodels/list")
    public void listModels(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam("projectKey") String projectKey) throws Exception {

        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, READ_CONF);

            List<SavedModel> savedModels = this.smcService.list(projectKey);
            List<SavedModelListItem> infos = Lists.newArrayList();
            for (SavedModel savedModel : savedModels) {
                infos.add(new SavedModelListItem(savedModel));
            }
            writeJSON(resp, infos);
        }
    }


    /**
     * Resolves a model from a free-form lookup string and returns its location info (project key,
     * id, name and type) after a READ_CONF check.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${lookup}"})
    @RequestMapping("/api/tintercom/savedmodels/get-info")
    public void getInfo(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam("projectKey") String projectKey,
                        @RequestParam("lookup") String lookup) throws Exception {

        LocationInfo info;
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(authCtxUsage.getAuthCtx(), projectKey, READ_CONF);

            SavedModel sm = smcService.lookupMandatoryUnsafe(projectKey, lookup);

            logger.infoV("Searching for model %s/%s -> %s", projectKey, lookup, sm);
            // Key and id come from the resolved model, not from the request, so the info reflects
            // what the lookup actually matched.
            info = makeInfo(SAVEDMODEL, "projectKey", sm.projectKey, "id", sm.id, "name", sm.name, "type", sm.getType());
            // Emits a second audit event, savedmodel-read-meta, alongside the one from
            // @AuditedCall, tagged with the resolved model's key and id.
            auditTrailService.generic("savedmodel-read-meta").with("projectKey", sm.projectKey).with("modelId", sm.id).emit();
        }
        // Written after the transaction closes; info was assigned inside it.
        writeJSON(resp, info);
    }

    /**
     * Grants the caller filesystem read ACLs on a model version folder identified by a serialized
     * full model id.
     */
    @AuditedCall({"msgType", "savedmodels-grant-fs-read-acls", "projectKey", "${projectKey}",
            "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}",
            "sessionId", "${sessionId}", "preprocessingId", "${preprocessingId}",
            "modelId", "${modelId}"})
    @RequestMapping("/api/tintercom/savedmodels/grant-fs-read-acls")
    public void grantFSReadACLs(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam("fmi") String fmi) throws Exception {

        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            FullModelId parsedFmi = FullModelId.parse(fmi);
            // Access is checked against both the store and the project key parsed from the id,
            // before any filesystem work.
            projectsService.failIfNoReadAccess(authCtx, parsedFmi.getUnderlyingStore(), parsedFmi.getProjectKey());
            // When the model does not exist the request ends without granting anything and without
            // an error.
            if (parsedFmi.exists()) {
                FilesystemACLUtils.grantFSReadACLs(authCtx, parsedFmi.getProjectKey(), parsedFmi.getFolderEnsuringSecurity());
            }
        }
    }

    /**
     * Starts an asynchronous Python scoring export of one model version; the licence check runs
     * before the request is even parsed.
     */
    @AuditedCall({"msgType", "savedmodels-export-python", "fullModeId", "${fmi}", "format", "python"})
    @RequestMapping(value="/api/tintercom/savedmodels/export-python")
    @ResponseBody
    public FutureResponse<ScoringExportResponse> exportPython(HttpServletRequest req,
                                                              @RequestParam("fmi") String fmi) throws Exception {
        ScoringExporter.checkExportLicenced();
        FullModelId parsedFmi;
        AuthCtx authCtx;
        // Parsing and the READ_CONF check happen inside the read transaction; authCtx is kept
        // after it closes because the export thread needs it.
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            parsedFmi = FullModelId.parse(fmi);
            authCtx = authCtxUsage.getAuthCtx();
            projectsService.checkPerm(authCtx, parsedFmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }
        ScoringExporter exporter = new ScoringExporter(new PythonScoring(parsedFmi));
        // The cast requires the resolved context to be a DSSAuthCtx; any other AuthCtx makes this
        // line throw ClassCastException.
        ScoringModelExportThread thread = new ScoringModelExportThread((DSSAuthCtx)authCtx, parsedFmi.getProjectKey(), exporter);
        // The anonymous TypeToken subclass captures the full generic type
        // FutureResponse<ScoringExportResponse>, which would otherwise be erased at runtime.
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringExportResponse>>() {});
    }

    /**
     * Streams a previously produced export archive, identified only by exportId, after the licence
     * check.
     */
    @AuditedCall({"msgType", "savedmodel-download-python-export", "exportId", "${exportId}"})
    @RequestMapping("/api/tintercom/savedmodels/download-python-export")
    public void downloadPythonExport(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam("exportId") String exportId) throws Exception {
        ScoringExporter.checkExportLicenced();
        try (Transaction t = transactionService.beginRead(); AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            // No specific checks
        }

        // The archive is sent with the application/zip content type; exportId is passed through as
        // given.
        ScoringExporter.download("application/zip", exportId, resp);
    }

    /**
     * POST-only. Creates a new fine-tuned version of an LLM model and returns its full model id.
     */
    @AuditedCall({"msgType", "savedmodel-create-finetuned-llm-version", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/api/tintercom/savedmodels/llm-generic/create-finetuned-version", method = RequestMethod.POST)
    @ResponseBody
    public FullModelId llmGenericCreateFinetunedLLMVersion(HttpServletRequest req,
                                                           @RequestParam("projectKey") String projectKey,
                                                           @RequestParam("smId") String smId) throws Exception {

        // Opens both a write transaction and an auth context: the privilege check uses the
        // transaction's user, while the service receives the request's auth context.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)  ; AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = smcService.getMandatory(projectKey, smId);
            FullModelId fmi = savedModelsService.createFinetunedLLMVersion(authCtxUsage.getAuthCtx(), sm);
            // The version id in the commit message is read from the id the service returned, since
            // no version is supplied by the caller.
            t.commit("Fine-tuned LLM version " + fmi.getSavedModelVersionID() + " created for model " + projectKey + "." + smId);
            return fmi;
        }

    }

    /**
     * POST-only. Stores a fine-tuned version under the given version id on the named connection
     * and returns its full model id.
     */
    @AuditedCall({"msgType", "savedmodel-save-finetuned-llm-version", "projectKey", "${projectKey}", "modelId", "${smId}", "version", "${versionId}"})
    @RequestMapping(value = "/api/tintercom/savedmodels/llm-generic/save-finetuned-version", method = RequestMethod.POST)
    @ResponseBody
    public FullModelId llmGenericSaveFinetunedLLMVersion(HttpServletRequest req,
                                                         @RequestParam("projectKey") String projectKey,
                                                         @RequestParam("smId") String smId,
                                                         @RequestParam("versionId") String versionId,
                                                         @RequestParam("connectionName") String connectionName,
                                                         @RequestParam(value = "finetuningConfig", required = false, defaultValue = "{}") FinetuningConfig finetuningConfig) throws Exception {

        try (RWTransaction t = transactionService.beginWriteForAPI(req)  ; AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = smcService.getMandatory(projectKey, smId);
            FullModelId fmi = savedModelsService.saveFinetunedLLMVersion(authCtxUsage.getAuthCtx(), sm, versionId, connectionName, finetuningConfig);
            t.commit("Fine-tuned LLM version " + versionId + " saved in " + projectKey + "." + smId + " on connection " + connectionName);
            return fmi;
        }

    }

    /**
     * POST-only. Deletes one fine-tuned version inside a write transaction requiring WRITE_CONF;
     * the service needs only the model and version id, so no separate auth context is opened.
     */
    @AuditedCall({"msgType", "savedmodel-delete-finetuned-llm-version", "projectKey", "${projectKey}", "modelId", "${smId}", "version", "${versionId}"})
    @RequestMapping(value = "/api/tintercom/savedmodels/llm-generic/delete-finetuned-version", method = RequestMethod.POST)
    public void llmGenericDeleteFinetunedLLMVersion(HttpServletRequest req, HttpServletResponse resp,
                                                    @RequestParam("projectKey") String projectKey,
                                                    @RequestParam("smId") String smId,
                                                    @RequestParam("versionId") String versionId) throws Exception {

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);

            SavedModel sm = smcService.getMandatory(projectKey, smId);
            savedModelsService.deleteFinetunedLLMVersion(sm, versionId);
            t.commit("Fine-tuned LLM version " + versionId + " deleted for model " + projectKey + "." + smId);
        }

    }

    /**
     * Shared static logger under the dku.analysis category, used by setActive and getInfo.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.analysis");
}
