/*
 * Serves the HTTP endpoints for model evaluations: reading an evaluation and its per-time-series
 * metrics, forecasts, subpopulation and explanation results, saving user metadata, starting
 * background computations (subpopulation, pdp, individual explanations, drift), and browsing,
 * copying and exporting the evaluation sample table. Most endpoints follow one sequence: parse the
 * evaluation id from its request string, open a read transaction only long enough to resolve the
 * user and run a project or dashboard permission check, close it, then do the work and write the
 * response outside the transaction. The heavier sample-table work runs in FutureThread subclasses
 * handed to futureService.runFuture, which hands back a FutureResponse instead of the finished
 * data. Per-request state lives only in locals and in those thread objects, never in controller
 * fields.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.ConversationExplorerSamplesDto;
import com.daltetra.dip.analysis.ml.prediction.EvaluationSampleDataService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsFacts;
import com.daltetra.dip.analysis.model.prediction.PredictionIndividualExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionSubpopulation;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportEvaluationSampleInput;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelComparisonsService;
import com.daltetra.dip.mec.ModelEvaluationService;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelEvaluationsController extends DIPInternalControllerBase {

    /**
     * Injected collaborators; none of them is reassigned here, so every request handled by this
     * controller goes through the same service instances.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ModelEvaluationService modelEvaluationService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private EvaluationSampleDataService evaluationSampleDataService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ExportService exportService;

    @Autowired
    private AuditTrailService auditTrailService;

    @AuditedCall({"msgType", "modelevaluations-get", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get", method = RequestMethod.GET)
    public void getModelEvaluation(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme) throws IOException, DKUSecurityException {
        AbstractModelEvaluation me;
        // Parsing happens before the transaction opens, so a malformed id fails without touching
        // the transaction or the permission check.
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // The check runs against the evaluation's underlying store and its project, inside the
            // read transaction, before any evaluation data is loaded.
            projectsService.failIfNoReadAccess(u, fmeId.getUnderlyingStore(), fmeId.getProjectKey());
            me = modelEvaluationService.getModelEvaluation(fmeId);
        }
        // The response is written after the transaction has closed, so serialising a large
        // evaluation does not keep the read transaction open.
        writeJSON(resp, me);
    }

    @AuditedCall({"msgType", "modelevaluations-save-meta", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/save-evaluation-model-user-meta", method = RequestMethod.POST)
    public void setModelMeta(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme,
            @RequestParam("meta") ModelUserMeta meta) throws Exception {
        // Unlike the read endpoints, this one and setEvaluationUserMeta check the WRITE_CONF
        // project privilege from the raw request rather than from a resolved AuthCtx.
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmeId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Only the permission check is done under the transaction; loading the tabular evaluation
        // and saving its metadata both happen after it closes.
        TabularModelEvaluation me = fmeId.getTabularModelEvaluation();
        modelEvaluationService.saveModelUserMeta(me, meta);
    }

    @AuditedCall({"msgType", "modelevaluations-save-user-meta", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/save-evaluation-user-meta", method = RequestMethod.POST)
    public void setEvaluationUserMeta(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme,
            @RequestParam("meta") BaseUserMeta meta) throws Exception {
        AbstractModelEvaluation me;
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmeId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The whole userMeta object is replaced by the posted one rather than merged, so any field
        // the client leaves out is lost once save runs.
        me = modelEvaluationService.getModelEvaluation(fmeId);
        me.userMeta = meta;
        modelEvaluationService.save(me);
    }

    /**
     * Response body for the drift reference picker: the candidate references, the one to preselect
     * (null when the service finds none) and any info messages the service collected while
     * building the list.
     */
    public static class CompatibleReferencesResult {

        List<ModelComparisonsService.ComparableModelItem> compatibleReferences;
        @Nullable ModelLikeId defaultReference;
        /**
         * Created eagerly so the service always has a non-null collection to add messages to.
         */
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
    }

    @AuditedCall({"msgType", "modelevaluations-get-fme-compat-ref", "projectKey", "${projectKey}", "currentId", "${currentId}" })
    @RequestMapping(value = "/api/modelevaluations/list-compatible-references-for-drift", method = RequestMethod.GET)
    @ResponseBody
    public CompatibleReferencesResult getModelEvaluationCompatibleReferences(HttpServletRequest req,
            @RequestParam("projectKey") String projectKey,
            @RequestParam("currentId") String currentId) throws IOException, DKUSecurityException {
        
        // The current id is parsed relative to projectKey, and that same project key is used for
        // the permission check and for the reference lookup.
        ModelLikeId currentMe = ModelLikeId.parse(currentId, projectKey);

        try(Transaction t = transactionService.beginRead()) {
            // The ref names the evaluation store of the current item, with projectKey given both
            // as the owning project and as the context project.
            SmartObjectRef ref = SmartObjectRef.fromResolved(
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE, projectKey, currentMe.getUnderlyingStore().id, projectKey);
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
        }

        // Caps how many compatible references the service may return; with the property unset the
        // limit is 1000.
        int maxComparables = DKUApp.getProperty("dku.max.comparable_list.length", 1000);
        CompatibleReferencesResult compatibleReferences = new CompatibleReferencesResult();
        // The service receives the result's own infoMessages, so anything it reports ends up in
        // the same response object.
        compatibleReferences.compatibleReferences = modelEvaluationService.getCompatibleReferences(projectKey, currentMe, compatibleReferences.infoMessages, maxComparables);
        compatibleReferences.defaultReference = modelEvaluationService.getReferenceForDrift(currentMe);
        return compatibleReferences;
    }

    @AuditedCall({"msgType", "modelevaluations-get-per-timeseries-metrics", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get-per-timeseries-metrics", method = RequestMethod.GET)
    @ResponseBody
    public PerTimeSeriesMetrics getPerTimeseriesMetrics(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme) throws Exception {
        // Checks run in this order: dashboard read permission, existence, then prediction type, so
        // a caller without permission gets a permission failure even for an id that does not
        // exist.
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // The store ref is built from the evaluation id's smart name, so the check is on the
            // evaluation store, not the project as a whole.
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(
                            ITaggingService.TaggableType.MODEL_EVALUATION_STORE, fmeId.getId());
            projectsService.failIfNoDashboardReadPermission(u, smartObjectRef, fmeId.getProjectKey());
        }
        if (!fmeId.exists()) {
            throw new NotFoundException("Model does not exist: " + fmeId);
        }
        // Only time series forecasting evaluations carry per-time-series performance; any other
        // prediction type is rejected with IllegalArgumentException before reading it.
        if (fmeId.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series metrics for 'time series forecasting' models");
        }
        TimeseriesForecastingModelPerf modelPerf = fmeId.getTimeseriesForecastingPerf(true);
        // The raw forecasting performance is wrapped into the per-time-series view that is
        // returned as the response body.
        return new PerTimeSeriesMetrics(modelPerf);
    }

    @AuditedCall({"msgType", "modelevaluations-get-model-forecasts", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get-model-forecasts", method = RequestMethod.GET)
    @ResponseBody
    public TimeseriesEvaluationForecasts getModelForecasts(HttpServletRequest req, HttpServletResponse resp,
           @RequestParam("fme") String fme) throws Exception {
        // Same guard sequence as getPerTimeseriesMetrics; the else-if means the type check only
        // runs once the evaluation is known to exist.
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE, fmeId.getId());
            projectsService.failIfNoDashboardReadPermission(u, smartObjectRef, fmeId.getProjectKey());
        }
        if (!fmeId.exists()) {
            throw new NotFoundException("Model does not exist: " + fmeId);
        } else if (fmeId.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch forecasts for 'time series forecasting' models");
        }
        return fmeId.getTimeseriesEvaluationForecasts();
    }

    @AuditedCall({"msgType", "modelevaluations-get-subpopulations-info", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get-subpopulations-info", method = RequestMethod.GET)
    public void getSubpopulationsInfo(HttpServletRequest req, HttpServletResponse resp,
           @RequestParam("fme") String fme) throws Exception {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE, fmeId.getId());
            projectsService.failIfNoDashboardReadPermission(u, smartObjectRef, fmeId.getProjectKey());
        }
        // Reads the stored subpopulation results for this evaluation as they are; nothing is
        // computed here.
        PredictionSubpopulation subpop = PredictionResultsReader.getSubpopulationsInfo(fmeId);
        // When nothing has been stored the reader's null is replaced by a bare Object, so the
        // client receives an empty object instead of null.
        writeJSON(resp, subpop != null ? subpop : new Object());
    }

    @AuditedCall({"msgType", "modelevaluations-subpopulation-compute", "fme", "${fme}", "features", "${features}"})
    @RequestMapping(value = "/api/modelevaluations/subpopulation-computation-start", method = RequestMethod.POST)
    public void subpopulationComputationStart(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme,
            @RequestParam("features") List<String> features,
            @RequestParam("computationParams") JsonObject computationParams) throws Exception {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // The mandatory-user call is the authentication gate; the context actually passed on
            // is fetched again with getUser and cast to DSSAuthCtx, which throws
            // ClassCastException for any other AuthCtx type.
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.failIfNoReadAccess(u, fmeId.getUnderlyingStore(), fmeId.getProjectKey());
            user = (DSSAuthCtx) authService.getUser(req);
        }
        // Only starts the computation; what is written back is whatever the service returns for
        // the started job, not the subpopulation results themselves.
        writeJSON(resp, modelEvaluationService.subpopulationComputationStart(user, fmeId, features, computationParams));
    }

    @AuditedCall({"msgType", "modelevaluations-get-subpopulation", "fme", "${fme}", "features", "${features}"})
    @RequestMapping(value = "/api/modelevaluations/get-subpopulation", method = RequestMethod.POST)
    public void getSubpopuplation(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme, @RequestParam("features") List<String> features) throws Exception {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.failIfNoReadAccess(u, fmeId.getUnderlyingStore(), fmeId.getProjectKey());
        }
        // Every feature name goes through checkNotBlank before any result is built, so a list such
        // as ["age", " "] is rejected as a whole because of its second entry.
        for (String feature : features) {
            checkNotBlank(feature, "Feature name cannot be empty");
        }
        // Results are assembled from the given features with a false flag passed through to the
        // reader unchanged.
        writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmeId, features, false));
    }

    @AuditedCall({"msgType", "modelevaluations-pdp-compute", "fme", "${fme}", "features", "${features}"})
    @RequestMapping(value = "/api/modelevaluations/pdp-computation-start", method = RequestMethod.POST)
    public void pdpComputationStart(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme,
            @RequestParam("features") List<String> features,
            @RequestParam("computationParams") JsonObject computationParams) throws Exception {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // Here the mandatory user itself is cast to DSSAuthCtx and reused for the read-access
            // check and for starting the computation.
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.failIfNoReadAccess(user, fmeId.getUnderlyingStore(), fmeId.getProjectKey());
        }
        writeJSON(resp, modelEvaluationService.pdpComputationStart(user, fmeId, features, computationParams));
    }

    @AuditedCall({"msgType", "modelevaluations-prediction-get-global-explanations", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get-global-explanations", method = RequestMethod.GET)
    public void getGlobalExplanations(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme) throws IOException, DKUSecurityException {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE, fmeId.getId());
            projectsService.failIfNoDashboardReadPermission(u, smartObjectRef, fmeId.getProjectKey());
        }
        // An absent Optional is written as a bare Object so the client always receives a JSON
        // value, never null.
        Optional<PredictionGlobalExplanations> globalExplanations = fmeId.getGlobalExplanations();
        writeJSON(resp, globalExplanations.isPresent() ?  globalExplanations.get() : new Object());
    }

    @AuditedCall({"msgType", "modelevaluations-prediction-get-global-explanations-facts", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get-global-explanations-facts", method = RequestMethod.GET)
    public void getGlobalExplanationsFacts(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme) throws IOException, DKUSecurityException {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE, fmeId.getId());
            projectsService.failIfNoDashboardReadPermission(u, smartObjectRef, fmeId.getProjectKey());
        }
        // Same empty-object fallback as getGlobalExplanations, applied to the explanation facts.
        Optional<PredictionGlobalExplanationsFacts> globalExplanationsFacts = fmeId.getGlobalExplanationsFacts();
        writeJSON(resp, globalExplanationsFacts.isPresent() ?  globalExplanationsFacts.get() : new Object());
    }

    @AuditedCall({"msgType", "modelevaluations-prediction-individual-explanations-compute", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/individual-explanations-computation-start", method = RequestMethod.POST)
    public void individualExplanationsComputationStart(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme,
            @RequestParam("computationParams") JsonObject computationParams) throws Exception {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // The cast DSSAuthCtx is needed because the service takes that type to start the
            // background computation.
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.failIfNoReadAccess(user, fmeId.getUnderlyingStore(), fmeId.getProjectKey());
        }
        writeJSON(resp, modelEvaluationService.individualExplanationsComputationStart(user, fmeId, computationParams));
    }

    @AuditedCall({"msgType", "modelevaluations-prediction-get-individual-explanations", "fme", "${fme}" })
    @RequestMapping(value = "/api/modelevaluations/get-individual-explanations", method = RequestMethod.GET)
    public void getIndividualExplanations(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme) throws IOException, DKUSecurityException {
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(
                    ITaggingService.TaggableType.MODEL_EVALUATION_STORE, fmeId.getId());
            projectsService.failIfNoDashboardReadPermission(u, smartObjectRef, fmeId.getProjectKey());
        }
        // The service returns null when no explanations exist; that case is written as a bare
        // Object, as for the subpopulation info.
        PredictionIndividualExplanations explanations = modelEvaluationService.getIndividualExplanations(fmeId);
        writeJSON(resp, explanations != null ?  explanations : new Object());
    }

    @AuditedCall({"msgType", "modelevaluations-data-drift", "projectKey", "${projectKey}", "referenceId", "${referenceId}", "currentId", "${currentId}" })
    @RequestMapping(value = "/api/modelevaluations/compute-drift", method = RequestMethod.POST)
    public void computeDrift(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("projectKey") String projectKey,
            @RequestParam("referenceId") String referenceId,
            @RequestParam("currentId") String currentId,
            @RequestParam("params") DriftParams params) throws Exception {
        // Both ids are parsed against the same projectKey, so reference and current are resolved
        // within that project.
        ModelLikeId referenceModelLikeId = ModelLikeId.parse(referenceId, projectKey);
        ModelLikeId currentModelLikeId = ModelLikeId.parse(currentId, projectKey);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Three checks must all pass: READ_CONF on the project, then read access to the
            // reference's store, then read access to the current item's store.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoReadAccess(authCtx, referenceModelLikeId.getUnderlyingStore(), projectKey);
            projectsService.failIfNoReadAccess(authCtx, currentModelLikeId.getUnderlyingStore(), projectKey);
        }
        // Only starts the drift computation with the caller's context and params; the response is
        // what the service returns for that start.
        writeJSON(resp, modelEvaluationService.startDriftComputation(authCtx, projectKey, referenceModelLikeId, currentModelLikeId, params));
    }

    /**
     * Holds the two renderings of one filtered sample: one limited to the user's displayed-column
     * selection, one with every column shown.
     */
    public static class ModelEvaluationSampleResult {
        SerializedMemTableV2 tableWithSelectedColumns;
        SerializedMemTableV2 fullTable;
    }

    /**
     * Describes the refresh job for progress tracking: an action name, a target pointing at the
     * "sample" part of this evaluation, and a display label; the conversation explorer thread
     * builds an equivalent payload with its own action and label.
     */
    public static FuturePayload buildFuturePayload(FullModelEvaluationId fme) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_model_evaluation_sample";
        fp.targets.add(DSSFuturePayloadUtils.forFME(fme).withPart("sample"));
        fp.displayName = "Refreshing model evaluation values table";
        return fp;
    }

    /**
     * Builds the sample table in the background for refreshTable; execute fills the result object
     * that getResult hands back.
     */
    class RefreshTableFutureThread extends FutureThread<ModelEvaluationSampleResult> {
        final FullModelEvaluationId fme;
        final SerializedShakerScript displayScript;
        final boolean forConversations;
        final FilterRequest frequest;
        final FuturePayload futurePayload;
        /**
         * Allocated once at construction and filled in place by execute, so getResult always
         * returns this same instance.
         */
        ModelEvaluationSampleResult result = new ModelEvaluationSampleResult();

        public RefreshTableFutureThread(DSSAuthCtx user, FullModelEvaluationId fme, 
            SerializedShakerScript sss, boolean forConversations, FilterRequest filterRequest) {
            super(user);
            this.fme = fme;
            this.displayScript = sss;
            this.forConversations = forConversations;
            this.frequest = filterRequest;
            // Built once here so getPayload returns the same payload every time it is called.
            this.futurePayload = ModelEvaluationsController.buildFuturePayload(fme);
        }

        @Override
        public ModelEvaluationSampleResult getResult() {
            return result;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            // This job always reports zero, whatever evaluation or script it is given.
            return 0;
        }

        public void execute() throws Exception {
            // The diagnostic context is pushed for the whole job and popped in the finally block,
            // so it is removed on success and failure alike.
            NDC.push("refresh-sample-table: " + fme);
            try {
                // Fetches and filters the sample fresh for this display script, filter request and
                // conversations flag; both result tables below are rendered from this single
                // table.
                MemScriptRunner.TableWithReport twr = evaluationSampleDataService.getUncachedFiltered_NT(fme, displayScript, frequest, forConversations);
                result.tableWithSelectedColumns = new SerializedMemTableV2();
                result.fullTable = new SerializedMemTableV2();

                // Only a script with no column list gets a default one; an existing selection from
                // the client is kept as sent.
                if (displayScript.columnsSelection.list == null) {
                    // if there is no selection of displayed columns, we deduce the list of displayed columns from scratch
                    displayScript.columnsSelection.list = new ArrayList<>();
                    // raw LLM query/output columns and parsed agent trace columns are hidden by default
                    Set<String> columnsNotDisplayedByDefault = Set.of(
                        // prompt recipe
                        PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_QUERY.name,
                        PromptRecipeSchemaComputer.PromptRecipeColumn.LLM_RAW_OUTPUT.name,
                        // query llm
                        LLMInteractionLogColumn.LLM_RAW_QUERY.key, LLMInteractionLogColumn.LLM_RAW_OUTPUT.key,
                        // agents & tools
                        "dkuParsedToolCalls", "dkuParsedTrajectory", "dkuParsedChatTrajectory"
                    );
                    // One entry per column in table order; for columns ["prompt", the raw LLM
                    // output column, "dkuParsedToolCalls"] the list becomes shown, hidden, hidden,
                    // and the mode is set to SELECT so this list is the one applied.
                    for (MemColumn memColumn : twr.table.columnsList) {
                        SerializedShakerScript.DisplayedColumn displayedColumn = new SerializedShakerScript.DisplayedColumn();
                        displayedColumn.name = memColumn.getName();
                        if (columnsNotDisplayedByDefault.contains(memColumn.getName()))
                            displayedColumn.d = false;
                        else
                            displayedColumn.d = true;
                        displayScript.columnsSelection.list.add(displayedColumn);
                    }
                    displayScript.columnsSelection.mode = SerializedShakerScript.DisplayedColumnsMode.SELECT;
                }
                // Must run before the script is reset below, since this rendering is the one that
                // honours the displayed-column selection.
                result.tableWithSelectedColumns.fill(twr, displayScript, 64, 32);

                // Replace selection of displayed columns with "all"
                displayScript.columnsSelection.mode = SerializedShakerScript.DisplayedColumnsMode.ALL;
                // The caller's SerializedShakerScript object is changed in place here, so after
                // execute it carries mode ALL and no column list.
                displayScript.columnsSelection.list = null;
                // The full table reuses the same filtered data but with every column and a column
                // limit of Integer.MAX_VALUE.
                result.fullTable.fill(twr, displayScript, 64, Integer.MAX_VALUE);
            } catch(Exception e) {
                // The failure is logged here and rethrown, so the future machinery still sees the
                // job fail.
                logger.error("Failed to get table data", e);
                throw e;
            } finally {
                NDC.pop();
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/modelevaluations/sample/refresh-table")
    @ResponseBody
    public FutureResponse<ModelEvaluationSampleResult> refreshTable(HttpServletRequest req,
                                        @RequestParam("fme") String fme,
                                        @RequestParam("displayScript") String displayScript,
                                        @RequestParam(value = "forConversations", required = false) boolean forConversations,
                                        @RequestParam(value = "filters", required = false, defaultValue = "") String filters) throws Exception {
        // Both the id and the display script are parsed before the permission check, so malformed
        // input fails before the transaction opens.
        FullModelEvaluationId parsedFme = FullModelEvaluationId.parse(fme);
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);
        AuthCtx user;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, parsedFme.getId());
            projectsService.failIfNoDashboardReadPermission(user, smartObjectRef, parsedFme.getProjectKey());
        }

        // Filters arrive as a JSON string, default empty, and are parsed here; the mandatory user
        // is cast to DSSAuthCtx because the thread requires that type.
        RefreshTableFutureThread ft = new RefreshTableFutureThread((DSSAuthCtx) user, parsedFme, sss, forConversations, JSON.parse(filters, FilterRequest.class));
        // Submits the refresh job and returns its FutureResponse with 2000 passed as the wait
        // argument; the result type token lets the response be built with the right generic type.
        return futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<ModelEvaluationSampleResult>>() {});
    }

    /**
     * Response body for getTableChunk, pairing the requested window over the selected columns with
     * the same rows over all columns.
     */
    static class ModelEvaluationChunkResult {
        SerializedTableChunk chunkWithSelectedColumns;
        SerializedTableChunk fullChunk;

        public ModelEvaluationChunkResult() {}
    }

    /**
     * Computes conversation explorer samples data (row-by-row and conversations samples views)
     */
    class ComputeConversationExplorerSamplesThread extends FutureThread<ConversationExplorerSamplesDto> {
        /**
         * Fixed at construction; execute passes this id and conversationId straight to the sample
         * data service.
         */
        private final @NonNull FullModelEvaluationId fme;
        private final @NonNull String conversationId;
        final @NonNull FuturePayload futurePayload;
        /**
         * Stays null until execute succeeds, so getResult returns null before completion or after
         * a failure.
         */
        private @Nullable ConversationExplorerSamplesDto result = null;


        public ComputeConversationExplorerSamplesThread(final DSSAuthCtx user, final @NonNull FullModelEvaluationId fme, final @NonNull String conversationId) {
            super(user);
            this.fme = fme;
            this.conversationId = conversationId;
            // getPayload builds a new FuturePayload on every call; this stored copy is a separate
            // instance from the one each later getPayload call returns.
            this.futurePayload = getPayload();
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "get_model_evaluation_conversation_explorer_samples";
            fp.targets.add(DSSFuturePayloadUtils.forFME(fme).withPart("sample"));
            fp.displayName = "Loading conversation explorer samples";
            return fp;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public @Nullable ConversationExplorerSamplesDto getResult() {
            return this.result;
        }

        public void execute() throws Exception {
            // The diagnostic context embeds the evaluation id and is popped in finally whether or
            // not the build succeeds.
            NDC.push(String.format("get-model-evaluation-conversation-explorer-samples-%s", fme));
            try {
                // The whole DTO is built in one service call and stored only if that call returns
                // normally.
                result = evaluationSampleDataService.buildConversationExplorerSamplesDto_NT(fme, conversationId);
            } catch (Exception e) {
                // Logged and rethrown so the failure reaches the future runner instead of being
                // swallowed.
                logger.error("Failed to get conversation explorer data", e);
                throw e;
            } finally {
                NDC.pop();
            }
        }
    }

    /**
     * Returns row-by-row and conversation samples info for a given model evaluation ID
     *
     * @param req Servlet request
     * @param fme Full model evaluation ID
     * @param conversationId ID of the conversation to load
     * @return Future response holding the conversation explorer samples DTO
     */
    @AuditNotNeeded
    @RequestMapping(value="/api/modelevaluations/sample/get-row-by-row-and-conversation-samples", method=RequestMethod.GET)
    @ResponseBody
    public FutureResponse<ConversationExplorerSamplesDto> getRowByRowAndConversationSamples(final HttpServletRequest req,
                                                                                            final @NonNull @RequestParam("fme") String fme,
                                                                                            final @NonNull @RequestParam("conversationId") String conversationId) throws Exception {
        // Unlike refreshTable there is no script or filter to parse; the conversation id is handed
        // to the thread as a plain string.
        FullModelEvaluationId parsedFme = FullModelEvaluationId.parse(fme);
        AuthCtx user;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, parsedFme.getId());
            projectsService.failIfNoDashboardReadPermission(user, smartObjectRef, parsedFme.getProjectKey());
        }

        // The cast matches the thread constructor, which takes a DSSAuthCtx.
        ComputeConversationExplorerSamplesThread ft = new ComputeConversationExplorerSamplesThread((DSSAuthCtx) user, parsedFme, conversationId);
        // Started like refreshTable, with the same 2000 wait argument and a token carrying the DTO
        // result type.
        return futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<ConversationExplorerSamplesDto>>() {});
    }

    @AuditNotNeeded
    @RequestMapping("/api/modelevaluations/sample/get-table-chunk")
    public void getTableChunk(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam("fme") String fme,
                                        @RequestParam("displayScript") String displayScript,
                                        @RequestParam("firstRow") int firstRow,
                                        @RequestParam("nbRows") int nbRows,
                                        @RequestParam("firstCol") int firstCol,
                                        @RequestParam("nbCols") int nbCols,
                                        @RequestParam("filters") String filters,
                                        @RequestParam(value = "forConversations", required = false) boolean forConversations
                                        ) throws Exception {
        FullModelEvaluationId parsedFme = FullModelEvaluationId.parse(fme);
        SerializedShakerScript sss = JSON.parse(displayScript, SerializedShakerScript.class);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, parsedFme.getId());
            projectsService.failIfNoDashboardReadPermission(user, smartObjectRef, parsedFme.getProjectKey());
        }

        ModelEvaluationChunkResult result = new ModelEvaluationChunkResult();
        // The filtered sample is rebuilt synchronously on each chunk request rather than read from
        // the refreshTable future.
        MemScriptRunner.TableWithReport twr = evaluationSampleDataService.getUncachedFiltered_NT(parsedFme, sss, JSON.parse(filters, FilterRequest.class), forConversations);

        // The selected-columns chunk uses the caller's window as given: with firstRow=100,
        // nbRows=50, firstCol=5, nbCols=10 it covers rows 100 to 149 and columns 5 to 14 of the
        // selected view.
        result.chunkWithSelectedColumns = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        result.chunkWithSelectedColumns.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);

        // Replace selection of displayed columns with "all"
        sss.columnsSelection.list = null;
        sss.columnsSelection.mode = SerializedShakerScript.DisplayedColumnsMode.ALL;
        // The full chunk keeps the requested rows but ignores firstCol and nbCols, always spanning
        // from column 0 across twr.initialCols columns.
        result.fullChunk = new SerializedTableChunk(firstRow, nbRows, 0, twr.initialCols);
        result.fullChunk.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);
        writeJSON(resp, result);
    }

    @AuditNotNeeded
    @RequestMapping("/api/modelevaluations/sample/get-sample-as-csv")
    @ResponseBody
    public MemTable.TableString getSampleAsCSV(HttpServletRequest req,
                                      @RequestParam("fme") String fme,
                                      @RequestParam("displayScript") SerializedShakerScript script,
                                      @RequestParam("filters") FilterRequest filters) throws Exception {
        // Here script and filters are bound directly from request parameters, not parsed from
        // strings as in getTableChunk.
        FullModelEvaluationId parsedFme = FullModelEvaluationId.parse(fme);

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, parsedFme.getId());
            projectsService.failIfNoDashboardReadPermission(user, smartObjectRef, parsedFme.getProjectKey());
            // Runs after the dashboard permission check and still inside the transaction, so both
            // must pass before any sample data is read.
            DataService.checkCanGetSampleAsCSV();
        }

        // The conversations flag is always false here; this endpoint has no parameter for it.
        MemScriptRunner.TableWithReport tableWithReport = evaluationSampleDataService.getUncachedFiltered_NT(parsedFme, script, filters, false);

        // The CSV is capped by a byte limit property, 100*1024*1024 = 104,857,600 when unset, and
        // honours the script's column selection and the table's filters.
        return tableWithReport.table.toCSV(DKUApp.getProperty("dku.exports.maxBytesCopySampleToClipboard", 100*1024*1024), script.columnsSelection, tableWithReport.filters);
    }

    @AuditNotNeeded
    @RequestMapping("/api/modelevaluations/sample/detailed-column-analysis")
    public void detailedColumnAnalysis(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam("fme") String fme,
                                       @RequestParam("data") String data,
                                       @RequestParam("column") String column,
                                       @RequestParam("alphanumMaxResults") int alphanumMaxResults,
                                       @RequestParam(value = "forConversations", required = false) boolean forConversations) throws Exception {

        // The script is parsed first because the permission check below inspects its content.
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // This endpoint checks the READ_CONF project privilege rather than dashboard read
            // permission, and additionally checks the user's permission over the script's code via
            // ShakerUtils.
            projectsService.checkPerm(user, fmeId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        // The analysis is computed on the requested column with the given result limit and
        // conversations flag, outside the transaction.
        writeJSON(resp, evaluationSampleDataService.getDetailedColumnAnalysis(fmeId, ss, column, alphanumMaxResults, forConversations));

    }

    // == EXPORT ==

    @AuditInline
    @RequestMapping("/api/modelevaluations/export-evaluation-sample")
    @ResponseBody
    public ExportStatus exportEvaluationSample(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("fme") String fme,
            @RequestParam("exportParams") ExportParams exportParams) throws Exception {

        // Parsed outside the try, so a malformed id fails without any audit entry being emitted.
        FullModelEvaluationId fmeId = FullModelEvaluationId.parse(fme);
        try {
            AuthCtx authCtx;

            try (Transaction t = transactionService.beginRead()) {
                // authCtx is assigned inside the transaction and used after it closes, both to
                // start the export and as its owner.
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, fmeId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            ExportInput input = new ExportEvaluationSampleInput(fmeId);

            // Whatever status the export service returns is passed straight back to the client.
            ExportStatus ret = exportService.handleExportRequest(authCtx, input, exportParams);

            // The success audit entry is emitted only after handleExportRequest returns, and
            // records the evaluation id and the destination dataset settings from exportParams.
            auditTrailService.generic("modelevaluations-export-sample")
                    .with("fmeId", fmeId.toString()).with("destinationDatasetName", exportParams.destinationDatasetName)
                    .with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
                    .with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
                    .emit();

            return ret;

        } catch (Exception e) {
            // Any exception, including a failed permission check, produces a failure audit entry
            // with the same fields before it is rethrown unchanged.
            auditTrailService.failure("modelevaluations-export-sample", e)
                    .with("fmeId", fmeId.toString()).with("destinationDatasetName", exportParams.destinationDatasetName)
                    .with("destinationDatasetConnection", exportParams.destinationDatasetConnection)
                    .with("overwriteDestinationDataset", exportParams.overwriteDestinationDataset)
                    .emit();

            throw e;
        }
    }

}
