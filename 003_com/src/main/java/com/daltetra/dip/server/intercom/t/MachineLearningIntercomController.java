/*
 * Internal ML endpoints that mostly authenticate the caller with a mandatory ticket held in
 * try-with-resources for the length of the work. One group transforms request payloads without a
 * ticket: it rebuilds pre-train parameters from post-train ones and generates script steps from
 * filters or assertions. Another group answers from server state: custom Python algorithm
 * descriptors, allowed container configurations, worker requests and releases on a pool, and
 * integer limits read from application parameters with the class constants as defaults. The rest
 * parse a full model id string with FullModelId.parse and return its folders, partition ids or
 * type details, or grant filesystem read ACLs on its folder after a project read-access check.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerInfos;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dataflow.pipeline.OverridesHelper;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MachineLearningIntercomController extends DIPInternalControllerBase {
    /**
     * Used only by getAlgoParams to look up a loaded custom Python algorithm by plugin id and
     * algorithm id.
     */
    @Autowired CustomPythonPredictionAlgoService pythonPredictionModelService;
    @Autowired
    private TicketAuthService authService;
    @Autowired
    private WorkerService workerService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private FutureService futureService;

    /**
     * Default passed to getIntParam for the maximum number of time series in forecast charts.
     */
    public static final int DEFAULT_MAX_NB_TIMESERIES_IN_FORECAST_CHARTS = 1000;
    /**
     * Default passed to getIntParam for the maximum number of columns to explain.
     */
    public static final int DEFAULT_MAX_COLUMNS_TO_EXPLAIN = 50;
    /**
     * Default passed to getIntParam for the maximum number of rows in feature importance.
     */
    public static final int DEFAULT_MAX_NB_ROWS_IN_FEATURE_IMPORTANCE = 1000;

    /**
     * Both payloads are JSON strings parsed into their parameter classes; no ticket is read. The
     * algorithm meta always comes from the pre-train object, and that meta rebuilds the pre-train
     * parameters from the post-train ones.
     */
    @AuditNotNeeded
    @RequestMapping("/api/tintercom/ml/prediction/regridify-to-pretrain")
    public void setActive(HttpServletRequest req,
                             HttpServletResponse resp,
                             @RequestParam String preTrain,
                             @RequestParam String postTrain) throws Exception {
        PreTrainPredictionModelingParams preTrainObj = JSON.parse(preTrain, PreTrainPredictionModelingParams.class);
        PostTrainPredictionModelingParams postTrainObj = JSON.parse(postTrain, PostTrainPredictionModelingParams.class);
        PredictionAlgorithmMeta meta = preTrainObj.algorithm.meta;

        PreTrainPredictionModelingParams ptpmp = meta.regridifyToPreTrain(postTrainObj, preTrainObj);
        writeJSON(resp, ptpmp);
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/ml/plugins/get-algo-params")
    public void getAlgoParams(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     @RequestParam String pluginId,
                                     @RequestParam String algoId) throws Exception {
        // Only obtaining the ticket matters here: the usage is closed at once and its auth context
        // is not passed to the lookup.
        authService.getAndUseMandTicket(req).close();

        LoadedCustomPythonPredictionAlgoDesc modelDesc = pythonPredictionModelService.get(pluginId, algoId);

        // Only the descriptor's desc part is written to the response, not the whole loaded object.
        writeJSON(resp, modelDesc.desc);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/ml/available-container-configurations", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public List<String> getAvailableContainerConfigurations(HttpServletRequest req,
                                                     @RequestParam String type) throws Exception {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            // Enum.valueOf needs an exact, case-sensitive constant name and throws
            // IllegalArgumentException for any other type string, so unknown types fail before any
            // lookup.
            ContainerExecRuntimeConfig.Container containerType = ContainerExecRuntimeConfig.Container.valueOf(type);
            // Exactly one container type is queried, and always for the USER_CODE workload type.
            return ContainerExecUtils.getAllowedContainerExecRuntimeConfigNames(
                    tu.getAuthCtx(), Collections.singletonList(containerType), WorkloadType.USER_CODE);
        }
    }

    @AuditedCall({"msgType", "mlhp-remote-worker-request", "workerPoolId", "${workerPoolId}"})
    @RequestMapping(value = "/api/tintercom/ml/distributed/request-worker", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public WorkerInfos requestWorker(HttpServletRequest req,
                                     @RequestParam String workerPoolId,
                                     @RequestParam String workerId) throws Exception {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            // The pool is resolved with the caller's auth context on each call; releaseWorker uses
            // the same pool id and worker id pair to hand the worker back.
            return workerService.getWorkerPool(tu.getAuthCtx(), workerPoolId).requestWorker(workerId);
        }
    }

    @AuditedCall({"msgType", "mlhp-remote-worker-release", "workerPoolId", "${workerPoolId}"})
    @RequestMapping(value = "/api/tintercom/ml/distributed/release-worker", method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public void releaseWorker(HttpServletRequest req,
                                     @RequestParam String workerPoolId,
                                     @RequestParam String workerId) throws Exception {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            // Nothing is written to the body; the request completes once the release call returns
            // without throwing.
            workerService.getWorkerPool(tu.getAuthCtx(), workerPoolId).releaseWorker(workerId);
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/ml/generate-steps-from-filters")
    public void generateStepsFromFilters(HttpServletResponse resp,
                                                  @RequestParam OverridesHelper.Request request) throws Exception {
        // A pure transformation of the request object: no ticket is read and no server state is
        // consulted.
        OverridesHelper.Response scriptData = OverridesHelper.generateScriptData(request);
        writeJSON(resp, scriptData);
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/ml/generate-steps-from-assertions")
    public void generateStepsFromAssertions(HttpServletResponse resp,
                                            @RequestParam List<MLAssertionsParams.MLAssertion> assertions) throws Exception {
        // Also needs no ticket; the generated script data is written directly as JSON.
        writeJSON(resp, MLAssertionsParams.generateScriptData(assertions));
    }

    @AuditedCall({"msgType", "ml-prediction-model-get-max-nb-timeseries-in-forecast-charts"})
    @RequestMapping("/api/tintercom/ml/prediction/get-max-nb-timeseries-in-forecast-charts")
    @ResponseBody
    public int getMaxNbTimeseriesInForecastCharts(HttpServletRequest req, HttpServletResponse resp) throws Exception  {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            // The ticket usage is held only around the parameter read; the result is written as a
            // plain integer body.
            return ApplicationConfigurator.getParams().getIntParam("dku.ml.timeseries.maxNbTimeseriesInForecastCharts", DEFAULT_MAX_NB_TIMESERIES_IN_FORECAST_CHARTS);
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/ml/prediction/get-max-columns-to-explain")
    @ResponseBody
    public int getMaxColumnsToExplain(HttpServletRequest req, HttpServletResponse resp) throws Exception  {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            return ApplicationConfigurator.getParams().getIntParam("dku.ml.ufi.maxColumnsToExplain", DEFAULT_MAX_COLUMNS_TO_EXPLAIN);
        }
    }

    @AuditedCall({"msgType", "ml-prediction-grant-fs-read-acls",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}",
            "mlTaskId", "${mlTaskId}",
            "sessionId", "${sessionId}",
            "preprocessingId", "${preprocessingId}",
            "modelId", "${modelId}"})
    @RequestMapping("/api/tintercom/ml/grant-fs-read-acls")
    public void grantFSReadACLs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fmi) throws Exception {
        // Order matters here: parse the id, check project read access inside a read transaction,
        // then grant ACLs only if the model exists.
        try (APITicketService.TicketUsage ticketUsage = authService.getAndUseMandTicket(req)) {
            AuthCtx authCtx = ticketUsage.getAuthCtx();
            FullModelId parsedFmi = FullModelId.parse(fmi);
            try (Transaction t = transactionService.beginRead()) {
                // Runs before the existence test, so a caller without read access is refused even
                // when the model does not exist.
                projectsService.failIfNoReadAccess(authCtx, parsedFmi.getUnderlyingStore(), parsedFmi.getProjectKey());
            }
            // For a model that does not exist, no ACL is granted and the request ends with an
            // empty response.
            if (parsedFmi.exists()) {
                FilesystemACLUtils.grantFSReadACLs(authCtx, parsedFmi.getProjectKey(), parsedFmi.getFolderEnsuringSecurity());
            }
        }
    }

    /**
     * Folder locations for one model: the four folders are absolute paths, while the split
     * description is only a file name and is null when the model has no split description file.
     */
    public static class ModelFoldersInfo {
        public final String sessionFolder;
        public final String modelFolder;
        public final String preprocessingFolder;
        public final String splitFolder;
        public final @Nullable String splitDescFilename;

        public ModelFoldersInfo(String sessionFolder, String modelFolder, String preprocessingFolder, String splitFolder, String splitDescFilename) {
            this.sessionFolder = sessionFolder;
            this.modelFolder = modelFolder;
            this.preprocessingFolder = preprocessingFolder;
            this.splitFolder = splitFolder;
            this.splitDescFilename = splitDescFilename;
        }

        /**
         * For example, with a split description file at some path ending in a file name, only that
         * final name is kept. When getSplitDescFile returns null, splitDescFilename stays null and
         * the four absolute folder paths are still filled.
         */
        public static ModelFoldersInfo fromFullModelId(FullModelId fmi) throws IOException {
            String splitDescFilename = null;
            File splitDescFile = fmi.getSplitDescFile();
            if (splitDescFile != null) {
                splitDescFilename = splitDescFile.getName();
            }
            return new ModelFoldersInfo(
                    fmi.getSessionFolder().getAbsolutePath(),
                    fmi.getModelFolder().getAbsolutePath(),
                    fmi.getPreprocessingFolder().getAbsolutePath(),
                    fmi.getSplitFolder().getAbsolutePath(),
                    splitDescFilename
            );
        }
    }

    @AuditedCall({"msgType", "ml-get-model-folders-info",
            "fmi", "${fmi}"})
    @RequestMapping("/api/tintercom/ml/get-model-folders-info")
    @ResponseBody
    public ModelFoldersInfo getModelFoldersInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fmi) throws Exception {
        // Only ticket use is required; the parsed id is turned directly into folder information.
        try (APITicketService.TicketUsage ignored = authService.getAndUseMandTicket(req)) {
            FullModelId parsedFmi = FullModelId.parse(fmi);
            return ModelFoldersInfo.fromFullModelId(parsedFmi);
        }
    }

    @AuditedCall({"msgType", "ml-get-model-partitions-fmis",
            "fmi", "${fmi}"})
    @RequestMapping("/api/tintercom/ml/get-model-partitions-fmis")
    @ResponseBody
    public Map<String, String> getModelPartitionsFmis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fmi) throws Exception {
        try (APITicketService.TicketUsage ignored = authService.getAndUseMandTicket(req)) {
            FullModelId parsedFmi = FullModelId.parse(fmi);
            // The map comes straight from getPartitionsFmiStrings and is serialized as the JSON
            // body.
            return parsedFmi.getPartitionsFmiStrings();
        }
    }

    /**
     * Which identifiers are set depends on type: SAVED fills savedModelId, ANALYSIS fills
     * analysisId and mlTaskId, and any other type leaves all three null; isPartitionedBaseModel is
     * always filled.
     */
    public static class ModelTypeInfo {
        public final FullModelId.Type type;
        public final String projectKey;
        public final @Nullable String analysisId;
        public final @Nullable String mlTaskId;
        public final @Nullable String savedModelId;
        public final boolean isPartitionedBaseModel;

        public ModelTypeInfo(FullModelId.Type type, String projectKey, @Nullable String analysisId, @Nullable String mlTaskId, @Nullable String savedModelId, boolean isPartitionedBaseModel) {
            this.type = type;
            this.projectKey = projectKey;
            this.analysisId = analysisId;
            this.mlTaskId = mlTaskId;
            this.savedModelId = savedModelId;
            this.isPartitionedBaseModel = isPartitionedBaseModel;
        }

        /**
         * For an ANALYSIS model, the analysis and ML task ids are copied from its task location
         * and savedModelId stays null; for a SAVED model only savedModelId is read, and getTaskLoc
         * is never called.
         */
        public static ModelTypeInfo fromFullModelId(FullModelId fmi) throws IOException {
            FullModelId.Type type = fmi.getType();
            String smId = null;
            if (type.equals(FullModelId.Type.SAVED)) {
                smId = fmi.getSavedModelID();
            }
            String analysisId = null;
            String mlTaskId = null;
            if (type.equals(FullModelId.Type.ANALYSIS)) {
                MLTaskLoc taskLoc = fmi.getTaskLoc();
                analysisId = taskLoc.analysisId;
                mlTaskId = taskLoc.mlTaskId;
            }

            return new ModelTypeInfo(
                    type,
                    fmi.getProjectKey(),
                    analysisId,
                    mlTaskId,
                    smId,
                    fmi.isPartitionedBaseModel()
            );
        }
    }
    @AuditedCall({"msgType", "ml-get-model-type-info",
            "fmi", "${fmi}"})
    @RequestMapping("/api/tintercom/ml/get-model-type-info")
    @ResponseBody
    public ModelTypeInfo getModelTypeInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fmi) throws Exception {
        // The ticket usage is held while the id is parsed and its type details are built.
        try (APITicketService.TicketUsage ignored = authService.getAndUseMandTicket(req)) {
            FullModelId parsedFmi = FullModelId.parse(fmi);
            return ModelTypeInfo.fromFullModelId(parsedFmi);
        }
    }

    /**
     * Returns the configured maximum number of rows in feature importance, falling back to
     * DEFAULT_MAX_NB_ROWS_IN_FEATURE_IMPORTANCE as the default passed to getIntParam.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/tintercom/ml/prediction/get-max-nb-rows-in-feature-importance", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public int hasForecastDistanceMetricsFeatureFlag(HttpServletRequest req) throws Exception {
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            return ApplicationConfigurator.getParams().getIntParam("dku.ml.timeseries.maxNbRowsInFeatureImportance", DEFAULT_MAX_NB_ROWS_IN_FEATURE_IMPORTANCE);
        }
    }
}
