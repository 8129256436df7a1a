/*
 * Serves the public REST API for a project's model evaluation stores: listing, creating, updating
 * and deleting stores, reading and deleting their evaluations, reading and computing metrics,
 * starting drift computations, and reading an evaluation's schema, user meta and scored sample.
 * Each handler resolves the caller's auth context and checks a project privilege inside a
 * transaction, with READ_CONF for reads and WRITE_CONF for writes and computations, then delegates
 * to the store, evaluation, metrics or drift services. Writes open a write transaction as the
 * logged-in user, commit with a message, and return that message or the new id to the client.
 * Metric listing, drift start and file streaming run after the read transaction has closed, and
 * getComputedMetricsForEvaluation_NT asserts that no transaction is attached. The two metric
 * computation handlers instead block on the launched future while their read transaction is still
 * open.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricUtils;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Extends PublicAPIControllerBase, which supplies require and getRequestBodyAs; these are used
 * unqualified and not declared in this class. Every mapping below is relative to the class path,
 * so a store id is always scoped by the projectKey taken from the URL.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/modelevaluationstores")
public class PublicAPIModelEvaluationStoresController extends PublicAPIControllerBase {
    /**
     * Collaborators injected by Spring. Handlers keep no per-request state in fields, so
     * concurrent requests share only these services and the static logger.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    @Autowired private AuditTrailService auditTrailService;

    /**
     * These are used by the delete, metrics, drift and evaluation-meta handlers rather than by
     * basic store CRUD.
     */
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private MetricsService metricsService;
    @Autowired private MetricsLaunchService metricsLaunchService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private FutureService futureService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ModelEvaluationService modelEvaluationService;

    /**
     * Returns the project's model evaluation stores as listed by the kernels service, once
     * READ_CONF has passed on the project.
     */
    @AuditedCall({"msgType", "modelevaluationstores-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public List<ModelEvaluationStore> listJobs(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The auth context is resolved and the privilege is checked inside the read transaction,
        // before the list is read.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<ModelEvaluationStore> ret = kernelsModelEvaluationStoresService.list(projectKey);
            return ret;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public ResponseMessageWithId add(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The body is read as a raw JsonObject so that name and projectKey can be checked, and
        // projectKey filled in, before the JSON is bound to ModelEvaluationStore.
        JsonObject mesObject = this.getRequestBodyAs(req, JsonObject.class);
        // An absent name is rejected, and so is a name made only of whitespace, since isNotBlank
        // fails for both.
        require(mesObject.has("name") && StringUtils.isNotBlank(mesObject.get("name").getAsString()), "Required field 'name' is missing.");

        // A projectKey that is absent, JSON null or empty counts as not given. For example, under
        // /projects/P1/ the body {"name":"m","projectKey":""} has its projectKey replaced by P1,
        // while projectKey "P2" fails the require below.
        if (mesObject.has("projectKey") && !mesObject.get("projectKey").isJsonNull() && mesObject.get("projectKey").getAsString().length() > 0) {
            require(mesObject.get("projectKey").getAsString().equals(projectKey),"Model evaluation store projectKey does not match the requested URL");
        } else {
            mesObject.addProperty("projectKey", projectKey);
        }

        // Resolved before the write transaction opens. The read handlers, by contrast, resolve the
        // auth context inside their transaction.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The parsed object only supplies mesFlavor and the fields copied below. It is never saved
        // itself.
        ModelEvaluationStore mes = JSON.parse(mesObject, ModelEvaluationStore.class);
        // The new store is built from the URL projectKey and the body's flavor, and only the fields
        // in copyMESFields are taken from the body. Any id or projectKey sent in the body is not copied.
        ModelEvaluationStore created = new ModelEvaluationStore(projectKey, mes.mesFlavor);
        // After this call, name, tags, partitioning and the other copied fields share references
        // with the parsed object.
        copyMESFields(mes, created);
        // Built before the transaction so the same text serves as the commit message and as the
        // response.
        String commitMessage = "Created model evaluation store " + created.id + " (named " + created.name + ") in " + created.projectKey;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // WRITE_CONF is checked inside the try block, so a caller who lacks it reaches the
            // catch below and is recorded as a failed creation.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Duplicate check on the id set by the constructor. A clash raises
            // IllegalArgumentException, which also goes through the failure audit.
            if (modelEvaluationStoresCRUDService.getOrNull(created.projectKey, created.id) != null) {
                throw new IllegalArgumentException("The model evaluation store '" + created.id + "' already exists in project " + created.projectKey);
            }
            modelEvaluationStoresCRUDService.save(created, true, false);
            // The commit happens only after the save succeeds. If the save throws, nothing is
            // committed and the failure is audited.
            t.commit(commitMessage);

            // Emitted after the commit, so success is audited only for a committed store.
            // mes.projectKey here always equals the URL key because of the check or fill above.
            auditTrailService.generic("modelevaluationstore-create")
                    .with("projectKey", mes.projectKey)
                    .with("mesId", created.id)
                    .with("name", mes.name)
                    .emit();
        } catch (Exception e) {
            // Runs for any exception in the try block, including the privilege and duplicate
            // checks and closing the transaction. The exception is then rethrown unchanged.
            auditTrailService.failure("modelevaluationstore-create", e)
                    .with("projectKey", mes.projectKey)
                    .with("mesId", created.id)
                    .with("name", mes.name)
                    .emit();
            throw e;
        }
        // Returns the id given to the store together with the commit message.
        return new ResponseMessageWithId(created.id, commitMessage);
    }

    /**
     * Copies the user-editable fields by reference from source to target, and whatever the source
     * holds, null included, overwrites the target. id, projectKey, mesFlavor and metrics are not
     * assigned here, so neither create nor update takes them from a request body.
     */
    private void copyMESFields(ModelEvaluationStore source, ModelEvaluationStore target){
        target.name                = source.name ;
        target.checklists          = source.checklists;
        target.creationTag         = source.creationTag ;
        target.versionTag          = source.versionTag;
        target.tags                = source.tags;
        target.description         = source.description;
        target.shortDesc           = source.shortDesc;
        target.flowOptions         = source.flowOptions;
        target.rebuildBehavior     = source.rebuildBehavior;
        target.customFields        = source.customFields;
        target.partitioning        = source.partitioning;
    }

    /**
     * Returns a single store after READ_CONF passes. Like list and listEvaluations, it looks the
     * store up through the kernels service.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}", method = RequestMethod.GET)
    public ModelEvaluationStore get(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
        }
    }

    /**
     * Replaces the editable fields of an existing store. The body must repeat projectKey, name and
     * id, and projectKey and id must equal the values in the URL path.
     */
    @AuditedCall({"msgType", "modelevaluationstore-save", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}", method = RequestMethod.PUT)
    public String update(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        // Bound directly to ModelEvaluationStore, unlike in add, because every identifying field
        // here must come from the body and none is filled in.
        ModelEvaluationStore mes = getRequestBodyAs(req, ModelEvaluationStore.class);
        require(StringUtils.isNotBlank(mes.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(mes.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(mes.id), "Required field 'id' is missing.");
        // Example: PUT /projects/P1/modelevaluationstores/abc with body id "abc" and projectKey
        // "P1" passes, while id "abd" fails here before any transaction opens.
        require(mes.projectKey.equals(projectKey),"Model evaluation store projectKey does not match the requested URL");
        require(mes.id.equals(mesId),"Model evaluation store id does not match the requested URL");

        String commitMessage = "Updated model evaluation store " + mes.projectKey + "."
            + mes.id;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The stored store is loaded and then patched, so fields outside copyMESFields, such
            // as metrics and mesFlavor, keep their stored values.
            ModelEvaluationStore existingMes = modelEvaluationStoresCRUDService.getMandatory(mes.projectKey, mes.id);
            copyMESFields(mes, existingMes);
            modelEvaluationStoresCRUDService.save(existingMes, false, false);
            t.commit(commitMessage);
        }
        // Returns the commit message, for example "Updated model evaluation store P1.abc".
        return commitMessage;
    }

    /**
     * Deletes the store through the CRUD service and drops the project's cached flow graph, both
     * before the commit.
     */
    @AuditedCall({"msgType", "modelevaluationstore-delete", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}", method = RequestMethod.DELETE)
    public String delete(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        String commitMessage = "Deleted model evaluation store " + projectKey + "." + mesId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            modelEvaluationStoresCRUDService.performDeletion(authCtx, projectKey, mesId, null);
            // Invalidated after the deletion and inside the same transaction, so the next flow
            // graph read for the project is not served from a cache that still includes the store.
            flowGraphService.invalidateCache(projectKey);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    /**
     * Resolves the store first, because the evaluation listing takes the store object rather than
     * its ids.
     */
    @AuditedCall({"msgType", "modelevaluationstore-list-evaluations", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/", method = RequestMethod.GET)
    public List<AbstractModelEvaluation> listEvaluations(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            return kernelsModelEvaluationStoresService.listEvaluations(mes);
        }
    }

    /**
     * Returns the latest evaluation id as a plain string. Unlike getLastEvaluationMetrics, this
     * handler makes no null check on it.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-latest-evaluation", "projectKey", "${projectKey}", "mesId",
        "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/latestEvaluationId", method = RequestMethod.GET)
    public String getLatestEvaluationId(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
        }
    }

    /**
     * The {evaluationId:.+} pattern lets the last path segment match any characters, dots
     * included, so the whole id reaches the handler.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-evaluation", "projectKey", "${projectKey}", "mesId",
        "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId:.+}", method = RequestMethod.GET)
    public ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails getEvaluation(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String mesId, @PathVariable String evaluationId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                     Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            return modelEvaluationStoresCRUDService.getEvaluationDetails(mes, evaluationId);
        }
    }

    /**
     * Checks WRITE_CONF and loads the store inside a read transaction. It then reads the body and
     * calls deleteEvaluations after that transaction has closed.
     */
    @AuditedCall({"msgType", "modelevaluationstore-delete-evaluations", "projectKey", "${projectKey}", "mesId",
            "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/", method = RequestMethod.DELETE)
    public List<String> deleteEvaluations(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
        }
        // The body is a JSON array of evaluation ids, for example ["e1","e2"], and the same list
        // is returned as the response.
        List<String> evaluationsToDelete = getRequestBodyAs(req, new TypeToken<List<String>>() {});
        modelEvaluationStoresCRUDService.deleteEvaluations(mes, evaluationsToDelete);
        return evaluationsToDelete;
    }

    /**
     * Loads the store under READ_CONF and leaves the transaction before listing metrics, because
     * the helper asserts that no transaction is attached.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-metrics", "projectKey", "${projectKey}", "mesId",
        "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId:.+}/metrics", method = RequestMethod.GET)
    public MetricsService.ComputedMetrics getEvaluationMetrics(HttpServletRequest req, @PathVariable String projectKey,
        @PathVariable String mesId, @PathVariable String evaluationId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                         Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }

        return getComputedMetricsForEvaluation_NT(mes, evaluationId);
    }

    /**
     * Does the same as getEvaluationMetrics but targets the latest evaluation. A store with no
     * evaluation gives NotFoundException while still inside the transaction.
     */
    @AuditedCall({"msgType", "modelevaluationstore-get-last-metrics", "projectKey", "${projectKey}", "mesId",
        "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/metrics/last", method = RequestMethod.GET)
    public MetricsService.ComputedMetrics getLastEvaluationMetrics(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String mesId) throws Exception {
        String latestEvaluationId;
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            latestEvaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
            if (null == latestEvaluationId) {
                throw new NotFoundException("Model evaluation store " + mesId +" contains no evaluation");
            }
            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }
        return getComputedMetricsForEvaluation_NT(mes, latestEvaluationId);
    }

    /**
     * Finds one metric among the store's last known metrics using the metricLookup parameter, then
     * returns its history. Both metric calls run after the read transaction has closed.
     */
    @AuditedCall({"msgType", "modelevaluationstore-read-status", "projectKey", "${projectKey}", "mesId",
        "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/metrics/history", method = RequestMethod.GET)
    public MetricsService.MetricHistoryData getHistoryValuesOnMES(HttpServletRequest req, @PathVariable String projectKey,
        @PathVariable String mesId, @RequestParam("metricLookup") String metricLookup) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }

        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(mes,
                MetricTargetType.MODEL_EVALUATION_STORE);
        // If the lookup matches no metric, the result is a NotFoundException that names the store
        // as projectKey.mesId.
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        if (lookedUpMetric == null) {
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on model evaluation store " + projectKey + "." + mesId + ".");
        }

        // The history is fetched by the resolved metric's id, not by the raw lookup string.
        return metricsService.getMetricData_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null,
                lookedUpMetric.getId(), true);
    }

    /**
     * Launches a metrics computation on one evaluation and blocks until a final response is
     * available. WRITE_CONF is required, although only a read transaction is opened.
     */
    @AuditedCall({"msgType", "modelevaluationstore-compute-status", "projectKey", "${projectKey}", "mesId",
        "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/actions/computeMetrics", method = RequestMethod.POST)
    public FutureResponse<?> computeMetrics(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String mesId, @RequestParam(required=false) String evaluationId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);
            ProbesSet probesToCompute = null;
            // An empty body means the store's configured probes are computed. Otherwise the body
            // must be ProbesSet JSON.
            String body = IOUtils.toString(req.getInputStream());
            if (body != null && body.length() > 0) {
                probesToCompute = JSON.parse(body, ProbesSet.class);
            } else {
                logger.info("Probes to compute not specified, using the ones from the MES");
                probesToCompute = mes.metrics;
            }
            Partition p = null;
            // Without evaluationId, the latest evaluation id is used. In both cases
            // fakeMEVersionPartition wraps the id into the Partition passed to the launch.
            if (StringUtils.isNotEmpty(evaluationId)) {
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            } else {
                evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            }
            // The environment is marked as not started from a build and takes the Graphite URL and
            // prefix from the general settings, which are read on each call.
            MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
            FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, mes, p, probesToCompute,
                    new MetricsEngineDesc.MetricsEngineContext(authCtx), environment);

            // If the launch returned no result at once, the handler waits on the job id with
            // waitForFinalResponse while the read transaction is still open.
            if (!fr.hasResult) {
                fr = futureService.waitForFinalResponse(fr.jobId);
            }
            return fr ;
        }
    }

    /**
     * Works like computeMetrics, but the body lists metric ids, and the probes are narrowed from
     * the store's own ProbesSet.
     */
    @AuditedCall({"msgType", "managedfolder-compute-status", "projectKey", "${projectKey}", "mesId",
    "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/actions/computeMetricsFromIds", method = RequestMethod.POST)
    public FutureResponse<?> computeMetricsFromIds(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String mesId,
            @RequestParam(required = false) String evaluationId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);
            logger.info("Start to compute");
            MetricUtils.CustomMetricsSet cms = getRequestBodyAs(req, MetricUtils.CustomMetricsSet.class);

            ProbesSet datasetProbes = mes.metrics;
            // probesSetFromMetricIds builds the set to compute from mes.metrics and the requested
            // ids. The body therefore picks among the store's configured probes instead of sending
            // a ProbesSet.
            ProbesSet probesToCompute = MetricUtils.probesSetFromMetricIds(datasetProbes, cms.metricIds);
            Partition p = null;
            if (StringUtils.isNotEmpty(evaluationId)) {
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            } else {
                evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            }
            // Logs the resulting probe set as JSON before the launch.
            logger.info("Will compute: " + JSON.json(probesToCompute));
            MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
            FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, mes, p, probesToCompute,
                    new MetricsEngineDesc.MetricsEngineContext(authCtx), environment);
            if (!fr.hasResult) {
                fr = futureService.waitForFinalResponse(fr.jobId);
            }
            return fr ;
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-download-sample", "projectKey", "${projectKey}", "mesId",
        "${mesId}", "evaluationId", "${evaluationId}"})
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/sample", method = RequestMethod.GET)
    public void getSample(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String mesId, @PathVariable String evaluationId) throws Exception {
        getItem(req, resp, projectKey, mesId, evaluationId, "sample_scored.csv.gz");
    }

    /**
     * Request body for the deprecated computeDataDrift endpoint. It differs from
     * ComputedDriftRequest only in naming the parameters field dataDriftParams.
     */
    @Deprecated
    public static class ComputedDataDriftRequest {
        DriftParams dataDriftParams;
        String referenceId; // if null, a reference is determined automatically
    }

    /**
     * Deprecated endpoint. Missing dataDriftParams are replaced by a new DriftParams before the
     * request is delegated to getDriftResult.
     */
    @AuditedCall({"msgType", "modelevaluationstore-drift-compute", "projectKey", "${projectKey}", "mesId",
        "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/computeDataDrift", method = RequestMethod.POST)
    @Deprecated // Use {@link #computeDrift()} instead
    public FutureResponse<DriftResult> computeDataDrift(HttpServletRequest req,
                                                  @PathVariable String projectKey,
                                                  @PathVariable String mesId,
                                                  @PathVariable String evaluationId,
                                                  @RequestBody ComputedDataDriftRequest driftRequest) throws Exception {

        DriftParams driftParams = driftRequest.dataDriftParams == null ? new DriftParams() : driftRequest.dataDriftParams;
        return getDriftResult(req, projectKey, mesId, evaluationId, driftParams, driftRequest.referenceId);
    }

    public static class ComputedDriftRequest {
        DriftParams driftParams;
        String referenceId; // if null, a reference is determined automatically
    }

    @AuditedCall({"msgType", "modelevaluationstore-drift-compute", "projectKey", "${projectKey}", "mesId",
            "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/computeDrift", method = RequestMethod.POST)
    public FutureResponse<DriftResult> computeDrift(HttpServletRequest req,
                                                    @PathVariable String projectKey,
                                                    @PathVariable String mesId,
                                                    @PathVariable String evaluationId,
                                                    @RequestBody ComputedDriftRequest driftRequest) throws Exception {

        // An absent driftParams is replaced by a default-constructed DriftParams. A body of {}
        // therefore computes drift with default settings against an automatically chosen
        // reference.
        DriftParams driftParams = driftRequest.driftParams == null ? new DriftParams() : driftRequest.driftParams;
        return getDriftResult(req, projectKey, mesId, evaluationId, driftParams, driftRequest.referenceId);
    }

    /**
     * Resolves the current evaluation and the reference inside a read transaction, checking
     * READ_CONF on the project and read access on each underlying store. It starts the drift
     * computation only after the transaction has closed.
     */
    private FutureResponse<DriftResult> getDriftResult(HttpServletRequest req, @PathVariable String projectKey,
                                                       @PathVariable String mesId, @PathVariable String evaluationId, DriftParams driftParams, String referenceId) throws Exception {
        DSSAuthCtx authCtx;
        FullModelEvaluationId currentMe;
        ModelLikeId reference;
        try (Transaction tx = transactionService.beginRead()) {
            // Cast to DSSAuthCtx because that is the type passed to startDriftComputation. Any
            // other context type fails here with ClassCastException.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);

            currentMe = new FullModelEvaluationId( projectKey,  mesId, evaluationId);
            // Read access is checked on the store that holds the current evaluation, in addition
            // to the project privilege checked above.
            projectsService.failIfNoReadAccess(authCtx, currentMe.getUnderlyingStore(), projectKey);

            // With no referenceId, the service chooses one, and the handler rejects a null choice
            // or one whose main folder does not exist. A given referenceId is parsed with
            // projectKey passed to ModelLikeId.parse, and the folder check is not applied to it.
            if (referenceId == null) {
                reference = modelEvaluationService.getReferenceForDrift(currentMe);
                if (reference == null || !reference.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Could not automatically determine a suitable reference model / evaluation");
                }
            } else {
                reference =  ModelLikeId.parse(referenceId, projectKey);
            }
            // The reference is checked for read access too, whichever way it was obtained.
            projectsService.failIfNoReadAccess(authCtx, reference.getUnderlyingStore(), projectKey);
        }
        // The future is returned to the client without waiting on it, unlike the metric
        // computation handlers.
        return modelEvaluationService.startDriftComputation(authCtx, projectKey, reference, currentMe, driftParams);
    }

    /**
     * Returns the scored schema of one evaluation, taken from a FullModelEvaluationId built from
     * the path values without loading the store through a service.
     */
    @AuditedCall({"msgType", "modelevaluationstore-download-schema", "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/schema", method = RequestMethod.GET)
    public Schema getSchema(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @PathVariable String mesId,
                                  @PathVariable String evaluationId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                         Privileges.ProjectLevelPrivilegeType.READ_CONF);
            FullModelEvaluationId currentMe = new FullModelEvaluationId( projectKey,  mesId, evaluationId);
            return currentMe.getScoredSchema();
        }
    }

    /**
     * Replaces the evaluation's whole user meta with the body and commits with a message that
     * names the full evaluation id.
     */
    @AuditedCall({"msgType", "modelevaluationstore-save-meta", "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/user-meta", method = RequestMethod.PUT)
    public String setEvaluationMeta(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String evaluationId) throws Exception {
        FullModelEvaluationId fmeId = new FullModelEvaluationId(projectKey, mesId, evaluationId);
        BaseUserMeta meta = getRequestBodyAs(req, BaseUserMeta.class);
        String commitMessage = "Updated user meta of model evaluation " + fmeId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Loaded inside the write transaction, so the save and the commit cover the new meta.
            AbstractModelEvaluation me = modelEvaluationService.getModelEvaluation(fmeId);
            me.userMeta = meta;
            modelEvaluationService.save(me);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    /**
     * Prepares the download inside the read transaction but runs the returned handler only after
     * the transaction closes, so the file is not streamed while the transaction is held.
     */
    private void getItem(HttpServletRequest req, HttpServletResponse resp, String projectKey,
            String mesId, String evaluationId, String itemPath) throws Exception {
        Callable<Void> callableDownloadHandler = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                         Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            AbstractModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, evaluationId);
            callableDownloadHandler = kernelsModelEvaluationStoresService.handleDownloadRequest(me, itemPath, resp);
        }

        // Invoked after the try block, so an exception during lookup or the privilege check leaves
        // the handler uncalled.
        callableDownloadHandler.call();
    }
    
    /**
     * Lists the store's computed metrics, keeps only those with a value for evaluationId, and
     * trims each kept metric's partitions and last values to that evaluation. Example: a metric
     * with partitionsWithValue [e1, e2] and last values for both, asked for e2, comes back with
     * [e2] and only the e2 value, while a metric with a value only for e1 is dropped.
     */
    private MetricsService.ComputedMetrics getComputedMetricsForEvaluation_NT(ModelEvaluationStore mes,
        String evaluationId) throws Exception {
        // Fails if a transaction is attached to the current thread. Both callers invoke this
        // helper after their read transaction has closed.
        TransactionContext.assertNoAttachedTransaction();
        MetricsService.ComputedMetrics list = metricsService.listComputedMetrics_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE,
                mes.metrics != null ? mes.metrics.displayedState : null, true);
        MetricsService.ComputedMetrics restricted = new MetricsService.ComputedMetrics();
        // The kept ComputedMetric objects are modified in place, not copied, before they are added
        // to the restricted result.
        for (MetricsService.ComputedMetric computedMetric : list.metrics) {
            String match = null;
            for (String computedMetricPartition : computedMetric.partitionsWithValue) {
                // evaluationId must be non-null here, because equals is called on it.
                // getLastEvaluationMetrics guards against null before calling.
                if (evaluationId.equals(computedMetricPartition)) {
                    match = computedMetricPartition;
                    break;
                }
            }
            if (match != null) {
                computedMetric.partitionsWithValue = Lists.newArrayList(match);
                // StringUtils.equals accepts a null partition on a last value, and such a value is
                // dropped because it never equals evaluationId.
                computedMetric.lastValues = computedMetric.lastValues.stream().filter(lv -> StringUtils.equals(lv.partition, evaluationId)).collect(Collectors.toList());
                restricted.metrics.add(computedMetric);
            }
        }
        return restricted;
    }

    /**
     * Static, so it is initialised before any handler runs, even though it is declared last. Both
     * metric computation handlers log through it.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.modelevaluationstores");
}
