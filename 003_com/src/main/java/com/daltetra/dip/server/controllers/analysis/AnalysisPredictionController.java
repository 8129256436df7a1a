/*
 * Serves the HTTP endpoints under /api/analysis/pml that manage prediction ML tasks of a visual
 * analysis: choosing targets, creating and re-guessing tasks, reading status and model snippets,
 * sampling image data, saving settings, starting training and queues, building ensembles,
 * deploying to flow recipes and creating notebooks. Most handlers follow one shape: open a read
 * transaction, check the project privilege, load the user, the analysis core params and the stored
 * task, close the transaction, then call a service method after the block and write its result as
 * JSON. Handlers that would change or run the task first refuse while mlBaseService reports it
 * guessing. Writes go through an RWTransaction that is committed with a descriptive message.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.DataAugmentationService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionCreationService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.PredictionService.EnsembleCheck;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.analysis.ml.prediction.DeephubImagesDataService;
import com.daltetra.dip.analysis.ml.prediction.DesignImagesDataService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService.TrainingRecipeCreationOptions;
import com.daltetra.dip.analysis.ml.prediction.guess.OutcomeStats;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.GridSearchParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.code.python.PythonRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus.BasicRecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.analysis.SavedModelsController.ReplaceableSavedModel;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.SafeGsonWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The only instance state is the injected services below plus the static logger, and no handler
 * assigns to them, so a single controller instance serves concurrent requests without per-request
 * fields.
 */
@Controller
public class AnalysisPredictionController extends DIPInternalControllerBase {
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private PredictionService predictionService;
    @Autowired
    private DesignImagesDataService designImagesDataService;
    @Autowired
    private DeephubImagesDataService deephubImagesDataService;
    @Autowired
    private CustomPythonPredictionAlgoService customPythonPredictionAlgosService;
    @Autowired
    private CustomPythonPreprocessorService customPythonPreprocessorService;
    @Autowired
    private PredictionCreationService predictionCreationService;
    /**
     * Despite its name this is the PredictionRecipesService: the deploy and redeploy endpoints use
     * it to prepare new or updated training recipes in the flow, and the redeploy listing uses it
     * to find recipes whose saved model can be replaced.
     */
    @Autowired
    private PredictionRecipesService trainingRecipeService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private MLBaseService mlBaseService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DataAugmentationService dataAugmentationService;
    @Autowired
    private ExperimentTrackingService experimentTrackingService;

    /**
     * Only READ_CONF is needed to list candidate target columns. The user and core params are
     * captured inside the read transaction; the listing itself runs after the block closes, so the
     * transaction is not held while columns are computed. If the analysis does not exist,
     * getCoreMandatory fails inside the block and nothing is written.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/list-predictable-columns")
    public void listPredictableColumns(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId) throws Exception {
        AnalysisCoreParams acp = null;
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);

        }
        writeJSON(resp, predictionCreationService.listPredictableColumns_NT(acp, user));
    }

    /**
     * Creating a task needs WRITE_CONF. The block resolves Spark parameters only for Spark-based
     * backends and enforces the Keras check before the transaction closes; task creation and the
     * initial guess then run through createAndGuess_NT with every optional argument passed as
     * received, so a null target, type or time variable is left for the service to handle.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-create", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/create-and-guess")
    public void createAndGuess(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam(required = false) String targetVariable,
            @RequestParam(required = false) List<String> multiTargetVariables,
            @RequestParam(required = false) String managedFolderSmartId,
            @RequestParam(required = false) PredictionType predictionType, @RequestParam BackendType mlBackendType,
            @RequestParam String mlBackendName, @RequestParam(required = false) Boolean useGlobalMetastore,
            @RequestParam(required = false) String timeVariable,
            @RequestParam(required = false) List<String> timeseriesIdentifiers,
            @RequestParam(required = false) String treatmentVariable, @RequestParam PredictionGuessPolicy guessPolicy)
            throws Exception {
        AuthCtx u = null;
        AnalysisCoreParams acp = null;
        MLSparkParams sparkParams;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            // Rejects a missing backend type with an IllegalArgumentException-style error from
            // ErrorContext before any backend-specific branch reads it.
            if (mlBackendType == null) {
                throw ErrorContext.iae("Invalid ML Backend type");
            }
            if (mlBackendType.isSparkBased()) {
                // The Spark settings come from the cluster selected for this user and project, so
                // the default name and available configurations depend on that cluster.
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(u, projectKey).getSparkSettings();
                // A blank backend name, such as "" or "   ", is replaced by the name of the
                // default Spark configuration, so the caller may omit a specific configuration.
                if (StringUtils.isBlank(mlBackendName)) {
                    mlBackendName = sparkSettings.getDefault().name;
                }
                    sparkSettings.getByName(mlBackendName);
                // The Spark params are built from the possibly defaulted backend name and the
                // optional useGlobalMetastore flag, which is forwarded as given, including null.
                sparkParams = RecipeCreationUtils.setupMLSparkParams(u, projectKey, mlBackendName, useGlobalMetastore);
            } else {
                // Non-Spark backends carry null Spark params into createAndGuess_NT.
                sparkParams = null;
            }
            // A Keras backend additionally runs failIfNoSafeCode on the user, with a description
            // of the action that needs it, before the task is created.
            if (mlBackendType == BackendType.KERAS) {
                u.failIfNoSafeCode("use a custom Keras architecture");
            }
        }

        // The response is the identifier returned by the service, wrapped in an Id object for JSON
        // output.
        writeJSON(resp,
                new Id(predictionService.createAndGuess_NT(u, acp, targetVariable, multiTargetVariables,
                        managedFolderSmartId, mlBackendType, sparkParams, guessPolicy, predictionType, timeVariable,
                        timeseriesIdentifiers, treatmentVariable)));
    }

    /**
     * Returns the lighter status variant for the task location; permission is the only work done
     * inside the transaction, and the status lookup runs after it closes.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/get-light-mltask-status")
    public void getLightPMLTaskStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        writeJSON(resp, predictionService.getLightMLTaskStatus_NT(loc));
    }

    /**
     * Same permission path and location as the light status endpoint; only the service method
     * called differs.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/get-mltask-status")
    public void getPMLTaskStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        writeJSON(resp, predictionService.getMLTaskStatus_NT(loc));
    }

    /**
     * The project key is used only for the READ_CONF check; the algorithm list comes from the
     * loaded plugins and does not depend on the project.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/list-custom-python-algos")
    public void listPredictionCustomModels(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, customPythonPredictionAlgosService.listAlgosFromLoadedPlugins());
    }

    /**
     * As with the custom algorithms list, projectKey only gates access; the preprocessors come
     * from the loaded plugins.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/list-custom-python-preprocessors")
    public void listCustomPreprocessors(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
            writeJSON(resp, customPythonPreprocessorService.listPreprocessorsFromLoadedPlugins());
    }

    /**
     * Reads the task settings as recorded for one training session, not the current design
     * settings, with the third argument set to true (the retrain path passes false for the same
     * lookup).
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-get-settings", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "sessionId", "${sessionId}" })
    @RequestMapping("/api/analysis/pml/get-session-task")
    public void getSessionSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId, @RequestParam String sessionId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            task = analysisCRUDService.getPMLSessionTask(loc, sessionId, true);
        }
        writeJSON(resp, task);
    }

    /**
     * Rebuilds, without saving anything, a design-time task that reproduces the settings used to
     * train one model. The full model id is split into project, analysis, task, session,
     * preprocessing and model ids; the session task and the model's actual parameters are loaded,
     * then the task's modeling section is replaced according to the task subtype and the modified
     * task is returned as JSON. Multi-target regression tasks and unknown subtypes are rejected
     * with IllegalArgumentException.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-get-settings", "fullModelId", "${fullModelId}", "usePostTrain",
            "${usePostTrain}" })
    @RequestMapping("/api/analysis/pml/get-pretrain-equivalent-mltask")
    public void getPretrainEquivalentMltask(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId, @RequestParam Boolean usePostTrain) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getProjectKey();
        String analysisId = fmi.getTaskLoc().analysisId;
        String mlTaskId = fmi.getTaskLoc().mlTaskId;
        String sessionId = fmi.getSessionId();
        String preProcessingId = fmi.getPreprocessingId();
        String modelId = fmi.getModelId();
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            task = (PredictionMLTask) analysisCRUDService.getPMLSessionTask(loc, sessionId, true);
        }

        // The actual parameters are read after the read transaction has closed; their resolved
        // field holds the post-train modeling parameters used below.
        ActualModelParameters actualModel = analysisCRUDService.getPMLActualSessionParams(loc, sessionId,
                preProcessingId, modelId);

        if (task instanceof SingleTargetPredictionMLTask.TabularPredictionMLTask) {
            // An empty post-train object is used unless usePostTrain is true, in which case the
            // model's resolved parameters take its place.
            PostTrainPredictionModelingParams postTrain = new PostTrainPredictionModelingParams();
            if (usePostTrain) postTrain = (PostTrainPredictionModelingParams) actualModel.resolved;
            SingleTargetPredictionMLTask.TabularPredictionMLTask mlTask = (SingleTargetPredictionMLTask.TabularPredictionMLTask) task;
            // The session task's modeling is replaced by a copy with no enabled algorithms, so
            // that only the trained model's algorithm is switched back on by the meta calls below.
            PredictionModelingParams predictionModelingParams = PredictionModelingParams.fromPredictionModelingParamsNoEnabledAlgos(mlTask.modeling, mlTask.predictionType);
            mlTask.modeling = predictionModelingParams;

            // The pre-train modeling parameters are read from the model's stored
            // rmodeling_params.json file.
            PreTrainPredictionModelingParams preTrain = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
            PostTrainPredictionModelingParams modelingParams = (PostTrainPredictionModelingParams) actualModel.resolved;
            // With usePostTrain the task is rebuilt from the values the model actually ended with
            // and the search strategy is set to GRID; without it the task is refreshed from the
            // pre-train parameters only, leaving the strategy as the copy built above has it.
            if (usePostTrain) {
                modelingParams.algorithm.meta.regridifyToMLTask(predictionModelingParams, postTrain, preTrain);
                predictionModelingParams.gridSearchParams.strategy = GridSearchParams.Strategy.GRID;
            } else {
                modelingParams.algorithm.meta.refreshMLTask(predictionModelingParams, preTrain);
            }
        } else if (task instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) {
            throw new IllegalArgumentException("MultiTargetRegressionPredictionMLTask are not supported");
        } else if (task instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask) {
            SingleTargetPredictionMLTask.DeepHubPredictionMLTask mlTask = (SingleTargetPredictionMLTask.DeepHubPredictionMLTask) task;
            // Deep-learning image tasks get fresh default pre-train parameters for their
            // prediction type; only the metrics are carried over from the session task, so the
            // chosen evaluation metric is kept.
            DeepHubPreTrainModelingParams predictionModelingParams = DeepHubPreTrainModelingParams
                    .build(task.predictionType);
            predictionModelingParams.metrics = mlTask.modeling.metrics;
            mlTask.modeling = predictionModelingParams;
        } else {
            throw new IllegalArgumentException("Unsupported MlTask: " + task.getClass().getSimpleName());
        }

        writeJSON(resp, task);

    }

    /**
     * Returns the snippet data for several models of one task. When fullModelIds is null or empty,
     * every model of the task is listed; otherwise only the given ids are used, each parsed with
     * FullModelId.parse, so a malformed id fails the whole request before any permission check or
     * snippet lookup.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/get-model-snippets")
    public void getPMLTaskSnippets(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam(required = false) String[] fullModelIds) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        List<FullModelId> fullModelIdList;
        if (fullModelIds == null || fullModelIds.length == 0) {
            // This listing runs before the READ_CONF check below; the check still happens before
            // any snippet is built or returned.
            fullModelIdList = predictionService.listTaskModelIds(loc);
        } else {
            fullModelIdList = new ArrayList<>();
            for (String fmi : fullModelIds) {
                fullModelIdList.add(FullModelId.parse(fmi));
            }
        }

        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }
        // The snippets map is keyed by string and built outside the transaction from the task
        // loaded inside it.
        Map<String, PredictionModelSnippetData> snippets = predictionService.getSnippets_NT(task, fullModelIdList);

        // A Gson wrapper with limited summaries is used so partitioned models do not serialise
        // their full per-partition summaries; the wrapper is also passed to the error helper so a
        // serialisation failure is reported with a clearer message.
        SafeGsonWrapper safeGsonWrapper = PartitionedModelExtract.createGsonWithLimitedSummaries();
        String jsonResponse = null;
        try {
            jsonResponse = PartitionedModelExtract.createGsonWithLimitedSummaries().toJson(snippets);
        } catch (IllegalArgumentException e) {
            throw JSON.withBetterSerializationError(safeGsonWrapper, snippets, e);
            }
        // The JSON is already a string, so it is written as-is rather than serialised again by
        // writeJSON.
        writeJSONString(resp, jsonResponse);
    }

    /**
     * Accepts either a model partition id or the id of a partitioned base model, and always
     * returns the snippet of the base model. Any other id is rejected with the formatted message.
     * For a partition id, the base id is derived with getPartitionedBaseModel and looked up
     * instead.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/get-partitioned-model-snippets")
    public void getPartitionSnippets(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId)
            throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        if (!fmi.isModelPartition() && !fmi.isPartitionedBaseModel()) {
            throw ErrorContext.iaef("Invalid FMI, not partitioned: %s", fullModelId);
        }
        FullModelId baseFmi = fmi.isModelPartition() ? fmi.getPartitionedBaseModel() : fmi;
        MLTaskLoc taskLoc = fmi.getTaskLoc();

        PredictionMLTask task;
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(taskLoc);
        }
        // Snippets are requested for the single base id, and the result is read back with
        // baseFmi.toString() as the key; if the map has no entry for that key the response body is
        // the JSON for null.
        Map<String, PredictionModelSnippetData> snippets = predictionService.getSnippets_NT(task,
                Collections.singletonList(baseFmi));
        writeJSON(resp, snippets.get(baseFmi.toString()));
    }

    /**
     * Lets the service re-check the task against the current analysis and update it, then returns
     * the stored task. The update runs between two separate read transactions, and the second read
     * makes the response show the task as stored after update_NT returns, whether or not anything
     * changed.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-get-settings", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/get-updated-settings")
    public void getPMLUpdatedSettings(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId)
            throws Exception {
        AuthCtx u = null;
        AnalysisCoreParams acp = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);

        }

        // The boolean only reports whether the service changed the task; it is logged and does not
        // affect the response.
        boolean changed = predictionService.update_NT(u, acp, mlTaskId);
        logger.info("CHANGED " + changed);

        try (Transaction t = transactionService.beginRead()) {
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            writeJSON(resp, analysisCRUDService.getPMLTask(loc));
        }
    }

    /**
     * Re-guesses a single-target task around a new target column. Like every reguess endpoint, it
     * first refuses while the task is guessing, checked before the transaction so a request
     * against a busy task fails without loading anything, then needs WRITE_CONF. The stored task
     * is cast to SingleTargetPredictionMLTask, so a task of another kind fails with
     * ClassCastException.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-target")
    @ResponseBody
    public PredictionMLTask reguessWithTarget(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId, @RequestParam String targetVariable,
            @RequestParam boolean redetect) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        SingleTargetPredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (SingleTargetPredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        // The re-guessed task returned by the service becomes the response body through
        // @ResponseBody; redetect is passed through unchanged.
        return predictionService.reguessWithTarget_NT(u, acp, loc, task, targetVariable, redetect);
    }

    /**
     * Multi-target variant of the target re-guess. Unlike the single-target version, the task is
     * checked with instanceof, so any other task kind gets a readable IllegalArgumentException
     * instead of a cast failure.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-multiple-targets")
    @ResponseBody
    public PredictionMLTask reguessWithMultipleTargets(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam List<String> multiTargetVariables, @RequestParam boolean redetect) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = analysisCRUDService.getPMLTask(loc);
        }

        if (!(task instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask)) {
            throw new IllegalArgumentException(
                    "Guessing with target variables is only available for multi-target regression ML tasks");
        }

        // The whole list of target variables is forwarded to the service together with the task
        // cast to its multi-target regression type.
        return predictionService.reguessWithMultipleTargets_NT(u, acp, loc,
                (MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) task, multiTargetVariables,
                redetect);
    }

    /**
     * Re-guesses a time-series forecasting task from a new list of series identifier columns; any
     * other task kind fails the cast inside the transaction.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-timeseries-identifiers")
    @ResponseBody
    public SingleTargetPredictionMLTask.TimeseriesForecastingMLTask reguessWithTimeseriesIdentifiers(
            HttpServletRequest req, @RequestParam String projectKey, @RequestParam String analysisId,
            @RequestParam String mlTaskId, @RequestParam List<String> timeseriesIdentifiers,
            @RequestParam boolean redetect) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) analysisCRUDService.getPMLTask(loc);
        }

        return predictionService.reguessWithTimeseriesIdentifiers_NT(u, acp, loc, task, timeseriesIdentifiers,
                redetect);

    }

    /**
     * Re-guesses a time-series forecasting task around a different time column, with the same
     * guessing check, WRITE_CONF requirement and cast as the identifiers variant.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-time-variable")
    @ResponseBody
    public SingleTargetPredictionMLTask.TimeseriesForecastingMLTask reguessWithTimeVariable(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam String timeVariable, @RequestParam boolean redetect) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) analysisCRUDService.getPMLTask(loc);
        }

        return predictionService.reguessWithTimeVariable_NT(u, acp, loc, task, timeVariable, redetect);
    }

    /**
     * Re-guesses a causal prediction task around a new treatment column; the cast to
     * CausalPredictionMLTask limits it to that task kind.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-treatment-variable")
    @ResponseBody
    public SingleTargetPredictionMLTask.CausalPredictionMLTask reguessWithTreatmentVariable(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam String treatmentVariable, @RequestParam boolean redetect) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if(mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        SingleTargetPredictionMLTask.CausalPredictionMLTask task;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (SingleTargetPredictionMLTask.CausalPredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        return predictionService.reguessWithTreatmentVariable_NT(u, acp, loc, task, treatmentVariable, redetect);
    }

    /**
     * Re-guesses any prediction task as a different prediction type; newType is bound from the
     * request by name, so an unknown name fails during parameter binding.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-type")
    @ResponseBody
    public PredictionMLTask reguessWithType(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam PredictionType newType, @RequestParam boolean redetect) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        return predictionService.reguessWithType_NT(u, acp, loc, task, newType, redetect);

    }

    /**
     * Re-guesses the task with its current settings and no changed input; only the loaded task and
     * context are passed to the service.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess")
    @ResponseBody
    public PredictionMLTask reguess(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }
        return predictionService.reguess_NT(u, acp, loc, task);
    }

    /**
     * Re-guesses a time-series forecasting task with new time-step settings, prediction length and
     * validation horizons. All three are optional and are passed to the service as null when
     * absent; note that the service receives redetect before validationHorizons in its argument
     * order.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-reguess", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}" })
    @RequestMapping("/api/analysis/pml/reguess-with-timestep-params")
    @ResponseBody
    public SingleTargetPredictionMLTask.TimeseriesForecastingMLTask reguessWithTimestepParams(HttpServletRequest req,
            @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam boolean redetect, @RequestParam(required = false) TimestepParams timestepParams,
            @RequestParam(required = false) Long predictionLength,
            @RequestParam(required = false) Long validationHorizons) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }

        AuthCtx u;
        AnalysisCoreParams acp;
        SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) analysisCRUDService.getPMLTask(loc);
        }

        return predictionService.reguessWithTimestepParams_NT(u, acp, loc, task, timestepParams, predictionLength,
                redetect, validationHorizons);

    }

    /**
     * Returns a fresh sample of nbRows image rows for the design screen. Only READ_CONF is needed,
     * but the guessing check still applies. Deep-learning tasks go to the deephub service, which
     * accepts optional filters; other tasks use the design images service, which receives no
     * filter.
     */
    @AuditedCall({ "msgType", "analysis-prediction-refresh-images-feed-data", "projectKey", "${projectKey}",
            "analysisId", "${analysisId}", "mltaskId", "${mltaskId}" })
    @RequestMapping("api/analysis/pml/refresh-images-data-sample")
    public void refreshImagesDataSample(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam int nbRows,
            @RequestParam(required = false) DeephubImagesDataService.DeepHubDesignFilterRequest filters)
            throws Exception {

        AuthCtx u = null;
        AnalysisCoreParams acp = null;
        PredictionMLTask task = null;
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before requesting images");
        }
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        SerializedMemTableV2 smt;
        if (task.backendType == BackendType.DEEP_HUB) {
            smt = deephubImagesDataService.refreshDesignImagesDataSample(u, acp, nbRows, task, filters);
        } else {
            // Filters only have meaning for DEEP_HUB tasks, so sending them for any other backend
            // is rejected rather than ignored.
            if (filters != null) {
                throw new IllegalArgumentException("Filters are only supported for deephub tasks");
            }
            smt = designImagesDataService.refreshDesignImagesDataSample(u, acp, nbRows, null);
        }

        writeJSON(resp, smt);
    }

    /**
     * Returns random image paths for a task cast to SingleTargetPredictionMLTask; when
     * numImagePaths is absent one path is requested.
     */
    @AuditedCall({ "msgType", "analysis-prediction-get-random-image-paths", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mltaskId", "${mltaskId}" })
    @RequestMapping("api/analysis/pml/get-random-image-paths")
    public void getRandomImagePaths(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam(required = false) Integer numImagePaths) throws Exception {

        AuthCtx u = null;
        AnalysisCoreParams acp = null;
        SingleTargetPredictionMLTask task = null;
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before requesting images");
        }
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (SingleTargetPredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        List<String> smt = deephubImagesDataService.getRandomImagePaths(u, acp, task,
                numImagePaths != null ? numImagePaths : 1);

        writeJSON(resp, smt);
    }

    /**
     * Produces augmented versions of one image for previewing augmentation settings. Unlike its
     * neighbours, this handler loads the user first and checks the privilege against that user
     * object rather than the request. The augmentation settings arrive as a JSON string and are
     * parsed only after the transaction, so a malformed payload fails after the permission check.
     */
    @AuditedCall({ "msgType", "analysis-prediction-get-augmented-images", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mltaskId", "${mltaskId}" })
    @RequestMapping("api/analysis/pml/get-augmented-images")
    public void getAugmentedImages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId, @RequestParam String augmentationParams,
            @RequestParam String imagePath, @RequestParam int numAugmentedVersions,
            @RequestParam(required = false) DataAugmentationService.AugmentationType augmentationType,
            @RequestParam(required = false) Boolean applyMaxTransform) throws Exception {
        AuthCtx u = null;
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        PredictionMLTask task = null;
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before requesting images");
        }
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
           projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);

        }
        DeepHubPreTrainModelingParams.ImageAugmentationParams imageAugmentationParam = JSON.parse(augmentationParams,
                DeepHubPreTrainModelingParams.ImageAugmentationParams.class);
        // numAugmentedVersions, augmentationType and applyMaxTransform are forwarded as received;
        // the two optional ones may be null.
        writeJSON(resp, dataAugmentationService.getAugmentedImages_NT(u, loc, task, imageAugmentationParam, imagePath,
                numAugmentedVersions, augmentationType, applyMaxTransform));

    }

    /**
     * Returns a window of image rows starting at firstRow and holding nbRows rows, e.g. firstRow
     * 100 and nbRows 50 asks for rows 100 to 149. The backend split and the filter rule are the
     * same as in refreshImagesDataSample.
     */
    @AuditedCall({ "msgType", "analysis-prediction-get-images-feed-data-chunk", "projectKey", "${projectKey}",
            "analysisId", "${analysisId}", "mltaskId", "${mltaskId}" })
    @RequestMapping("api/analysis/pml/get-images-data-chunk")
    public void getImagesDataChunk(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId, @RequestParam int firstRow,
            @RequestParam int nbRows,
            @RequestParam(required = false) DeephubImagesDataService.DeepHubDesignFilterRequest filters)
            throws Exception {

        AuthCtx u = null;
        AnalysisCoreParams acp = null;
        PredictionMLTask task = null;
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before requesting images");
        }
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        SerializedTableChunk smt;
        if (task.backendType == BackendType.DEEP_HUB) {
            smt = deephubImagesDataService.getDesignImagesDataChunk(u, acp, task, firstRow, nbRows, filters);
        } else {
            if (filters != null) {
                throw new IllegalArgumentException("Filters are only supported for deephub tasks");
            }
            smt = designImagesDataService.getDesignImagesDataChunk(u, acp, firstRow, nbRows, null);
        }
        writeJSON(resp, smt);
    }

    /**
     * Switches the guess policy of a tabular or multi-target regression task and returns the task.
     * PredictionGuessPolicy.valueOf throws IllegalArgumentException for an id that is not an enum
     * constant name. The object written to the response is the same task instance that was handed
     * to changeGuessPolicy.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-change-guess-policy", "projectKey", "${projectKey}",
            "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "newPolicyId", "${newPolicyId}" })
    @RequestMapping("/api/analysis/pml/change-guess-policy")
    public void changeGuessPolicy(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId, @RequestParam String newPolicyId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException(
                    "The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }
        AuthCtx u;
        AnalysisCoreParams acp;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }
        // Other task kinds, such as deep-learning or time-series tasks, are rejected with their
        // simple class name in the message.
        if (!(task instanceof SingleTargetPredictionMLTask.TabularPredictionMLTask)
                && !(task instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask)) {
            throw new IllegalArgumentException("Cannot change guessing for MLTask: " + task.getClass().getSimpleName());
        }
        predictionService.changeGuessPolicy(u, acp, loc, task, PredictionGuessPolicy.valueOf(newPolicyId));
        writeJSON(resp, task);
    }

    /**
     * JSON response of duplicateTask: on success newMlTaskId is set and possibleTargets stays
     * null; on failure possibleTargets lists the destination's column names and newMlTaskId stays
     * null.
     */
    static class DuplicationResult {
        boolean success;
        Id newMlTaskId;
        Set<String> possibleTargets;
    }

    /**
     * Copies a single-target task into another analysis, possibly in another project, optionally
     * with a new target. It needs READ_CONF on the source project and WRITE_CONF on the
     * destination. For partitioned tasks it reads the partitioning schemes of both input datasets
     * inside the transaction and lists the destination partitions after it. When canDuplicate
     * refuses, the response reports failure and the destination's column names so the caller can
     * pick a valid target.
     */
    @AuditedCall({ "msgType", "analysis-pmltask-duplicate", "projectKeyFrom", "${projectKeyFrom}", "analysisIdFrom",
            "${analysisIdFrom}", "mlTaskIdFrom", "${mlTaskIdFrom}", "projectKeyTo", "${projectKeyTo}", "analysisIdTo",
            "${analysisIdTo}", "newTarget", "${newTarget}" })
    @RequestMapping("/api/analysis/pml/duplicate")
    public void duplicateTask(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKeyFrom,
            @RequestParam String analysisIdFrom, @RequestParam String mlTaskIdFrom, @RequestParam String projectKeyTo,
            @RequestParam String analysisIdTo, @RequestParam(required = false) String newTarget) throws Exception {
        PartitioningScheme partitioningFrom = null;
        PartitioningScheme partitioningTo = null;
        Dataset datasetDestination = null;
        List<Partition> partitionsTo = null;

        MLTaskLoc loc = new MLTaskLoc(projectKeyFrom, analysisIdFrom, mlTaskIdFrom);
        AuthCtx user;
        PredictionMLTask task;
        AnalysisCoreParams acp;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKeyFrom, ProjectLevelPrivilegeType.READ_CONF);
            projectsService.checkPerm(req, projectKeyTo, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
            // The core params loaded here belong to the destination analysis; the source analysis
            // core params are only read for the partitioned case below.
            acp = analysisCRUDService.getCoreMandatory(projectKeyTo, analysisIdTo);
            if (task.isPartitioned()) {
                partitioningFrom = datasetAccessService
                        .getMandatoryFromRef(projectKeyFrom,
                                analysisCRUDService.getCoreMandatory(projectKeyFrom, analysisIdFrom).inputDatasetSmartName)
                        .getPartitioningSchema();

                datasetDestination = datasetAccessService.getMandatoryFromRef(projectKeyTo, acp.inputDatasetSmartName);
                partitioningTo = datasetDestination.getPartitioningSchema();
            }
        }

        // Listing partitions goes through a dataset handler built for the user, outside the read
        // transaction; for non-partitioned tasks partitioningFrom, partitioningTo and partitionsTo
        // all stay null.
        if (task.isPartitioned()) {
            partitionsTo = DatasetHandlerFactory.build(user, datasetDestination).listPartitions();
        }

        DuplicationResult result = new DuplicationResult();
        // Multi-target tasks are refused here, after any partition listing, with
        // NotImplementedException.
        if (!task.predictionType.hasSingleTarget()) {
            throw new NotImplementedException("Multitarget regression not yet implemented");
        }

        // Both the check and the copy receive the same destination core params, source location
        // and requested target, so canDuplicate decides on exactly what duplicate would use.
        if (predictionService.canDuplicate(acp, user, loc, (SingleTargetPredictionMLTask) task, newTarget)) {
            predictionService.duplicate(acp, user, loc, (SingleTargetPredictionMLTask) task, newTarget,
                    partitioningFrom, partitioningTo, partitionsTo);
            result.success = true;
            result.newMlTaskId = new Id(task.id);
        } else {
            result.success = false;
            result.possibleTargets = mlBaseService.getColumnNames(acp, user);
        }

        writeJSON(resp, result);
    }

    /**
     * Returns the pre-training status of the task, computed from the location, user, core params
     * and task loaded inside the read transaction.
     */
    @AuditNotNeeded()
    @RequestMapping("/api/analysis/pml/get-pretrain-status")
    public void getPretrainStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId) throws Exception {
        AuthCtx user;
        MLTaskLoc loc;
        AnalysisCoreParams coreParams;
        PredictionMLTask pmlTask;
        try (
                Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            coreParams = analysisCRUDService.getCoreMandatory(loc.analysisProjectKey, loc.analysisId);
            pmlTask = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }
        writeJSON(resp, predictionService.getPreTrainStatus_NT(loc, user, coreParams, pmlTask));
    }

    /**
     * Checks that a submitted Keras architecture compiles as Python and returns a recipe-style
     * status listing any problems. The code environment is chosen from the JSON-encoded
     * envSelection for the project; an empty or null env name is passed on as null. An
     * IllegalArgumentException during the check is logged and turned into a fatal validation
     * message with its chained causes, so the caller still receives a status; other exceptions
     * propagate.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-set-settings", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/validate-keras-architecture")
    public void validateArchitecture(HttpServletRequest req, HttpServletResponse resp, @RequestParam String payload,
                                     @RequestParam("envSelection") String envSelectionStr, @RequestParam String projectKey)
            throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        CodeEnvSelection envSelection = JSON.parse(envSelectionStr, CodeEnvSelection.class);
        RecipeStatus status = new BasicRecipeStatus();
        try {
            String envName = new CodeEnvSelector().selectForDoctor(projectKey, envSelection);
            // Compilation messages are appended to the status's top-level messages, which is the
            // object written to the response.
            PythonRecipeStatusComputer.checkPythonCompile(status.topLevelMessages, payload,
                    (envName != null && !envName.isEmpty()) ? envName : null, projectKey
            );

        } catch (IllegalArgumentException e) {
            logger.error("Failed to check architecture code", e);
            status.topLevelMessages.withFatalV(
                    RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                    "Failed to check architecture code: %s",
                    ExceptionUtils.getMessageWithCauses(e)
            );
        }

        writeJSON(resp, status);
    }

    /**
     * Saves the full task settings sent as JSON. The payload is parsed and validated by
     * checkPredictionTaskBeforeSaving before any transaction opens, and the location uses the task
     * id from the payload, not a request parameter. The permission check runs inside the write
     * transaction, so if it fails the transaction closes without a commit.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-set-settings", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/save-settings")
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTask) throws Exception {

        // The JSON is parsed as the generic MLTask type and cast, so a payload describing a
        // non-prediction task fails here with ClassCastException.
        PredictionMLTask taskObj = (PredictionMLTask) JSON.parse(mlTask, MLTask.class);
        DKUMLUtils.checkPredictionTaskBeforeSaving(taskObj);

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, taskObj.id);
        try (RWTransaction t = transactionService.beginWriteForUI(req);) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            analysisCRUDService.saveMLTask(loc, taskObj, true);
            t.commit("Saved settings of ML task " + taskObj.id + " in " + projectKey + "." + analysisId);
        }
    }

    /**
     * Starts a training session for the task. The task must not be guessing, the user needs
     * WRITE_CONF, visual ML must be allowed for the user's license, and the user must pass the
     * source dataset permission check. The optional session name and description and the runQueue
     * flag, which defaults to false, are forwarded to trainStart_NT.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-train", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/train-start")
    public void trainStart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam(required = false) Boolean forceRefresh,
            @RequestParam(required = false) String userSessionName,
            @RequestParam(required = false) String userSessionDescription,
            @RequestParam(defaultValue = "false") Boolean runQueue) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before training");
        }

        AnalysisCoreParams acp;
        AuthCtx user;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            predictionService.checkSourceDatasetPermissions(user, acp, loc);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        // forceRefresh is a nullable Boolean, so absence and false both skip the refresh.
        if (forceRefresh != null && forceRefresh) {
            // update instance id refresher as we know a training session is about to start
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                // Incrementing the counter, e.g. from 3 to 4, changes the stored split settings,
                // and the task is saved and committed before trainStart_NT receives the same
                // modified instance.
                task.splitParams.instanceIdRefresher++;
                analysisCRUDService.saveMLTask(loc, task, true);
                t.commit("Saved settings of ML task " + task.id + " in " + projectKey + "." + analysisId);
            }
        }

        predictionService.trainStart_NT(user, acp, loc, task, userSessionName, userSessionDescription, runQueue);
    }

    /**
     * Retrains chosen models of an existing session. The task is loaded as stored for that
     * session, with the flag false where the settings endpoint uses true, and the same guessing,
     * privilege, license and dataset checks as a fresh training apply. fullModelIds may be null
     * and is forwarded unchanged.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-retrain", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/retrain-start")
    public void retrainStart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam String sessionId, @RequestParam(required = false) String[] fullModelIds) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before re-training");
        }

        AnalysisCoreParams acp;
        AuthCtx user;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            predictionService.checkSourceDatasetPermissions(user, acp, loc);
            task = (PredictionMLTask) analysisCRUDService.getPMLSessionTask(loc, sessionId, false);
        }
        predictionService.retrainStart_NT(user, acp, loc, sessionId, task, fullModelIds);
    }

    /**
     * Creates a new trained model that differs from an existing one only in its overrides. Both
     * guessing and training block it, since either would leave the task busy. The user needs
     * WRITE_CONF on the model's project and a license that allows visual ML.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-new-model-version-with-different-overrides", "fullModelId",
            "${fullModelId}" })
    @RequestMapping("/api/analysis/pml/create-model-with-different-overrides")
    public void createModelWithDifferentOverrides(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId, @RequestParam String newModelName,
            @RequestParam MLOverridesParams overridesParams) throws Exception {

        FullModelId originFmi = FullModelId.parse(fullModelId);
        if (mlBaseService.isGuessing(originFmi.getTaskLoc()) || mlBaseService.isTraining(originFmi.getTaskLoc())) {
            throw new IllegalStateException("The ML task is working. Wait for work to finish before creating new model with overrides");
        }

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, originFmi.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
        }
        predictionService.createTrainedModelWithDifferentOverridesAnalysis_NT(user, originFmi, newModelName, overridesParams);
    }

    /**
     * Adds a training session to the task's queue instead of starting it immediately, with the
     * same guessing, privilege, license and dataset checks as trainStart. pauseQueue, the session
     * name and description, and forceRefresh are forwarded to the service as received.
     */
    @AuditedCall({ "msgType", "analysis-prediction-enqueue-session", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/enqueue-session")
    public void enqueueSession(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId,
            @RequestParam(required = false) boolean pauseQueue, @RequestParam(required = false) String userSessionName,
            @RequestParam(required = false) String userSessionDescription,
            @RequestParam(required = false) Boolean forceRefresh) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before training");
        }

        AnalysisCoreParams acp;
        AuthCtx user;
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            predictionService.checkSourceDatasetPermissions(user, acp, loc);
            task = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        predictionService.enqueueSession(user, acp, loc, task, pauseQueue, userSessionName, userSessionDescription, forceRefresh);
    }

    /**
     * Runs the queued sessions of the task. The user is only needed for the checks inside the
     * transaction; trainQueue itself receives just the core params and location.
     */
    @AuditedCall({ "msgType", "analysis-prediction-resume-queue-sessions", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/train-queue")
    public void trainQueue(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before training");
        }

        AnalysisCoreParams acp;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            AuthCtx user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            predictionService.checkSourceDatasetPermissions(user, acp, loc);
        }

        predictionService.trainQueue(acp, loc);
    }

    /**
     * Tells whether the given models can be combined into an ensemble. There is no single project
     * parameter: each id is parsed and the user must have read access to that model's own store
     * and project, so ids from several projects are all checked. Any malformed id or missing
     * access fails the whole request before checkEnsemblability runs.
     */
    @AuditNotNeeded()
    @RequestMapping("/api/analysis/pml/check-can-ensemble")
    @ResponseBody
    public EnsembleCheck checkCanEnsemble(HttpServletRequest req,
            @RequestParam List<String> modelIds) throws Exception {
        List<FullModelId> parsed = new ArrayList<>();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            for (String modelId : modelIds) {
                FullModelId fmi = FullModelId.parse(modelId);
                projectsService.failIfNoReadAccess(authCtx, fmi.getUnderlyingStore(), fmi.getProjectKey());
                parsed.add(FullModelId.parse(modelId));
            }
        }

        return predictionService.checkEnsemblability(parsed);
    }

    /**
     * Builds an ensemble from models of one session. modelIds is a JSON array of full model id
     * strings, and method must name an EnsembleParams.EnsembleMethod constant, otherwise valueOf
     * throws IllegalArgumentException. Permission and core params are read in a transaction;
     * parsing and creation happen after it.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-ensemble", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}" })
    @RequestMapping("/api/analysis/pml/create-ensemble")
    public void createEnsemble(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String analysisId, @RequestParam String mlTaskId, @RequestParam String modelIds,
            @RequestParam String method) throws Exception {
        // Pass a mlTaskId and modelId to identify session of interest
        AuthCtx user;
        AnalysisCoreParams acp;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
        }

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // The array is parsed as a raw List and each element is read as a String; a non-string
        // element fails at the loop with ClassCastException.
        List<String> fmis = JSON.parse(modelIds, List.class);
        List<FullModelId> parsed = new ArrayList<>();
        for (String s : fmis) {
            parsed.add(FullModelId.parse(s));
        }
        logger.debug("Creating ensemble : model_ids : " + modelIds);
        predictionService.createEnsemble(user, loc, acp, parsed, EnsembleParams.EnsembleMethod.valueOf(method));
    }

    /**
     * Stores new cost matrix weights on the task that owns the model, which is why the model id is
     * used only for its task location. The weights are parsed before the write transaction opens.
     * The task must be a classical prediction task or the cast fails, and the change is saved and
     * committed within the same write transaction as the permission check.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/save-costmatrix-weights")
    public void saveCostMatrixWeights(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId, @RequestParam String data) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        MetricParams.CostMatrixWeights cmw = JSON.parse(data, MetricParams.CostMatrixWeights.class);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, fmi.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) analysisCRUDService
                    .getPMLTask(fmi.getTaskLoc());
            task.modeling.metrics.costMatrixWeights = cmw;
            analysisCRUDService.saveMLTask(fmi.getTaskLoc(), task, true);
            t.commit("Saved new cost matrix weights in " + fullModelId);
        }
    }

    /**
     * Prepares a training recipe in the flow that retrains the model on a chosen dataset. Model
     * partitions are rejected; only whole models can be deployed. The train dataset, optional test
     * dataset and optional managed folder are all resolved relative to the analysis project, so a
     * blank or absent test dataset or folder id stays null. The JSON result of the preparation is
     * returned.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-deploy", "modelId", "${fullModelId}", "datasetRef",
            "${trainDatasetSmartName}" })
    @RequestMapping("/api/analysis/pml/flow/deploy-train")
    public void deployTrainPrepare(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId,
            @RequestParam String trainDatasetSmartName, @RequestParam(required = false) String testDatasetSmartName,
            @RequestParam String modelName,
            @RequestParam(required = false) String managedFolderSmartId,
            @RequestParam String options) throws Exception {

        FullModelId fmi = FullModelId.parse(fullModelId);
        if (fmi.isModelPartition()) {
            throw ErrorContext.iae("Can't deploy a model partition");
        }

        String projectKey = fmi.getTaskLoc().analysisProjectKey;
        // options is parsed before the permission check, so malformed options fail even for users
        // without access.
        TrainingRecipeCreationOptions optionsObj = JSON.parse(options, TrainingRecipeCreationOptions.class);
        AuthCtx user = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
        }

        DatasetLoc trainLoc = DatasetLocUtils.resolveSmart(projectKey, trainDatasetSmartName);
        DatasetLoc testLoc = null;
        if (!StringUtils.isBlank(testDatasetSmartName)) {
            testLoc = DatasetLocUtils.resolveSmart(projectKey, testDatasetSmartName);
        }
        AnyLoc folder = null;
        if (!StringUtils.isBlank(managedFolderSmartId)) {
            folder = AnyLoc.resolveSmart(projectKey, managedFolderSmartId);
        }

        writeJSON(resp, trainingRecipeService.createTrainingRecipePrep_NT(user, fmi, trainLoc, testLoc, optionsObj,
                modelName, folder));
    }


    /**
     * Lists existing training recipes whose saved model could be replaced by this model. Entries
     * whose saved model's partitioning differs from the task's are skipped, so a partitioned task
     * only offers partitioned saved models and vice versa. Each result carries the recipe name,
     * the saved model and the first input of the recipe's main role.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/pml/flow/list-redeployable-train")
    public void redeployableTrainPrepare(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId) throws Exception {

        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The task comes from the model id itself; the assert only runs with Java assertions
            // enabled, so without them a non-prediction task fails at the cast below.
            MLTask mlTask = fmi.getHeadMLTask();
            assert mlTask.taskType.equals(MLTask.MLTaskType.PREDICTION);
            PredictionMLTask pmlTask = (PredictionMLTask) mlTask;
            Map<SerializedRecipe, SavedModel> models = trainingRecipeService.listUpdatableTrain(projectKey,
                    pmlTask);
            ArrayList<ReplaceableSavedModel> results = new ArrayList<>(models.size());
            for (Map.Entry<SerializedRecipe, SavedModel> entry : models.entrySet()) {
                SerializedRecipe recipe = entry.getKey();
                SavedModel model = entry.getValue();
                if (pmlTask.isPartitioned() != model.isPartitioned()) {
                    continue;
                }
                ReplaceableSavedModel rsm = new ReplaceableSavedModel();
                // Uses the first main input's ref; a recipe with no main input would make get(0)
                // throw IndexOutOfBoundsException.
                rsm.inputDatasetName = recipe.getInputsForRole("main").get(0).ref;
                rsm.recipeName = recipe.name;
                rsm.savedModel = model;
                results.add(rsm);
            }
            writeJSON(resp, results);
        }
    }

    /**
     * Points an existing training recipe at this model and reports whether the recipe's schema
     * changed. Model partitions are rejected as for a first deployment. The recipe is loaded
     * inside the read transaction and must exist; the update runs after it closes.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-deploy", "modelId", "${fullModelId}", "recipeName",
            "${recipeName}" })
    @RequestMapping("/api/analysis/pml/flow/redeploy-train")
    public void redeployTrainPrepare(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId,
            @RequestParam String recipeName, @RequestParam boolean activate, @RequestParam String options)
            throws Exception {

        FullModelId fmi = FullModelId.parse(fullModelId);
        if (fmi.isModelPartition()) {
            throw ErrorContext.iae("Can't redeploy a model partition");
        }

        String projectKey = fmi.getTaskLoc().analysisProjectKey;
        TrainingRecipeCreationOptions optionsObj = JSON.parse(options, TrainingRecipeCreationOptions.class);
        AuthCtx user;
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            recipe = recipesDAO.getMandatory(projectKey, recipeName);
        }

        boolean schemaChanged = trainingRecipeService.updateTrainingRecipePrep_NT(user, fmi, recipe,
                activate, optionsObj);

        // The response is built by hand as a one-field JSON object, e.g. {"schemaChanged":true}.
        writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
    }

    /**
     * Creates a Jupyter notebook from a model in three steps. Inside a read transaction the
     * service returns a Callable that prepares the notebook; the Callable is run after that
     * transaction closes; its file path and JSON content are then written and committed in a
     * separate write transaction. The response is the title the service derived for the notebook.
     */
    @AuditedCall({ "msgType", "analysis-prediction-task-deploy-notebook", "modelId", "${fullModelId}" })
    @RequestMapping("/api/analysis/pml/create-notebook")
    public void deployNotebook(HttpServletRequest req, HttpServletResponse resp, @RequestParam String fullModelId,
            @RequestParam String notebookTitle) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        Callable<PredictionService.NotebookToSave> nbkFuture;
        try (
                Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            nbkFuture = predictionService.createJupyterNotebook(fmi, notebookTitle, authCtx);
        }
        PredictionService.NotebookToSave nbk = nbkFuture.call();

        try (RWTransaction t = transactionService.beginWriteForUI(req);) {
            t.writeStringUTF8(nbk.newNotebookFile, nbk.jsonContent);
            t.commit("Created a Jupyter notebook from model " + fullModelId);
            writeJSON(resp, new Id(nbk.transmogrifiedTitle));
        }
    }

    /**
     * Copies algorithm settings from one task to another, possibly across projects. READ_CONF on
     * the source and WRITE_CONF on the destination are checked in the same read transaction that
     * loads both tasks. For tabular source tasks the destination's modeling section is replaced by
     * a deep copy of the source's while keeping the destination's own grid search flag, search
     * parameters and metrics. The destination task is then saved as the logged-in user and
     * returned.
     */
    @AuditedCall({ "msgType", "analysis-ml-copy-algo", "projectKeyFrom", "${projectKeyFrom}", "analysisIdFrom",
            "${analysisIdFrom}", "mlTaskIdFrom", "${mlTaskIdFrom}", "projectKeyTo", "${projectKeyTo}", "analysisIdTo",
            "${analysisIdTo}", "mlTaskIdTo", "${mlTaskIdTo}" })
    @RequestMapping("/api/analysis/pml/copy-algorithm-settings")
    public void copyAlgorithmSettings(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKeyFrom, @RequestParam String analysisIdFrom,
            @RequestParam String mlTaskIdFrom, @RequestParam String projectKeyTo, @RequestParam String analysisIdTo,
            @RequestParam String mlTaskIdTo) throws Exception {

        AuthCtx u;
        PredictionMLTask taskFrom;
        MLTaskLoc locTo;
        AnalysisCoreParams acp;
        PredictionMLTask taskTo;

        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);

            projectsService.checkPerm(req, projectKeyFrom, ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc locFrom = new MLTaskLoc(projectKeyFrom, analysisIdFrom, mlTaskIdFrom);
            taskFrom = (PredictionMLTask) analysisCRUDService.getPMLTask(locFrom);

            projectsService.checkPerm(req, projectKeyTo, ProjectLevelPrivilegeType.WRITE_CONF);
            locTo = new MLTaskLoc(projectKeyTo, analysisIdTo, mlTaskIdTo);
            acp = analysisCRUDService.getCoreMandatory(projectKeyTo, analysisIdTo);
            taskTo = (PredictionMLTask) analysisCRUDService.getPMLTask(locTo);
        }

        // These asserts only run with Java assertions enabled; otherwise mismatched prediction
        // types or backends are not checked here.
        assert (taskFrom.predictionType.canCopySettings(taskTo.predictionType));
        assert (taskFrom.backendType == taskTo.backendType);

        if (taskFrom instanceof SingleTargetPredictionMLTask.TabularPredictionMLTask) {
            SingleTargetPredictionMLTask.TabularPredictionMLTask mlTaskTo = (SingleTargetPredictionMLTask.TabularPredictionMLTask) taskTo;
            SingleTargetPredictionMLTask.TabularPredictionMLTask mlTaskFrom = (SingleTargetPredictionMLTask.TabularPredictionMLTask) taskFrom;

            PredictionModelingParams modelingTo = mlTaskTo.modeling;

            // The three destination values are deep-copied before the modeling section is
            // overwritten, so they survive the replacement and are restored on the new copy.
            GridSearchParams searchParams = JSON.deepCopy(modelingTo.gridSearchParams);
            boolean gridSearch = modelingTo.grid_search;
            MetricParams metrics = JSON.deepCopy(modelingTo.metrics);

            // Non reference copy
            mlTaskTo.modeling = JSON.deepCopy(mlTaskFrom.modeling);
            mlTaskTo.modeling.grid_search = gridSearch;
            mlTaskTo.modeling.gridSearchParams = searchParams;
            mlTaskTo.modeling.metrics = metrics;

            // For classical tasks the service then adjusts the copied algorithms for the
            // destination, using the destination analysis's core params, since the source may have
            // a different prediction type.
            if (taskFrom instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {

                predictionService.fixUpAlgoDifferentPredType(
                        (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) mlTaskTo, u, acp);
            }
        }

        // For non-tabular tasks nothing was changed above, so the destination task is saved and
        // committed as it was loaded.
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(u);) {
            analysisCRUDService.saveMLTask(locTo, taskTo, true);
            rw.commit("Copied algorithm settings from " + taskFrom.id + " to " + taskTo.id);
        }

        writeJSON(resp, taskTo);
    }

    /**
     * Reports the algorithms of a task that do not support its search strategy, for a task sent as
     * JSON rather than read from storage. The user and READ_CONF on the project are checked first.
     * Any task that is not tabular gets an empty map.
     */
    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/analysis/pml/list-algos-incompatible-with-search-strategy")
    public HashMap<String, String> listAlgosIncompatibleWithSearchStrategy(HttpServletRequest req,
            HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String taskString) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        MLTask mlTask = JSON.parse(taskString, MLTask.class);

        HashMap<String, String> algosIncompatibleWithSearchStrategy = new HashMap<>();
        if (mlTask instanceof SingleTargetPredictionMLTask.TabularPredictionMLTask) {
            algosIncompatibleWithSearchStrategy = predictionService
                    .listAlgosIncompatibleWithSearchStrategy((SingleTargetPredictionMLTask.TabularPredictionMLTask) mlTask);
        }

        return algosIncompatibleWithSearchStrategy;
    }


    /**
     * Tells whether a task, sent as JSON in a POST body, needs hyperparameter search. Tabular and
     * multi-target regression tasks are evaluated by the static helper; any other prediction task
     * gets false. The answer is wrapped as {"isHPSearchNeeded": value}.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/pml/is-hp-search-needed", method = RequestMethod.POST)
    public void isHPSearchNeeded(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String taskString) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // A JSON payload describing a non-prediction task fails here with ClassCastException.
        PredictionMLTask pmlTask = (PredictionMLTask) JSON.parse(taskString, MLTask.class);
        boolean isHPSearchNeeded = false;
        if (pmlTask instanceof SingleTargetPredictionMLTask.TabularPredictionMLTask) {
            isHPSearchNeeded = PredictionService.isHPSearchNeeded((SingleTargetPredictionMLTask.TabularPredictionMLTask) pmlTask);
        } else if (pmlTask instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) {
            isHPSearchNeeded = PredictionService.isHPSearchNeeded((MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) pmlTask);
        }

        writeJSON(resp, Collections.singletonMap("isHPSearchNeeded", isHPSearchNeeded));
    }


    /**
     * Returns outcome statistics split into treated and control rows for a causal task, where
     * controlValue names the control value of the treatment column and dropMissingValues is
     * forwarded unchanged. Any other task kind is rejected with its prediction type in the
     * message.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/pml/treated-control-stats", method = RequestMethod.GET)
    @ResponseBody
    public OutcomeStats getStatsForTreatedAndControlRows(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId,
            @RequestParam String controlValue,
            @RequestParam boolean dropMissingValues

    ) throws Exception {
        AuthCtx user;
        AnalysisCoreParams acp;
        PredictionMLTask pml;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            user = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            pml = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

       // The pattern variable binds the casted task only when the check passes, so the service
       // call below always receives a causal task.
       if (!(pml instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask causalPredictionMLTask)) {
            throw new IllegalArgumentException(String.format("Unsupported prediction type: %s", pml.predictionType));
        }
             return predictionService.getOutcomeStatsByTreatedState(user, acp, causalPredictionMLTask, controlValue, dropMissingValues);

    }

    /**
     * Returns the distinct values of the treatment column of a causal task, with the same loading,
     * READ_CONF check and task-kind rejection as the treated and control statistics endpoint.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/pml/treated-col-values", method = RequestMethod.GET)
    @ResponseBody
    public Set<String> getTreatmentColValues(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId
    ) throws Exception {
        AuthCtx user;
        AnalysisCoreParams acp;
        PredictionMLTask pml;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            user = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            pml = (PredictionMLTask) analysisCRUDService.getPMLTask(loc);
        }

        if (!(pml instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask causalPredictionMLTask)) {
            throw new IllegalArgumentException(String.format("Unsupported prediction type: %s", pml.predictionType));
        }
        return predictionService.getTreatmentColValues(user, acp, causalPredictionMLTask);
    }

    /**
     * Shared by all handlers under the dku.analysis category; it records the update flag, the
     * ensemble request and failed architecture checks.
     */
    private static final Logger logger = Logger.getLogger("dku.analysis");
}
