/*
 * Spring controller serving the public REST API for one project's saved models: listing and
 * reading models and their versions, deleting versions or whole models, switching the active
 * version, setting the content type, reading metrics, writing user metadata, starting and reading
 * post-train analyses, exporting scoring artefacts and generating or downloading model
 * documentation. Most handlers follow the same order: open a read transaction, resolve the
 * caller's AuthCtx from the request, check a project privilege (READ_CONF for reads, WRITE_CONF
 * for changes), then load the SavedModel. Heavier work such as reading result files, starting
 * computations or streaming exports mostly happens after that transaction has closed. Handlers
 * that depend on the model kind switch on MLTaskType, routing PREDICTION and CLUSTERING to their
 * own management, recipe and results-reader classes. Changes to stored configuration go through an
 * RWTransaction that is committed with a readable message.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService.ClusteringSMVersionHeader;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService.PredictionSMVersionHeader;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelListItem;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.MetricsService.ComputedMetric;
import com.daltetra.dip.metrics.MetricsService.ComputedMetrics;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every path below is relative to this class mapping, so each handler receives projectKey as a
 * path variable along with its own segments.
 */
@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/savedmodels")
public class PublicAPISavedModelsController extends PublicAPIControllerBase {
    /**
     * Opens the read transactions used for permission checks and lookups, and the write
     * transactions that handlers must commit explicitly.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Resolves the caller's authentication context from the incoming request.
     */
    @Autowired
    private MetaAuthService authService;
    /**
     * Enforces project-level privileges; handlers call it before touching model data.
     */
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Loads, lists and saves SavedModel records for a project.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private MetricsService metricsService;
    @Autowired
    private PredictionService predictionService;
    /**
     * Version management for prediction models: status, deletion, activation and partition
     * cleanup.
     */
    @Autowired
    private PredictionSMMgmtService psmmService;
    /**
     * Version management for clustering models, used where a handler branches on the model type.
     */
    @Autowired
    private ClusteringSMMgmtService csmmService;
    /**
     * Used only to check whether a prediction model has a downstream recipe after its active
     * version changes.
     */
    @Autowired
    private PredictionRecipesService predictionRecipesService;
    /**
     * Clustering counterpart of predictionRecipesService, used the same way in
     * setModelActiveVersion.
     */
    @Autowired
    private ClusteringRecipesService clusteringRecipesService;
    /**
     * Performs permission-checked deletion of taggable objects; deleteSavedModel goes through it
     * rather than calling the DAO directly.
     */
    @Autowired
    private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    /**
     * Locates templates, generates model documents and returns finished exports for download.
     */
    @Autowired
    private ModelDocumentGenerationService modelDocumentGenerationService;


    /**
     * Lists the project's saved models, not jobs: each SavedModel from the DAO is wrapped in a
     * SavedModelListItem and the list is written as JSON.
     */
    @AuditedCall(value={"msgType", "savedmodels-list", "projectKey", "${projectKey}"})
    @RequestMapping(method = RequestMethod.GET, value="/")
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, 
            @PathVariable String projectKey) throws Exception {
        // The read transaction stays open while the list is read and serialised;
        // try-with-resources closes it even when the privilege check throws.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // If the caller lacks READ_CONF this throws before anything is read, so the response
            // body stays empty.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            List<SavedModelListItem> ret = Lists.newArrayList();
            for (SavedModel sm : savedModelsDAO.list(projectKey)) {
                ret.add(new SavedModel.SavedModelListItem(sm));
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * One JSON entry per model version returned by getVersions: the version id, whether it is the
     * active one, and the training end time, or 0 when the version has no snippet.
     */
    public static class ModelVersionInfo {
        public String id;
        public boolean active;
        public long trainDate;
        
        /**
         * Prediction headers carry their snippet untyped, so it is cast to
         * PredictionModelSnippetData to reach trainInfo.endTime.
         */
        static ModelVersionInfo fromVersionHeader(PredictionSMVersionHeader version) {
            ModelVersionInfo ret = new ModelVersionInfo();
            ret.id = version.versionId;
            ret.active = version.active;
            ret.trainDate = (version.snippet != null) ? ((PredictionModelSnippetData) version.snippet).trainInfo.endTime : 0;
            return ret;
        }
        /**
         * Clustering overload of the same conversion; it casts the snippet to
         * ClusteringModelSnippetData because the header types are unrelated.
         */
        static ModelVersionInfo fromVersionHeader(ClusteringSMVersionHeader version) {
            ModelVersionInfo ret = new ModelVersionInfo();
            ret.id = version.versionId;
            ret.active = version.active;
            ret.trainDate = (version.snippet != null) ? ((ClusteringModelSnippetData) version.snippet).trainInfo.endTime : 0;
            return ret;
        }
    }
    
    @AuditedCall(value={"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}")
    public @ResponseBody SavedModel getSavedModel(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
    }

    /**
     * Writes one ModelVersionInfo per version, read from the status reported by the management
     * service that matches the model type.
     */
    @AuditedCall(value={"msgType", "savedmodel-get-versions", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions")
    public void getVersions(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
            List<ModelVersionInfo> versions = Lists.newArrayList();
            
            // Any type other than PREDICTION is handled as clustering here, unlike the other
            // handlers, which switch on exactly two cases.
            if (sm.getType() == MLTaskType.PREDICTION) {
                for (PredictionSMVersionHeader version : psmmService.getStatus(sm).versions) {
                    versions.add(ModelVersionInfo.fromVersionHeader(version));
                }
            } else {
                for (ClusteringSMVersionHeader version : csmmService.getStatus(sm).versions) {
                    versions.add(ModelVersionInfo.fromVersionHeader(version));
                }
            }
            writeJSON(resp, versions);
        }
        
    }

    /**
     * Request body for delete-versions. A freshly constructed instance has removeIntermediate set
     * to true by its field initialiser; versions lists the version ids to delete.
     */
    static class DeleteSavedModelVersionsParams {
        public List<String> versions;
        public boolean removeIntermediate = true;
    }

    @RequestMapping(method = RequestMethod.POST, value="/{smId}/actions/delete-versions")
    public void savedModelDeleteVersion(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId) throws Exception {
        // The body is parsed before any transaction or permission check, so a malformed body fails
        // here and never reaches the audit failure handler below.
        DeleteSavedModelVersionsParams params = this.getRequestBodyAs(req, DeleteSavedModelVersionsParams.class);

        SavedModel sm;
        // The write transaction is opened for the API request and must be committed below,
        // otherwise nothing is persisted.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            sm = savedModelsDAO.getMandatory(projectKey, smId);
            // Versions are deleted one by one through the prediction management service, each
            // using the same removeIntermediate flag.
            for(String version: params.versions) {
                psmmService.deleteVersion(sm, version, params.removeIntermediate);
            }
            // The commit message counts the requested versions, for example two ids on model sm in
            // project P give "Deleted 2 versions from P.sm".
            t.commit("Deleted " + params.versions.size() + " versions from " + projectKey + "." + smId);
            // The success audit is emitted only after the commit has gone through; the versions
            // are joined with commas, for example "v1,v2".
            auditTrailService.generic("savedmodel-delete-versions").with("projectKey", projectKey).with("smId", smId).with("versions", StringUtils.join(params.versions, ",")).with("removeIntermediate", params.removeIntermediate).emit();
        } catch(Exception e) {
            // Any failure inside the block, including a refused privilege or a failed commit, is
            // audited and then rethrown so the client still receives the error.
            auditTrailService.failure("savedmodel-delete-verions", e).emit();
            throw e;
        }
        // Runs after the write transaction has closed, and only when the block succeeded, because
        // a failure is rethrown before this line; sm is therefore always assigned here.
        psmmService.cleanUnreferencedPartitionedModels(sm);

    }

    /**
     * Only the auth check and model lookup take place in the read transaction; the snippet is
     * built from the version's stored results after it closes.
     */
    @AuditedCall(value={"msgType", "savedmodel-get-version-details", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions/{versionId}/snippet")
    public void getModelVersionSnippet(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        // Identifies one version of one saved model; every result reader below works from this
        // triple.
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        // Only PREDICTION and CLUSTERING are handled; for any other type nothing is written.
        switch(sm.getType()) {
        case PREDICTION:
            PredictionModelDetails pmd = PredictionResultsReader.makeDetails(fmi);
            // Before the snippet is built, the cost matrix weights are copied from the head ML
            // task's modeling metrics into the details.
            pmd.headTaskCMW = ((PredictionMLTask) fmi.getHeadMLTask()).modeling.metrics.costMatrixWeights;
            PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(pmd);
            // sessionDate takes the training end time, or 0 when the snippet has no trainInfo.
            snippet.sessionDate = snippet.trainInfo == null ? 0 : snippet.trainInfo.endTime;
            writeJSON(resp, snippet);
            break;
        case CLUSTERING:
            writeJSON(resp, ClusteringResultsReader.makeSnippet(ClusteringResultsReader.makeDetails(fmi)));
            break;
        }
    }

    /**
     * Same lookup and dispatch as the snippet endpoint, but writes the full details object for the
     * version.
     */
    @AuditedCall(value={"msgType", "savedmodel-get-version-details", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions/{versionId}/details")
    public void getModelVersionDetails(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch(sm.getType()) {
        case PREDICTION:
            writeJSON(resp, PredictionResultsReader.makeDetails(fmi));
            break;
        case CLUSTERING:
            writeJSON(resp, ClusteringResultsReader.makeDetails(fmi));
            break;
        }
    }
    
    /**
     * Body shared by the subpopulation and partial-dependence start endpoints: the features to
     * analyse and a free-form JSON object passed on to the prediction service as-is.
     */
    static class PosttrainComputationWithFeaturesReq {
        List<String> features;
        JsonObject computationParams;
    }
    
    /**
     * Starting a computation needs WRITE_CONF, not READ_CONF. The auth context is cast to
     * DSSAuthCtx and kept outside the transaction because the prediction service takes it after
     * the transaction has closed.
     */
    @AuditedCall(value={"msgType", "savedmodel-version-compute-subpop", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/versions/{versionId}/subpopulation-analyses")
    public void computeModelVersionSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch(sm.getType()) {
        case PREDICTION:
            // The body is read only for prediction models, so a clustering request is rejected
            // without its body being parsed.
            PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
            // Writes whatever subpopulationComputationStart returns; the trailing true is passed
            // through unchanged.
            writeJSON(resp, predictionService.subpopulationComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams, true));
            break;
        case CLUSTERING:
            // Clustering models are rejected with the public API's invalid-parameter error code.
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run subpopulation analysis computation for clustering models");
        }
    }
    
    /**
     * Reads stored subpopulation results for the version; this read-only endpoint needs only
     * READ_CONF.
     */
    @AuditedCall(value={"msgType", "savedmodel-version-get-subpop", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions/{versionId}/subpopulation-analyses")
    public void getModelVersionSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch(sm.getType()) {
        case PREDICTION:
            writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmi));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for clustering models");
        }
    }
    
    /**
     * Mirrors the subpopulation start endpoint, but starts partial-dependence computations through
     * pdpComputationStart, with no extra flag argument.
     */
    @AuditedCall(value={"msgType", "savedmodel-version-compute-pdp", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/versions/{versionId}/partial-dependencies")
    public void computeModelVersionPartialDependencies(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch(sm.getType()) {
        case PREDICTION:
            PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
            writeJSON(resp, predictionService.pdpComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for clustering models");
        }
    }
    
    /**
     * Reads stored partial-dependence results for the version and rejects clustering models in the
     * same way as the compute endpoint.
     */
    @AuditedCall(value={"msgType", "savedmodel-version-get-pdp", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions/{versionId}/partial-dependencies")
    public void getModelVersionPartialDependencies(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch(sm.getType()) {
        case PREDICTION:
            // This reader takes the version's model folder rather than the FullModelId the other
            // readers use.
            writeJSON(resp, PredictionResultsReader.makePartialDependenceResults(fmi.getModelFolder()));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for clustering models");
        }
    }
    
    /**
     * The privilege is checked in a short read transaction; a second, write transaction then runs
     * as the logged-in user from that same context.
     */
    @AuditedCall(value={"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/versions/{versionId}/actions/setActive")
    public void setModelActiveVersion(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // beginWriteAsLoggedInUser takes the AuthCtx resolved above, which is why authCtx is
        // declared outside the first try block.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SavedModel sm = savedModelsDAO.getMandatory(projectKey, smId);

            boolean schemaChanged;
            switch(sm.getType()) {
            case PREDICTION:
                // Because of short-circuit evaluation, hasDownstreamRecipe is called only when
                // setActive returns true; the response is, for example, {"schemaChanged":true}
                // when both are true.
                schemaChanged = psmmService.setActive(sm, versionId) && predictionRecipesService.hasDownstreamRecipe(sm);
                this.writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
                break;
            case CLUSTERING:
                schemaChanged = csmmService.setActive(sm, versionId) && clusteringRecipesService.hasDownstreamRecipe(sm);
                this.writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
                break;
            }

            // Commits once the switch has run, whatever the model type; the message names the new
            // version, for example "Set active version of P.sm to v3".
            t.commit("Set active version of " + projectKey + "." + smId + " to " + versionId);
        }
    }
    /**
     * Stores the contentType query parameter on the saved model exactly as given, using the same
     * split between permission check and logged-in write transaction as setModelActiveVersion.
     */
    @AuditedCall(value={"msgType", "savedmodel-set-content-type", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/actions/setContentType")
    public void setModelContentType(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @RequestParam String contentType) throws Exception {

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SavedModel sm = savedModelsDAO.getMandatory(projectKey, smId);

            sm.contentType = contentType;
            savedModelsDAO.save(sm);

            t.commit("Set content type of " + projectKey + "." + smId + " to " + contentType);
        }
    }
    
    /**
     * The {versionId:.+} pattern keeps a version id that contains dots whole, instead of Spring
     * cutting off the part after the last dot.
     */
    @AuditedCall(value={"msgType", "savedmodel-get-status", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/metrics/{versionId:.+}")
    public void getLastValuesOnModel(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
            
            // Lists the model's computed metrics, using the model's displayed metrics state when
            // sm.metrics is set and null otherwise; the trailing true is passed through unchanged.
            ComputedMetrics list = metricsService.listComputedMetrics(sm, MetricTargetType.SAVED_MODEL, sm.metrics != null ? sm.metrics.displayedState : null, true);
            
            ComputedMetrics restricted = new ComputedMetrics();
            
            // Keeps only metrics that have a value for the requested version. For example,
            // partitionsWithValue [v1, v2] with versionId v2 is kept and narrowed to [v2], while
            // [v1] alone is dropped.
            for (ComputedMetric computedMetric : list.metrics){
                String matches = null;
                for (String computedMetricPartition : computedMetric.partitionsWithValue) {
                    if (versionId.equals(computedMetricPartition)) {
                        matches = computedMetricPartition;
                        break;
                    }
                }
                
                if (matches != null) {
                    // This mutates the ComputedMetric objects returned by the service before they
                    // are copied into the restricted result.
                    computedMetric.partitionsWithValue = Lists.newArrayList(matches);
                    restricted.metrics.add(computedMetric);
                }
            }
            
            writeJSON(resp, restricted);
        }
    }

    /**
     * The privilege check and model lookup run in a read transaction; the JSON body is then
     * written pretty-printed to user_meta.json in the version's model folder, outside any
     * transaction.
     */
    @AuditedCall(value={"msgType", "ml-model-save-meta", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(method = RequestMethod.PUT, value="/{smId}/versions/{versionId}/user-meta")
    public void setModelMeta(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The lookup runs before the file is written, so the file is written only if this call
            // returns without throwing.
            savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        ModelUserMeta meta = getRequestBodyAs(req, ModelUserMeta.class);
        File f = fmi.getModelFile("user_meta.json");
        JSON.prettyToFile(meta, f);
    }
    
    /**
     * The {smId:.+} pattern keeps dotted ids whole, so the foreign check below can see the dot.
     */
    @AuditedCall(value={"msgType", "savedmodel-delete", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(method = RequestMethod.DELETE, value="/{smId:.+}")
    public void deleteSavedModel(HttpServletRequest req, HttpServletResponse resp, 
            @PathVariable String projectKey, @PathVariable String smId) throws Exception {
        // The single model id is wrapped in a one-item request set so the bulk deletion service
        // can be used.
        Set<TaggableObjectsDeletionService.DeletionRequestItem> items = new HashSet<>();
        items.add(new TaggableObjectsDeletionService.DeletionRequestItem(projectKey, ITaggingService.TaggableType.SAVED_MODEL, smId));
        Set<TaggableObjectRef> ignored = new HashSet<>();
        // Things we actually have to delete
        Set<DeletionRequestItem> toDelete = new HashSet<>();
        AuthCtx authCtx = null;
        Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObject> taggableObjectsMap = new HashMap<>(items.size());
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            for (DeletionRequestItem dr : items) {
                // A request counts as foreign when its id contains a dot or its project differs
                // from the path project; for example smId "OTHER.m1" is foreign and the request
                // fails with a plain Exception.
                boolean isForeign = dr.id.contains(".") || (projectKey != null && !projectKey.equals(dr.projectKey));
                // The reference is added to ignored before the foreign check and is then passed to
                // delete_NT together with the items to delete.
                ignored.add(new TaggableObjectRef(dr.projectKey, dr.type, dr.id));

                if (!isForeign) {
                    toDelete.add(dr);
                    // No checkProjectPrivileges call is made in this handler; the deletion service
                    // checks per item whether this caller may delete it.
                    taggableObjectsDeletionService.failIfCannotDelete(dr, authCtx);
                    // The object is loaded while the read transaction is still open and handed to
                    // delete_NT, which runs after the transaction has closed.
                    taggableObjectsMap.put(dr, taggableObjectsReadService.getMandatoryUnsafe(dr));
                } else {
                    throw new Exception(smId + " cannot be deleted because it is a foreign model.");
                }
            }
        }

        // Deletion runs outside the read transaction, and its DeletionResult is written back as
        // JSON.
        DeletionResult result = taggableObjectsDeletionService.delete_NT(toDelete, taggableObjectsMap, projectKey, ignored, authCtx);

        writeJSON(resp, result);
    }
    
    /**
     * Audit transformer for the export and documentation endpoints: when the audit object has
     * projectKey, smId and versionId, those three keys are replaced by a single modelId built from
     * FullModelId.toString().
     */
    public static class FullModelIdTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            if (obj.has("projectKey", "smId", "versionId")) {
                FullModelId fmi = new FullModelId(obj.get().get("projectKey").getAsString(), obj.get().get("smId").getAsString(), obj.get().get("versionId").getAsString());
                obj.without("projectKey", "smId", "versionId").with("modelId", fmi.toString());
            }
        }
    }

    /**
     * The export licence is checked first, then the ids are validated against the path project,
     * then READ_CONF is checked; the PMML export is streamed to the response after the transaction
     * has closed.
     */
    @AuditedCall(value={"msgType", "ml-prediction-model-export", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer=FullModelIdTransformer.class)
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions/{versionId}/scoring-pmml")
    public void getModelPmml(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {
        
        PMMLScoring.checkExportLicenced();

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        // The privilege below is checked on fmi.getProjectKey(), so this validation against the
        // path project runs before that check.
        fmi.checkIdsValidity(projectKey);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }

        ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
        exporter.exportTo(resp);
    }

    /**
     * Same order as the PMML export. fullClassName defaults to "model.Model" and includeLibs to
     * false; both are passed to JarScoring.
     */
    @AuditedCall(value={"msgType", "ml-prediction-model-export", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer=FullModelIdTransformer.class)
    @RequestMapping(method = RequestMethod.GET, value="/{smId}/versions/{versionId}/scoring-jar")
    public void getModelJar(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId,
            @RequestParam(required=false, defaultValue="model.Model") String fullClassName,
            @RequestParam(required=false, defaultValue="false") Boolean includeLibs) throws Exception {

        JarScoring.checkExportLicenced();

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }

        ScoringExporter exporter = new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
        exporter.exportTo(resp);
    }

    /**
     * The uploaded multipart "file" part is used as the template stream; whatever generateDocument
     * returns is written as JSON.
     */
    @AuditedCall(value={"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer=FullModelIdTransformer.class)
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/versions/{versionId}/generate-documentation-from-custom-template")
    public void generateDocumentationFromCustomTemplate(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId,
            @RequestParam("file") MultipartFile customTemplate) throws Exception {

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, customTemplate.getInputStream(), fmi));
    }

    /**
     * The template is resolved from a managed folder by folderId and path, with the first argument
     * passed as false; the resolved file is then fed to the same generation call.
     */
    @AuditedCall(value={"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer=FullModelIdTransformer.class)
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/versions/{versionId}/generate-documentation-from-template-in-folder")
    public void generateDocumentationFromTemplateInFolder(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId,
            @RequestParam String folderId,
            @RequestParam String path) throws Exception {

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }
        File template = modelDocumentGenerationService.getTemplate(false, fullModelId, authCtx, projectKey, folderId, path);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /**
     * Uses the default template for the model id; unlike the other two documentation endpoints, it
     * takes no template input from the request.
     */
    @AuditedCall(value={"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer=FullModelIdTransformer.class)
    @RequestMapping(method = RequestMethod.POST, value="/{smId}/versions/{versionId}/generate-documentation-from-default-template")
    public void generateDocumentationFromDefaultTemplate(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId) throws Exception {

        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();


        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }

        File template = modelDocumentGenerationService.getDefaultTemplate(fullModelId);

        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /**
     * Downloads a finished documentation export by its id. The route sits under savedmodels but
     * takes no model id; only READ_CONF on the path project is checked.
     */
    @AuditedCall(value={"msgType", "model-document-download", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(method = RequestMethod.GET, value="/documentations/{exportId}")
    public void downloadDocumentation(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String exportId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        File modelDocumentation = modelDocumentGenerationService.getMdgFile(exportId);

        // A null file means the export is unknown or not yet finished, and it is reported as not
        // found.
        if (modelDocumentation == null)
            throw new NotFoundException("Model Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");

        MDGFileUtil.sendDocxDownload(modelDocumentation, resp);
    }


    final static DKULogger logger = DKULogger.getLogger("dku.savedmodels.api");
}
