/*
 * Serves the HTTP endpoints for prediction model results, time series tools, scoring exports and
 * model document generation. Many read endpoints first pass the raw model id through
 * unsmartifyAndCheck. That method parses the id, optionally relative to a context project, checks
 * read access inside a read transaction and returns a resolved FullModelId. The handler then reads
 * stored results for that id and either writes JSON through writeJSON or returns a body that
 * Spring serializes. Computation and export endpoints instead check project permissions and fetch
 * the caller's auth context inside a short read transaction, close it, and then hand the work to a
 * background future whose handle is sent back. Exported artifacts are fetched in a separate
 * download call by format and export id.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.helpers.DesignDiffCheckUtil;
import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.PredictionKFoldMetricsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.ml.timeseries.TimeseriesInteractiveScoringService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.CoefPath;
import com.daltetra.dip.analysis.model.prediction.ColumnImportance;
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsFacts;
import com.daltetra.dip.analysis.model.prediction.PredictionIndividualExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelFeaturesDistribution;
import com.daltetra.dip.analysis.model.prediction.PredictionSubpopulation;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesInteractiveScoringScenarios;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scoring.exports.ExportAndRegisterMLflowModelInFutureThread;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.MLflowScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.SQLScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.scoring.exports.ScoringModelExportThread;
import com.daltetra.dip.scoring.exports.snowflake.SnowflakePermanentFunctionExportThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.CallUsedByDashboard;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring MVC controller in which each handler maps one URL under /api/ml/prediction. The injected
 * services are shared by all requests, and handlers keep their per-request values in locals only,
 * so the controller itself holds no request state.
 */
@Controller
public class MLPredictionController extends DIPInternalControllerBase {

    /**
     * Resolves the calling user from the request. Handlers use getUser, getMandatoryUser or
     * getMandatoryUserNoXSRF, and the result is cast to DSSAuthCtx wherever a service needs that
     * type.
     */
    @Autowired
    private UIAuthService authService;
    /**
     * Supplies the read transactions that wrap permission checks and user lookups. Each handler
     * closes its transaction through try-with-resources before it starts longer work or writes the
     * response.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Performs the permission checks. Some calls take the request and others take an already
     * resolved auth context; both forms are used with READ_CONF or WRITE_CONF levels.
     */
    @Autowired
    private ProjectsService projectsService;
    /**
     * Provides the prepared-schema computation and the SQL scoring query used by the recipe-based
     * endpoints.
     */
    @Autowired
    private PredictionRecipesService predictionRecipesService;
    /**
     * Starts the background computations, such as explanations, partial dependence,
     * subpopulations, learning curves, residuals and information criteria, and returns what the
     * endpoints write back.
     */
    @Autowired
    private PredictionService predictionService;
    /**
     * Creates and computes time series interactive scoring scenarios; both calls return future
     * responses.
     */
    @Autowired 
    private TimeseriesInteractiveScoringService timeseriesInteractiveScoringService;
    /**
     * Builds the sample runnable subgraph from which the prepared input schema is computed.
     */
    @Autowired
    private GenericRecipesValidationService validationService;
    /**
     * Finds the saved model that feeds a recipe, so an SQL export can target that model's active
     * version.
     */
    @Autowired
    private SavedModelsCRUDService smService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Renders model documents from a template stream and supplies the default template file for a
     * model id.
     */
    @Autowired
    private ModelDocumentGenerationService modelDocumentGenerationService;
    /**
     * Runs export threads as futures; each call passes a TypeToken describing the FutureResponse
     * payload type.
     */
    @Autowired
    private FutureService futureService;
    @Autowired
    private ExportService exportService;
    /**
     * Reads the schema of the analysis input dataset when no saved schema file exists for the
     * model.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;
    /**
     * Loads analysis core params so the input dataset's smart name can be found from an analysis
     * id.
     */
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private ConnectionsService connectionsService;


    /**
     * Resolves and authorizes a parsed model id. For saved models, the effective context is the
     * given context project, or the model's own project when the context is blank. A reference is
     * resolved against that context, and the caller must have dashboard read permission through
     * it. The id is then rebuilt from the resolved project key and object id, keeping the version
     * id. Other id types need READ_CONF on the project written in the id and are returned
     * unchanged. Any permission failure propagates as an exception, so callers only receive ids
     * the user may read.
     */
    private FullModelId unsmartifyAndCheck(HttpServletRequest req, FullModelId fmi, String contextProjectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            if(fmi.getType() == FullModelId.Type.SAVED) {
                // Example: with a blank contextProjectKey and a saved model in project P, the
                // effective context is P. With context Q, the reference is resolved as seen from
                // Q.
                String effectiveContextProjectKey = StringUtils.isNotBlank(contextProjectKey) ? contextProjectKey : fmi.getProjectKey();
                SmartObjectRef smartObjectRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.SAVED_MODEL, fmi.getProjectKey(), fmi.getSavedModelID(), effectiveContextProjectKey);
                projectsService.failIfNoDashboardReadPermission(req, smartObjectRef, effectiveContextProjectKey);
                // Both branches copy the version id. The partition branch also carries the
                // partition name and partition version, so a partitioned id stays partitioned
                // after its project and object id are resolved.
                if (!fmi.isModelPartition()) {
                    return new FullModelId(smartObjectRef.getProjectKey(effectiveContextProjectKey), smartObjectRef.objectId, fmi.getSavedModelVersionID());
                } else {
                    return new FullModelId(smartObjectRef.getProjectKey(effectiveContextProjectKey), smartObjectRef.objectId, fmi.getSavedModelVersionID(), fmi.getPartitionName(), fmi.getPartitionVersion());
                }
            } else {
                // Non-saved ids ignore the context project entirely; the permission is checked on
                // the project key the id itself names.
                projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                return fmi;
            }
        }
    }

    /**
     * Parses a string model id and then delegates to the overload above. With a blank context,
     * FullModelId.parse reads the string on its own. With a context, ModelLikeId.parse interprets
     * it relative to that project, and the cast requires the parsed result to be a FullModelId;
     * any other type raises ClassCastException.
     */
    private FullModelId unsmartifyAndCheck(HttpServletRequest req, String fullModelId, String contextProjectKey) throws IOException, DKUSecurityException {
        FullModelId parsedFmi = StringUtils.isBlank(contextProjectKey) ? FullModelId.parse(fullModelId) : (FullModelId) ModelLikeId.parse(fullModelId, contextProjectKey);
        return unsmartifyAndCheck(req, parsedFmi, contextProjectKey);
    }

    /**
     * Resolves a full model ID, checks that the model supports interactive scoring
     * (time series model using external features) and that the user can read the project.
     */
    private FullModelId assertTimeseriesInteractiveScoringSupported(HttpServletRequest req, String fullModelId, String contextProjectKey) throws Exception {
        // Resolution and the read check happen first, so a caller without access fails before any
        // model details are built.
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        // The cast assumes time series forecasting details. Models of other prediction types fail
        // here with ClassCastException rather than reaching the external-features check.
        TimeseriesForecastingModelDetails modelDetails = ((TimeseriesForecastingModelDetails) PredictionResultsReader.makeModelDetails(fmi));
        // Only models whose details report external-feature support pass. Example: a forecasting
        // model without external features is rejected with IllegalArgumentException, and no
        // scenario file is touched.
        if(!modelDetails.supportsExternalFeatures()) {
            throw new IllegalArgumentException("Interactive scoring only supports timeseries models using external features.");
        }
        // Adds a READ_CONF check on the context project, or on the model's project when the
        // context is blank. For saved models this sits on top of the dashboard read check done by
        // unsmartifyAndCheck.
        try(Transaction t = transactionService.beginRead()) {
            String readingProjectKey = StringUtils.isNotBlank(contextProjectKey) ? contextProjectKey : fmi.getProjectKey();
            projectsService.checkPerm(req, readingProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return fmi;
    }

    /**
     * Returns per-fold metrics for an existing model. An unknown model raises NotFoundException. A
     * model with no per-fold metrics file instead gets a 404 response with a plain text body, and
     * the warning is logged.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-kfold-perf-metrics", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-kfold-perf-metrics")
    public void getPerFoldMetrics(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String fullModelId,
                                  @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        // Existence is tested after the permission check, so a caller without access gets the
        // security error rather than learning whether the model exists.
        if (!fmi.exists()) {
            throw new NotFoundException("Model does not exist: " + fmi);
        }
        try {
            // Only FileNotFoundException is turned into a 404; other IO or parse errors from the
            // reader propagate to the caller.
            writeJSON(resp, PredictionKFoldMetricsReader.getPerFoldMetrics(fmi));
        } catch (FileNotFoundException e) {
            logger.warn("Could not locate per-fold metrics", e);
            resp.setStatus(404);
            resp.getWriter().write("Could not locate per-fold metrics");
        }
    }

    /**
     * Writes model details for an existing model. Any non-null treatment, even an empty one,
     * selects the causal builder, and the cast there requires causal resolved core params. Without
     * a treatment, the standard details builder is used.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-details", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-model-details")
    public void getPredictionModelDetails(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          @RequestParam String fullModelId,
                                          @RequestParam(required = false) String treatment,
                                          @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        if (!fmi.exists()) {
            throw new NotFoundException("Model does not exist: " + fmi);
        }
        PredictionModelDetails details;
        if (treatment != null) {
            details = PredictionResultsReader.makeCausalPredictionDetails(fmi, treatment, (ResolvedCausalPredictionCoreParams)fmi.getResolvedCoreParams());
        } else {
            details = PredictionResultsReader.makeModelDetails(fmi);
        }
        // Only classical head tasks get headTaskCMW filled. For those, the details are cast to
        // ClassicalPredictionModelDetails, so the builders above must return that type for
        // classical tasks. Other task types are written as built.
        if (fmi.getHeadMLTask() instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask cpmlt = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) fmi.getHeadMLTask();
            if (fmi.isExternalMLflowModelVersion()) {
                // for MLflow, take CMW from the model details
                logger.info("Setting HTC: " + JSON.log(cpmlt.modeling.metrics.costMatrixWeights));
                // FIXME hack to mix modeled details and static task params.
                ((ClassicalPredictionModelDetails) details).headTaskCMW = ((ClassicalPredictionModelDetails) details).modeling.metrics.costMatrixWeights;
            } else {
                // If the null check were dropped, reading costMatrixWeights from a head task with
                // no modeling or metrics would throw NullPointerException. A freshly constructed
                // CostMatrixWeights is used instead.
                if (cpmlt.modeling == null || cpmlt.modeling.metrics == null) {
                    logger.info("Setting DHTC");
                    // older models may not have this info, set default values
                    ((ClassicalPredictionModelDetails) details).headTaskCMW = new MetricParams.CostMatrixWeights();
                } else {
                    // FIXME hack to mix modeled details and static task params.
                    ((ClassicalPredictionModelDetails) details).headTaskCMW = cpmlt.modeling.metrics.costMatrixWeights;
                }
            }
        }
        // writeJSON serializes the details after headTaskCMW has been set, so the response
        // includes the chosen weights.
        writeJSON(resp, details);
    }

    /**
     * Returns stored evaluation forecasts for an existing model. Existence is checked first, then
     * the prediction type, so an unknown model gives NotFoundException and a non-forecasting model
     * gives IllegalArgumentException.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-forecasts", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-model-forecasts")
    @ResponseBody
    public TimeseriesEvaluationForecasts getTimeseriesForecasts(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          @RequestParam String fullModelId,
                                          @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        if (!fmi.exists()) {
            throw new NotFoundException("Model does not exist: " + fmi);
        }
        // The comparison is on the prediction type alone; all other prediction types, classical or
        // otherwise, are refused here.
        if (fmi.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch forecast data for time series forecasting models");
        }
        return fmi.getTimeseriesEvaluationForecasts();
    }

    /**
     * Returns per-series metrics wrapped from the forecasting performance data. It uses the same
     * existence and prediction-type gates, in the same order, as the forecasts endpoint above.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-per-timeseries-metrics", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-per-timeseries-metrics")
    @ResponseBody
    public PerTimeSeriesMetrics getPerTimeseriesMetrics(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          @RequestParam String fullModelId,
                                          @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        if (!fmi.exists()) {
            throw new NotFoundException("Model does not exist: " + fmi);
        }
        if (fmi.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series metrics for time series forecasting models");
        }
        TimeseriesForecastingModelPerf modelPerf = fmi.getTimeseriesForecastingPerf(true);
        // PerTimeSeriesMetrics is built from the whole performance object, and the wrapper is what
        // gets serialized in the response.
        return new PerTimeSeriesMetrics(modelPerf);
    }

    /**
     * Starts the information-criteria computation. The id is parsed without a context, and its own
     * project is passed as context, so a saved model is resolved as seen from its own project.
     * WRITE_CONF is then required on the resolved project before the service is called.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-information-criteria-start", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/timeseries-information-criteria-start")
    public void informationCriteriaComputationStart(HttpServletRequest req,
                                                    HttpServletResponse resp,
                                                    @RequestParam String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        // After this reassignment, getProjectKey returns the resolved key, which is the project
        // that the WRITE_CONF check below applies to.
        fmi = unsmartifyAndCheck(req, fmi, fmi.getProjectKey());

        DSSAuthCtx user;
        // The user is read inside the transaction but used after it closes, so the service call
        // runs outside any transaction.
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.retrieveTimeseriesInformationCriteria(user, fmi));
    }

    /**
     * Returns residuals for the requested series identifiers. When the model yields none, the
     * response gets status 404 with a plain text body and the method returns null.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-per-timeseries-residuals", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-per-timeseries-residuals")
    @ResponseBody
    public Map<String, TimeseriesResiduals> getPerTimeseriesResiduals(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          @RequestParam String fullModelId,
                                          @RequestParam List<String> timeseriesIdentifiers,
                                          @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);

        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getUser(req);
        }
        // All identifiers are parsed in one call, and an empty Optional covers the case where no
        // residuals are stored for the model.
        Optional<Map<String, TimeseriesResiduals>> residuals = fmi.parseTimeseriesResiduals(timeseriesIdentifiers);
        if (residuals.isEmpty()) {
            resp.setStatus(404);
            resp.getWriter().write("Residuals not found");
            return null;
        }
        return residuals.get();
    }

    @AuditedCall({"msgType", "ml-prediction-model-compute-per-timeseries-residuals", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/compute-per-timeseries-residuals")
    @ResponseBody 
    public void computePerTimeseriesResiduals(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi = unsmartifyAndCheck(req, fmi, fmi.getProjectKey());

        DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.computePerTimeseriesResiduals(user, fmi));
    }

    // Interactive scoring:
    @AuditedCall({"msgType", "ml-create-timeseries-interactive-scoring-scenario", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/create-timeseries-interactive-scoring-scenario")
    @ResponseBody 
    public FutureResponse<TimeseriesInteractiveScoringScenarios> createTimeseriesInteractiveScoringScenario(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam String timeseriesIdentifier,
                                              @RequestParam(required = false) String startDate,
                                              @RequestParam(required = false) String scenarioId,
                                              @RequestParam(required = false) String scenarioName,
                                              @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);

        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getUser(req);
        }

        // Optional fields become keys only when non-blank. Example: timeseriesIdentifier "A", a
        // blank startDate and scenarioName "S" give
        // {"timeseriesIdentifier":"A","scenarioName":"S"}.
        JsonObject params = new JsonObject();
        params.addProperty("timeseriesIdentifier", timeseriesIdentifier);
        if (StringUtils.isNotBlank(startDate)) {
            params.addProperty("startDate", startDate);
        }
        if (StringUtils.isNotBlank(scenarioId)) {
            params.addProperty("scenarioId", scenarioId);
        }
        if (StringUtils.isNotBlank(scenarioName)) {
            params.addProperty("scenarioName", scenarioName);
        }

        // The service is called after the read transaction has closed; only the resolved id, the
        // user and the params object are passed on.
        FutureResponse<TimeseriesInteractiveScoringScenarios> future = timeseriesInteractiveScoringService.createTimeseriesInteractiveScoring_NT(user, fmi, params);
        return future;
    }

    /**
     * Deletes one scenario of one series. It works through an InteractiveScenarioFolder built from
     * the model's main folder and resolved preprocessing params, and returns an empty body.
     */
    @AuditedCall({"msgType", "ml-delete-timeseries-interactive-scoring-scenarios", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/delete-timeseries-interactive-scoring-scenario")
    @ResponseBody
    public void deleteTimeseriesInteractiveScoringScenarios(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String fullModelId,
                                             @RequestParam String scenarioId,
                                             @RequestParam String timeseriesIdentifier,
                                             @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);
        
        // The folder object is created per request; the delete, rename and forecast-reading
        // endpoints each build their own from the same two inputs.
        TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(fmi.getMainFolder(), fmi.getResolvedPreprocessingParams());
        isf.deleteScenario(timeseriesIdentifier, scenarioId);
    }

    /**
     * Renames one scenario of one series through the same folder construction used by the delete
     * endpoint.
     */
    @AuditedCall({"msgType", "ml-rename-timeseries-interactive-scoring-scenarios", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/rename-timeseries-interactive-scoring-scenario")
    @ResponseBody
    public void renameTimeseriesInteractiveScoringScenario(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String fullModelId,
                                             @RequestParam String timeseriesIdentifier,
                                             @RequestParam String scenarioId,
                                             @RequestParam String newName,
                                             @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);
        
        TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(fmi.getMainFolder(), fmi.getResolvedPreprocessingParams());
        isf.renameScenario(timeseriesIdentifier, scenarioId, newName);
    }

    /**
     * Returns all scenarios keyed by series identifier, or a 404 with no body when the model has
     * none stored.
     */
    @AuditedCall({"msgType", "ml-get-timeseries-interactive-scoring-scenarios", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-timeseries-interactive-scoring-scenarios")
    @ResponseBody
    public ResponseEntity<Map<String, TimeseriesInteractiveScoringScenarios>> getTimeseriesInteractiveScoringScenarios(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String fullModelId,
                                             @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);
        Optional<Map<String, TimeseriesInteractiveScoringScenarios>> scenarios = fmi.parseTimeseriesInteractiveScoringScenario();

        // An empty Optional maps to ResponseEntity.notFound(), and a present map maps to 200 with
        // the map as the body.
        return scenarios.map(ResponseEntity::ok).orElse(ResponseEntity.notFound().build());
    }

    /**
     * Returns the scenarios of a single series, or 404 when that series has no stored scenarios.
     */
    @AuditedCall({"msgType", "ml-get-timeseries-interactive-scoring-scenario", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-timeseries-interactive-scoring-scenario")
    @ResponseBody
    public ResponseEntity<TimeseriesInteractiveScoringScenarios> getTimeseriesInteractiveScoringScenario(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String fullModelId,
                                             @RequestParam String timeseriesIdentifier,
                                             @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);
        Optional<TimeseriesInteractiveScoringScenarios> scenarios = fmi.getTimeseriesInteractiveScoringScenario(timeseriesIdentifier);

        return scenarios.map(ResponseEntity::ok).orElse(ResponseEntity.notFound().build());
    }

    /**
     * Replaces scenarios from a JSON map of series identifier to scenarios, given in the data
     * parameter, and answers 204 with no body.
     */
    @AuditedCall({"msgType", "ml-update-timeseries-interactive-scoring-scenarios", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/update-timeseries-interactive-scoring-scenarios")
    @ResponseBody
    public void updateTimeseriesInteractiveScoringScenarios(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String fullModelId,
                                             @RequestParam String data,
                                             @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);
        // The anonymous TypeToken subclass keeps the generic map type at runtime, so values are
        // deserialized as TimeseriesInteractiveScoringScenarios rather than as generic maps.
        Map<String, TimeseriesInteractiveScoringScenarios> scenariosByIdentifier = JSON.parse(data, new TypeToken<Map<String, TimeseriesInteractiveScoringScenarios>>() {});

        fmi.updateTimeseriesInteractiveScoringScenarios(scenariosByIdentifier);
        // The 204 status is set only after the update returns; an exception from parsing or
        // updating prevents it from being set.
        resp.setStatus(204);
    }

    /**
     * Starts forecast computation for the scenarios of one series and returns the future handle.
     * The series identifier is the only computation parameter passed.
     */
    @AuditedCall({"msgType", "ml-compute-timeseries-interactive-scoring-scenarios", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/compute-timeseries-interactive-scoring-scenarios")
    @ResponseBody 
    public FutureResponse<TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts> computeInteractiveScoringScenarios(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam String timeseriesIdentifier,
                                              @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);

        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getUser(req);
        }

        JsonObject computationParams = new JsonObject();
        computationParams.addProperty("timeseriesIdentifier", timeseriesIdentifier);
        return timeseriesInteractiveScoringService.computeTimeseriesInteractiveScoring_NT(user, fmi, computationParams);
    }

    /**
     * Returns the stored scenario forecasts of one series. An IOException while reading is logged
     * at info level and answered with an empty forecasts object instead of an error.
     */
    @AuditedCall({"msgType", "ml-get-timeseries-interactive-scoring-scenarios-forecasts-by-identifier", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-timeseries-interactive-scoring-forecasts-by-identifier")
    @ResponseBody 
    public TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts getTimeseriesInteractiveScoringForecasts(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam String timeseriesIdentifier,
                                              @RequestParam(required = false) String contextProjectKey) throws Exception {
        final FullModelId fmi = assertTimeseriesInteractiveScoringSupported(req, fullModelId, contextProjectKey);
        try {
            TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(fmi.getMainFolder(), fmi.getResolvedPreprocessingParams());
            return isf.getScenarioForecasts(timeseriesIdentifier);
        } catch (IOException e) {
            logger.info(e);
            return new TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts();
        }
    }
    // End interactive scoring.

    @AuditedCall({"msgType", "ml-prediction-model-get-features-distribution", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-features-distribution")
    @ResponseBody
    public PredictionModelFeaturesDistribution getPredictionModelFeaturesDistribution(HttpServletRequest req,
                                                                                      HttpServletResponse resp,
                                                                                      @RequestParam String fullModelId,
                                                                                      @RequestParam(required = false) String contextProjectKey) throws Exception {
        // Returns the stored features distribution after the read check. Unlike the results
        // endpoints above, it runs no existence check first.
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        return fmi.getFeaturesDistribution();
    }

    /**
     * Returns the model's collector data file as a parsed JSON object. If the file cannot be read,
     * the fallback {"per_feature":{}} is returned, so even that case carries a per_feature key.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-collector-data", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-collector-data")
    @ResponseBody
    public JsonObject getPredictionModelCollectorData(HttpServletRequest req,
                                                      HttpServletResponse resp,
                                                      @RequestParam String fullModelId,
                                                      @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        // canRead is false both for a missing file and for an unreadable one, so both cases take
        // the fallback.
        if (!fmi.getCollectorDataFile().canRead()) {
            JsonObject jo = new JsonObject();
            JsonObject pf = new JsonObject();
            jo.add("per_feature", pf);
            return jo;
        }
        // The reader is closed by try-with-resources. A file that parses to something other than a
        // JSON object fails in getAsJsonObject.
        try (FileReader reader = new FileReader(fmi.getCollectorDataFile())) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /**
     * Returns column importance for the resolved model. Whatever the model id returns is
     * serialized directly.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-column-importance", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-column-importance")
    @ResponseBody
    public ColumnImportance getColumnImportance(HttpServletRequest req,
                                                HttpServletResponse resp,
                                                @RequestParam String fullModelId,
                                                @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        return fmi.getColumnImportance();
    }

    /**
     * Returns the split description. For imported MLflow model versions, it is built from the
     * imported metadata instead of the stored split files.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-split-desc", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-split-desc")
    @ResponseBody
    public SplitDesc getSplitDesc(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String fullModelId,
                                  @RequestParam(required = false) String contextProjectKey) throws Exception {

        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        if (fmi.isExternalMLflowModelVersion()) {
            // use metadata from the imported MLflow model
            MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();

            // Only the schema is filled, with one column per imported feature. Other SplitDesc
            // fields keep the defaults from its constructor.
            SplitDesc split = new SplitDesc();
            split.schema = new Schema();
            split.schema.columns.addAll(mim.features);
            return split;
        } else {
            // Non-MLflow ids read the split description saved with the model results.
            return ResultsReaderBase.readSplitDesc(fmi);
        }
    }

    /**
     * Writes the decision tree summary parsed from tree.json. A missing file yields {}, while
     * other errors propagate.
     */
    @CallUsedByDashboard
    @AuditedCall({"msgType", "ml-prediction-model-get-details", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-tree-summary")
    public void getTreeSummary(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String fullModelId,
                               @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        try {
            DecisionTreeSummary tree = fmi.parseModelFile("tree.json", DecisionTreeSummary.class);
            writeJSON(resp, tree);
        } catch (FileNotFoundException e) {
            writeJSON(resp, new Object());
        }
    }

    /**
     * Writes the tree ensemble summary parsed from trees.json. A missing file yields {}, as in the
     * single-tree endpoint.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-details", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-ensemble-summary")
    public void getTreeEnsemble(HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam String fullModelId,
                                @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        try {
            DecisionTreeSummary.TreeEnsembleSummary tree = fmi.parseModelFile("trees.json", DecisionTreeSummary.TreeEnsembleSummary.class);
            writeJSON(resp, tree);
        } catch (FileNotFoundException e) {
            writeJSON(resp, new Object());
        }
    }

    /**
     * Writes the coefficient path parsed from coef_path.json, or {} when the file is missing.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-details", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-coef-path")
    public void getCoefPath(HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam String fullModelId,
                                @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        try {
            CoefPath path = fmi.parseModelFile("coef_path.json", CoefPath.class);
            writeJSON(resp, path);
        } catch (FileNotFoundException e) {
            writeJSON(resp, new Object());
        }
    }

    /**
     * Computes the prepared input schema of a recipe sent as JSON. The recipe is parsed before the
     * transaction. Inside it, the handler fetches the user, checks READ_CONF on the recipe's
     * project and builds the sample subgraph. The audit event is emitted by hand, and the schema
     * is computed after the transaction closes.
     */
    @AuditInline
    @RequestMapping("/api/ml/prediction/get-prepared-input-schema")
    public void getPreparedInputSchema(HttpServletRequest req, HttpServletResponse resp, @RequestParam String recipeData) throws Exception {
        SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);

        // Both values are declared outside the try block so they survive the closed transaction
        // and can be passed to getPreparedSchema_NT.
        JobActivity activity = null;
        AuthCtx liu = null;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, sr.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            FlowRecipe fr = new FlowRecipe(sr);
            RecipeRunnableSubgraph sg = validationService.getSampleSubgraph(fr);
            activity = new JobActivity(sg);
        }

        // The audit event is emitted before the schema computation, so it is recorded even if that
        // computation fails.
        auditTrailService.generic("ml-prediction-model-get-schema").with("projectKey", sr.projectKey).with("recipeType", sr.type).with("recipeName", sr.name).emit();
        writeJSON(resp, predictionRecipesService.getPreparedSchema_NT(activity, liu)); 
    }

    /**
     * Starts an SQL scoring export for the saved model that feeds the recipe. The licence is
     * checked before anything else. All lookups and the construction of the exporter happen inside
     * one read transaction. The export thread then runs as a future, whose handle is written back.
     */
    @AuditInline
    @RequestMapping("/api/ml/prediction/export-sql")
    public void exportSql(HttpServletRequest req, HttpServletResponse resp, @RequestParam String recipeData) throws Exception {
        ScoringExporter.checkExportLicenced();

        final AuthCtx liu;
        final FullModelId fmi;
        final ScoringExporter exporter;
        
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);

            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            projectsService.checkPerm(liu, sr.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Example: if the recipe input is saved model M of project P with active version v3,
            // the export targets P, M, v3, whichever version the recipe was designed against.
            SavedModel sm = smService.getRecipeInput(sr);
            fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
            // The query is produced as a callable and passed to SQLScoring; it is not evaluated
            // inside this transaction.
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> queryCallable = predictionRecipesService.getSqlScoringQuery(liu, fmi, sr, sm);

            // The export file name is the recipe display name with ".sql" appended. Example: a
            // recipe shown as "score_orders" gives "score_orders.sql".
            SQLScoring scoring = new SQLScoring(fmi, sr.getDisplayName() + ".sql", queryCallable);
            exporter = new ScoringExporter(scoring);
        }
        

        ScoringModelExportThread thread = new ScoringModelExportThread((DSSAuthCtx) liu, fmi.getProjectKey(), exporter);
        // The audit event, including the export id, is emitted before the future starts. In some
        // of the other export endpoints the order is reversed.
        auditTrailService.generic("ml-prediction-model-export").with("projectKey", fmi.getProjectKey()).with("fullModelId", fmi.toString()).with("format", "sql").with("exportId", exporter.exportId).emit();

        // runFuture receives the thread, the number 0 and a TypeToken for the response type. The
        // returned FutureResponse is what the client polls.
        FutureResponse<ScoringModelExportThread.ScoringExportResponse> future = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringModelExportThread.ScoringExportResponse>>(){});
        writeJSON(resp, future);
    }

    /**
     * Starts a PMML export. The id is parsed as is, with no smart resolution, and READ_CONF is
     * checked on its project through the auth context. The audit event is emitted after the future
     * has started.
     */
    @AuditInline
    @RequestMapping("/api/ml/prediction/export-pmml")
    public void exportPmml(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId) throws Exception {
        ScoringExporter.checkExportLicenced();

        final FullModelId fmi;
        final AuthCtx liu;

        fmi = FullModelId.parse(fullModelId);
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(liu, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
        ScoringModelExportThread thread = new ScoringModelExportThread((DSSAuthCtx) liu, fmi.getProjectKey(), exporter);
        FutureResponse<ScoringModelExportThread.ScoringExportResponse> future = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringModelExportThread.ScoringExportResponse>>(){});
        auditTrailService.generic("ml-prediction-model-export").with("projectKey", fmi.getProjectKey()).with("fullModelId", fmi.toString()).with("format", "pmml").with("exportId", exporter.exportId).emit();
        writeJSON(resp, future);
    }

    /**
     * Downloads a finished export. The caller is authenticated first, then the licence is checked.
     * The format only chooses the content type, while the export id selects the artifact passed to
     * ScoringExporter.download.
     */
    @AuditedCall({"msgType", "ml-prediction-model-export-download", "format", "${format}", "exportId", "${exportId}"})
    @RequestMapping("/api/ml/prediction/get-export")
    public void export(HttpServletRequest req, HttpServletResponse resp, @RequestParam String format, @RequestParam String exportId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }

        ScoringExporter.checkExportLicenced();

        String contentType;
        // Example: "jar-thin" gives application/java-archive, and "mlflow" gives application/zip.
        // An unlisted format raises IllegalArgumentException before download is reached.
        switch(format) {
        case "pmml":
            contentType = "application/xml";
            break;
        case "jar-fat":
        case "jar-thin":
        case "jar-lib":
            contentType = "application/java-archive";
            break;
        case "sql":
            contentType = "text/plain";
            break;
        case "python":
        case "mlflow":
            contentType = "application/zip";
            break;
        default:
            throw new IllegalArgumentException("unknown export format: " + format);
        }

        ScoringExporter.download(contentType, exportId, resp);
    }

    /**
     * Starts a Java scoring export. fullClassName defaults to "model.Model" and includeLibs to
     * false, so the boxed Boolean is not null when the parameter is omitted. The audit format is
     * "jar" whether or not libraries are included.
     */
    @AuditInline
    @RequestMapping("/api/ml/prediction/export-jar")
    public void exportJar(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String fullModelId,
                          @RequestParam(required = false, defaultValue="model.Model") String fullClassName,
                          @RequestParam(required = false, defaultValue="false") Boolean includeLibs) throws Exception {
        ScoringExporter.checkExportLicenced();

        final FullModelId fmi = FullModelId.parse(fullModelId);
        final AuthCtx liu;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(liu, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // JarScoring gets the library flag, the model id and the class name; the thread runs it
        // under the caller's auth context and project.
        ScoringExporter exporter = new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
        ScoringModelExportThread thread = new ScoringModelExportThread((DSSAuthCtx) liu, fmi.getProjectKey(), exporter);
        auditTrailService.generic("ml-prediction-model-export").with("projectKey", fmi.getProjectKey()).with("fullModelId", fullModelId).with("format", "jar").with("exportId", exporter.exportId).emit();

        FutureResponse<ScoringModelExportThread.ScoringExportResponse> future = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringModelExportThread.ScoringExportResponse>>(){});
        writeJSON(resp, future);
    }

    /**
     * Starts an export built with the argument-less JarScoring. The model id given here is used
     * only for the permission check, the thread's project key and the audit record.
     */
    @AuditInline
    @RequestMapping("/api/ml/prediction/export-jar-lib")
    public void exportJarLib(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String fullModelId) throws Exception {
        ScoringExporter.checkExportLicenced();

        final FullModelId fmi = FullModelId.parse(fullModelId);
        final DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(user, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        ScoringExporter exporter = new ScoringExporter(new JarScoring());
        ScoringModelExportThread thread = new ScoringModelExportThread(user, fmi.getProjectKey(), exporter);
        FutureResponse<ScoringModelExportThread.ScoringExportResponse> future = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringModelExportThread.ScoringExportResponse>>(){});
        auditTrailService.generic("ml-prediction-model-export").with("projectKey", fmi.getProjectKey()).with("fullModelId", fullModelId).with("format", "jar-lib").with("exportId", exporter.exportId).emit();
        writeJSON(resp, future);
    }

    /**
     * Starts a Python or MLflow scoring export. exportMlflow picks MLflowScoring over
     * PythonScoring, and useOriginalMLflowModel matters only on that branch. The audit format is
     * "mlflow" or "python" to match.
     */
    @AuditInline
    @RequestMapping("/api/ml/prediction/export-python")
    public void exportPython(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String fullModelId,
                             @RequestParam(defaultValue = "false") boolean exportMlflow,
                             @RequestParam(required = false, defaultValue="false") boolean useOriginalMLflowModel) throws Exception {
        ScoringExporter.checkExportLicenced();

        final FullModelId fmi = FullModelId.parse(fullModelId);

        final AuthCtx liu;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(liu, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        ScoringExporter exporter = new ScoringExporter(exportMlflow ? new MLflowScoring(fmi, useOriginalMLflowModel) : new PythonScoring(fmi));
        ScoringModelExportThread thread = new ScoringModelExportThread((DSSAuthCtx) liu, fmi.getProjectKey(), exporter);

        FutureResponse<ScoringModelExportThread.ScoringExportResponse> future = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ScoringModelExportThread.ScoringExportResponse>>(){});
        auditTrailService.generic("ml-prediction-model-export").with("projectKey", fmi.getProjectKey()).with("fullModelId", fullModelId).with("format", exportMlflow ? "mlflow":"python").with("exportId", exporter.exportId).emit();
        writeJSON(resp, future);
    }


    /**
     * Starts exporting the model as a Snowflake function. Inside the read transaction, the handler
     * checks READ_CONF on the model's project and fetches the named connection. The connection
     * must be of the Snowflake type, and the caller must be allowed to use it freely. The thread
     * then runs as a future with no payload.
     */
    @AuditedCall({"msgType", "ml-model-export-to-snowflake-function", "fullModelId", "${fullModelId}", "functionName", "${functionName}", "connectionName", "${connectionName}"})
    @RequestMapping("/api/ml/prediction/export-to-snowflake-function")
    @ResponseBody 
    public FutureResponse<?> exportToSnowflakeFunction(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam String connectionName,
                                              @RequestParam String functionName) throws Exception {
        ScoringExporter.checkExportLicenced();

        final FullModelId fmi = FullModelId.parse(fullModelId);
        final AuthCtx authCtx; 
        final SnowflakeConnection sfConn;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // connection checks
            DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
            // The type test comes before the usability test, so a wrong connection type is
            // reported as IllegalArgumentException even for a caller who may not use it. It also
            // guarantees that the cast further down succeeds.
            if (!(conn instanceof SnowflakeConnection)) {
                throw new IllegalArgumentException("Connection is not a Snowflake connection");
            }
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("You may not use this connection", "denied");
            }
            sfConn = (SnowflakeConnection) conn;
        }
        SnowflakePermanentFunctionExportThread thread = new SnowflakePermanentFunctionExportThread(authCtx, sfConn, fmi, functionName);
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Void>>(){});

    }

    /**
     * Starts registering the model in a Databricks registry. READ_CONF is checked inside the
     * transaction. The connection is retrieved, with its details checked as readable, after the
     * transaction closes. The registration thread then runs as a future.
     */
    @AuditedCall({"msgType", "ml-model-export-to-databricks-registry", "fullModelId", "${fullModelId}", "connectionName", "${connectionName}",
                              "useUnityCatalog", "${useUnityCatalog}", "modelName", "${modelName}", "experimentName", "${experimentName}"})
    @ResponseBody
    @RequestMapping("/api/ml/prediction/export-to-databricks-registry")
    public FutureResponse<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse> exportToDatabricksRegistry(HttpServletRequest req,
                                 @RequestParam String fullModelId,
                                 @RequestParam String connectionName,
                                 @RequestParam(defaultValue = "false") boolean useUnityCatalog,
                                 @RequestParam String modelName,
                                 @RequestParam String experimentName) throws Exception {
        ScoringExporter.checkExportLicenced();
        final FullModelId fmi = FullModelId.parse(fullModelId);
        final DSSAuthCtx authCtx;

        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        DatabricksModelDeploymentConnection connection = DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(authCtx, connectionName);
        // The last thread argument is List.of(), an immutable empty list.
        return futureService.runFuture( new ExportAndRegisterMLflowModelInFutureThread(authCtx, fmi, connection,
                useUnityCatalog, modelName,  experimentName, List.of()), 0, new TypeToken<FutureResponse<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse>>(){});
    }

    /**
     * Starts a subpopulation computation on the given features. The id is used as parsed, without
     * smart resolution, and WRITE_CONF is required on its project before the service is called.
     */
    @AuditedCall({"msgType", "ml-prediction-subpopulation-computation", "modelId", "${fullModelId}", "features", "${features}"})
    @RequestMapping("/api/ml/prediction/subpopulation-computation-start")
    public void subpopulationComputationStart(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam List<String> features,
                                              @RequestParam JsonObject computationParams
                                             ) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);

        final DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.subpopulationComputationStart(user, fmi, features, computationParams, false));
    }

    /**
     * Starts a partial dependence computation on the given features. It uses the same parse,
     * WRITE_CONF check and user lookup as the subpopulation endpoint.
     */
    @AuditedCall({"msgType", "ml-prediction-pdp-computation", "modelId", "${fullModelId}", "features", "${features}"})
    @RequestMapping("/api/ml/prediction/pdp-computation-start")
    public void pdpComputationStart(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam String fullModelId,
                                    @RequestParam List<String> features,
                                    @RequestParam JsonObject computationParams
                                   ) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);

        final DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.pdpComputationStart(user, fmi, features, computationParams));
    }

    /**
     * Starts a learning curve computation and returns the service's future handle directly as the
     * response body.
     */
    @AuditedCall({"msgType", "ml-learning-curve-start-computation", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/learning-curves-start")
    @ResponseBody 
    public FutureResponse<PredictionResultsReader.LearningCurveResults<?>> learningCurvesStart(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam int numberOfPoints) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);

        final DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        // Example: numberOfPoints 10 gives {"learning_curve_number_of_points":10}. A value that is
        // not an integer fails at request binding, before this method runs.
        JsonObject computationParams = new JsonObject();
        computationParams.add("learning_curve_number_of_points", new JsonPrimitive(numberOfPoints));

        FutureResponse<PredictionResultsReader.LearningCurveResults<?>> future = predictionService.learningCurvesComputationStart(user, fmi, computationParams);
        return future;

    }

    /**
     * Returns the computed learning curve results for the resolved model, as read by
     * PredictionResultsReader.
     */
    @AuditedCall({"msgType", "ml-learning-curve-get-computed", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-learning-curves")
    @ResponseBody 
    public PredictionResultsReader.LearningCurveResults<?> getLearningCurves(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String fullModelId,
                                              @RequestParam(required = false) String contextProjectKey) throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        return PredictionResultsReader.makeLearningCurveResults(fmi);
    }

    /**
     * Starts the global explanations computation after a WRITE_CONF check on the parsed id's
     * project. The last argument passed to the service is null.
     */
    @AuditedCall({"msgType", "ml-prediction-global-explanations-computation", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/global-explanations-computation-start")
    public void globalExplanationsComputationStart(HttpServletRequest req,
                                                   HttpServletResponse resp,
                                                   @RequestParam String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);

        final DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.globalExplanationsComputationStart(user, fmi, null));
    }

    /**
     * Writes the stored global explanations, or {} when the Optional is empty.
     */
    @AuditedCall({"msgType", "ml-prediction-get-global-explanations"})
    @RequestMapping("/api/ml/prediction/get-global-explanations")
    public void getGlobalExplanations(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam String fullModelId,
                                      @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        Optional<PredictionGlobalExplanations> globalExplanations = fmi.getGlobalExplanations();
        writeJSON(resp, globalExplanations.isPresent() ? globalExplanations.get() : new Object());
    }

    /**
     * Writes the stored global explanation facts, or {} when the Optional is empty.
     */
    @AuditedCall({"msgType", "ml-prediction-get-global-explanations"})
    @RequestMapping("/api/ml/prediction/get-global-explanations-facts")
    public void getGlobalExplanationsFacts(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           @RequestParam String fullModelId,
                                           @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        Optional<PredictionGlobalExplanationsFacts> globalExplanationsFacts = fmi.getGlobalExplanationsFacts();
        writeJSON(resp, globalExplanationsFacts.isPresent() ? globalExplanationsFacts.get() : new Object());
    }

    /**
     * Writes the stored permutation importance, or {} when the Optional is empty.
     */
    @AuditedCall({"msgType", "ml-prediction-get-permutation-importance"})
    @RequestMapping("/api/ml/prediction/get-permutation-importance")
    public void getPermutationImportance(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           @RequestParam String fullModelId,
                                           @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance = fmi.getPermutationImportance();
        writeJSON(resp, permutationImportance.isPresent() ? permutationImportance.get() : new Object());
    }

    /**
     * Starts the permutation importance computation. The id is resolved with its own project as
     * context, and WRITE_CONF is checked on the resolved project, as in the information-criteria
     * endpoint.
     */
    @AuditedCall({"msgType", "ml-prediction-compute-permutation-importance", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/compute-permutation-importance")
    public void permutationImportanceComputationStart(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           @RequestParam String fullModelId,
                                           @RequestParam JsonObject computationParams)
    throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi = unsmartifyAndCheck(req, fmi, fmi.getProjectKey());
        final DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.permutationImportanceComputationStart(user, fmi, computationParams));
    }

    /**
     * Starts the individual explanations computation with the client's parameters, after a
     * WRITE_CONF check on the parsed id's project.
     */
    @AuditedCall({"msgType", "ml-prediction-individual-explanations-computation", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/individual-explanations-computation-start")
    public void individualExplanationsComputationStart(HttpServletRequest req,
                                                       HttpServletResponse resp,
                                                       @RequestParam String fullModelId,
                                                       @RequestParam JsonObject computationParams
                                                      ) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);

        final DSSAuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user = (DSSAuthCtx) authService.getUser(req);
        }
        writeJSON(resp, predictionService.individualExplanationsComputationStart(user, fmi, computationParams));
    }

    /**
     * Writes the stored individual explanations, or {} when the reader returns null.
     */
    @AuditedCall({"msgType", "ml-prediction-get-individual-explanations"})
    @RequestMapping("/api/ml/prediction/get-individual-explanations")
    public void getIndividualExplanations(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam String fullModelId,
                                      @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        PredictionIndividualExplanations explanations = PredictionResultsReader.getIndividualExplanations(fmi);
        writeJSON(resp, explanations != null ? explanations : new Object());
    }

    /**
     * Writes the subpopulation results for the given features. Each feature name goes through
     * checkNotBlank after the read check and before any result is read.
     */
    @AuditedCall({"msgType", "ml-prediction-get-subpopulation"})
    @RequestMapping("/api/ml/prediction/get-subpopulation")
    public void getSubpopuplation(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String fullModelId,
                                  @RequestParam List<String> features,
                                  @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        for (String feature : features) {
            checkNotBlank(feature, "Feature name cannot be empty");
        }
        writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmi, features, false));
    }

    /**
     * Writes the subpopulations info, or {} when the reader returns null.
     */
    @AuditedCall({"msgType", "ml-prediction-get-subpopulations-info"})
    @RequestMapping("/api/ml/prediction/get-subpopulations-info")
    public void getSubpopulationsInfo(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam String fullModelId,
                                      @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        PredictionSubpopulation subpop = PredictionResultsReader.getSubpopulationsInfo(fmi);
        writeJSON(resp, subpop != null ? subpop : new Object());
    }

    /**
     * Writes the per-partition performance of the resolved model.
     */
    @AuditedCall({"msgType", "ml-prediction-get-partitions-perf", "modelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-partitions-perf")
    public void getPartitionsPerf(HttpServletRequest req,
                            HttpServletResponse resp,
                            @RequestParam String fullModelId,
                            @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);

        writeJSON(resp, PredictionResultsReader.makePartitionsPerfs(fmi));
    }

    /**
     * Renders a document from an uploaded template. READ_CONF is checked on the parsed id's
     * project through the auth context, and the upload's input stream is handed to generation,
     * which returns a future handle.
     */
    @AuditedCall({"msgType", "ml-prediction-render-custom", "modelId", "${fullModelId}"})
    @RequestMapping(value = "/api/ml/prediction/render-custom", method=RequestMethod.POST)
    public void renderCustomTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam MultipartFile file, @RequestParam String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getProjectKey();
        final DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        FutureResponse<DocumentGenerationResponse> future =
                modelDocumentGenerationService.generateDocument(authCtx, projectKey, file.getInputStream(), fmi);
        writeJSON(resp, future);
    }

    /**
     * Renders a document from the default template that the generation service chooses for this
     * model id. The permission check is the same as for the custom-template endpoint.
     */
    @AuditedCall({"msgType", "ml-prediction-render-default", "modelId", "${fullModelId}"})
    @RequestMapping(value = "/api/ml/prediction/render-default", method=RequestMethod.POST)
    public void renderDefaultTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getProjectKey();
        final DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The raw fullModelId string, not the parsed id, is what selects the default template.
        File f = modelDocumentGenerationService.getDefaultTemplate(fullModelId);
        InputStream is = Files.newInputStream(f.toPath());
        FutureResponse<DocumentGenerationResponse> future =
                modelDocumentGenerationService.generateDocument(authCtx, projectKey, is, fmi);
        writeJSON(resp, future);
    }

    /**
     * Reports at most one warning before document generation. Imported MLflow versions get none.
     * Otherwise the checks run in order and stop at the first hit: deleted analysis, then plugin
     * algorithm, then design changes. Example: the analysis exists and plugins are found, so
     * hasChangesOccurred is never called and only the plugin message is sent.
     */
    @AuditedCall({"msgType", "ml-prediction-get-pre-docgen-info-messages", "modelId", "${fullModelId}"})
    @RequestMapping(value = "/api/ml/prediction/get-pre-docgen-info-messages", method=RequestMethod.POST)
    public void getPreDocGenInfoMessages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId) throws Exception {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getProjectKey();

        // All flags start false, so a check that never runs adds no message.
        boolean isMLflowImport = false;
        boolean analysisDeleted = false;
        boolean designChangesDetected = false;
        boolean pluginModelDetected = false;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            try {
                isMLflowImport = fmi.isExternalMLflowModelVersion();
                if (!isMLflowImport) {
                    analysisDeleted = !DesignDiffCheckUtil.hasOriginalAnalysis(fmi);
                    if (!analysisDeleted) {
                        pluginModelDetected = DesignDiffCheckUtil.hasPlugins(fmi);
                        if (!pluginModelDetected) {
                            designChangesDetected = DesignDiffCheckUtil.hasChangesOccurred(fmi);
                        }
                    }
                }
            } catch (IOException e) {
                logger.warn("Unable to retrieve original analysis to check for compatibility with document generation", e);
                analysisDeleted = true;
            }
        }
        // The message choice mirrors the order of the checks. Only the first flag that is true, in
        // the order deleted, plugin, design change, adds a message.
        if (!isMLflowImport) {
            if (analysisDeleted) {
                infoMessages.addMessage(DesignDiffCheckUtil.getAnalysisDeletedWarningMessage());
            } else if (pluginModelDetected) {
                infoMessages.addMessage(DesignDiffCheckUtil.getPluginAlgorithmErrorMessage());
            } else if (designChangesDetected) {
                infoMessages.addMessage(DesignDiffCheckUtil.getDesignChangedWarningMessage());
            }
        }
        writeJSON(resp, infoMessages);
    }

    /**
     * Returns the preparation script saved in the model's session folder as script.json. When the
     * file does not exist, an empty SerializedShakerScript is returned.
     */
    @AuditedCall({"msgType", "ml-prediction-get-preparation-script", "fullModelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-preparation-script")
    @ResponseBody
    public SerializedShakerScript getPreparationScript(HttpServletRequest req,
                                                HttpServletResponse resp,
                                                @RequestParam String fullModelId,
                                                @RequestParam(required = false) String contextProjectKey
                                               ) throws IOException, DKUSecurityException {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        File scriptFile = fmi.getSessionFile("script.json");
        if (scriptFile.exists()) {
            return JSON.parseFile(scriptFile, SerializedShakerScript.class);
        } else {
            return new SerializedShakerScript();
        }
    }

    /**
     * Returns the input dataset schema. A schema saved with the model session is preferred.
     * Otherwise the handler finds the analysis behind the id, reads its input dataset's smart
     * name, resolves it, checks READ_CONF on the dataset's project and reads the live dataset
     * schema.
     */
    @AuditedCall({"msgType", "ml-prediction-model-get-input-dataset-schema", "fullModelId", "${fullModelId}"})
    @RequestMapping("/api/ml/prediction/get-input-dataset-schema")
    @ResponseBody
    public Schema getInputDatasetSchema(HttpServletRequest req,
                                        HttpServletResponse resp,
                                        @RequestParam String fullModelId,
                                        @RequestParam(required = false) String contextProjectKey)
    throws Exception {
        FullModelId fmi = unsmartifyAndCheck(req, fullModelId, contextProjectKey);
        File datasetSchemaFile = fmi.getSessionFile("input_dataset_schema.json");

        // if schema was saved, return it
        if (datasetSchemaFile.exists()) {
            return JSON.parseFile(datasetSchemaFile, Schema.class);
        }

        // get full model id of the analysis (for saved model versions, from their origin)
        final String anaylisFmi;
        // Saved model versions point to their analysis through the origin full model id. Other ids
        // use the raw fullModelId string as given, not the resolved id.
        if (fmi.type == FullModelId.Type.SAVED) {
            SavedModelOriginInfo versionOrigin = fmi.getSmOrigin();
            anaylisFmi = versionOrigin.fullModelId;
        } else {
            anaylisFmi = fullModelId;
        }

        try (Transaction t = transactionService.beginRead()) {
            // Everything below runs inside one read transaction, including the final schema read,
            // which is returned from inside the try block.
            String analysisId = FullModelId.extractAnalysisId(anaylisFmi);

            // retrieve smart name of input dataset
            AnalysisCoreParams acp = analysisCRUDService.getCoreMandatory(fmi.getProjectKey(), analysisId);
            String datasetSmartName = acp.inputDatasetSmartName;
            // The smart name is resolved relative to the model's project and may point into
            // another project. That is why the permission check below targets the dataset's
            // project, not the model's.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(fmi.getProjectKey(), datasetSmartName);

            // check read permission
            projectsService.checkPerm(req, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // access dataset schema
            return datasetAccessService.getMandatory(loc).getSchema();
        }

    }

    /**
     * Static log4j logger in the "dku.prediction.controller" category. It is initialized when the
     * class loads, so it is ready before any handler uses it.
     */
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("dku.prediction.controller");
}
