/*
 * Exposes an MLflow-compatible REST tracking API under /publicapi/api/{version}/mlflow, where most
 * routes also answer under a /preview/mlflow prefix, plus extension endpoints for listing run
 * models, cleanup, building an experiments dataset and deploying a run as a saved model. Most
 * handlers follow the same sequence: read the project key from the request headers, run a read or
 * write permission check inside a short read transaction, close it, call
 * ExperimentTrackingService, emit an audit event, and print the protobuf response as JSON with
 * JsonFormat. Failures are audited with the same fields and rethrown. A few known exceptions are
 * instead turned into MLflow-style error bodies through returnMLflowError.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetParams;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.Experiment;
import com.daltetra.dip.experimenttracking.ExperimentTag;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.experimenttracking.MLflowExperimentRunOrigin;
import com.daltetra.dip.experimenttracking.Model;
import com.daltetra.dip.experimenttracking.Run;
import com.daltetra.dip.experimenttracking.RunMetric;
import com.daltetra.dip.experimenttracking.RunParam;
import com.daltetra.dip.experimenttracking.RunTag;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilterParsingException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelDeployResult;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.dss.shadelib.org.mlflow_project.google.protobuf.InvalidProtocolBufferException;
import com.daltetra.dss.shadelib.org.mlflow_project.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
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
 * The version path variable matches exactly one digit, a dot and one digit, such as 1.0. The
 * header lookups, permission checks, checkArgument, writeJSON and logger used below are inherited
 * from the base controller.
 */
@Controller
@RequestMapping("/publicapi/api/{version:\\d\\.\\d}/mlflow")
public class PublicAPIMLflowExperimentTrackingController extends PublicAPIMLflowBaseController {

    /**
     * Opens the short read transactions that wrap permission checks and header lookups. It also
     * opens the single write transaction used by createProjectExperimentsDataset.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Used only by createProjectExperimentsDataset to save the new dataset definition.
     */
    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private ExperimentTrackingService experimentTrackingService;

    /**
     * Used only by deployRun to start the MLflow model deployment as a future.
     */
    @Autowired
    private SavedModelsService savedModelsService;

    @Autowired
    private UIAuthService authService;

    /**
     * Used only by deployRun for the code-env USE privilege check.
     */
    @Autowired
    private PermissionsService permissionsService;

    /**
     * Used only by deployRun to wait on the deployment job by its id.
     */
    @Autowired
    private FutureService futureService;


    /**
     * Request body for experiments/create. Its field names are snake_case to match the JSON keys
     * an MLflow client sends.
     */
    public static class DSSCreateExperiment {
        String name;
        String artifact_location;
        List<ExperimentTag> tags;
    }

    /**
     * Creates an experiment whose artifacts root is built from the managed folder named in the
     * request headers. The folder is resolved inside the same read transaction as the write check,
     * while the URI is built and the service is called after that transaction has closed.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/create", "/preview/mlflow/experiments/create"}, method = RequestMethod.POST)
    public void createExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSCreateExperiment params) throws Exception {
        // Read before the try so that every catch block can add it to the failure audit event; if
        // this lookup throws, no audit event is emitted.
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
                mf = getManagedFolderFromHeaders(req);
            }
            String artifactsRoot = buildArtifactRootUriFromManagedFolder(projectKey, mf);
            String experimentId = experimentTrackingService.createExperiment(artifactsRoot, projectKey, params.name, params.artifact_location, params.tags);
            auditTrailService.generic("mlflow-experiment-create")
                    .with("projectKey", projectKey)
                    .with("name", params.name)
                    .with("artifactLocation", params.artifact_location)
                    .emit();
            // Status and body are written by hand because the method returns void, which lets the
            // SQLException path send a 400 body instead.
            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.CreateExperiment.Response.newBuilder().setExperimentId(experimentId)));
        } catch (SQLException e) {
            // The SQLException is absorbed here: after auditing, the client gets a 400
            // RESOURCE_ALREADY_EXISTS body and nothing propagates to the framework.
            auditTrailService.failure("mlflow-experiment-create", e)
                    .with("projectKey", projectKey)
                    .with("name", params.name)
                    .with("artifactLocation", params.artifact_location)
                    .emit();
            // Known case - experiment name already exists
            returnMLflowError(resp, 400, "RESOURCE_ALREADY_EXISTS",
                    "Error creating an experiment named `" + params.name + "'. Check that no experiment with the same name exists.");

        } catch (Exception e) {
            // Any other failure is audited and rethrown to the framework's error handling.
            auditTrailService.failure("mlflow-experiment-create", e)
                    .with("projectKey", projectKey)
                    .with("name", params.name)
                    .with("artifactLocation", params.artifact_location)
                    .emit();
            throw e;
        }
    }

    /**
     * When query parameters are absent, the defaults are the ACTIVE_ONLY view and at most 1000
     * experiments, and the search receives null for filter and ordering.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/list", "/preview/mlflow/experiments/list"}, method = RequestMethod.GET)
    public String listExperiments(HttpServletRequest req,
                                @RequestParam(required = false, value = "view_type", defaultValue = "ACTIVE_ONLY") Service.ViewType viewType,
                                @RequestParam(required = false, value = "max_results", defaultValue = "1000") long maxResults,
                                @RequestParam(required = false) String pageToken) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);

        // pageToken only produces a warning and is never passed to the search, so every call
        // returns the first batch of up to max_results experiments.
        if (StringUtils.isNotEmpty(pageToken)) {
            logger.warn("Unsupported parameter pageToken specified with value " + pageToken);
        }

        try {
            try(Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }

            // fromMLflowViewType maps the protobuf enum to the service's own ViewType before
            // searching. The resulting entities are then converted back into protobuf experiments
            // for the response.
            List<Service.Experiment> allExperiments = Experiment.toMLflowExperiments(experimentTrackingService.searchExperiments_NT(projectKey, ViewType.fromMLflowViewType(viewType), null, maxResults, null));

            auditTrailService.generic("mlflow-experiments-list").with("projectKey", projectKey).emit();

            return JsonFormat.printer().print(Service.ListExperiments.Response.newBuilder().addAllExperiments(allExperiments));
        } catch(Exception e) {
            auditTrailService.failure("mlflow-experiments-list", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Returns one experiment by id. Project read access is checked first, and the service lookup
     * runs outside the closed transaction.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/get", "/preview/mlflow/experiments/get"}, method = RequestMethod.GET)
    public String getExperiment(HttpServletRequest req, @RequestParam("experiment_id") String experimentId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);

        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            Service.Experiment experiment = experimentTrackingService.getExperiment(projectKey, experimentId)
                    .toMLflowExperiment();

            auditTrailService.generic("mlflow-experiments-get").with("projectKey", projectKey).with("experimentId", experimentId).emit();

            return JsonFormat.printer().print(Service.GetExperiment.Response.newBuilder().setExperiment(experiment));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-get", e).with("projectKey", projectKey).with("experimentId", experimentId).emit();
            throw e;
        }
    }

    /**
     * Body of experiments/search. max_results is a primitive long, so a body that omits it leaves
     * 0, which is passed to the service unchanged. A missing view_type is replaced by ACTIVE_ONLY
     * in the handler.
     */
    public static class DSSExperimentSearch {
        Service.ViewType view_type;
        String filter;
        long max_results;
        List<String> order_by;
    }

    @AuditInline
    @RequestMapping(value = {"/experiments/search", "/preview/mlflow/experiments/search"}, method = RequestMethod.POST)
    public void searchExperiments(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSExperimentSearch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        // The defaulted viewType drives the search, while the audit events below record the raw
        // field, so an omitted view_type is audited as null.
        Service.ViewType viewType = params.view_type != null ? params.view_type : Service.ViewType.ACTIVE_ONLY;

        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }

            List<Service.Experiment> experiments = Experiment.toMLflowExperiments(experimentTrackingService.searchExperiments_NT(projectKey, ViewType.fromMLflowViewType(viewType), params.filter, params.max_results, params.order_by));
            auditTrailService.generic("mlflow-experiments-search")
                    .with("projectKey", projectKey)
                    .with("view_type", params.view_type != null ? params.view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results)
                    .with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();

            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.SearchExperiments.Response.newBuilder().addAllExperiments(experiments)));
        } catch (MLflowFilterParsingException e) {
            auditTrailService.failure("mlflow-experiments-search", e).with("projectKey", projectKey)
                    .with("view_type", params.view_type != null ? params.view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results)
                    .with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            // Known case - filter parsing error
            returnMLflowError(resp, 400, "BAD_REQUEST",
                    "Error parsing search experiments filter: " + e.getMessage());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-search", e).with("projectKey", projectKey)
                    .with("view_type", params.view_type != null ? params.view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results)
                    .with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            throw e;
        }
    }

    /**
     * Error body printed by returnMLflowError. Its error_code and message fields mirror the keys
     * of MLflow REST error responses.
     */
    public static class DSSErrorMesssage {
        public String error_code;
        public String message;

        public DSSErrorMesssage() {
        }

        public DSSErrorMesssage(String error_code, String message) {
            this.error_code = error_code;
            this.message = message;
        }
    }

    /**
     * Sets the status and prints the JSON error body directly. Callers use it instead of throwing,
     * so the request completes normally from the framework's side with the chosen HTTP code.
     */
    private void returnMLflowError(HttpServletResponse resp, int httpCode, String mlFlowerrorCode, String message) throws IOException {
        resp.setStatus(httpCode);
        resp.getWriter().print(JSON.json(new DSSErrorMesssage(mlFlowerrorCode, message)));
    }

    /**
     * The inner try separates not-found from other failures. A NotFoundException becomes a 404
     * RESOURCE_DOES_NOT_EXIST body, while any other exception reaches the outer catch, where it is
     * audited as a failure and rethrown.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/get-by-name", "/preview/mlflow/experiments/get-by-name"}, method = RequestMethod.GET)
    public void getExperimentByName(HttpServletRequest req, HttpServletResponse resp, @RequestParam("experiment_name") String experimentName) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);

        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }

            try {
                Service.Experiment experiment = experimentTrackingService.getExperimentByName(projectKey, experimentName)
                        .toMLflowExperiment();

                auditTrailService.generic("mlflow-experiments-get-by-name")
                        .with("projectKey", projectKey)
                        .with("experimentName", experimentName)
                        .emit();
                resp.setStatus(200);
                resp.getWriter().print(JsonFormat.printer().print(Service.GetExperiment.Response.newBuilder().setExperiment(experiment)));
            } catch (NotFoundException nfe) {
                // The not-found path emits the same generic event name as success, not a failure
                // event.
                auditTrailService.generic("mlflow-experiments-get-by-name")
                        .with("projectKey", projectKey)
                        .with("experimentName", experimentName)
                        .emit();
                // Known case - experiment not found
                returnMLflowError(resp, 404, "RESOURCE_DOES_NOT_EXIST",
                        "Experiment with name " + experimentName + " not found");
            }
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-get-by-name", e).with("projectKey", projectKey).with("experimentName", experimentName).emit();
            throw e;
        }
    }

    /**
     * Shared body for experiment delete and restore; only the experiment id is read.
     */
    public static class DSSExperimentOperation {
        public String experiment_id;
    }

    /**
     * Requires write access. On success it returns an empty DeleteExperiment response printed as
     * JSON.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/delete", "/preview/mlflow/experiments/delete"}, method = RequestMethod.POST)
    public String lifecycleDeleteExperiment(HttpServletRequest req, @RequestBody DSSExperimentOperation param) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }

            experimentTrackingService.deleteExperiment(projectKey, param.experiment_id);

            auditTrailService.generic("mlflow-experiments-lifecycle-delete")
                    .with("projectKey", projectKey)
                    .with("experimentId", param.experiment_id)
                    .emit();

            return JsonFormat.printer().print(Service.DeleteExperiment.Response.newBuilder());
        } catch(Exception e) {
            auditTrailService.failure("mlflow-experiments-lifecycle-delete", e)
                    .with("projectKey", projectKey)
                    .with("experimentId", param.experiment_id).emit();
            throw e;
        }
    }

    /**
     * The service may raise InvalidParameterException when restoring. This handler reports it as a
     * 400 RESOURCE_ALREADY_EXISTS with the service's own message. The success body is an empty
     * DeleteExperiment response, the same message type delete returns.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/restore", "/preview/mlflow/experiments/restore"}, method = RequestMethod.POST)
    public void lifecycleRestoreExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSExperimentOperation param) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.restoreExperiment(projectKey, param.experiment_id);
            auditTrailService.generic("mlflow-experiments-lifecycle-restore")
                    .with("projectKey", projectKey)
                    .with("experimentId", param.experiment_id)
                    .emit();
            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.DeleteExperiment.Response.newBuilder()));
        } catch (InvalidParameterException ipe) {
            auditTrailService.failure("mlflow-experiments-lifecycle-restore", ipe)
                    .with("projectKey", projectKey)
                    .with("experimentId", param.experiment_id)
                    .emit();
            // Known error from the backend
            returnMLflowError(resp, 400, "RESOURCE_ALREADY_EXISTS", ipe.getMessage());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-lifecycle-restore", e)
                    .with("projectKey", projectKey)
                    .with("experimentId", param.experiment_id)
                    .emit();
            throw e;
        }
    }

    /**
     * Body of runs/create. start_time is a primitive long, so omitting it gives 0. tags may be
     * null; createRun and addDSSUserTag create the list when they need to add to it.
     */
    public static class DSSCreateRun {
        String experiment_id;
        String user_id;
        long start_time;
        List<RunTag> tags;
        String run_name;
    }

    /**
     * Builds the run's tag list around the checks: run_name becomes an mlflow.runName tag before
     * the try, then the caller's identifier is added as dku-ext.dssUser after the write check.
     * Example: run_name r1 with no tags gives the list [mlflow.runName=r1, dku-ext.dssUser=<caller
     * identifier>].
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/create", "/preview/mlflow/runs/create"}, method = RequestMethod.POST)
    public String createRun(HttpServletRequest req, @RequestBody DSSCreateRun params) throws Exception {
        final String projectKey = getProjectKeyFromHeaders(req);

        // The run name reaches the service only as this tag, because run_name itself is not an
        // argument of createRun.
        if (params.run_name != null) {
            if (params.tags == null) {
                params.tags = new ArrayList<>();
            }
            params.tags.add(new RunTag("mlflow.runName", params.run_name));
        }
        try {
            AuthCtx authCtx;
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                // checkWrite returns the AuthCtx that addDSSUserTag needs, and the managed folder
                // is read in the same transaction.
                authCtx = checkWrite(req, projectKey);
                mf = getManagedFolderFromHeaders(req);
            }
            // Always build artifact root from managed folder for now
            String artifactsRoot = buildArtifactRootUriFromManagedFolder(projectKey, mf);

            /* add a tag that references the user that created the run */
            addDSSUserTag(params, authCtx);
            // user_id from the body is passed through unchanged; the authenticated user is
            // recorded only through the dku-ext.dssUser tag.
            Service.Run run = experimentTrackingService.createRun(artifactsRoot, projectKey, params.experiment_id, params.user_id, params.start_time, params.tags).toMLflowRun();

            auditTrailService.generic("mlflow-run-create")
                    .with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("userId", params.user_id)
                    .with("startTime", params.start_time)
                    .emit();

            return JsonFormat.printer().print(Service.CreateRun.Response.newBuilder().setRun(run));
        } catch(Exception e) {
            auditTrailService.failure("mlflow-run-create", e)
                    .with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("userId", params.user_id)
                    .with("startTime", params.start_time).emit();
            throw e;
        }
    }

    /**
     * Appends after any client tags and does not remove a client-sent tag with the same key.
     */
    private void addDSSUserTag(DSSCreateRun params, AuthCtx authCtx) {
        RunTag dssUserTag = new RunTag("dku-ext.dssUser", authCtx.getIdentifier());
        if (params.tags == null) {
            params.tags = new ArrayList<>();
        }
        params.tags.add(dssUserTag);
    }

    private String buildArtifactRootUriFromManagedFolder(String contextProjectKey, ManagedFolder mf) {
        SmartObjectRef smartRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.MANAGED_FOLDER, mf.getProjectKey(),  mf.getId(), contextProjectKey);

        return "dss-managed-folder://" + smartRef.getSmartName();
    }

    /**
     * Calls getRun with false as its last argument, whereas deployRun passes true. The reply
     * reuses the CreateRun response message, which carries the whole run.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/get", "/preview/mlflow/runs/get"}, method = RequestMethod.GET)
    public String getRun(HttpServletRequest req, @RequestParam("run_id") String runId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);

        try {
            try(Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }

            Service.Run run = experimentTrackingService.getRun(projectKey, runId, false).toMLflowRun();

            auditTrailService.generic("mlflow-run-get").with("projectKey", projectKey).with("runId", runId).emit();

            return JsonFormat.printer().print(Service.CreateRun.Response.newBuilder().setRun(run));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-get", e).with("projectKey", projectKey).with("runId", runId).emit();
            throw e;
        }
    }

    /**
     * Both run_id and metric_key are required request parameters. Each stored RunMetric is mapped
     * to its protobuf form, keeping the order the service returns.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/metrics/get-history", "/preview/mlflow/metrics/get-history"}, method = RequestMethod.GET)
    public String getMetricHistory(HttpServletRequest req, @RequestParam String run_id, @RequestParam String metric_key) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try(Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }

            List<Service.Metric> metrics = experimentTrackingService.getMetricHistory(projectKey, run_id, metric_key).stream()
                    .map(RunMetric::toMLflowMetric)
                    .collect(Collectors.toList());

            auditTrailService.generic("mlflow-metrics-get-history").with("projectKey", projectKey).with("runId", run_id).with("metricKey", metric_key).emit();

            return JsonFormat.printer().print(Service.GetMetricHistory.Response.newBuilder().addAllMetrics(metrics));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-metrics-get-history", e).with("projectKey", projectKey).with("runId", run_id).with("metricKey", metric_key).emit();
            throw e;
        }
    }

    /**
     * updateRun passes status and end_time, together with run_id, to setRunStatusEndTime. end_time
     * is 0 when the body omits it.
     */
    public static class DSSUpdateRun {
        String run_uuid;
        String run_id;
        String status;
        long end_time;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/update", "/preview/mlflow/runs/update"}, method = RequestMethod.POST)
    public String updateRun(HttpServletRequest req, @RequestBody DSSUpdateRun params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }

            Service.Run run = experimentTrackingService.setRunStatusEndTime(projectKey, params.run_id, params.status, params.end_time).toMLflowRun();

            auditTrailService.generic("mlflow-run-update")
                    .with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .with("status", params.status)
                    .with("endTime", params.end_time)
                    .emit();

            // The UpdateRun response carries only the run info part of the updated run, not its
            // metrics, params or tags.
            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(run.getInfo()));
        } catch(Exception e) {
            auditTrailService.failure("mlflow-run-update", e)
                    .with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .with("status", params.status)
                    .with("endTime", params.end_time).emit();
            throw e;
        }
    }

    public static class DSSUpdateExperiment {
        String experiment_id;
        String new_name;
    }

    /**
     * Renames an experiment. An InvalidParameterException from setExperimentName is reported as a
     * 400 RESOURCE_ALREADY_EXISTS with a fixed message naming the requested name. Any other
     * exception is audited and rethrown.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/update", "/preview/mlflow/experiments/update"}, method = RequestMethod.POST)
    public void updateExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSUpdateExperiment params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {

            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }

            experimentTrackingService.setExperimentName(projectKey, params.experiment_id, params.new_name);
            auditTrailService.generic("mlflow-experiment-update")
                    .with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("newName", params.new_name).emit();

            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.UpdateExperiment.Response.newBuilder()));
        } catch (InvalidParameterException ipe) {
            auditTrailService.failure("mlflow-experiment-update", ipe)
                    .with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("newName", params.new_name).emit();
            // Known error from the backend
            returnMLflowError(resp, 400, "RESOURCE_ALREADY_EXISTS",
                    "Error renaming experiment " + params.new_name + ". An active experiment has the same name.");
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-update", e)
                    .with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("newName", params.new_name).emit();
            throw e;
        }
    }

    /**
     * Body shared by runs/delete and runs/restore.
     */
    public static class DSSRunOperation {
        String run_id;
    }

    /**
     * Deletion is only a lifecycle change to "deleted" through setRunLifecycle; restoreRun makes
     * the same call with "active". Both return the updated run info.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/delete", "/preview/mlflow/runs/delete"}, method = RequestMethod.POST)
    public String deleteRun(HttpServletRequest req, @RequestBody DSSRunOperation params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }

            Service.Run run = experimentTrackingService.setRunLifecycle(projectKey, params.run_id, "deleted").toMLflowRun();
            auditTrailService.generic("mlflow-run-delete")
                    .with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .emit();

            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(run.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-delete", e).with("projectKey", projectKey).with("runId", params.run_id).emit();
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/restore", "/preview/mlflow/runs/restore"}, method = RequestMethod.POST)
    public String restoreRun(HttpServletRequest req, @RequestBody DSSRunOperation params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }

            Service.Run run = experimentTrackingService.setRunLifecycle(projectKey, params.run_id, "active").toMLflowRun();

            auditTrailService.generic("mlflow-run-restore").with("projectKey", projectKey).with("runId", params.run_id).emit();

            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(run.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-restore", e).with("projectKey", projectKey).with("runId", params.run_id).emit();
            throw e;
        }
    }

    /**
     * Both run_uuid and run_id from the body go to setRunTag, but the audit records only run_id.
     * Because e is effectively final, Java's precise rethrow lets the catch of Exception rethrow
     * it while the throws clause lists only the checked types.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/set-tag", "/preview/mlflow/runs/set-tag"}, method = RequestMethod.POST)
    public String setTag(HttpServletRequest req, @RequestBody DSSKeyValueParam params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.setRunTag(projectKey, params.run_uuid, params.run_id, params.key, params.value);

            auditTrailService.generic("mlflow-set_tag")
                    .with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .emit();

            return JsonFormat.printer().print(Service.SetTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-set_tag", e).with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .emit();
            throw e;
        }
    }

    /**
     * Reads the experiment_id field of the shared DSSKeyValueParam body. Its audit events reuse
     * the mlflow-set_tag name and are told apart from run tags by the experimentId field.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/set-experiment-tag", "/preview/mlflow/experiments/set-experiment-tag"}, method = RequestMethod.POST)
    public String setExperimentTag(HttpServletRequest req, @RequestBody DSSKeyValueParam params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.setExperimentTag(projectKey, params.experiment_id, params.key, params.value);

            auditTrailService.generic("mlflow-set_tag")
                    .with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .emit();

            return JsonFormat.printer().print(Service.SetTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-set_tag", e).with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .emit();
            throw e;
        }
    }

    /**
     * Body of runs/delete-tag: the run id and the key of the tag to remove.
     */
    public static class DSSKeyParam {
        String run_id;
        String key;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/delete-tag", "/preview/mlflow/runs/delete-tag"}, method = RequestMethod.POST)
    public String deleteTag(HttpServletRequest req, @RequestBody DSSKeyParam params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.deleteRunTag(projectKey, params.run_id, params.key);

            auditTrailService.generic("mlflow-delete_tag")
                    .with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .emit();

            return JsonFormat.printer().print(Service.DeleteTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-delete_tag", e).with("projectKey", projectKey).with("runId", params.run_id).with("key", params.key).emit();
            throw e;
        }
    }

    /**
     * Shared body for set-tag, set-experiment-tag and log-parameter. Each handler reads only the
     * identifier fields that apply to it.
     */
    public static class DSSKeyValueParam {
        String experiment_id;
        String run_uuid;
        String run_id;
        String key;
        String value;
    }

    /**
     * Forwards key and value with both run identifiers to insertParameter, and both identifiers
     * are recorded in the audit events.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-parameter", "/preview/mlflow/runs/log-parameter"}, method = RequestMethod.POST)
    public String logParameter(HttpServletRequest req, @RequestBody DSSKeyValueParam params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.insertParameter(projectKey, params.run_uuid, params.run_id, params.key, params.value);

            auditTrailService.generic("mlflow-log_param")
                    .with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .emit();

            return JsonFormat.printer().print(Service.LogParam.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_param", e).with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .emit();
            throw e;
        }
    }

    /**
     * The numeric fields are primitives, so a body that leaves out value, timestamp or step yields
     * 0 for that field.
     */
    public static class DSSLogMetric {
        String run_uuid;
        String run_id;
        String key;
        double value;
        long timestamp;
        long step;
    }

    /**
     * insertUpdateMetric receives value, timestamp and step exactly as bound from the body.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-metric", "/preview/mlflow/runs/log-metric"}, method = RequestMethod.POST)
    public String logMetric(HttpServletRequest req, @RequestBody DSSLogMetric params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.insertUpdateMetric(projectKey, params.run_uuid, params.run_id, params.key, params.value, params.timestamp, params.step);

            auditTrailService.generic("mlflow-log_metric")
                    .with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .with("step", params.step)
                    .with("timestamp", params.timestamp)
                    .emit();
            return JsonFormat.printer().print(Service.LogMetric.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_metric", e).with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid)
                    .with("runId", params.run_id)
                    .with("key", params.key)
                    .with("value", params.value)
                    .with("step", params.step)
                    .with("timestamp", params.timestamp)
                    .emit();
            throw e;
        }
    }

    public static class SimpleKeyValueTimestamp extends SimpleKeyValue {
        long timestamp;
    }

    /**
     * The lists start empty, so a batch without metrics, params or tags hands empty lists to the
     * service unless the body sends an explicit null.
     */
    public static class DSSLogBatch {
        String run_id;
        List<RunMetric> metrics = new ArrayList<>();
        List<RunParam> params = new ArrayList<>();
        List<RunTag> tags = new ArrayList<>();
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-batch", "/preview/mlflow/runs/log-batch"}, method = RequestMethod.POST)
    public String logBatch(HttpServletRequest req, @RequestBody DSSLogBatch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // The whole batch goes to the service in one call. The audit records only the run id,
            // not the logged items.
            experimentTrackingService.logBatch(projectKey, params.run_id, params.metrics, params.params, params.tags);

            auditTrailService.generic("mlflow-log_batch")
                    .with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .emit();

            return JsonFormat.printer().print(Service.LogMetric.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_batch", e).with("projectKey", projectKey)
                    .with("runId", params.run_id)
                    .emit();
            throw e;
        }
    }

    /**
     * Body of runs/search. A missing run_view_type becomes ACTIVE_ONLY in the handler, and
     * max_results is 0 when omitted.
     */
    public static class DSSRunSearch {
        List<String> experiment_ids;
        Service.ViewType run_view_type;
        String filter;
        long max_results;
        List<String> order_by;
    }

    @AuditInline
    @RequestMapping(value = {"/runs/search", "/preview/mlflow/runs/search"}, method = RequestMethod.POST)
    public void searchRuns(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSRunSearch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        Service.ViewType viewType = params.run_view_type != null ? params.run_view_type : Service.ViewType.ACTIVE_ONLY;
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }

            // experiment_ids is forwarded as given, and the final false argument of searchRuns_NT
            // is fixed for this endpoint.
            List<Service.Run> runs = Run.toMLflowRuns(experimentTrackingService.searchRuns_NT(projectKey, params.experiment_ids, ViewType.fromMLflowViewType(viewType), params.filter, params.max_results, params.order_by, false));
            // StringUtils.join returns null for a null list, so absent experiment_ids or order_by
            // are audited as null instead of failing.
            auditTrailService.generic("mlflow-runs-search")
                    .with("projectKey", projectKey)
                    .with("experiment_ids", StringUtils.join(params.experiment_ids, ", "))
                    .with("run_view_type", params.run_view_type != null ? params.run_view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results)
                    .with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.SearchRuns.Response.newBuilder().addAllRuns(runs)));
        } catch (MLflowFilterParsingException e) {
            auditTrailService.failure("mlflow-runs-search", e).with("projectKey", projectKey)
                    .with("experiment_ids", StringUtils.join(params.experiment_ids, ", "))
                    .with("run_view_type", params.run_view_type != null ? params.run_view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results)
                    .with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            // Known case - filter parsing error
            returnMLflowError(resp, 400, "BAD_REQUEST",
                    "Error parsing search runs filter: " + e.getMessage());
        } catch(Exception e) {
            auditTrailService.failure("mlflow-runs-search", e).with("projectKey", projectKey)
                    .with("experiment_ids", StringUtils.join(params.experiment_ids, ", "))
                    .with("run_view_type", params.run_view_type != null ? params.run_view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results)
                    .with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            throw e;
        }
    }

    /**
     * Mapping target for the JSON string in DSSLogRun.model_json; artifact_path is the only field
     * read from it.
     */
    public static class DSSModelJson {
        String artifact_path;
    }

    /**
     * model_json is a JSON document carried as a string inside the request body, and logModel
     * parses it separately.
     */
    public static class DSSLogRun {
        String run_id;
        String run_uuid;
        String model_json;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-model", "/preview/mlflow/runs/log-model"}, method = RequestMethod.POST)
    public String logModel(HttpServletRequest req, @RequestBody DSSLogRun params) throws Exception {
        // Parsed before the try, so a malformed model_json fails without a failure audit event. It
        // also means the catch block can always read the parsed artifact path.
        DSSModelJson model_json = JSON.parse(params.model_json, DSSModelJson.class);
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.logModel(projectKey, params.run_uuid, params.run_id, model_json.artifact_path);

            auditTrailService.generic("mlflow-log_model")
                    .with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid)
                    .with("runId", params.run_id)
                    .with("artifactPath", model_json.artifact_path)
                    .emit();
            return JsonFormat.printer().print(Service.LogModel.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_model", e).with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid)
                    .with("runId", params.run_id)
                    .with("artifactPath", model_json.artifact_path)
                    .emit();
            throw e;
        }
    }

    /**
     * Extension endpoint that takes the run id from the path. The Model list is returned for the
     * framework to serialize rather than printed through JsonFormat.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/extension/models/{runId}", method = RequestMethod.GET)
    public List<Model> listModels(HttpServletRequest req, @PathVariable String runId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            List<Model> ret = experimentTrackingService.listRunModels(projectKey, runId);
            auditTrailService.generic("mlflow-list_models")
                    .with("projectKey", projectKey).with("runId", runId)
                    .emit();
            return ret;
        } catch (Exception e) {
            auditTrailService.failure("mlflow-list_models", e).with("projectKey", projectKey).with("runId", runId).emit();
            throw e;
        }
    }

    /**
     * Requires write access and passes the AuthCtx from checkWrite on to garbageCollect_NT. No
     * body is written on success.
     */
    @AuditInline
    @RequestMapping(value = "/extension/garbage-collect", method = RequestMethod.POST)
    public void garbageCollect(HttpServletRequest req) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = checkWrite(req, projectKey);
            }
            experimentTrackingService.garbageCollect_NT(authCtx, projectKey);
            auditTrailService.generic("mlflow-garbage_collect").with("projectKey", projectKey).emit();
        } catch (Exception e) {
            auditTrailService.failure("mlflow-garbage_collect", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "mlflow-clean-db", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/extension/clean-db/{projectKey}", method = RequestMethod.DELETE)
    public void cleanExperimentsDB(HttpServletRequest req, @PathVariable String projectKey) throws DKUSecurityException, SQLException {
        try (Transaction t = transactionService.beginRead()) {
            checkAdmin(req, projectKey);
        }
        experimentTrackingService.cleanProject(projectKey);
    }

    /**
     * The field initializers supply the ACTIVE_ONLY view and LONG format when the body does not
     * set them. These names are camelCase, unlike the MLflow bodies above.
     */
    public static class DSSCreateETDataset {
        String datasetName;
        List<String> experimentIds;
        Service.ViewType viewType = Service.ViewType.ACTIVE_ONLY;
        String filter;
        List<String> orderBy;
        ExperimentsDBDatasetParams.Format format = ExperimentsDBDatasetParams.Format.LONG;
    }
    /**
     * Builds a managed ExperimentsDB dataset definition in memory and copies the query options
     * into its params with project scope. It then derives the schema from scope and format, saves
     * the dataset through DatasetSaveService and replies with what the save returned.
     */
    @AuditedCall({"msgType", "create-project-experiments-dataset"})
    @RequestMapping(value="/extension/create-project-experiments-dataset", method=RequestMethod.POST)
    public void createProjectExperimentsDataset(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSCreateETDataset queryParams) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        // Unlike the other handlers, this one holds a write transaction for the whole creation.
        // commit is reached only after the dataset is created, and the reply is written after commit.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = checkWrite(req, projectKey);

            // The meta for the ExperimentsDB type fills in default managed params. These are read
            // back as ExperimentsDBDatasetParams and then overridden field by field.
            DatasetHandler.DatasetMeta<?,?> datasetMeta = DatasetHandlerFactory.getMeta("ExperimentsDB");
            Dataset dataset = new Dataset();
            // Example: project PROJ with datasetName runs gives the full name PROJ.runs.
            dataset.setFullName(projectKey + "." + queryParams.datasetName);

            datasetMeta.fillManagedDatasetParams(dataset, null, null);
            ExperimentsDBDatasetParams params = dataset.getParamsAs(ExperimentsDBDatasetParams.class);
            // Scope is fixed to PROJECT for this endpoint; the remaining options come from the
            // request body.
            params.scope = ExperimentsDBDatasetParams.RetrievalScope.PROJECT;
            params.experimentIds = queryParams.experimentIds;
            params.viewType = ViewType.fromMLflowViewType(queryParams.viewType);
            params.filter = queryParams.filter;
            params.orderBy = queryParams.orderBy;
            params.format = queryParams.format;

            // The schema depends on both scope and format, so it is computed only after both have
            // been assigned.
            dataset.setSchema(ExperimentsDBDatasetHandler.getSchema(params.scope, params.format));

            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();

            // The created dataset is written to the response only once the transaction has
            // committed.
            var created = datasetSaveService.create(projectKey, dataset.serialize(), dsCtx, authCtx);

            // The commit message records the project and the chosen format.
            t.commit("Added dataset to view experiments of project " +  projectKey + " in format " + params.format);
            writeJSON(resp, created);
        }
    }

    /**
     * Inference hints that setRunDeploymentInfo stores as run tags and retrieveInferenceInfo reads
     * back. classes must be a JSON array of strings, because that is how retrieveInferenceInfo
     * parses it.
     */
    public static class DDSRunDeploymentInfo {
        String run_id;
        String classes;
        String prediction_type;
        String code_env_name;
        String target;
    }

    /**
     * Writes each hint as a dku-ext.* run tag. The prediction type tag is always written, while
     * classes, code env and target are written only when non-empty, so an empty value makes no
     * setRunTag call for that key.
     */
    @AuditedCall({"msgType", "set_run_inference_info", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/extension/set-run-inference-info", method = RequestMethod.POST)
    public void setRunDeploymentInfo(HttpServletRequest req, @RequestBody DDSRunDeploymentInfo info) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            checkWrite(req, projectKey);
        }
        // info.run_id is passed for both run identifier parameters of setRunTag.
        experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.predictionType", info.prediction_type);
        if (StringUtils.isNotEmpty(info.classes)) {
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.targetClasses", info.classes);
        }
        if(StringUtils.isNotEmpty(info.code_env_name)) {
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.codeEnv", info.code_env_name);
        }
        if(StringUtils.isNotEmpty(info.target)) {
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.target", info.target);
        }
    }

    /**
     * Copies the run's dku-ext.* tags into modelVersionInfo. Each tag that exists overwrites the
     * matching caller-supplied field, and fields whose tag is absent are left as they were. If
     * several tags share a key, findAny may return any one of them.
     */
    private void retrieveInferenceInfo(Run run, MLFlowModelVersionInfo modelVersionInfo) {
        RunTag predictionTypeRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.predictionType")).findAny().orElse(null);
        if(predictionTypeRT != null) {
            // valueOf needs the exact enum constant name, such as BINARY_CLASSIFICATION, and
            // throws IllegalArgumentException for any other text.
            modelVersionInfo.predictionType = PredictionMLTask.PredictionType.valueOf(predictionTypeRT.value);
        }

        RunTag codeEnvRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.codeEnv")).findAny().orElse(null);
        if(codeEnvRT != null) {
            modelVersionInfo.pythonCodeEnvName = codeEnvRT.value;
        }

        RunTag targetRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.target")).findAny().orElse(null);
        if(targetRT != null) {
            modelVersionInfo.targetColumnName = targetRT.value;
        }

        RunTag classesRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.targetClasses")).findAny().orElse(null);
        if(classesRT != null) {
            List<MLFlowModelVersionInfo.ClassLabel> classLabels = new ArrayList<>();
            // Example: a tag value ["cat","dog"] yields two ClassLabel entries, cat then dog. The
            // loop casts each element to String, so non-string elements fail with
            // ClassCastException.
            List<String> classes = JSON.parse(classesRT.value,ArrayList.class);
            for(String aClass: classes) {
                MLFlowModelVersionInfo.ClassLabel label = new MLFlowModelVersionInfo.ClassLabel();
                label.label = aClass;
                classLabels.add(label);
            }
            modelVersionInfo.classLabels = classLabels;
        }
    }

    /**
     * Deploys a logged MLflow model from a run into saved model smId as version versionId. The
     * steps run in order: write check, load the run, optionally merge its inference tags into
     * modelVersionInfo, and derive the folder and path from the artifact URI. It then checks the
     * code-env privilege, resolves the model subfolder, validates the merged info and starts the
     * deployment as a future.
     */
    @AuditedCall({"msgType", "deploy-run", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @ResponseBody
    @RequestMapping(value = "/extension/deploy-run", method = RequestMethod.POST)
    public FutureResponse<MLflowModelDeployResult> deployRun(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String smId,
            @RequestParam String runId,
            @RequestParam String versionId,
            @RequestParam MLFlowModelVersionInfo modelVersionInfo,
            @RequestParam(defaultValue = "") String modelSubfolder,
            @RequestParam(required = false) SamplingParam samplingParam,
            @RequestParam(defaultValue = "true") boolean activate,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
            @RequestParam(defaultValue = "false") boolean skipExpensiveReports,
            @RequestParam(defaultValue = "true") boolean useInferenceInfo
    ) throws Exception {
        // projectKey here is a request parameter, not the header value that the MLflow endpoints
        // read.
        try (Transaction t = transactionService.beginRead()) {
            checkWrite(req, projectKey);
        }
        Run run = experimentTrackingService.getRun(projectKey, runId, true);
        // useInferenceInfo defaults to true, so tags written via set-run-inference-info override
        // the matching modelVersionInfo fields unless the caller turns it off.
        if (useInferenceInfo) {
            retrieveInferenceInfo(run, modelVersionInfo);
        }
        String path = run.info.artifactUri.split("//")[1];
        String folderId = run.info.artifactUri.split("//")[1].split("/")[0];

        AuthCtx authCtx;
        // A second transaction repeats the write check to obtain the AuthCtx and checks USE on the
        // Python code env. It has to come after retrieveInferenceInfo, because the env name may
        // come from the dku-ext.codeEnv tag.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = checkWrite(req, projectKey);
            permissionsService.checkCodeEnvPrivileges(authCtx,
                    CodeEnvModel.EnvLang.PYTHON, modelVersionInfo.pythonCodeEnvName,
                    new Privileges.CodeEnvLevelPrivilegeType[]{
                            Privileges.CodeEnvLevelPrivilegeType.USE
                    });
        }

        // An empty modelSubfolder, the default, means the run must have exactly one logged model,
        // whose artifact path is then used. Zero or several models raise a RuntimeException.
        if (modelSubfolder.equals("")) {
            List<Model> models = experimentTrackingService.listRunModels(projectKey, runId);
            if (models.size() != 1) {
                throw new RuntimeException("Unexpected multiple model folders in managed folder");
            }
            modelSubfolder = models.get(0).artifactPath;
        }

        // Continuing the example, F1/exp/run1 drops its folder id to become exp/run1, then becomes
        // exp/run1/model for subfolder model. If the path has no slash, indexOf returns -1 and the
        // whole string is kept.
        path = path.substring(path.indexOf('/') + 1);
        path = path + '/' + modelSubfolder;

        // Records the source run's experiment id, run id, full artifact URI and model subfolder
        // for the deployed version.
        MLflowExperimentRunOrigin origin = new MLflowExperimentRunOrigin(run.info.experimentId, runId, run.info.artifactUri, modelSubfolder);

        // These checks run after the tags are merged, so class labels, code env and target may
        // come either from the request or from run tags.
        if ((modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS
                || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION)) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels),
                    PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Class labels must be specified for a prediction model");
        }

        checkArgument(modelVersionInfo.pythonCodeEnvName != null,
                PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                "A python code environment name must be set either in modelVersionInfo or via set_inference_info");

        // A target column is required only when gatherFeaturesFromDataset is set.
        if(modelVersionInfo.gatherFeaturesFromDataset != null) {
            checkArgument(modelVersionInfo.targetColumnName != null,
                    PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "A target column name must be set either in modelVersionInfo or via set_inference_info to evaluate the model");
        }

        // Without samplingParam the selection is head10K; otherwise it is built from the given
        // sampling.
        StreamableDatasetSelection selection = samplingParam == null ? StreamableDatasetSelection.head10K()
                : StreamableDatasetSelection.fromSamplingParam(samplingParam);

        FutureResponse<MLflowModelDeployResult> response = savedModelsService.deployMLflowModelInFuture(
                authCtx, projectKey, smId, folderId, path, versionId,
                modelVersionInfo, origin, selection, activate,
                binaryClassificationThreshold, useOptimalThreshold,
                skipExpensiveReports);

        // The future is not returned as is: its job id goes to futureService.waitForFinalResponse,
        // and that result is what the client receives.
        return futureService.waitForFinalResponse(response.jobId);
    }

}
