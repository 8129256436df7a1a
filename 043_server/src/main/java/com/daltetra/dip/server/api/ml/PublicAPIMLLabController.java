/*
 * Exposes the public REST API for machine-learning lab tasks under one project. Callers use it to
 * create and re-guess ML tasks, edit their settings, start and queue training, read per-model
 * results, compute post-training analyses, deploy or redeploy models as flow recipes, export
 * scoring code and generate model documentation. Almost every handler follows the same order. It
 * opens a short read transaction, resolves the caller's ticket or key, checks a project privilege
 * and loads the task or analysis. It then leaves the transaction and hands the real work to the
 * prediction, clustering, recipe or export services. Writes run in a separate transaction with an
 * explicit commit message, and audit events are emitted either through method annotations or
 * inline after the work succeeds.
 */
package com.daltetra.dip.server.api.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService.MLTaskHead;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.MLBaseService.MLTaskQueueStatus;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService.TrainingRecipeCreationOptions;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringScatterplotSample;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisListItem;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary;
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary.TreeEnsembleSummary;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams.EnsembleMethod;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scoring.exports.ExportAndRegisterMLflowModelInFutureThread;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.MLflowScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.GlobalExplanationsResponses;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.api.ShapleyFeatureImportanceParams;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import static com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType.TIMESERIES_FORECAST;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER;
import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER;
import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE;
import static com.daltetra.dip.utils.ErrorContext.iae;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Spring controller whose routes all sit under /publicapi/projects/{projectKey}/models, so every
 * handler receives projectKey from the path. Read endpoints check READ_CONF. Endpoints that change
 * state or start computations check WRITE_CONF. Several handlers call getMLTask and discard the
 * result. In those handlers the task is loaded inside the privileged read transaction before any
 * model files are read or written.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/models")
public class PublicAPIMLLabController extends PublicAPIControllerBase {

	/**
	 * Provides each handler's transactions. Reads use beginRead in a try-with-resources block that
	 * is closed before slow work starts. Writes use beginWriteAsLoggedInUser or beginWriteForAPI
	 * and must call commit with a message inside the block.
	 */
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private MetaAuthService authService;
	@Autowired
	private IPermissionsService permissionsService;
	/**
	 * Shared ML state used here for the guessing and training checks (isGuessing, isTraining), the
	 * training queues, model deletion, model user metadata and split cleanup.
	 */
	@Autowired
	private MLBaseService mlBaseService;
	/**
	 * In this class every service call whose name ends in _NT or _NOTRANSACTION is made after the
	 * read transaction's try block has closed, and the same holds for the clustering and recipe
	 * services below.
	 */
	@Autowired
	private PredictionService predictionService;
	@Autowired
	private ClusteringService clusteringService;
	@Autowired
	private AuditTrailService auditTrailService;
	@Autowired
	private AnalysisCRUDService analysisCRUDService;
	@Autowired
	private PredictionRecipesService predictionRecipesService;
	@Autowired
	private ClusteringRecipesService clusteringRecipesService;
	/**
	 * Supplies the cached, unfiltered data table of an analysis. create uses it to check that
	 * target columns exist in what the analysis actually sees, not only in the input dataset.
	 */
	@Autowired
	private AnalysisDataService dataService;
	@Autowired
	private DatasetAccessService datasetAccessService;
	/**
	 * Used only by redeployToFlow, to find the training recipe that outputs a given saved model
	 * and then to load that recipe.
	 */
	@Autowired
	private RecipesDAO recipesDAO;
	@Autowired
	private ModelDocumentGenerationService modelDocumentGenerationService;
	@Autowired
	private FutureService futureService;

    /**
     * JSON body of the create endpoint. It is checked by getAndCheckMLTaskCreation before anything
     * is written. For prediction tasks, targetVariable and targetVariables are mutually exclusive,
     * and which one is required depends on whether predictionType is MULTI_TARGET_REGRESSION.
     */
    static class AnalysisAndMLTaskCreationInfo {
        /**
         * When non-blank, the ML task is added to this existing analysis. inputDataset and
         * analysisName are then not used to create anything, though inputDataset still goes into
         * the audit event.
         */
        public String analysisId;
        /**
         * Filled with a generated label when blank and a new analysis has to be created.
         */
        public String analysisName;
        /**
         * Dataset the new analysis is built on. For prediction its schema is checked for the
         * target columns before the analysis exists.
         */
        public String inputDataset;
        /**
         * Compared by exact string against "PREDICTION" and "CLUSTERING". Any other value,
         * including a different case, is rejected by getAndCheckMLTaskCreation.
         */
        public String taskType;

        // For prediction
        public String targetVariable; // target
        /**
         * Only for MULTI_TARGET_REGRESSION. It must hold at least two distinct non-blank names and
         * no duplicates.
         */
        public List<String> targetVariables; // use for multi-target predictions
        /**
         * Null and VERTICA are rejected. KERAS also requires the caller to pass failIfNoSafeCode.
         * Spark-based backends trigger the Spark configuration set-up in create.
         */
        public BackendType backendType;
        /**
         * Name of a Spark configuration, used only for Spark-based backends. Blank is replaced by
         * the name of the project's default Spark settings entry before the ML Spark parameters
         * are built.
         */
        public String sparkConfig = "default";
        /**
         * Passed as-is, possibly null, to RecipeCreationUtils.setupMLSparkParams for Spark-based
         * backends.
         */
        public Boolean useGlobalMetastore;

        /**
         * Name of a PredictionGuessPolicy or ClusteringGuessPolicy constant, depending on
         * taskType. Enum valueOf is case-sensitive, so the spelling must match the constant
         * exactly.
         */
        public String guessPolicy;
        /**
         * Name of a PredictionType constant. Blank means no explicit type and becomes null. It
         * must be blank for clustering tasks.
         */
        public String predictionType; // only for prediction

        // for timeseries only
        public String timeVariable;
        /**
         * Passed unvalidated to predictionService.createAndGuess_NT along with timeVariable.
         */
        public List<String> timeseriesIdentifiers;

        /**
         * Passed unvalidated as the last argument of predictionService.createAndGuess_NT.
         */
        public String treatmentVariable;
    }

    /**
     * JSON response identifying an ML task by its analysis and task ids. NamedLabRef and
     * SessionRet extend it to add listing and training fields.
     */
    public static class LabRef {
        public String analysisId;
        public String mlTaskId;

        /**
         * No-argument constructor that the subclasses' implicit constructors rely on, since LabRef
         * also declares a two-argument constructor.
         */
        LabRef() {}

        LabRef(String analysisId, String mlTaskId) {
            this.analysisId = analysisId;
            this.mlTaskId = mlTaskId;
        }
    }

    /**
     * Creates an ML task, and first an analysis when no analysisId is given, then writes the
     * LabRef of the new task. The body is validated before any write, so a malformed request
     * creates nothing. Only the new-analysis path writes in a transaction here. The task itself is
     * created by createAndGuess_NT outside any transaction. Audit events are emitted inline after
     * each piece of work succeeds.
     */
    @AuditInline
    @RequestMapping(value = "/lab/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
    	// Declared outside the try block because authCtx is needed after the read transaction
    	// closes, for the Keras check, the analysis write and the guessing calls.
    	AuthCtx authCtx;
    	try (Transaction t = transactionService.beginRead()) {
	        authCtx = authService.getTicketOrKey(req);
	        permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
    	}

        AnalysisAndMLTaskCreationInfo creationInfo = getRequestBodyAs(req, AnalysisAndMLTaskCreationInfo.class);

        // Runs before the analysisId/inputDataset check and before any storage access. Type,
        // backend, guess policy and target rules therefore fail with a parameter error even when
        // the analysis reference is also missing.
        getAndCheckMLTaskCreation(creationInfo);

        // The KERAS backend needs the caller's safe-code right. The check sits after validation,
        // so a null backend has already been rejected.
        if (creationInfo.backendType == BackendType.KERAS) {
            authCtx.failIfNoSafeCode("use a custom Keras architecture");
        }

        // At least one of the two is required. If both are given, analysisId wins and inputDataset
        // only feeds the audit event.
        checkArgument(isNotBlank(creationInfo.analysisId) || isNotBlank(creationInfo.inputDataset),
                ERR_PUBLICAPI_EMPTY_PARAMETER, "Either analysisId or inputDataset must be provided");

        String analysisId;
        if (isNotBlank(creationInfo.analysisId)) {
            analysisId = creationInfo.analysisId;
        } else {
            // For a new prediction analysis, the target columns are checked against the dataset
            // schema first. A missing target then fails before an analysis is created and
            // committed.
            if ("PREDICTION".equals(creationInfo.taskType)) {
            	try (Transaction t = transactionService.beginRead()) {
                    Dataset ds = datasetAccessService.getMandatoryUnsafe(projectKey, creationInfo.inputDataset);
                    checkTargetColumnsPresent(creationInfo, targetName -> ds.getSchema().getColumn(targetName) != null, "dataset " + creationInfo.inputDataset);
            	}
            }
            // Example: targetVariable "price" on dataset "sales" gives "API-created prediction
            // model for price on sales". Multi-target ["a","b"] gives "...for a,b on sales". Any
            // other task type gives "API-created clustering model on sales".
            if (isBlank(creationInfo.analysisName)) {
                if ("PREDICTION".equals(creationInfo.taskType)) {
                    String targetLabel = PredictionType.MULTI_TARGET_REGRESSION.name().equals(creationInfo.predictionType)
                            ? StringUtils.join(creationInfo.targetVariables, ",") : creationInfo.targetVariable;
                    creationInfo.analysisName = "API-created prediction model for " + targetLabel + " on " + creationInfo.inputDataset;
                } else {
                    creationInfo.analysisName = "API-created clustering model on " + creationInfo.inputDataset;
                }
            }
            // The analysis is committed in its own write transaction before the ML task is
            // created. If later steps fail, the new analysis stays in place.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                analysisId = analysisCRUDService.create(projectKey, creationInfo.inputDataset, creationInfo.analysisName);
                t.commit("Created analysis for API-created model on " + creationInfo.inputDataset);
            }
            // Emitted only on the new-analysis path, after the commit. Reusing an analysis
            // produces no analysis-create event.
            auditTrailService.generic("analysis-create")
                    .with("projectKey", projectKey)
                    .with("datasetRef", creationInfo.inputDataset)
                    .with("analysisId", analysisId)
                    .emit();
        }

        String mlTaskId;
        AnalysisCoreParams acp;
        MLSparkParams sparkParams;
        // A fresh read transaction loads the analysis core params, whichever path produced
        // analysisId, and resolves Spark settings for the project.
        try (Transaction t = transactionService.beginRead()) {
	        acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
	        if (creationInfo.backendType == null) {
	            throw iae("Invalid ML Backend type");
	        }
	        // Only Spark-based backends get MLSparkParams. A blank sparkConfig falls back to the
	        // name of the project's default Spark settings entry, which is then looked up by name
	        // before the params are built.
	        if (creationInfo.backendType.isSparkBased()) {
	            SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
	            if (isBlank(creationInfo.sparkConfig)) {
	                creationInfo.sparkConfig = sparkSettings.getDefault().name;
	            }
	            sparkSettings.getByName(creationInfo.sparkConfig);
	            sparkParams = RecipeCreationUtils.setupMLSparkParams(authCtx, projectKey, creationInfo.sparkConfig, creationInfo.useGlobalMetastore);
	        } else {
	            // Non-Spark backends pass null Spark params to the create-and-guess services.
	            sparkParams = null;
	        }
		}

        // Checks the targets against the analysis's cached data table, outside any transaction.
        // This covers the reused-analysis path. For a new analysis the targets are checked twice,
        // against the dataset schema and against this table.
        if ("PREDICTION".equals(creationInfo.taskType)) {
            MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx);
            checkTargetColumnsPresent(creationInfo, targetName -> dataTable.table.columns.containsKey(targetName), "analysis");
        }

        if ("PREDICTION".equals(creationInfo.taskType)) {
            // valueOf cannot fail here because getAndCheckMLTaskCreation already validated
            // guessPolicy against the same enum.
            PredictionGuessPolicy pgp = PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            // The prediction type may be null when predictionType was blank. The time-series and
            // treatment fields are forwarded whether or not the type uses them.
            mlTaskId = predictionService.createAndGuess_NT(authCtx, acp, creationInfo.targetVariable, creationInfo.targetVariables, null,
                    creationInfo.backendType, sparkParams, pgp, getAndCheckPredictionType(creationInfo.predictionType),
                    creationInfo.timeVariable, creationInfo.timeseriesIdentifiers, creationInfo.treatmentVariable);
            auditTrailService.generic("analysis-prediction-task-create")
                    .with("projectKey", projectKey)
                    .with("analysisId", analysisId)
                    .with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId)
                    .with("targetVariable", creationInfo.targetVariable)
                    .emit();
        } else {
            // Any non-PREDICTION task reaching here is CLUSTERING, since validation rejected every
            // other taskType.
            ClusteringGuessPolicy pgp = ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            mlTaskId = clusteringService.createAndGuess_NT(authCtx, acp, creationInfo.backendType, sparkParams, pgp);
            auditTrailService.generic("analysis-clustering-task-create")
                    .with("projectKey", projectKey)
                    .with("analysisId", analysisId)
                    .with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId)
                    .emit();
        }

        // Response body is {analysisId, mlTaskId} for the new task.
        writeJSON(resp, new LabRef(analysisId, mlTaskId));
    }

    /**
     * Throws on the first target the predicate reports as missing. The predicate keeps this check
     * independent of where columns come from: a dataset schema lookup or the analysis table's
     * column map. Example: single target "y" checks the one-element list ["y"]. Multi-target
     * ["a","b"] with only "a" present fails on "b", and locationLabel appears in the message. It
     * relies on validation having made targetVariables non-empty for multi-target tasks.
     */
    public static void checkTargetColumnsPresent(AnalysisAndMLTaskCreationInfo creationInfo, Predicate<String> hasColumn, String locationLabel) {
        boolean isMultiTarget = PredictionType.MULTI_TARGET_REGRESSION.name().equals(creationInfo.predictionType);
        List<String> targetsToCheck = isMultiTarget ? creationInfo.targetVariables : Collections.singletonList(creationInfo.targetVariable);
        for (String targetVariable : targetsToCheck) {
            if (!hasColumn.test(targetVariable)) {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid target variable '" + targetVariable + "', not present in " + locationLabel);
            }
        }
    }

    /**
     * Validates a creation request without touching storage and throws APIIllegalArgumentException
     * on the first violation. Checks run in this order: task type present, backend present and not
     * VERTICA, guess policy present, then type-specific rules. Example: a PREDICTION request with
     * no targetVariable and an unknown guess policy reports the missing target, because the guess
     * policy is parsed last.
     */
    public static void getAndCheckMLTaskCreation(AnalysisAndMLTaskCreationInfo creationInfo) {
        if (isBlank(creationInfo.taskType)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER,"Task type not specified (must be PREDICTION or CLUSTERING)");
        }

        // The error message lists every BackendType except VERTICA, which ArrayUtils.removeElement
        // drops from a copy of values().
        if (creationInfo.backendType == null) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER,"Backend type not specified or invalid. Valid backend are: "
                    + JSON.log(ArrayUtils.removeElement(BackendType.values(), BackendType.VERTICA)));
        }
        if (creationInfo.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot create ML task: Vertica ML backend is no longer supported");
        }

        if (isBlank(creationInfo.guessPolicy)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER,"Guess policy not specified");
        }

        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Multi-target mode is chosen only by predictionType equal to MULTI_TARGET_REGRESSION.
            // Every other value, including blank, takes the single-target rules.
            boolean isMultiTarget = PredictionType.MULTI_TARGET_REGRESSION.name().equals(creationInfo.predictionType);
            if (isMultiTarget) {
                // Only PY_MEMORY is accepted for multi-target regression, and this is checked
                // before the target list itself.
                if (creationInfo.backendType != BackendType.PY_MEMORY) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                            "Multi-target regression only supports PY_MEMORY backend");
                }
                if (CollectionUtils.isEmpty(creationInfo.targetVariables)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER,"Multi-target variables not specified");
                }
                if (creationInfo.targetVariable != null) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot specify a target variable for multi-target tasks");
                }
                // A list of non-blank names is still required, so a list like ["a",""] is rejected
                // here rather than failing later in the column check.
                if (creationInfo.targetVariables.stream().anyMatch(String::isBlank)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Multi-target variables targets cannot be empty");
                }
                // Example: ["a","a"] gives a set of size 1 and fails the two-distinct rule rather
                // than the duplicate rule. ["a","b","a"] gives a set of size 2 against a list of
                // size 3 and fails as duplicates. ["a","b"] passes.
                Set<String> uniqueTargets = new HashSet<>(creationInfo.targetVariables);
                if (uniqueTargets.size() < 2) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Multi-target variables must contain at least 2 different targets");
                }
                if (uniqueTargets.size() < creationInfo.targetVariables.size()) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Multi-target variables must not contain duplicate targets");
                }
            } else {
                if (isBlank(creationInfo.targetVariable)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER,"Target variable not specified");
                }
                // Any non-null list is rejected, even an empty one.
                if (creationInfo.targetVariables != null) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot specify multi-target variables for single target tasks");
                }
            }

            // Called only to validate. A non-blank unknown type throws, and the returned enum is
            // ignored because create parses it again.
            getAndCheckPredictionType(creationInfo.predictionType);
            // Time-series forecasting needs a time variable. timeseriesIdentifiers stay optional.
            if (TIMESERIES_FORECAST.name().equals(creationInfo.predictionType)
                    && isBlank(creationInfo.timeVariable)) {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER, "Time variable not specified");
            }

            // Translates valueOf's IllegalArgumentException into an API parameter error that lists
            // every valid prediction guess policy.
            try {
                PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            } catch (IllegalArgumentException e) {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Guess policy is invalid. Valid policies are: " + JSON.log(PredictionGuessPolicy.values()));
            }
        } else if ("CLUSTERING".equals(creationInfo.taskType)) {
            // Clustering must not carry a prediction type. Target fields are not checked on this
            // path and are ignored later.
            if (isNotBlank(creationInfo.predictionType)) {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot specify a prediction type for a non-prediction problem");
            }

            try {
                ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            } catch (IllegalArgumentException e) {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Guess policy is invalid. Valid policies are: " + JSON.log(ClusteringGuessPolicy.values()));
            }
        } else {
            // Reached for a non-blank taskType other than the two exact strings, for example
            // "prediction" in lower case.
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Task type is invalid. Valid task types are PREDICTION and CLUSTERING");
        }

    }

    /**
     * One row of the task listing. It adds display names, the task type as a string and the
     * analysis's input dataset smart name to the ids.
     */
    static class NamedLabRef extends LabRef {
        String analysisName;
        String mlTaskName;
        String taskType;
        String inputDataset;
    }

    /**
     * Listing response. It starts with an empty list, so a project without ML tasks yields an
     * empty mlTasks array.
     */
    static class LabRefList {
        List<NamedLabRef> mlTasks= new ArrayList<>();
    }

    /**
     * Re-runs automatic settings guessing on an existing task and returns the updated MLTask. For
     * prediction tasks the first present parameter picks the path: targetVariable, then
     * targetVariables, then timeVariable, then timeseriesIdentifiers, then predictionType, else a
     * plain reguess. Each path rejects the parameters that come after it in that order.
     * fullReguess defaults to true and is forwarded to every prediction path except the plain
     * reguess. Clustering tasks ignore all query parameters.
     */
    @AuditedCall({"msgType", "analysis-mltask-guess", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/guess", method={RequestMethod.PUT, RequestMethod.POST})
    @ResponseBody
    public MLTask guessMLTaskSettings(HttpServletRequest req,
                                                        @PathVariable String projectKey,
                                                        @PathVariable String analysisId,
                                                        @PathVariable String mlTaskId,
                                                        @RequestParam(required = false) String predictionType,
                                                        @RequestParam(required = false) String targetVariable,
                                                        @RequestParam(required = false) List<String> targetVariables,
                                                        @RequestParam(required = false) String timeVariable,
                                                        @RequestParam(required = false) List<String> timeseriesIdentifiers,
                                                        @RequestParam(required = false, defaultValue = "true") boolean fullReguess) throws Exception {
    	// Values loaded in the read transaction and used after it closes, since the reguess
    	// services run outside it.
    	AuthCtx authCtx;
    	AnalysisCoreParams acp;
    	MLTaskLoc loc;
    	MLTask mlTask;
    	try (Transaction t = transactionService.beginRead()) {
	        authCtx = authService.getTicketOrKey(req);
	        permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
	        acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
	        loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
	        mlTask = analysisCRUDService.getMLTask(loc);
    	}

        // Checked after the transaction closes. A task already guessing is refused with an
        // invalid-state error instead of starting a second guess.
        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE,"ML Task is already in guessing state. Wait for guessing to finish");
        }

        if (mlTask.taskType.equals(MLTaskType.PREDICTION)) {
        	PredictionMLTask pml = (PredictionMLTask) mlTask;

        	// Changing the single target. The task must report hasSingleTarget before it is cast
        	// to SingleTargetPredictionMLTask.
        	if (isNotBlank(targetVariable)) {
        		if (isNotBlank(predictionType)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"predictionType cannot be specified when targetVariable is provided");
                }
                if (targetVariables != null) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"targetVariables cannot be specified when targetVariable is provided");
                }
                if (isNotBlank(timeVariable)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"timeVariable cannot be specified when targetVariable is provided");
                }
                if (timeseriesIdentifiers != null) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"timeseriesIdentifiers cannot be specified when targetVariable is provided");
                }
                if (!pml.predictionType.hasSingleTarget()) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Guessing with targetVariable is only available for single-target prediction ML tasks");
                }

                return predictionService.reguessWithTarget_NT(authCtx, acp, loc, (SingleTargetPredictionMLTask) pml, targetVariable, fullReguess);
        	} else if (targetVariables != null) {
                if (isNotBlank(predictionType)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"predictionType cannot be specified when targetVariables is provided");
                }
                if (isNotBlank(timeVariable)) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"timeVariable cannot be specified when targetVariables is provided");
                }
                if (timeseriesIdentifiers != null) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"timeseriesIdentifiers cannot be specified when targetVariables is provided");
                }
                if (pml.predictionType.hasSingleTarget()) {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Guessing with targetVariables is only available for multi-target regression ML tasks");
                }

                return predictionService.reguessWithMultipleTargets_NT(authCtx, acp, loc, (MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) pml, targetVariables, fullReguess);
            } else if (isNotBlank(timeVariable)) {
        		if (isNotBlank(predictionType)) {
        			throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"predictionType cannot be specified when timeVariable is provided");
        		}
        		if (timeseriesIdentifiers != null) {
        			throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"timeseriesIdentifiers cannot be specified when timeVariable is provided");
        		}

        		if (!(pml instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask)) {
        			throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Guessing with time variable is only available for time series forecast ML tasks");
        		}

        		return predictionService.reguessWithTimeVariable_NT(
        				authCtx, acp, loc,
        				(SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) pml, timeVariable, fullReguess);
        	} else if (timeseriesIdentifiers != null) {
        		if (isNotBlank(predictionType)) {
    	            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"predictionType cannot be specified when timeseriesIdentifiers is provided");
    	        }

        		if (!(pml instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask)) {
    	            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Guessing with time series identifiers is only available for time series forecast ML tasks");
    	        }

    	        return predictionService.reguessWithTimeseriesIdentifiers_NT(authCtx, acp, loc, (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) pml, timeseriesIdentifiers, fullReguess);
        	} else if (isNotBlank(predictionType)) {
    	        return predictionService.reguessWithType_NT(authCtx, acp, loc, pml, getAndCheckPredictionType(predictionType), fullReguess);
        	} else {
        	    return predictionService.reguess_NT(authCtx, acp, loc, pml);
        	}
        } else if (mlTask.taskType.equals(MLTaskType.CLUSTERING)) {
            return clusteringService.reguess_NT(authCtx, acp, loc, (ClusteringMLTask) mlTask);
        } else {
            // Any task type other than PREDICTION or CLUSTERING is refused here.
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE,"Wrong task type: " + mlTask.taskType);
        }
    }

    /**
     * JSON body for reguessWithForecastingParams. The nullable fields are forwarded unchanged to
     * reguessWithTimestepParams_NT. updateAlgorithmSettings is initialised to true.
     */
    public static class ForecastingParams {
        @Nullable TimestepParams timestepParams;
        @Nullable Long forecastHorizon;
        @Nullable Long validationHorizons;
        boolean updateAlgorithmSettings = true;
    }

    /**
     * Re-guesses a time-series forecasting task from new time-step, horizon and validation-horizon
     * values and returns the updated task. Like guessMLTaskSettings, it refuses tasks that are
     * currently guessing.
     */
    @AuditedCall({"msgType", "analysis-mltask-reguess-with-forecasting-params", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @ResponseBody
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/reguess-with-forecasting-params", method = RequestMethod.POST)
    public TimeseriesForecastingMLTask reguessWithForecastingParams(HttpServletRequest req,
                                                                                                            HttpServletResponse resp,
                                                                                                            @PathVariable String projectKey,
                                                                                                            @PathVariable String analysisId,
                                                                                                            @PathVariable String mlTaskId,
                                                                                                            @RequestBody ForecastingParams forecastingParams) throws Exception {
        AuthCtx authCtx;
        AnalysisCoreParams acp;
        MLTaskLoc loc;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE, "ML Task is already in guessing state. Wait for guessing to finish");
        }

        // Only time-series forecasting tasks have these parameters. The instanceof check also
        // guards the cast in the service call.
        if (!(mlTask instanceof TimeseriesForecastingMLTask)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "ML Task is not a time series forecasting ML task");
        }


        return predictionService.reguessWithTimestepParams_NT(authCtx, acp, loc,
                (TimeseriesForecastingMLTask) mlTask, forecastingParams.timestepParams, forecastingParams.forecastHorizon, forecastingParams.updateAlgorithmSettings, forecastingParams.validationHorizons);
    }

    /**
     * Parses a PredictionType by exact constant name. Blank or null returns null, meaning no type
     * was given. Example: "TIMESERIES_FORECAST" returns that constant. "timeseries_forecast"
     * throws an API parameter error that lists every valid type and echoes the input, because
     * valueOf is case-sensitive.
     */
    public static @Nullable PredictionType getAndCheckPredictionType(String predictionType) throws APIIllegalArgumentException {
        if (isNotBlank(predictionType)) {
            try {
                return PredictionType.valueOf(predictionType);
            } catch (IllegalArgumentException e) {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Prediction type is invalid. Valid types are: "
                        + JSON.log(PredictionType.values()) + ", got '" + predictionType + "'", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Lists every ML task of the project as a flat list of NamedLabRef. Each analysis contributes
     * one entry per task head, so analyses with 3 and 0 tasks give 3 entries in total. The
     * response is written while the read transaction is still open.
     */
    @AuditedCall({"msgType", "analysis-mltasks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/lab/", method = RequestMethod.GET)
    public void listMLLabTasks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
    	try (Transaction t = transactionService.beginRead()) {
	        AuthCtx authCtx = authService.getTicketOrKey(req);
	        permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
	        LabRefList ret = new LabRefList();
	        for (AnalysisListItem ali : analysisCRUDService.listHeadsUnsafe(projectKey, null, true)) {
	            for (MLTaskHead mth : ali.mlTasks) {
	                NamedLabRef nlr = new NamedLabRef();
	                nlr.analysisId = ali.id;
	                nlr.analysisName = ali.name;
	                nlr.mlTaskId = mth.mlTaskId;
	                nlr.mlTaskName = mth.name;
	                nlr.taskType = mth.taskType.toString();
	                nlr.inputDataset = ali.inputDatasetSmartName;
	                ret.mlTasks.add(nlr);
	            }
	        }
	        writeJSON(resp, ret);
    	}
    }

    /**
     * Returns a task's settings with each feature's state and autoReason removed.
     * saveMLTaskSettings restores them from the stored task, so a get-modify-save round trip does
     * not lose them.
     */
    @AuditedCall({"msgType", "analysis-task-get-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/settings", method = RequestMethod.GET)
    public void getMLTaskSettings(HttpServletRequest req, HttpServletResponse resp,
                                                        @PathVariable String projectKey,
                                                        @PathVariable String analysisId,
                                                        @PathVariable String mlTaskId) throws Exception {
    	try (Transaction t = transactionService.beginRead()) {
	        AuthCtx authCtx = authService.getTicketOrKey(req);
	        permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
	        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
	        MLTask mlTask = analysisCRUDService.getMLTask(loc);
	        // Mutates only the object just loaded. Nothing here saves it back.
	        cleanupFeatureStateFromMLTask(mlTask);
	        writeJSON(resp, mlTask);
    	}
    }

    /**
     * Replaces a task's settings with the request body. The body is parsed and VERTICA is rejected
     * before authentication. The stored task is read inside the same write transaction that saves,
     * so feature state is merged against the version being overwritten.
     */
    @AuditedCall({"msgType", "analysis-task-save-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/settings", method = RequestMethod.POST)
    public void saveMLTaskSettings(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String projectKey,
                                        @PathVariable String analysisId,
                                        @PathVariable String mlTaskId) throws Exception {
    	AuthCtx authCtx = null;
        MLTask task = getRequestBodyAs(req, MLTask.class);
        if (task.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot modify ML task settings: Vertica ML backend is no longer supported");
        }
        try (Transaction t = transactionService.beginRead()) {
	        authCtx = authService.getTicketOrKey(req);
	        permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
    	}

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            // Must run before saveMLTask. The incoming features carry no state after
            // getMLTaskSettings cleared it, and the merge rebuilds it from the stored task.
            mergeFeatureStateFromMLTask(task, analysisCRUDService.getMLTask(loc));
            analysisCRUDService.saveMLTask(loc, task, false);
            t.commit("Saved ML Task settings for " + projectKey + " " + analysisId + " " + mlTaskId);
        }
    }

    /**
     * Rebuilds per-feature state on an incoming task from the stored one, mutating the incoming
     * features in place. Features present only in the stored task are ignored. Example: stored
     * "age" with state S and an unchanged incoming "age" keeps S and the stored autoReason. An
     * incoming "age" with a changed setting gets a fresh state with userModified true and S's
     * recordedMeaning. A new "zip" gets a fresh state with only userModified set.
     */
    private void mergeFeatureStateFromMLTask(MLTask task, MLTask original) {
        // features that are new or differ from the stored task are flagged as user-modified,
        // unchanged features keep their stored state
        Map<String, FeaturePreprocessingParams> newFeatures = task.getPreprocessingParams().per_feature;
        Map<String, FeaturePreprocessingParams> oldFeatures = original.getPreprocessingParams().per_feature;
        for (Map.Entry<String, FeaturePreprocessingParams> e: newFeatures.entrySet()) {
            FeaturePreprocessingParams newFeature = e.getValue();
            if (oldFeatures.containsKey(e.getKey())) {
                FeaturePreprocessingParams oldFeature = oldFeatures.get(e.getKey());
                if (featureIsDifferent(newFeature, oldFeature)) {
                    logger.info("Flagging feature " + e.getKey() +" as userModified because it changed");
                    newFeature.state = new FeaturePreprocessingParams.FeatureState();
                    newFeature.state.userModified = true;
                    // The recorded meaning survives a user edit. It is left unset when the stored
                    // feature had no state.
                    newFeature.state.recordedMeaning = (oldFeature.state != null) ? oldFeature.state.recordedMeaning : null;
                } else {
                    // autoReason is restored only for unchanged features. Changed features keep
                    // whatever autoReason the request carried.
                    newFeature.autoReason = oldFeature.autoReason;
                    newFeature.state = oldFeature.state;
                }
            } else {
                logger.info("Flagging feature " + e.getKey() +" as userModified because it doesn't exist yet");
                newFeature.state = new FeaturePreprocessingParams.FeatureState();
                newFeature.state.userModified = true;
            }
        }
    }

    /**
     * Compares two feature settings as JSON while ignoring state and autoReason, which the API
     * strips and restores. Both sides are deep-copied first because nulling those fields on the
     * originals would erase the stored state that mergeFeatureStateFromMLTask copies afterwards.
     */
    private boolean featureIsDifferent(FeaturePreprocessingParams a, FeaturePreprocessingParams b) {
        a = JSON.deepCopy(a);
        b = JSON.deepCopy(b);
        a.state = b.state = null;
        a.autoReason = b.autoReason = null;
        return !JSON.jsonEquals(a, b);
    }

    /**
     * Returns the live status of a task from the prediction service, or from the clustering
     * service for every other task type. The task is loaded only to pick the service. The status
     * call runs outside the transaction.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/status", method = RequestMethod.GET)
    public void getMLTaskStatus(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getMLTaskStatus_NT(loc));
        } else {
            writeJSON(resp, clusteringService.getMLTaskStatus_NT(loc));
        }
    }

    /**
     * Returns the pre-training status of a task without starting anything, using the same
     * prediction-or-other split as getMLTaskStatus. Prediction tasks also receive the auth context
     * and the analysis core params.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/train-check", method = RequestMethod.GET)
    public void checkTrain(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        AuthCtx authCtx;
        AnalysisCoreParams coreParams;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
            coreParams = analysisCRUDService.getCoreMandatory(loc.analysisProjectKey, loc.analysisId);
        }

        // VERTICA tasks are refused before any pre-train check runs.
        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot train ML task: Vertica ML backend is no longer supported");
        }

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getPreTrainStatus_NT(loc, authCtx, coreParams, (PredictionMLTask) mlTask));
        } else {
            writeJSON(resp, clusteringService.getPreTrainStatus_NT(loc, authCtx));
        }
    }

    /**
     * Optional body of the train endpoint. Without a body the names stay null and runQueue is
     * false.
     */
    static class TrainParams {
        String sessionName;
        String sessionDescription;
        boolean runQueue;
    }

    /**
     * Response of train and trainQueue. It adds the started session id to the task ids.
     */
    static class SessionRet extends LabRef {
        String sessionId;
    }

    /**
     * Starts a training session and returns its id. Checks run in this order: VERTICA backend,
     * guessing in progress, training in progress. Each refuses before anything is started. Task
     * types other than PREDICTION and CLUSTERING start nothing and return a null sessionId.
     */
    @AuditedCall({"msgType", "analysis-task-train", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/train", method = RequestMethod.POST)
    public void train(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String projectKey,
                          @PathVariable String analysisId,
                          @PathVariable String mlTaskId) throws Exception {
        // A missing body is allowed and replaced by default TrainParams. getRequestBodyAs is not
        // used here.
        TrainParams trainParams = getRequestBodyAsOrNull(req, TrainParams.class);
        if (trainParams == null) {
            trainParams = new TrainParams();
        }
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        AuthCtx authCtx;
        AnalysisCoreParams acp;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        SessionRet ret = new SessionRet();
        ret.analysisId = analysisId;
        ret.mlTaskId = mlTaskId;

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot train ML task: Vertica ML backend is no longer supported");
        }

        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE,"ML Task is in guessing state, cannot start training. Wait for guessing to finish");
        }

        if (mlBaseService.isTraining(loc)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE,"ML Task still training, cannot start new training. Wait for guessing to finish");
        }

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            ret.sessionId =
                predictionService.trainStart_NT(authCtx, acp, loc, (PredictionMLTask) mlTask,
                                                trainParams.sessionName, trainParams.sessionDescription, trainParams.runQueue);
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            ret.sessionId =
                clusteringService.trainStart_NT(authCtx, acp, loc, (ClusteringMLTask) mlTask,
                        trainParams.sessionName, trainParams.sessionDescription, trainParams.runQueue);
        }
        writeJSON(resp, ret);
    }

    /**
     * Body of the snippets request. An empty or absent list means all models of the task.
     */
    static class ModelsSnippetsRequest {
        public List<String> modelsIds = new ArrayList<>();
    }
    /**
     * Returns model snippets for the listed models, or for all of the task's models when the list
     * is empty. The body is read from this GET request. Every explicit id is parsed and must pass
     * checkIdsValidity for the path's project.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models-snippets", method = RequestMethod.GET)
    public void getModelsSnippets(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @PathVariable String analysisId,
                                 @PathVariable String mlTaskId) throws Exception {
        ModelsSnippetsRequest request = getRequestBodyAs(req, ModelsSnippetsRequest.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        List<FullModelId> fullModelIdList;
        if (request.modelsIds.size() > 0) {
            fullModelIdList = new ArrayList<>();
            for (String modelId :  request.modelsIds) {
                FullModelId fmi = FullModelId.parse(modelId);
                fmi.checkIdsValidity(projectKey);
                fullModelIdList.add(fmi);
            }
        } else {
            // The full model list always comes from predictionService.listTaskModelIds, for either
            // task type.
            fullModelIdList = predictionService.listTaskModelIds(loc);
        }
        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getSnippets_NT((PredictionMLTask) mlTask, fullModelIdList));
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            writeJSON(resp, clusteringService.getSnippets_NT(fullModelIdList));
        }
    }

    /**
     * Starts the task's pending training queue through the matching service and returns the
     * resulting session id. Other task types return a null sessionId.
     */
    @AuditedCall({"msgType", "analysis-task-train-queue", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/actions/train-queue", method = RequestMethod.POST)
    public void trainQueue(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        AnalysisCoreParams acp;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        SessionRet ret = new SessionRet();
        ret.analysisId = analysisId;
        ret.mlTaskId = mlTaskId;

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            ret.sessionId = predictionService.trainQueue(acp, loc);
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            ret.sessionId = clusteringService.trainQueue(acp, loc);
        }
        writeJSON(resp, ret);
    }

    /**
     * Response of getQueues. Each item holds a task location, its queue status and its current
     * length.
     */
    static class MLTaskQueueList {
        List<MLTaskQueueListItem> queues;
    }

    static class MLTaskQueueListItem {
        MLTaskLoc mlTaskLoc;
        MLTaskQueueStatus status;
        int length;
    }

    /**
     * Lists training queues of this project that are not empty. Example: queues for tasks in
     * projects P and Q, with lengths 2 and 0 in P, return only the P task of length 2 when
     * projectKey is P. The queue map is read from mlBaseService before the privilege check, and
     * each length is read again per entry.
     */
    @AuditedCall({"msgType", "ml-get-queues", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/labs/mltask-queues", method = RequestMethod.GET)
    public void getQueues(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        MLTaskQueueList queueList = new MLTaskQueueList();
        queueList.queues = new ArrayList<>();
        Map<MLTaskLoc, MLTaskQueueStatus> queues = mlBaseService.getQueues();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
        }

        for (Map.Entry<MLTaskLoc, MLTaskQueueStatus> queue : queues.entrySet()) {
            MLTaskLoc loc = queue.getKey();
            if (loc.analysisProjectKey.equals(projectKey)) {
                int queueLength = mlBaseService.getQueueLength(loc);
                if (queueLength > 0) {
                    MLTaskQueueListItem listItem = new MLTaskQueueListItem();
                    listItem.mlTaskLoc = loc;
                    listItem.status = queue.getValue();
                    listItem.length = queueLength;
                    queueList.queues.add(listItem);
                }
            }
        }

        writeJSON(resp, queueList);
    }

    /**
     * Returns full details of one trained model, built by the results reader for the task's type.
     * The model id is parsed and must belong to the path's project.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/details", method = RequestMethod.GET)
    public void getModelDetails(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @PathVariable String analysisId,
                                 @PathVariable String mlTaskId,
                                 @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                writeJSON(resp, PredictionResultsReader.makeModelDetails(fmi));
                break;
            case CLUSTERING:
                writeJSON(resp, ClusteringResultsReader.makeDetails(fmi));
                break;
        }
    }

    /**
     * Returns time-series forecasting metrics per series. Partitioned base models give
     * {"perPartition": map of partition to metrics}. Other models give {"perTimeseries": the
     * perTimeseriesMetrics of the model perf}. Non-forecasting models are refused with a plain
     * IllegalArgumentException.
     */
    @AuditedCall({"msgType", "analysis-task-get-per-timeseries-metrics", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/per-timeseries-metrics", method = RequestMethod.GET)
    public void getPerTimeseriesMetrics(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String modelFullId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        if(fmi.getPredictionType() != TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series metrics for time series forecasting models");
        }

        if(fmi.isPartitionedBaseModel()) {
            Map<String, PerTimeSeriesMetrics> modelPerf = fmi.getPartitionedTimeseriesForecastingPerfs();
            writeJSON(resp, Map.of("perPartition", modelPerf));
        } else {
            TimeseriesForecastingModelPerf modelPerf = fmi.getTimeseriesForecastingPerf(true);
            writeJSON(resp, Map.of("perTimeseries", modelPerf.perTimeseriesMetrics));
        }
    }

    /**
     * Same shape as getPerTimeseriesMetrics, but for the evaluation forecasts. Partitioned models
     * return them keyed by partition, and other models return the perTimeseries field of the
     * model's forecasts.
     */
    @AuditedCall({"msgType", "analysis-task-get-per-timeseries-metrics", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/per-timeseries-evaluation-forecasts", method = RequestMethod.GET)
    public void getPerTimeseriesEvaluationForecasts(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String modelFullId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        if(fmi.getPredictionType() != TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series evaluation forecasts for time series forecasting models");
        }

         if(fmi.isPartitionedBaseModel()) {
             Map<String, TimeseriesEvaluationForecasts> modelEvaluationForecasts = fmi.getPartitionedTimeseriesEvaluationForecasts();
             writeJSON(resp, Map.of("perPartition", modelEvaluationForecasts));
         } else {
            TimeseriesEvaluationForecasts modelPerf = fmi.getTimeseriesEvaluationForecasts();
            writeJSON(resp, Map.of("perTimeseries", modelPerf.perTimeseries));
         }
    }

    /**
     * Body shared by the subpopulation and partial-dependence endpoints. It names the features to
     * analyse and carries raw computation parameters as a JSON object.
     */
    static class PosttrainComputationWithFeaturesReq {
        List<String> features;
        JsonObject computationParams;
    }

    static class PosttrainComputationReq {
        ShapleyFeatureImportanceParams computationParams;
    }

    /**
     * Starts a Shapley feature importance computation on a model and writes what the helper
     * returns. The body and its computationParams are optional, and null is passed when either is
     * absent. The start call sits in a lambda, so the computation begins only if
     * GlobalExplanationsResponses invokes it for the task type.
     */
    @AuditedCall({"msgType", "analysis-task-compute-shapley-feature-importance", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/shapley-feature-importance", method = RequestMethod.POST)
    public void computeShapleyFeatureImportance(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String fullModelId,
                                @RequestBody(required = false) PosttrainComputationReq computationReq) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        writeJSON(resp, GlobalExplanationsResponses.computeForPredictionOrReject(mlTask.taskType, "Shapley feature importance", () ->
                predictionService.globalExplanationsComputationStart(authCtx, fmi,
                        computationReq != null && computationReq.computationParams != null ? computationReq.computationParams.toComputationParams() : null)));
    }

    /**
     * Returns stored global explanations of a model. The method reference defers reading them to
     * GlobalExplanationsResponses, which receives the task type.
     */
    @AuditedCall({"msgType", "analysis-task-get-global-explanations", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/global-explanations", method = RequestMethod.GET)
    public void getGlobalExplanations(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String fullModelId) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        writeJSON(resp, GlobalExplanationsResponses.getForPredictionOrReject(mlTask.taskType, "global explanations", fmi::getGlobalExplanations));
    }

    /**
     * Same as getGlobalExplanations, but reads the global explanation facts through
     * fmi::getGlobalExplanationsFacts.
     */
    @AuditedCall({"msgType", "analysis-task-get-global-explanations", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/global-explanations-facts", method = RequestMethod.GET)
    public void getGlobalExplanationsFacts(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey,
                                         @PathVariable String analysisId,
                                         @PathVariable String mlTaskId,
                                         @PathVariable String fullModelId) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        writeJSON(resp, GlobalExplanationsResponses.getForPredictionOrReject(mlTask.taskType, "global explanations facts", fmi::getGlobalExplanationsFacts));
    }

    /**
     * Starts subpopulation analyses for a prediction model. The body is parsed only on the
     * PREDICTION path, so clustering and LLM tasks are refused without it being read.
     */
    @AuditedCall({"msgType", "analysis-task-compute-subpop", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/subpopulation-analyses", method = RequestMethod.POST)
    public void computeSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        MLTask mlTask;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
                writeJSON(resp, predictionService.subpopulationComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams, true));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot run subpopulation analysis computation for clustering models");
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot run subpopulation analysis computation for LLM models");
        }
    }

    /**
     * Returns stored subpopulation analysis results of a prediction model and refuses clustering
     * and LLM task types.
     */
    @AuditedCall({"msgType", "analysis-task-get-subpop", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/subpopulation-analyses", method = RequestMethod.GET)
    public void getSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String projectKey,
                                               @PathVariable String analysisId,
                                               @PathVariable String mlTaskId,
                                               @PathVariable String fullModelId) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmi));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for clustering models");
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for LLM models");
        }
    }

    /**
     * Starts a partial-dependence computation for the given features of a prediction model. As
     * with subpopulations, the body is parsed only on the PREDICTION path.
     */
    @AuditedCall({"msgType", "analysis-task-compute-pdp", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/partial-dependencies", method = RequestMethod.POST)
    public void computePartialDependencies(HttpServletRequest req, HttpServletResponse resp,
                                                @PathVariable String projectKey,
                                                @PathVariable String analysisId,
                                                @PathVariable String mlTaskId,
                                                @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        MLTask mlTask;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
                writeJSON(resp, predictionService.pdpComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for clutering models");
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for LLM models");
        }
    }

    /**
     * Returns stored partial-dependence results, which PredictionResultsReader reads from the
     * model's folder.
     */
    @AuditedCall({"msgType", "analysis-task-get-pdp", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/partial-dependencies", method = RequestMethod.GET)
    public void getPartialDependencies(HttpServletRequest req, HttpServletResponse resp,
                                            @PathVariable String projectKey,
                                            @PathVariable String analysisId,
                                            @PathVariable String mlTaskId,
                                            @PathVariable String fullModelId) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                writeJSON(resp, PredictionResultsReader.makePartialDependenceResults(fmi.getModelFolder()));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for clustering models");
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for LLM models");
        }
    }

    /**
     * Starts a permutation importance computation for a time-series forecasting model and returns
     * the future handle. computationParams comes from a request parameter, not the body. The task
     * is loaded only inside the read transaction, and the forecast check uses the model id's
     * prediction type.
     */
    @AuditedCall({"msgType", "analysis-task-compute-timeseries-permutation-importance", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-permutation-importance", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<TimeseriesPredictionPermutationImportance> computeTimeseriesPermutationImportance(HttpServletRequest req, HttpServletResponse resp,
                                                   @PathVariable String projectKey,
                                                   @PathVariable String analysisId,
                                                   @PathVariable String mlTaskId,
                                                   @PathVariable String fullModelId,
                                                   @RequestParam JsonObject computationParams) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        if(!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Model is not a timeseries forecasting model. Cannot run permutation importance computation.");
        }

        return predictionService.permutationImportanceComputationStart(authCtx, fmi, computationParams);
    }

    /**
     * Returns stored permutation importance of a forecasting model. When none exists, the status
     * is set to 404, a plain-text message is written and null is returned, so no JSON body is
     * produced.
     */
    @AuditedCall({"msgType", "analysis-task-get-timeseries-permutation-importance", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-permutation-importance", method = RequestMethod.GET)
    public @ResponseBody TimeseriesPredictionPermutationImportance getTimeseriesPermutationImportance(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String projectKey,
                       @PathVariable String analysisId,
                       @PathVariable String mlTaskId,
                       @PathVariable String fullModelId) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        if(!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Model is not a timeseries forecasting model. Cannot fetch permutation importance.");
        }

        Optional<TimeseriesPredictionPermutationImportance> permutationImportance = fmi.getPermutationImportance();
        if (permutationImportance.isEmpty()) {
            resp.setStatus(404);
            resp.getWriter().write("Permutation importance not found");
            return null;
        }
        return permutationImportance.get();
    }

    /**
     * Starts computing per-series residuals for a forecasting model and returns the future handle.
     * The map is keyed as the prediction service produces it.
     */
    @AuditedCall({"msgType", "analysis-task-compute-timeseries-residuals", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-residuals", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<Map<String, TimeseriesResiduals>> computeTimeseriesResiduals(HttpServletRequest req, HttpServletResponse resp,
                                                    @PathVariable String projectKey,
                                                    @PathVariable String analysisId,
                                                    @PathVariable String mlTaskId,
                                                    @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        if(!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Model is not a timeseries forecasting model. Cannot run residuals computation.");
        }

        return predictionService.computePerTimeseriesResiduals(authCtx, fmi);
    }

    /**
     * Returns stored residuals, asking parseTimeseriesResiduals with an empty list. When absent it
     * answers 404 with plain text, like getTimeseriesPermutationImportance.
     */
    @AuditedCall({"msgType", "analysis-task-get-timeseries-residuals", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-residuals", method = RequestMethod.GET)
    public @ResponseBody Map<String, TimeseriesResiduals> getTimeseriesResiduals(HttpServletRequest req, HttpServletResponse resp,
                                                                    @PathVariable String projectKey,
                                                                    @PathVariable String analysisId,
                                                                    @PathVariable String mlTaskId,
                                                                    @PathVariable String fullModelId) throws Exception {

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        if(!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Model is not a timeseries forecasting model. Cannot fetch residuals.");
        }

        Optional<Map<String, TimeseriesResiduals>> residuals = fmi.parseTimeseriesResiduals(Lists.newArrayList());
        if (residuals.isEmpty()) {
            resp.setStatus(404);
            resp.getWriter().write("Residuals not found");
            return null;
        }
        return residuals.get();
    }

    /**
     * Deletes one trained model. The id is parsed and checked against the path's project first,
     * and the raw string is then handed to deleteModels as a one-element list.
     */
    @AuditedCall({"msgType", "analysis-task-delete-model", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}", method = RequestMethod.DELETE)
    public void deleteModel(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String projectKey,
                                        @PathVariable String analysisId,
                                        @PathVariable String mlTaskId,
                                        @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);

    	try (Transaction t = transactionService.beginRead()) {
	        AuthCtx authCtx = authService.getTicketOrKey(req);
	        permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
	        analysisCRUDService.getMLTask(loc);
    	}

    	FullModelId fmi = FullModelId.parse(modelFullId);
    	fmi.checkIdsValidity(projectKey);

        mlBaseService.deleteModels(Lists.newArrayList(modelFullId));
    }

    /**
     * Deletes an ML task in a write transaction opened for the API request. The same text is used
     * as the commit message and as the response message.
     */
    @AuditedCall({"msgType", "analysis-task-delete", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        String commitMessage = "Deleted ML task " + mlTaskId + " in analysis " + analysisId + " in " + projectKey;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            analysisCRUDService.deleteMLTask(projectKey, analysisId, mlTaskId);
            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }

    /**
     * Saves user metadata (name and per-cluster names) of a model. Blank names are rejected before
     * authentication, and the cluster names are checked only when clusterMetas is present.
     */
    @AuditedCall({"msgType", "analysis-task-save-meta", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/user-meta", method = RequestMethod.PUT)
    public void saveModelUserMeta(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String projectKey,
                                        @PathVariable String analysisId,
                                        @PathVariable String mlTaskId,
                                        @PathVariable String modelFullId) throws Exception {
        ModelUserMeta meta = getRequestBodyAs(req, ModelUserMeta.class);
        checkNotBlank(meta.name, "Missing name");
        if (meta.clusterMetas != null) {
            for (ModelUserMeta.ClusterMeta clusterMeta : meta.clusterMetas.values()) {
                checkNotBlank(clusterMeta.name, "Missing cluster name");
            }
        }
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        mlBaseService.saveModelUserMeta(fmi, meta);
    }

    /**
     * Body of deployToFlow. It adds the saved model name and the dataset and folder references to
     * the training recipe options. The train dataset is required. Test dataset and managed folder
     * may be blank.
     */
    static class DeployOptions extends TrainingRecipeCreationOptions {
        public String modelName;

        public String trainDatasetRef;
        public String testDatasetRef;
        public String managedFolderRef;
    }

    /**
     * Response of deployToFlow. The recipe services return a Pair whose first value is the recipe
     * name and whose second is the saved model id.
     */
    static class DeployRet {
        String savedModelId;
        String trainRecipeName;
    }

    /**
     * Deploys a lab model to the flow by creating a training recipe and a saved model, then
     * returns their names. There is no audit annotation. Each branch emits its own event after
     * creation. Prediction uses the test dataset, the managed folder and the full options.
     * Clustering uses only the train dataset and the model name.
     */
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/actions/deployToFlow", method = RequestMethod.POST)
    public void deployToFlow(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String projectKey,
                                        @PathVariable String analysisId,
                                        @PathVariable String mlTaskId,
                                        @PathVariable String modelFullId) throws Exception {
        DeployOptions options = getRequestBodyAs(req, DeployOptions.class);

        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);
        AuthCtx authCtx;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot deploy model: Vertica ML backend is no longer supported");
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        // References are resolved as smart names relative to the path's project. Blank test and
        // folder references stay null.
        DatasetLoc trainLoc = DatasetLocUtils.resolveSmart(projectKey, options.trainDatasetRef);
        DatasetLoc testLoc = null;
        if (!(isBlank(options.testDatasetRef))) {
            testLoc= DatasetLocUtils.resolveSmart(projectKey, options.testDatasetRef);
        }

        AnyLoc managedFolderLoc = null;
        if (!(isBlank(options.managedFolderRef))) {
            managedFolderLoc = AnyLoc.resolveSmart(projectKey, options.managedFolderRef);
        }

        switch (mlTask.taskType) {
            case PREDICTION:
                Pair<String, String> p = predictionRecipesService.createTrainingRecipePrep_NT(authCtx, fmi, trainLoc, testLoc, options, options.modelName, managedFolderLoc);
                DeployRet ret = new DeployRet();
                ret.savedModelId = p.second;
                ret.trainRecipeName = p.first;

                AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("analysis-prediction-task-deploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", ret.savedModelId)
                        .with("trainDatasetRef", options.trainDatasetRef);
                // The audit checks for null while resolution checks for blank. An empty
                // testDatasetRef is therefore logged but not used.
                if(options.testDatasetRef != null) {
                    auditObj = auditObj.with("testDatasetRef", options.testDatasetRef);
                }
                if(options.managedFolderRef != null) {
                    auditObj = auditObj.with("managedFolderRef", options.managedFolderRef);
                }
                auditObj.emit();

                writeJSON(resp, ret);
                break;
            case CLUSTERING:
                Pair<String, String> pc = clusteringRecipesService.createTrainingRecipePrep_NT(authCtx, fmi, trainLoc, options.modelName);
                DeployRet retc = new DeployRet();
                retc.savedModelId = pc.second;
                retc.trainRecipeName = pc.first;
                auditTrailService.generic("analysis-clustering-task-deploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", retc.savedModelId)
                        .with("trainDatasetRef", options.trainDatasetRef)
                        .emit();
                writeJSON(resp, retc);
                break;
        }
    }

    /**
     * Body of redeployToFlow. The target recipe is found by name, or through the saved model it
     * outputs. activate is passed to the recipe services. Inherited options such as
     * redoOptimization are checked for partitioned models.
     */
    static class RedeployOptions extends TrainingRecipeCreationOptions {
        public String recipeName;
        public String savedModelId;

        public boolean activate;
    }

    /**
     * Response of redeployToFlow. It reports what the recipe service returns about downstream
     * impact.
     */
    static class RedeployRet {
        boolean impactsDownstream;
    }

    /**
     * Points an existing training recipe at a lab model. A blank recipeName is resolved inside the
     * read transaction by scanning the project's recipes for the first training recipe whose
     * "main" output is the given saved model. Giving neither a name nor a saved model id is
     * refused. Partitioned base models must keep both redoOptimization and
     * redoThresholdOptimization true.
     */
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/actions/redeployToFlow", method = RequestMethod.POST)
    public void redeployToFlow(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey,
                                         @PathVariable String analysisId,
                                         @PathVariable String mlTaskId,
                                         @PathVariable String modelFullId) throws Exception {
        RedeployOptions options = getRequestBodyAs(req, RedeployOptions.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);
        // Prediction and clustering training recipe types. The lookup matches only recipes of
        // these two types.
        Set<String> trainingRecipeTypes = Sets.newHashSet(PredictionRecipesMeta.TRAINING_META.getType(), ClusteringRecipesMeta.TRAINING_META.getType());
        AuthCtx authCtx;
        MLTask mlTask;
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);

            if (isBlank(options.recipeName)) {
                if (isNotBlank(options.savedModelId)) {
                    for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                        if (trainingRecipeTypes.contains(sr.getType()) && options.savedModelId.equals(sr.getSingleOutput("main").ref)) {
                            options.recipeName = sr.name;
                            break;
                        }
                    }
                    if (isBlank(options.recipeName)) {
                        throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Saved model is not built by a recipe of this project");
                    }
                } else {
                    throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Neither saved model id nor training recipe name are specified");
                }
            }

            recipe = recipesDAO.getMandatory(projectKey, options.recipeName);
        }

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot redeploy model: Vertica ML backend is no longer supported");
        }

        // The saved model id always comes from the recipe in the end. If the caller sends a recipe
        // name together with a different savedModelId, the recipe's output wins and that value is
        // the one audited.
        options.savedModelId = recipe.getSingleOutput("main").ref;

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        if (fmi.isPartitionedBaseModel() && (!options.redoOptimization)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot redeploy model: redoOptimization must be true when deploying a partitioned model");
        }
        if (fmi.isPartitionedBaseModel() && (!options.redoThresholdOptimization)) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Cannot redeploy model: redoThresholdOptimization must be true when deploying a partitioned model");
        }
        switch (mlTask.taskType) {
            case PREDICTION:
                RedeployRet ret = new RedeployRet();
                ret.impactsDownstream = predictionRecipesService.updateTrainingRecipePrep_NT(authCtx, fmi, recipe, options.activate, options);
                auditTrailService.generic("analysis-prediction-task-redeploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", options.savedModelId)
                        .emit();
                writeJSON(resp, ret);
                break;
            case CLUSTERING:
                RedeployRet retr = new RedeployRet();
                // The clustering update takes only the recipe and the activate flag. The other
                // redeploy options are not passed on this path.
                retr.impactsDownstream = clusteringRecipesService.updateTrainingRecipePrep_NT(authCtx, fmi, recipe, options.activate);
                auditTrailService.generic("analysis-clustering-task-redeploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", options.savedModelId)
                        .emit();
                writeJSON(resp, retr);
                break;
        }
    }

    /**
     * Strips state and autoReason from every feature in place, so a client sees only editable
     * settings. Tasks with no preprocessing params or no per-feature map are left untouched.
     */
    private void cleanupFeatureStateFromMLTask(MLTask task) {
        PreprocessingParams preProcParams = task.getPreprocessingParams();
        if (preProcParams != null && preProcParams.per_feature != null) {
            for (FeaturePreprocessingParams feature : preProcParams.per_feature.values()) {
                feature.state = null;
                feature.autoReason = null;
            }
        }
    }

    /**
     * Body of createEnsemble. It names the ensembling method and the model ids to combine.
     */
    static class EnsembleRequest {
        public EnsembleMethod method;
        public List<String> modelsIds = new ArrayList<>();
    }

    /**
     * Builds an ensemble from prediction models of one task and returns its id wrapped in an Id.
     * An empty list is refused before any id is parsed. Every id must pass checkIdsValidity for
     * the path's project. Clustering is refused. Other task types write no response.
     */
    @AuditedCall({"msgType", "analysis-task-create-ensemble", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/ensemble", method = RequestMethod.POST)
    public void createEnsemble(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        EnsembleRequest request = getRequestBodyAs(req, EnsembleRequest.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);
        AuthCtx authCtx;
        AnalysisCoreParams acp;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (request.modelsIds.isEmpty()) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_EMPTY_PARAMETER,"The list of models to ensemble must not be empty");
        }

        List<FullModelId> list = new ArrayList<>();
        for (String modelId :  request.modelsIds) {
            FullModelId fmi = FullModelId.parse(modelId);
            fmi.checkIdsValidity(projectKey);
            list.add(fmi);
        }
        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, new Id(predictionService.createEnsemble(authCtx, loc, acp, list, request.method).toString()));
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_STATE,"Cannot ensemble cluster models");
        }
    }

    /**
     * Returns decision trees of a prediction model. A single tree in tree.json is rewrapped as a
     * one-tree ensemble, so both cases share one shape. Otherwise trees.json is streamed byte for
     * byte as UTF-8 JSON. tree.json is tried first. Models with neither file, and non-prediction
     * tasks, are refused.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/trees", method = RequestMethod.GET)
    public void getModelTrees(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @PathVariable String analysisId,
                                 @PathVariable String mlTaskId,
                                 @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch(mlTask.taskType) {
        case PREDICTION:
            if (fmi.getModelFile("tree.json").exists()) {
                DecisionTreeSummary tree = fmi.parseModelFile("tree.json", DecisionTreeSummary.class);
                TreeEnsembleSummary trees = new TreeEnsembleSummary();
                trees.featureNames = tree.featureNames;
                trees.classes = tree.classes;
                trees.trees = Lists.newArrayList(tree.tree);
                writeJSON(resp, trees);
            } else if (fmi.getModelFile("trees.json").exists()) {
                // Streams the file straight to the response without parsing it, closing the file
                // stream afterwards.
                try (FileInputStream fis = new FileInputStream(fmi.getModelFile("trees.json"))) {
                    resp.setStatus(200);
                    resp.setContentType("application/json; charset=UTF-8");
                    IOUtils.copy(fis, resp.getOutputStream());
                }
            } else {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Not implemented for this type of model");
            }
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Not implemented for this type of model");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Not implemented for this type of model");
        }
    }

    /**
     * Streams coef_path.json of a prediction model unchanged when the file exists, and refuses
     * otherwise.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/coef-paths", method = RequestMethod.GET)
    public void getModelCoefPaths(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @PathVariable String analysisId,
                                 @PathVariable String mlTaskId,
                                 @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);

        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch(mlTask.taskType) {
        case PREDICTION:
            if (fmi.getModelFile("coef_path.json").exists()) {
                try (FileInputStream fis = new FileInputStream(fmi.getModelFile("coef_path.json"))) {
                    resp.setStatus(200);
                    resp.setContentType("application/json; charset=UTF-8");
                    IOUtils.copy(fis, resp.getOutputStream());
                }
            } else {
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Not implemented for this type of model");
            }
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Not implemented for this type of model");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Not implemented for this type of model");
        }
    }

    /**
     * Returns scatter-plot sample data, available only for clustering models. The status and
     * content type are set before streaming. On IOException the error is logged and a 404 with a
     * text message is attempted on the same response.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scatter-plots", method = RequestMethod.GET)
    public void getModelScatterPlot(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @PathVariable String analysisId,
                                  @PathVariable String mlTaskId,
                                  @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey,analysisId, mlTaskId);

        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch(mlTask.taskType) {
            case PREDICTION:
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,"Not implemented for this type of model");
            case CLUSTERING:
                resp.setStatus(200);
                resp.setContentType("application/json");
                try {
                    // Closing the PrintWriter flushes the buffered stream into the response
                    // output.
                    try (PrintWriter writer = new PrintWriter(new BufferedOutputStream(resp.getOutputStream()))) {
                        ClusteringScatterplotSample.streamAsJson(fmi.getModelFolder().getAbsolutePath(), writer);
                    }
                } catch (IOException e) {
                    logger.error("Failed to send scatter plot data", e);
                    resp.setStatus(404);
                    resp.getWriter().write("Failed to send scatter plot data of clustering model");
                }
                break;
        }
    }

    /**
     * Asks mlBaseService to keep only the splits still in use by this task. Only the WRITE_CONF
     * check runs first, and the task itself is not loaded.
     */
    @AuditedCall({"msgType", "analysis-task-cleanup", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/actions/removeUnusedSplits", method = RequestMethod.POST)
    public void removeUnusedSplits(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId
            ) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }
        mlBaseService.keepOnlyUsedSplits(loc);
    }

    /**
     * Deletes all splits of the task through mlBaseService after the same WRITE_CONF-only check.
     */
    @AuditedCall({"msgType", "analysis-task-cleanup", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/actions/removeAllSplits", method = RequestMethod.POST)
    public void removeAllSplits(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId
            ) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }
        mlBaseService.deleteAllSplits(loc);
    }

    /**
     * Streams a PMML export of the model. The licence check comes first. The privilege is checked
     * on the project inside the parsed model id after checkIdsValidity ties it to the path's
     * project. Any exception emits a failure audit event and is rethrown. The success event
     * includes exportId, which exists only after exportTo runs.
     */
    @AuditInline
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-pmml", method = RequestMethod.GET)
    public void getModelPmml(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String modelFullId) throws Exception {
        try {
            ScoringExporter.checkExportLicenced();
            FullModelId fmi = FullModelId.parse(modelFullId);
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "pmml")
                    .with("exportId", exporter.exportId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "pmml")
                    .emit();
            throw e;
        }
    }

    /**
     * Streams a JAR scoring export. fullClassName defaults to "model.Model" and includeLibs to
     * false. Audit and failure handling match getModelPmml.
     */
    @AuditInline
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-jar", method = RequestMethod.GET)
    public void getModelJar(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String analysisId,
                                @PathVariable String mlTaskId,
                                @PathVariable String modelFullId,
                                @RequestParam(required=false, defaultValue="model.Model") String fullClassName,
                                @RequestParam(required=false, defaultValue="false") Boolean includeLibs) throws Exception {
        try {
            ScoringExporter.checkExportLicenced();
            FullModelId fmi = FullModelId.parse(modelFullId);
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            ScoringExporter exporter = new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "jar")
                    .with("exportId", exporter.exportId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "jar")
                    .emit();
            throw e;
        }
    }

    /**
     * Streams Python scoring code, or an MLflow export when mlflowExport is true.
     * useOriginalMLflowModel is used only on the MLflow path, and the audit format is "mlflow" or
     * "python" to match.
     */
    @AuditInline
    @RequestMapping(value= "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-python", method = RequestMethod.GET)
    public void getModelPython(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey,
                                   @PathVariable String analysisId,
                                   @PathVariable String mlTaskId,
                                   @PathVariable String modelFullId,
                                   @RequestParam(required=false, defaultValue="false") boolean mlflowExport,
                                   @RequestParam(required=false, defaultValue="false") boolean useOriginalMLflowModel) throws Exception {
        try {
            ScoringExporter.checkExportLicenced();
            FullModelId fmi = FullModelId.parse(modelFullId);
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            ScoringExporter exporter = new ScoringExporter(
                    mlflowExport ? new MLflowScoring(fmi, useOriginalMLflowModel) : new PythonScoring(fmi));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", mlflowExport ? "mlflow" : "python")
                    .with("exportId", exporter.exportId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", mlflowExport ? "mlflow" : "python")
                    .emit();
            throw e;
        }
    }

    /**
     * Starts exporting and registering the model in a Databricks model registry as a background
     * future, returning its FutureResponse at once. The licence check and the project READ_CONF
     * check run first. The connection is resolved, and checked for readable details, before the
     * future starts. The 0l and the empty list are passed to the service unchanged.
     */
    @AuditedCall({"msgType", "ml-model-export-to-databricks-registry",
            "projectKey", "${projectKey}",
            "modelFullId", "${modelFullId}",
            "connectionName", "${connectionName}",
            "useUnityCatalog", "${useUnityCatalog}",
            "modelName", "${modelName}",
            "experimentName", "${experimentName}"})
    @ResponseBody
    @RequestMapping("/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/export-to-databricks-registry")
    public FutureResponse<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse> exportToDatabricksRegistry(HttpServletRequest req,
                                                                                                                    @PathVariable String projectKey,
                                                                                                                    @PathVariable String analysisId,
                                                                                                                    @PathVariable String mlTaskId,
                                                                                                                    @PathVariable String modelFullId,
                                                                                                                    @RequestParam String connectionName,
                                                                                                                    @RequestParam(defaultValue = "false") boolean useUnityCatalog,
                                                                                                                    @RequestParam String modelName,
                                                                                                                    @RequestParam String experimentName) throws Exception {

        ScoringExporter.checkExportLicenced();
        FullModelId fmi = FullModelId.parse(modelFullId);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        DatabricksModelDeploymentConnection connection =
                DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(authCtx, connectionName);
        return futureService.runFuture(new ExportAndRegisterMLflowModelInFutureThread(authCtx, fmi, connection, useUnityCatalog,
                modelName, experimentName, List.of()), 0l, new TypeToken<FutureResponse<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse>>() {});
    }

    /**
     * Generates model documentation from an uploaded template, read from the multipart field
     * "file". The input stream is handed straight to the generation service, and its result is
     * written as JSON.
     */
    @AuditedCall({"msgType", "model-document-generation", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-custom-template", method = RequestMethod.POST)
    public void generateDocumentationFromCustomTemplate(HttpServletRequest req, HttpServletResponse resp,
                                                        @PathVariable String projectKey,
                                                        @PathVariable String analysisId,
                                                        @PathVariable String mlTaskId,
                                                        @PathVariable String modelFullId,
                                                        @RequestParam("file") MultipartFile customTemplate) throws Exception {
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, customTemplate.getInputStream(), fmi));
    }

    /**
     * Generates documentation from a template file stored at path in the folder folderId, located
     * by getTemplate with a first argument of false. The model id string is normalised through
     * FullModelId before lookup.
     */
    @AuditedCall({"msgType", "model-document-generation", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-template-in-folder", method = RequestMethod.POST)
    public void generateDocumentationFromTemplateInFolder(HttpServletRequest req,
                                                          HttpServletResponse resp,
                                                          @PathVariable String projectKey,
                                                          @PathVariable String analysisId,
                                                          @PathVariable String mlTaskId,
                                                          @PathVariable String modelFullId,
                                                          @RequestParam String folderId,
                                                          @RequestParam String path) throws Exception {

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }

        File template = modelDocumentGenerationService.getTemplate(false, fullModelId, authCtx, projectKey, folderId, path);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /**
     * Generates documentation from the default template chosen for the model.
     */
    @AuditedCall({"msgType", "model-document-generate", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-default-template", method = RequestMethod.POST)
    public void generateDocumentationFromDefaultTemplate(HttpServletRequest req,
                                                         HttpServletResponse resp,
                                                         @PathVariable String projectKey,
                                                         @PathVariable String analysisId,
                                                         @PathVariable String mlTaskId,
                                                         @PathVariable String modelFullId) throws Exception {

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }

        File template = modelDocumentGenerationService.getDefaultTemplate(fullModelId);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /**
     * Sends a finished documentation file as a DOCX download. A null file means the export id is
     * unknown or the export is not finished, and it is reported as not found.
     */
    @AuditedCall({"msgType", "model-document-download", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value = "/lab/documentations/{exportId}", method = RequestMethod.GET)
    public void downloadModelDocumentation(HttpServletRequest req, HttpServletResponse resp,
                                             @PathVariable String projectKey,
                                             @PathVariable String exportId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getTicketOrKey(req);
        }
        File modelDocumentation = modelDocumentGenerationService.getMdgFile(exportId);
        if (modelDocumentation == null) {
            throw new NotFoundException("Model Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");
        }
        MDGFileUtil.sendDocxDownload(modelDocumentation, resp);
    }

    /**
     * Shared logger for the feature-merge messages and scatter-plot failures.
     */
    final static DKULogger logger = DKULogger.getLogger("dku.api.ml.controller");

}
