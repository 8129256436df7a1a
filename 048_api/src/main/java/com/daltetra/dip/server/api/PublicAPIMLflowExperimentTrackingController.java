/*
 * Serves an MLflow-compatible REST API for experiment tracking within a project, turning each
 * request into a call on ExperimentTrackingService and each result into an MLflow protobuf JSON
 * response. Most handlers read the project key from the request headers and run a read or write
 * permission check inside a short read transaction, which closes before the tracking work starts.
 * The older experiment, run, tag, param and metric handlers emit audit entries by hand on success
 * and on failure and rethrow unexpected errors. The logged-model handlers instead rely on
 * @AuditedCall and send every failure through handleException, which writes an MLflow error body.
 * Extension endpoints add project operations such as garbage collection, experiments-dataset
 * creation and deployment of a run as a saved model.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetParams;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.DSSMLflowMetric;
import com.daltetra.dip.experimenttracking.Experiment;
import com.daltetra.dip.experimenttracking.ExperimentTag;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.experimenttracking.LegacyModel;
import com.daltetra.dip.experimenttracking.LoggedModel;
import com.daltetra.dip.experimenttracking.Model;
import com.daltetra.dip.experimenttracking.ModelParam;
import com.daltetra.dip.experimenttracking.ModelTag;
import com.daltetra.dip.experimenttracking.Run;
import com.daltetra.dip.experimenttracking.RunParam;
import com.daltetra.dip.experimenttracking.RunTag;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilterParsingException;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowSearchLoggedModelsTranslator;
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.internal.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/api/{version:\\d\\.\\d}/mlflow")
public class PublicAPIMLflowExperimentTrackingController extends PublicAPIMLflowBaseController {

    /**
     * Opens the read transactions that wrap each permission check, and the single write
     * transaction used by createProjectExperimentsDataset.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Used only by createProjectExperimentsDataset to persist the new ExperimentsDB dataset.
     */
    @Autowired
    private DatasetSaveService datasetSaveService;
    /**
     * Backs every tracking operation. The permission check always comes first and is done by the
     * controller, not by this service.
     */
    @Autowired
    private ExperimentTrackingService experimentTrackingService;
    /**
     * Used only by deployRun to start the deployment of an MLflow run into a saved model.
     */
    @Autowired
    private SavedModelsService savedModelsService;
    @Autowired
    private UIAuthService authService;
    /**
     * Used only by deployRun to check the caller's USE privilege on the Python code environment of
     * the model being deployed.
     */
    @Autowired
    private PermissionsService permissionsService;
    /**
     * Blocks deployRun until the deployment future returns its final response.
     */
    @Autowired
    private FutureService futureService;
    @Autowired private AnalysisCRUDService analysisCRUDService;

    /**
     * Request body for experiment creation. The field names follow the snake_case keys of the
     * MLflow request. artifact_location is passed to the service together with the artifacts root
     * that the handler derives from the managed folder.
     */
    public static class DSSCreateExperiment {
        String name;
        String artifact_location;
        List<ExperimentTag> tags;
    }

    @AuditInline
    @RequestMapping(value = {"/experiments/create", "/preview/mlflow/experiments/create"}, method = RequestMethod.POST)
    public void createExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSCreateExperiment params) throws Exception {
        // Read before the try, so if the header is missing or unusable the exception propagates
        // without a failure audit entry.
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            ManagedFolder mf;
            // The write check and the managed-folder lookup share one read transaction. The
            // transaction is closed before the service call, so experiment creation runs outside
            // it.
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
              mf = getManagedFolderFromHeaders(req);
            }
            // Built from the folder resolved above. See buildArtifactRootUriFromManagedFolder for
            // the format of the URI.
            String artifactsRoot = buildArtifactRootUriFromManagedFolder(projectKey, mf);
            String experimentId = experimentTrackingService.createExperiment(artifactsRoot, projectKey, params.name, params.artifact_location, params.tags);
            auditTrailService.generic("mlflow-experiment-create").with("projectKey", projectKey)
                .with("name", params.name)
                .with("artifactLocation", params.artifact_location)
                .emit();
            // The method returns void and writes its own body, so the status is set before
            // printing. Once the writer has flushed output, the status can no longer change.
            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.CreateExperiment.Response.newBuilder().setExperimentId(experimentId)));
        } catch (SQLException e) {
            auditTrailService.failure("mlflow-experiment-create", e).with("projectKey", projectKey)
                .with("name", params.name)
                .with("artifactLocation", params.artifact_location)
                .emit();
            returnMLflowError(resp, 400, "RESOURCE_ALREADY_EXISTS", "Error creating an experiment named `" + params.name + "'. Check that no experiment with the same name exists.");
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-create", e).with("projectKey", projectKey)
                .with("name", params.name)
                .with("artifactLocation", params.artifact_location)
                .emit();
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value={"/experiments/get", "/preview/mlflow/experiments/get"}, method = RequestMethod.GET)
    public String getExperiment(HttpServletRequest req, @RequestParam("experiment_id") String experimentId) throws Exception {
        // Unlike createExperiment, this returns the JSON string through @ResponseBody, so the
        // framework writes the body with its default 200 status.
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            // Looks up the experiment by id within the header project and converts it to its
            // MLflow protobuf form before the success audit entry is written.
            Service.Experiment experiment = experimentTrackingService.getExperiment(projectKey, experimentId).toMLflowExperiment();
            auditTrailService.generic("mlflow-experiments-get").with("projectKey", projectKey).with("experimentId", experimentId).emit();

            return JsonFormat.printer().print(Service.GetExperiment.Response.newBuilder().setExperiment(experiment));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-get", e).with("projectKey", projectKey).with("experimentId", experimentId).emit();
            throw e;
        }
    }

    /**
     * Search body. view_type may be absent, and the handler then defaults it. max_results is a
     * primitive long, so a missing value arrives as 0 and is passed to the service unchanged.
     */
    static public class DSSExperimentSearch {
        Service.ViewType view_type;
        String filter;
        long max_results;
        List<String> order_by;

        DSSExperimentSearch() {}
    }

    @AuditInline
    @RequestMapping(value={"/experiments/search", "/preview/mlflow/experiments/search"}, method = RequestMethod.POST)
    public void searchExperiments(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSExperimentSearch params) throws Exception{
        String projectKey = getProjectKeyFromHeaders(req);
        // Defaults a missing view type to ACTIVE_ONLY, so deleted experiments stay hidden unless
        // the client asks for them. The audit entries still record the raw value, or null when it
        // was absent.
        Service.ViewType viewType = params.view_type != null ? params.view_type : Service.ViewType.ACTIVE_ONLY;
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            // The MLflow view type is mapped to the internal ViewType, and the service's
            // experiments are mapped back to MLflow protos. Filter syntax errors surface as
            // MLflowFilterParsingException from this call.
            List<Service.Experiment> experiments =
                Experiment.toMLflowExperiments(experimentTrackingService.searchExperiments_NT(projectKey, ViewType.fromMLflowViewType(viewType), params.filter, params.max_results, params.order_by));

            // order_by is logged as one string joined with ", ". For example ["name ASC",
            // "creation_time DESC"] becomes "name ASC, creation_time DESC", and a null list is
            // logged as null.
            auditTrailService.generic("mlflow-experiments-search").with("projectKey", projectKey)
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
            returnMLflowError(resp, 400, "BAD_REQUEST", "Error parsing search experiments filter: " + e.getMessage());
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
     * MLflow-style error body. The public fields and the no-argument constructor let JSON.json
     * serialize it as an object with error_code and message keys.
     */
    static public class DSSErrorMesssage {
        public DSSErrorMesssage(){}
        public DSSErrorMesssage(String error_code, String message){
            this.error_code = error_code;
            this.message = message;
        }

        public String error_code;
        public String message;
    }

    /**
     * Shared by the older handlers and by handleException. The status is set before the body is
     * printed, because it cannot change once the writer's output is committed.
     */
    private void returnMLflowError(HttpServletResponse resp, int httpCode, String mlFlowerrorCode, String message) throws IOException {
        resp.setStatus(httpCode);
        resp.getWriter().print(JSON.json(new DSSErrorMesssage(mlFlowerrorCode, message)));
    }

    @AuditInline
    @RequestMapping(value = {"/experiments/get-by-name", "/preview/mlflow/experiments/get-by-name"}, method = RequestMethod.GET)
    public void getExperimentByName(HttpServletRequest req, HttpServletResponse resp, @RequestParam("experiment_name") String experimentName) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            try {
                Service.Experiment experiment = experimentTrackingService.getExperimentByName(projectKey, experimentName).toMLflowExperiment();
                auditTrailService.generic("mlflow-experiments-get-by-name").with("projectKey", projectKey).with("experimentName", experimentName).emit();
                resp.setStatus(200);
                resp.getWriter().print(JsonFormat.printer().print(Service.GetExperiment.Response.newBuilder().setExperiment(experiment)));
            } catch (NotFoundException nfe){
                auditTrailService.generic("mlflow-experiments-get-by-name").with("projectKey", projectKey).with("experimentName", experimentName).emit();
                returnMLflowError(resp, 404, "RESOURCE_DOES_NOT_EXIST", "Experiment with name " + experimentName + " not found");
            }
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-get-by-name", e).with("projectKey", projectKey).with("experimentName", experimentName).emit();
            throw e;
        }
    }

    /**
     * Body shared by the experiment delete and restore handlers. Only the experiment id is read.
     */
    public static class DSSExperimentOperation {
        public String experiment_id;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value={"/experiments/delete", "/preview/mlflow/experiments/delete"}, method = RequestMethod.POST)
    public String lifecycleDeleteExperiment(HttpServletRequest req, @RequestBody DSSExperimentOperation param) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // Deletion needs write access. The success response is an empty DeleteExperiment
            // response.
            experimentTrackingService.deleteExperiment(projectKey, param.experiment_id);
            auditTrailService.generic("mlflow-experiments-lifecycle-delete").with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            return JsonFormat.printer().print(Service.DeleteExperiment.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-lifecycle-delete", e).with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value={"/experiments/restore", "/preview/mlflow/experiments/restore"}, method = RequestMethod.POST)
    public void lifecycleRestoreExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSExperimentOperation param) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // Restoring can raise InvalidParameterException, which the handler turns into a client
            // error below.
            experimentTrackingService.restoreExperiment(projectKey, param.experiment_id);
            auditTrailService.generic("mlflow-experiments-lifecycle-restore").with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.DeleteExperiment.Response.newBuilder()));
        } catch(InvalidParameterException ipe){
            auditTrailService.failure("mlflow-experiments-lifecycle-restore", ipe).with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            returnMLflowError(resp, 400, "RESOURCE_ALREADY_EXISTS", ipe.getMessage());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-lifecycle-restore", e).with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            throw e;
        }
    }

    /**
     * Run creation body. tags starts as an empty list, but an explicit null in the JSON can still
     * replace it, which is why the handler wraps it with emptyIfNull. start_time is a primitive
     * long and is 0 when omitted.
     */
    public static class DSSCreateRun {
        String experiment_id;
        String user_id;
        long   start_time;
        List<DSSKeyValue> tags = new ArrayList<>();
        String run_name;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value={"/runs/create", "/preview/mlflow/runs/create"}, method = RequestMethod.POST)
    public String createRun(HttpServletRequest req, @RequestBody DSSCreateRun params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        // Null entries and entries without a key are dropped. For example, tags
        // [{"key":"a","value":"1"}, null, {"value":"x"}] with run_name "r" leave a=1, then
        // mlflow.runName=r, then the user tag added below. The copy into an ArrayList is needed
        // because Stream.toList returns an unmodifiable list and tags are appended afterwards.
        List<RunTag> runTags = new ArrayList<>(
            CollectionUtils.emptyIfNull(params.tags).stream().filter(Objects::nonNull).filter(kv -> kv.key != null)
                .map(kv -> new RunTag(kv.key, kv.value)).toList()
        );
        if (params.run_name != null) {
            runTags.add(new RunTag("mlflow.runName", params.run_name));
        }
        try {
            AuthCtx authCtx;
            ManagedFolder mf;
            // The AuthCtx returned by the write check is kept so the caller's identifier can be
            // recorded as a run tag.
            try (Transaction t = transactionService.beginRead()) {
              authCtx = checkWrite(req, projectKey);
              mf = getManagedFolderFromHeaders(req);
            }
            String artifactsRoot = buildArtifactRootUriFromManagedFolder(projectKey, mf);
            // Appended after the client tags and the run-name tag, so it comes last in the list
            // given to createRun.
            addDSSUserTag(runTags, authCtx);
            Service.Run run = experimentTrackingService.createRun(artifactsRoot, projectKey, params.experiment_id, params.user_id, params.start_time, runTags).toMLflowRun();
            auditTrailService.generic("mlflow-run-create").with("projectKey", projectKey)
                .with("experimentId", params.experiment_id)
                .with("userId", params.user_id)
                .with("startTime", params.start_time)
                .emit();

            return JsonFormat.printer().print(Service.CreateRun.Response.newBuilder().setRun(run));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-create", e).with("projectKey", projectKey)
                .with("experimentId", params.experiment_id)
                .with("userId", params.user_id)
                .with("startTime", params.start_time)
                .emit();
            throw e;
        }
    }

    /**
     * Adds the tag "dku-ext.dssUser" with the identifier of the authenticated caller. The caller
     * must pass a mutable list.
     */
    private void addDSSUserTag(List<RunTag> runTags, AuthCtx authCtx) {
        RunTag dssUserTag = new RunTag("dku-ext.dssUser", authCtx.getIdentifier());
        runTags.add(dssUserTag);
    }

    // Artifacts root is the managed folder given in the request headers, addressed by its smart name
    private String buildArtifactRootUriFromManagedFolder(String contextProjectKey, ManagedFolder mf) {
        SmartObjectRef smartRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.MANAGED_FOLDER,
            mf.getProjectKey(), mf.getId(), contextProjectKey);
        return "dss-managed-folder://" + smartRef.getSmartName();
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value={"/runs/get", "/preview/mlflow/runs/get"}, method = RequestMethod.GET)
    public String getRun(HttpServletRequest req, @RequestParam("run_id") String runId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            // The third argument is passed as false. The run is converted to MLflow form and
            // wrapped in a CreateRun response, which has the same run field as a get.
            Service.Run run = experimentTrackingService.getRun(projectKey, runId, false).toMLflowRun();
            auditTrailService.generic("mlflow-run-get").with("projectKey", projectKey).with("runId", runId).emit();
            return JsonFormat.printer().print(Service.CreateRun.Response.newBuilder().setRun(run));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-get", e).with("projectKey", projectKey).with("runId", runId).emit();
            throw e;
        }
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/metrics/get-history", "/preview/mlflow/metrics/get-history"}, method = RequestMethod.GET)
    public String getMetricHistory (HttpServletRequest req,
            @RequestParam String run_id,
            @RequestParam String metric_key) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            List<Service.Metric> metrics = experimentTrackingService.getMetricHistory(projectKey, run_id, metric_key)
                .stream()
                .map(DSSMLflowMetric::toMLflowMetric)
                .collect(Collectors.toList());
            auditTrailService.generic("mlflow-metrics-get-history").with("projectKey", projectKey).with("runId", run_id).with("metricKey", metric_key).emit();
            return JsonFormat.printer().print(Service.GetMetricHistory.Response.newBuilder().addAllMetrics(metrics));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-metrics-get-history", e).with("projectKey", projectKey).with("runId", run_id).with("metricKey", metric_key).emit();
            throw e;
        }
    }

    /**
     * Update body. end_time is a primitive long and is 0 when omitted. The status is passed to the
     * service as the raw string from the request.
     */
    public static class DSSUpdateRun {
        String run_uuid;
        String run_id;
        String status;
        long   end_time;
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/update", "/preview/mlflow/runs/update"}, method = RequestMethod.POST)
    public String updateRun(HttpServletRequest req, @RequestBody DSSUpdateRun params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // The service returns the updated run, and only its info part goes into the UpdateRun
            // response.
            Service.Run run = experimentTrackingService.setRunStatusEndTime(projectKey, params.run_id, params.status, params.end_time).toMLflowRun();
            auditTrailService.generic("mlflow-run-update").with("projectKey", projectKey)
                .with("runId", params.run_id)
                .with("status", params.status)
                .with("endTime", params.end_time)
                .emit();

            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(run.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-update", e).with("projectKey", projectKey)
                .with("runId", params.run_id)
                .with("status", params.status)
                .with("endTime", params.end_time)
                .emit();
            throw e;
        }
    }

    /**
     * Rename body: the experiment to rename and its new name.
     */
    public static class DSSUpdateExperiment {
        String experiment_id;
        String new_name;
    }

    @AuditInline
    @RequestMapping(value={"/experiments/update", "/preview/mlflow/experiments/update"}, method = RequestMethod.POST)
    public void updateExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSUpdateExperiment params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            experimentTrackingService.setExperimentName(projectKey, params.experiment_id, params.new_name);
            auditTrailService.generic("mlflow-experiment-update").with("projectKey", projectKey)
                .with("experimentId", params.experiment_id)
                .with("newName", params.new_name)
                .emit();
            resp.setStatus(200);
            resp.getWriter().print(JsonFormat.printer().print(Service.UpdateExperiment.Response.newBuilder()));
        } catch (InvalidParameterException ipe){
            auditTrailService.failure("mlflow-experiment-update", ipe).with("projectKey", projectKey)
                .with("experimentId", params.experiment_id)
                .with("newName", params.new_name)
                .emit();
            returnMLflowError(resp, 400, "RESOURCE_ALREADY_EXISTS", "Error renaming experiment " + params.new_name + ". An active experiment has the same name.");
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-update", e).with("projectKey", projectKey)
                .with("experimentId", params.experiment_id)
                .with("newName", params.new_name)
                .emit();
            throw e;
        }
    }


    /**
     * Body shared by the run delete and restore handlers. Only the run id is carried.
     */
    public static class DSSRunOperation {
        String run_id;
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/delete", "/preview/mlflow/runs/delete"}, method = RequestMethod.POST)
    public String deleteRun(HttpServletRequest req, @RequestBody DSSRunOperation params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // Deletion sets the run lifecycle to the string "deleted", and restoreRun sets it back
            // to "active". Both answer with an UpdateRun response holding the run's updated info.
            Service.Run run = experimentTrackingService.setRunLifecycle(projectKey, params.run_id, "deleted").toMLflowRun();

            auditTrailService.generic("mlflow-run-delete").with("projectKey", projectKey)
                .with("runId", params.run_id)
                .emit();

            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(run.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-delete", e).with("projectKey", projectKey)
                .with("runId", params.run_id)
                .emit();
            throw e;
        }
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/restore", "/preview/mlflow/runs/restore"}, method = RequestMethod.POST)
    public String restoreRun(HttpServletRequest req, @RequestBody DSSRunOperation params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            Service.Run run = experimentTrackingService.setRunLifecycle(projectKey, params.run_id, "active").toMLflowRun();

            auditTrailService.generic("mlflow-run-restore").with("projectKey", projectKey)
                .with("runId", params.run_id)
                .emit();

            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(run.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-restore", e).with("projectKey", projectKey)
                .with("runId", params.run_id)
                .emit();
            throw e;
        }
    }

    /**
     * Takes a DSSKeyValue body and passes both run_uuid and run_id to the service, so a client may
     * identify the run by either field.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/set-tag", "/preview/mlflow/runs/set-tag"}, method = RequestMethod.POST)
    public String setTag(HttpServletRequest req, @RequestBody DSSKeyValue params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            experimentTrackingService.setRunTag(projectKey, params.run_uuid, params.run_id, params.key, params.value);
            auditTrailService.generic("mlflow-set_tag").with("projectKey", projectKey)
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
     * Uses the same DSSKeyValue body but reads experiment_id instead of the run fields. It is
     * audited under the same "mlflow-set_tag" event type as run tags, with an experimentId
     * attribute.
     */
    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/experiments/set-experiment-tag", "/preview/mlflow/experiments/set-experiment-tag"}, method = RequestMethod.POST)
    public String setExperimentTag(HttpServletRequest req, @RequestBody DSSKeyValue params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()){
              checkWrite(req, projectKey);
            }
            experimentTrackingService.setExperimentTag(projectKey, params.experiment_id, params.key, params.value);
            auditTrailService.generic("mlflow-set_tag").with("projectKey", projectKey)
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

    @AuditedCall(value = {"msgType", "mlflow-delete-experiment-tag", "projectKey", "${projectKey}", "experimentId", "${params.experiment_id}", "key", "${params.key}"})
    @ResponseBody
    @RequestMapping(value={"/experiments/delete-experiment-tag"}, method = RequestMethod.POST)
    public void deleteExperimentTag(HttpServletRequest req, @RequestBody DSSKeyValue params) throws DKUSecurityException, SQLException{
        String projectKey = getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            checkWrite(req, projectKey);
        }
        experimentTrackingService.deleteExperimentTag(projectKey, params.experiment_id, params.key);
    }

    /**
     * Body for deleting a run tag: the run id and the tag key.
     */
    public static class DSSKeyParam {
        String run_id;
        String key;
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/delete-tag", "/preview/mlflow/runs/delete-tag"}, method = RequestMethod.POST)
    public String deleteTag(HttpServletRequest req, @RequestBody DSSKeyParam params) throws DKUSecurityException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            experimentTrackingService.deleteRunTag(projectKey, params.run_id, params.key);
            auditTrailService.generic("mlflow-delete_tag").with("projectKey", projectKey)
                .with("runId", params.run_id)
                .with("key", params.key)
                .emit();

            return JsonFormat.printer().print(Service.DeleteTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-delete_tag", e).with("projectKey", projectKey)
                .with("runId", params.run_id)
                .with("key", params.key)
                .emit();
            throw e;
        }
    }

    /**
     * One body shape shared by tag, parameter and experiment-tag requests, and by the tag and
     * param lists of other bodies. Each handler reads only the fields it needs.
     */
    public static class DSSKeyValue {
        String experiment_id;
        String run_uuid;
        String run_id;
        String key;
        String value;
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/log-parameter", "/preview/mlflow/runs/log-parameter"}, method = RequestMethod.POST)
    public String logParameter(HttpServletRequest req, @RequestBody DSSKeyValue params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // Logs a run parameter and passes both run identifiers, like setTag. The success audit
            // records both the run UUID and the run id.
            experimentTrackingService.insertParameter(projectKey, params.run_uuid, params.run_id, params.key, params.value);
            auditTrailService.generic("mlflow-log_param").with("projectKey", projectKey)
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

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/log-metric", "/preview/mlflow/runs/log-metric"}, method = RequestMethod.POST)
    public String logMetric(HttpServletRequest req, @RequestBody DSSMLflowMetric metric) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // The metric is always inserted or updated on the run. Only when model_id is non-empty
            // is it also recorded for that model. For example, model_id "" or null skips the
            // second call.
            experimentTrackingService.insertUpdateMetric(projectKey, metric);
            if (StringUtils.isNotEmpty(metric.model_id)) {
                experimentTrackingService.insertMissingModelMetric(projectKey, metric);
            }

            auditTrailService.generic("mlflow-log_metric").with("projectKey", projectKey)
                .with("runUUID", metric.run_uuid)
                .with("runId", metric.run_id)
                .with("key", metric.key)
                .with("value", metric.value)
                .with("step", metric.step)
                .with("timestamp", metric.timestamp)
                .emit();

            return JsonFormat.printer().print(Service.LogMetric.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_metric", e).with("projectKey", projectKey)
                .with("runUUID", metric.run_uuid)
                .with("runId", metric.run_id)
                .with("key", metric.key)
                .with("value", metric.value)
                .with("step", metric.step)
                .with("timestamp", metric.timestamp)
                .emit();
            throw e;
        }
    }

    /**
     * A key-value pair with an added timestamp field.
     */
    public static class SimpleKeyValueTimestamp extends SimpleKeyValue {
        long timestamp;
    }

    /**
     * Batch body. The three lists start empty, but explicit nulls in the JSON are still possible
     * and are handled with emptyIfNull.
     */
    public static class DSSLogBatch {
        String run_id;
        List<DSSMLflowMetric> metrics = new ArrayList<>();
        List<DSSKeyValue> params = new ArrayList<>();
        List<DSSKeyValue> tags = new ArrayList<>();

        DSSLogBatch() {}
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/log-batch", "/preview/mlflow/runs/log-batch"}, method = RequestMethod.POST)
    public String logBatch(HttpServletRequest req, @RequestBody DSSLogBatch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // Params and tags are filtered the same way as run tags: null entries and entries
            // without a key are dropped. Nothing is appended afterwards, so the unmodifiable lists
            // from toList are enough.
            List<RunParam> runParams = CollectionUtils.emptyIfNull(params.params).stream().filter(Objects::nonNull)
                .filter(kv -> kv.key != null).map(kv -> new RunParam(kv.key, kv.value)).toList();

            List<RunTag> runTags = CollectionUtils.emptyIfNull(params.tags).stream().filter(Objects::nonNull)
                .filter(kv -> kv.key != null).map(kv -> new RunTag(kv.key, kv.value)).toList();

            // Metrics are passed as received, without the null filtering applied to params and
            // tags. Only the run id is audited, not the batch contents.
            experimentTrackingService.logBatch(projectKey, params.run_id, params.metrics, runParams, runTags);

            auditTrailService.generic("mlflow-log_batch").with("projectKey", projectKey)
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
     * Run search body. run_view_type defaults in the handler, and max_results is a primitive long
     * that arrives as 0 when omitted.
     */
    public static class DSSRunSearch {
        List<String> experiment_ids;
        Service.ViewType run_view_type;
        String filter;
        long max_results;
        List<String> order_by;

        DSSRunSearch() {}
    }

    @AuditInline
    @RequestMapping(value={"/runs/search", "/preview/mlflow/runs/search"}, method = RequestMethod.POST)
    public void searchRuns(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSRunSearch params) throws Exception{
        String projectKey = getProjectKeyFromHeaders(req);
        // A missing view type means ACTIVE_ONLY, which matches the experiment search default.
        Service.ViewType viewType = params.run_view_type != null ? params.run_view_type : Service.ViewType.ACTIVE_ONLY;
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            // Searches the listed experiments within the header project, with false as the final
            // argument, and maps the results to MLflow runs.
            List<Service.Run> runs = Run.toMLflowRuns(experimentTrackingService.searchRuns_NT(projectKey, params.experiment_ids, ViewType.fromMLflowViewType(viewType), params.filter, params.max_results, params.order_by, false));
            auditTrailService.generic("mlflow-runs-search").with("projectKey", projectKey)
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
            returnMLflowError(resp, 400, "BAD_REQUEST", "Error parsing search runs filter: " + e.getMessage());
        } catch (Exception e) {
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
     * Only artifact_path is read from the client's model description.
     */
    public static class DSSModelJson {
        String artifact_path;
    }

    /**
     * model_json carries JSON text inside the JSON body, so it is parsed a second time into
     * DSSModelJson.
     */
    public static class DSSLogRun {
        String run_id;
        String run_uuid;
        String model_json;
    }

    @ResponseBody
    @AuditInline
    @RequestMapping(value={"/runs/log-model", "/preview/mlflow/runs/log-model"}, method = RequestMethod.POST)
    public String logModel(HttpServletRequest req, @RequestBody DSSLogRun params) throws Exception {
        // Parsed before the try and before the permission check. A malformed model_json fails here
        // without any audit entry.
        DSSModelJson model_json = JSON.parse(params.model_json, DSSModelJson.class);
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkWrite(req, projectKey);
            }
            // Recorded as a LegacyModel built from the artifact path and both run identifiers.
            experimentTrackingService.logModel(projectKey, new LegacyModel(model_json.artifact_path, params.run_id, params.run_uuid));
            auditTrailService.generic("mlflow-log_model").with("projectKey", projectKey)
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

    @AuditInline
    @ResponseBody
    @RequestMapping(value="/extension/models/{runId}", method = RequestMethod.GET)
    public List<Model> listModels(HttpServletRequest req, @PathVariable String runId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            List<Model> ret = experimentTrackingService.listRunModels(projectKey, runId);
            auditTrailService.generic("mlflow-list_models").with("projectKey", projectKey).with("runId", runId).emit();
            return ret;
        } catch (Exception e) {
            auditTrailService.failure("mlflow-list_models", e).with("projectKey", projectKey).with("runId", runId).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value="/extension/garbage-collect", method = RequestMethod.POST)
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

    @AuditedCall(value = {"msgType", "mlflow-clean-db", "projectKey", "${projectKey}"})
    @RequestMapping(value="/extension/clean-db/{projectKey}", method = RequestMethod.DELETE)
    public void cleanExperimentsDB(HttpServletRequest req, @PathVariable String projectKey) throws DKUSecurityException, SQLException {
        try (Transaction t = transactionService.beginRead()) {
          checkAdmin(req, projectKey);
        }
        experimentTrackingService.cleanProject(projectKey);
    }

    /**
     * Body for the experiments dataset. Its keys are camelCase, unlike the snake_case MLflow
     * bodies. When omitted, viewType defaults to ACTIVE_ONLY and format to LONG.
     */
    public static class DSSCreateETDataset {
        String datasetName;
        List<String> experimentIds;
        Service.ViewType viewType = Service.ViewType.ACTIVE_ONLY;
        String filter;
        List<String> orderBy;
        ExperimentsDBDatasetParams.Format format = ExperimentsDBDatasetParams.Format.LONG;
    }

    @AuditedCall(value = {"msgType", "create-project-experiments-dataset"})
    @RequestMapping(value="/extension/create-project-experiments-dataset", method = RequestMethod.POST)
    public void createProjectExperimentsDataset(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSCreateETDataset queryParams) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        // The only handler that opens a write transaction. It is committed once the dataset has
        // been created, and the dataset is written to the response only after the commit.
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = checkWrite(req, projectKey);

            // Gets the handler metadata registered under the "ExperimentsDB" dataset type, which
            // fills the managed dataset's default params.
            DatasetHandler.DatasetMeta<?,?> datasetMeta = DatasetHandlerFactory.getMeta("ExperimentsDB");

            Dataset dataset = new Dataset();
            // The full name joins the project and dataset names with a dot. Project "PROJ" and
            // datasetName "runs" give "PROJ.runs".
            dataset.setFullName(projectKey + "." + queryParams.datasetName);
            datasetMeta.fillManagedDatasetParams(dataset, null, null);

            // Scope is always PROJECT. Experiment ids, view type, filter, order and format come
            // from the request.
            ExperimentsDBDatasetParams params = dataset.getParamsAs(ExperimentsDBDatasetParams.class);
            params.scope = ExperimentsDBDatasetParams.RetrievalScope.PROJECT;
            params.experimentIds = queryParams.experimentIds;
            params.viewType = ViewType.fromMLflowViewType(queryParams.viewType);
            params.filter = queryParams.filter;
            params.orderBy = queryParams.orderBy;
            params.format = queryParams.format;

            // The schema depends on scope and format, so a LONG dataset and one in another format
            // get different columns.
            dataset.setSchema(ExperimentsDBDatasetHandler.getSchema(params.scope, params.format));

            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
            // The dataset is created in serialized form with a default creation context, under the
            // caller's AuthCtx, inside the open write transaction.
            var created = datasetSaveService.create(
                projectKey,
                dataset.serialize(),
                dsCtx,
                authCtx
            );
            t.commit("Added dataset to view experiments of project " + projectKey + " in format " + params.format);
            writeJSON(resp, created);
        }
    }

    /**
     * Inference details that setRunDeploymentInfo stores as run tags.
     */
    static public class DDSRunDeploymentInfo {
        String run_id;
        String classes;
        String prediction_type;
        String code_env_name;
        String target;

        DDSRunDeploymentInfo() {}
    }

    @AuditedCall(value = {"msgType", "set_run_inference_info", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value="/extension/set-run-inference-info", method = RequestMethod.POST)
    public void setRunDeploymentInfo(HttpServletRequest req, @RequestBody DDSRunDeploymentInfo info) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try(Transaction t = transactionService.beginRead()){
            checkWrite(req, projectKey);
        }

        // run_id is passed as both the run UUID and the run id. The prediction-type tag is written
        // on every call, even when prediction_type is empty or null.
        experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.predictionType", info.prediction_type);
        // The class, code environment and target tags are written only when non-empty. An empty
        // value leaves any existing tag as it is.
        if(StringUtils.isNotEmpty(info.classes)){
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.targetClasses", info.classes);
        }
        if(StringUtils.isNotEmpty(info.code_env_name)){
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.codeEnv", info.code_env_name);
        }
        if(StringUtils.isNotEmpty(info.target)){
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.target", info.target);
        }
    }

    @AuditedCall(value = {"msgType", "deploy-run", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @ResponseBody
    @RequestMapping(value="/extension/deploy-run", method = RequestMethod.POST)
    public FutureResponse<MLflowModelDeployResult> deployRun(HttpServletRequest req, @RequestParam String projectKey,
                                                             @RequestParam String smId, @RequestParam String runId,
                                                             @RequestParam String versionId, @RequestParam MLFlowModelVersionInfo modelVersionInfo,
                                                             @RequestParam(defaultValue = "") String modelSubfolder,
                                                             @RequestParam(defaultValue = "") String modelName,
                                                             @RequestParam(required = false) SamplingParam samplingParam,
                                                             @RequestParam(defaultValue = "true") boolean activate,
                                                             @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
                                                             @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
                                                             @RequestParam(defaultValue = "false") boolean skipExpensiveReports,
                                                             @RequestParam(defaultValue = "true") boolean useInferenceInfo) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()){
            authCtx = checkWrite(req, projectKey);
        }
        // modelSubfolder is only a fallback. With modelSubfolder "m1" and modelName left at "",
        // modelName becomes "m1". When both are set, modelName wins and a deprecation warning is
        // still logged.
        if(StringUtils.isNotBlank(modelSubfolder)) {
            logger.warnV("Using deprecated parameter 'modelSubfolder'. Please use 'modelName' instead.");
        }
        if(StringUtil.isBlank(modelName)){
            modelName = modelSubfolder;
        }
        // Resolves the run's folder, path and origin, which are passed to the deployment below.
        // useInferenceInfo is forwarded to this lookup.
        final ExperimentTrackingService.@NotNull RunDeploymentInfo runDeploymentInfo = experimentTrackingService.getRunDeploymentInfo(projectKey, runId, modelVersionInfo, modelName, useInferenceInfo);
        // The code-environment USE check runs in its own read transaction, after the run has been
        // resolved and before validation.
        try(Transaction t = transactionService.beginRead()){
            permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON, modelVersionInfo.pythonCodeEnvName, Privileges.CodeEnvLevelPrivilegeType.USE);
        }
        // Validation can throw before anything is deployed. It also fills the evaluation fields of
        // modelVersionInfo, which the deployment then receives.
        validateAndPrepareMLflowDeploymentRequest(modelVersionInfo, samplingParam);

        FutureResponse<MLflowModelDeployResult> response = savedModelsService.deployMLflowModelInFuture(authCtx, projectKey, smId, runDeploymentInfo.folderId(), runDeploymentInfo.path(), versionId, modelVersionInfo, runDeploymentInfo.origin(), samplingParam, activate, binaryClassificationThreshold, useOptimalThreshold, skipExpensiveReports);
        return futureService.waitForFinalResponse(response);
    }

    /**
     * Raises through checkArgument on the first missing input. When a features dataset is given,
     * it also points the evaluation at that dataset with the given sampling.
     */
    private void validateAndPrepareMLflowDeploymentRequest(MLFlowModelVersionInfo modelVersionInfo, SamplingParam samplingParam) {
        // Class labels are required only when a features dataset is named and the task is
        // multiclass or binary classification. This test uses isNotEmpty, so a whitespace-only
        // dataset name still triggers it, while the later isNotBlank test skips the target check.
        if( StringUtils.isNotEmpty(modelVersionInfo.gatherFeaturesFromDataset) &&
                (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS ||
                        modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION)) {
            checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Class labels must be specified for a prediction model");
        }

        // The code environment name must be non-null at this point. This runs after deployRun has
        // already checked privileges on that name.
        checkArgument(modelVersionInfo.pythonCodeEnvName != null, PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "A python code environment name must be set either in modelVersionInfo or via set_inference_info");

        if(StringUtils.isNotBlank(modelVersionInfo.gatherFeaturesFromDataset)){
            // The features dataset is also used to evaluate the model
            checkArgument(StringUtils.isNotBlank(modelVersionInfo.targetColumnName), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                                "A target column name must be set either in modelVersionInfo or via set_inference_info to evaluate the model");

            // The evaluation takes the features dataset and the caller's sampling. A null
            // samplingParam is copied as null.
            modelVersionInfo.evaluationDatasetSmartName = modelVersionInfo.gatherFeaturesFromDataset;
            modelVersionInfo.evaluationSamplingParam = samplingParam;
        }
    }

    @AuditedCall(value = {"msgType", "log_inputs", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value={"/runs/log-inputs", "/preview/mlflow/runs/log-inputs"}, method = RequestMethod.POST)
    public String logInputs(HttpServletRequest req, @RequestBody PublicAPIMLflowRepositoryController.DSSRegisteredModelCreation info) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try(Transaction t = transactionService.beginRead()){
            checkRead(req, projectKey);
        }

        // No-op: inputs are not recorded
        logger.warnV("Calling noop registry method %s", req.getServletPath());
        // Answers with a literal empty JSON object instead of a protobuf response. Only the read
        // check runs.
        return "{}";
    }

    @AuditedCall(value = {"msgType", "import-analysis-models-into-experiment-tracking", "projectKey", "${projectKey}", "experimentId", "${experimentId}"})
    @RequestMapping(value="/import-analysis-models-into-experiment-tracking", method = RequestMethod.POST)
    public void createRunsForLabModels(HttpServletRequest req, @RequestParam String projectKey, @RequestParam List<String> fullModelIds, @RequestParam String experimentId) throws Exception {
        logger.debug("Comparing with experiment tracking model_ids : " + fullModelIds);

        AuthCtx user;
        try(Transaction t = transactionService.beginRead()){
            user = checkWrite(req, projectKey);
        }

        // Each id is parsed with FullModelId.parse before the service call, so a failed parse
        // aborts the request before any run is created.
        List<FullModelId> parsedFullModelIds = fullModelIds.stream().map(FullModelId::parse).collect(Collectors.toList());
        experimentTrackingService.createRunsFromAnalyses(user, projectKey, parsedFullModelIds, experimentId);
    }

    /**
     * Body for creating a logged model. The tag and param lists are filtered in the handler like
     * run tags.
     */
    public static class DSSLoggedModel {
        String experiment_id;
        String name;
        String model_type;
        String source_run_id;
        List<DSSKeyValue> tags = new ArrayList<>();
        List<DSSKeyValue> params = new ArrayList<>();

        DSSLoggedModel() {}
    }

    @AuditedCall(value = {"msgType", "logged-models-create", "projectKey", "${projectKey}", "name", "${params.name}", "source_run_id", "${params.source_run_id}", "experiment_id", "${params.experiment_id}", "model_type", "${params.model_type}"})
    @RequestMapping(value="/logged-models", method = RequestMethod.POST)
    public void createLoggedModel(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSLoggedModel params) throws IOException {
        try {
            // The project key is read inside the try, so header errors also reach handleException
            // and become an MLflow error body.
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            List<ModelParam> modelParams = CollectionUtils.emptyIfNull(params.params).stream().filter(Objects::nonNull)
                .filter(kv -> kv.key != null).map(kv -> new ModelParam(kv.key, kv.value)).toList();

            List<ModelTag> modelTags = CollectionUtils.emptyIfNull(params.tags).stream().filter(Objects::nonNull)
                .filter(kv -> kv.key != null).map(kv -> new ModelTag(kv.key, kv.value)).toList();

            // The service returns the stored model, and that result, not the request, is what the
            // response describes.
            LoggedModel m = experimentTrackingService.logLoggedModel(
                projectKey, new LoggedModel(params.name, params.source_run_id, params.experiment_id,
                params.model_type, modelTags, modelParams));
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.CreateLoggedModel.Response.newBuilder().setModel(m.toMLflowLoggedModel()).build()));
        } catch (Exception e) {
            // All failures, including permission errors, are written as MLflow errors instead of
            // being rethrown.
            handleException(resp, e);
        }
    }

    /**
     * Body holding only a parameter list for an existing logged model.
     */
    public static class DSSParams {
        List<DSSKeyValue> params = new ArrayList<>();

        DSSParams() {}
    }

    @AuditedCall(value = {"msgType", "logged-models-params", "projectKey", "${projectKey}", "model_id", "${modelId}"})
    @RequestMapping(value="/logged-models/{model_id}/params", method = RequestMethod.POST)
    public void logLoggedModelParams(HttpServletRequest req, HttpServletResponse resp, @PathVariable("model_id") String modelId, @RequestBody DSSParams params) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            List<ModelParam> modelParams = CollectionUtils.emptyIfNull(params.params).stream().filter(Objects::nonNull)
                .filter(kv -> kv.key != null).map(kv -> new ModelParam(kv.key, kv.value)).toList();
            
            // Params with a null key or null entry are dropped before logging. The response is the
            // default empty instance.
            experimentTrackingService.logModelParams(projectKey, modelId, modelParams);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.LogLoggedModelParamsRequest.Response.getDefaultInstance()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    @AuditedCall(value = {"msgType", "logged-models-get", "projectKey", "${projectKey}", "model_id", "${modelId}"})
    @RequestMapping(value="/logged-models/{model_id}", method = RequestMethod.GET)
    public void getLoggedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable("model_id") String modelId) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
              checkRead(req, projectKey);
            }
            // The third argument is passed as true. The model returned by the service is converted
            // to its MLflow form.
            LoggedModel m = experimentTrackingService.getLoggedModel(projectKey, modelId, true);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.GetLoggedModel.Response.newBuilder().setModel(m.toMLflowLoggedModel()).build()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    @AuditedCall(value = {"msgType", "logged-models-delete", "projectKey", "${projectKey}", "model_id", "${modelId}"})
    @RequestMapping(value="/logged-models/{model_id}", method = RequestMethod.DELETE)
    public void deleteLoggedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable("model_id") String modelId) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // Needs write access. The response is an empty DeleteLoggedModel message, and a
            // missing model reaches handleException like any other failure.
            experimentTrackingService.deleteLoggedModel(
                projectKey, modelId);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.DeleteLoggedModel.Response.getDefaultInstance()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    /**
     * Search body for logged models. datasets and page_token are accepted but only cause warnings.
     * max_results is a primitive long, so it is 0 when omitted.
     */
    public static class DSSSearchLoggedModel {
        List<String> experiment_ids;
        String filter;
        List<Object> datasets;
        long max_results;
        List<DSSOrderBy> order_by;
        String page_token;

        /**
         * One ordering entry. ascending is a Boolean object, so it may be null, and it is passed
         * to the translator as is.
         */
        public static class DSSOrderBy {
            String field_name;
            Boolean ascending;
            String dataset_name;
        }

        DSSSearchLoggedModel() {}
    }

    @AuditedCall(value = {"msgType", "logged-models-search", "projectKey", "${projectKey}", "experiment_ids",
        "${params.experiment_ids}", "filter", "${params.filter}", "max_results", "${params.max_results}", 
        "order_by", "${params.order_by}"})
    @RequestMapping(value="/logged-models/search", method = RequestMethod.POST)
    public void searchLoggedModels(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSSearchLoggedModel params) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            // Each order_by entry becomes a translator OrderBy carrying field, direction and
            // dataset name. A null list yields an empty ordering.
            List<MLflowSearchLoggedModelsTranslator.OrderBy> translatedOrderBy = CollectionUtils.emptyIfNull(params.order_by).stream()
                .map(ob -> new MLflowSearchLoggedModelsTranslator.OrderBy(ob.field_name, ob.ascending, ob.dataset_name))
                .toList();
            if (CollectionUtils.isNotEmpty(params.datasets)) {
                logger.warn("The datasets criterion is ignored.");
            }
            if (StringUtils.isNotBlank(params.page_token)) {
                logger.warn("The page token criterion is ignored.");
            }
            // Entries that name a dataset only trigger a warning. They stay in translatedOrderBy
            // and are still passed to the search.
            List<MLflowSearchLoggedModelsTranslator.OrderBy> orderByWithDataset = translatedOrderBy.stream().filter(ob -> StringUtils.isNotBlank(ob.datasetName())).toList();
            if (CollectionUtils.isNotEmpty(orderByWithDataset)) {
                logger.warn("The datasets criterion in order_by is ignored.");
            }
            // The view type is always ALL here, so the request cannot narrow the search by
            // lifecycle.
            List<LoggedModel> models = experimentTrackingService.searchLoggedModels_NT(projectKey, params.experiment_ids, params.filter,
                params.max_results, translatedOrderBy, ViewType.ALL);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.SearchLoggedModels.Response.newBuilder()
                    .addAllModels(LoggedModel.toMLflowLoggedModels(models))
                    .build()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    /**
     * Body carrying the target status string for finalization.
     */
    public static class DSSLoggedModelStatus {
        String status;

        DSSLoggedModelStatus() {}
    }

    @AuditedCall(value = {"msgType", "logged-models-update", "projectKey", "${projectKey}", "model_id", "${modelId}"})
    @RequestMapping(value="/logged-models/{model_id}", method = RequestMethod.PATCH)
    public void finalizeLoggedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable("model_id") String modelId, @RequestBody DSSLoggedModelStatus params) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // The status string is passed through without checks here, and the finalized model
            // goes into the response.
            LoggedModel model = experimentTrackingService.finalizeLoggedModel(projectKey, modelId, params.status);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.FinalizeLoggedModel.Response.newBuilder().setModel(model.toMLflowLoggedModel()).build()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    /**
     * Body holding the tags to set on a logged model.
     */
    public static class DSSLoggedModelTags {
        List<DSSKeyValue> tags = new ArrayList<>();

        DSSLoggedModelTags() {}
    }

    @AuditedCall(value = {"msgType", "logged-models-tag", "projectKey", "${projectKey}", "model_id", "${modelId}"})
    @RequestMapping(value="/logged-models/{model_id}/tags", method = RequestMethod.PATCH)
    public void setLoggedModelTags(HttpServletRequest req, HttpServletResponse resp, @PathVariable("model_id") String modelId, @RequestBody DSSLoggedModelTags params) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            List<ModelTag> modelTags = CollectionUtils.emptyIfNull(params.tags).stream().filter(Objects::nonNull)
                .filter(kv -> kv.key != null).map(kv -> new ModelTag(kv.key, kv.value)).toList();
            
            // Entries with a null key or null entry are dropped. The remaining tags are logged in
            // one call.
            experimentTrackingService.logModelTags(projectKey, modelId, modelTags);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.SetLoggedModelTags.Response.getDefaultInstance()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    @AuditedCall(value = {"msgType", "logged-models-delete-tag", "projectKey", "${projectKey}", "model_id", "${modelId}", "tagKey", "${tagKey}"})
    @RequestMapping(value="/logged-models/{model_id}/tags/{tag_key}", method = RequestMethod.DELETE)
    public void deleteLoggedModelTag(HttpServletRequest req, HttpServletResponse resp, @PathVariable("model_id") String modelId, @PathVariable("tag_key") String tagKey) throws IOException {
        try {
            String projectKey = getProjectKeyFromHeaders(req);
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // Both the model id and the tag key come from the path. The response is an empty
            // DeleteLoggedModelTag message.
            experimentTrackingService.deleteModelTag(projectKey, modelId, tagKey);
            resp.setStatus(200);
            resp.getWriter().print(
                JsonFormat.printer().print(Service.DeleteLoggedModelTag.Response.getDefaultInstance()));
        } catch (Exception e) {
            handleException(resp, e);
        }
    }

    @AuditedCall(value = {"msgType", "log_outputs", "projectKey", "${projectKey}"})
    @RequestMapping(value="/runs/outputs", method = RequestMethod.POST)
    public void logOutputs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      try {
          String projectKey = getProjectKeyFromHeaders(req);
          try (Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
          }
          // No-op: outputs are not recorded
          logger.warnV("Calling noop registry method %s", req.getServletPath());
          resp.setStatus(200);
          resp.getWriter().print(
              JsonFormat.printer().print(Service.LogOutputs.Response.getDefaultInstance()));
      } catch (Exception e) {
          handleException(resp, e);
      }
    }

    @AuditedCall(value = {"msgType", "logged-models-artifacts-directories", "projectKey", "${projectKey}"})
    @RequestMapping(value="/logged-models/{model_id}/artifacts/directories", method = RequestMethod.GET)
    public void listLoggedModelArtifacts(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      try {
          String projectKey = getProjectKeyFromHeaders(req);
          try (Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
          }
          // Artifacts for logged models are not supported
          logger.warnV("Calling noop registry method %s", req.getServletPath());
          resp.setStatus(200);
          resp.getWriter().print(
              JsonFormat.printer().print(Service.ListLoggedModelArtifacts.Response.getDefaultInstance()));
      } catch (Exception e) {
          handleException(resp, e);
      }
    }

    /**
     * Maps exceptions to MLflow errors in a fixed order: security 403, illegal argument or filter
     * parsing 400, not found 404, SQL 500, anything else 500. A database error hides its message
     * from the client, and any other internal error includes it.
     */
    private void handleException(HttpServletResponse resp, Exception e) throws IOException {
        if (e instanceof DKUSecurityException) {
            logger.warn("MLflow request denied due to missing permission", e);
            returnMLflowError(resp, 403, "PERMISSION_DENIED", "Permission denied: " + e.getMessage());
        } else if (e instanceof IllegalArgumentException || e instanceof MLflowFilterParsingException) {
            logger.warn("MLflow request rejected as bad request", e);
            returnMLflowError(resp, 400, "BAD_REQUEST", "Bad request: " + e.getMessage());
        } else if (e instanceof NotFoundException) {
            logger.warn("MLflow resource not found", e);
            returnMLflowError(resp, 404, "NOT_FOUND", "Not Found: " + e.getMessage());
        } else if (e instanceof SQLException) {
            logger.error("MLflow request failed due to database error", e);
            returnMLflowError(resp, 500, "INTERNAL_ERROR", "Database error occurred.");
        } else {
            logger.error("MLflow request failed due to unexpected internal error", e);
            returnMLflowError(resp, 500, "INTERNAL_ERROR", "Internal error: " + e.getMessage());
        }
    }


}
