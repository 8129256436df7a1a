/*
 * Serves the REST endpoints under a project's models lab path for ML analyses, their ML tasks and
 * the models those tasks train. It covers creating and re-guessing tasks, reading and saving
 * settings, training, reading results, deploying to the flow, scoring exports and model document
 * generation. Nearly every handler follows the same order: a short read transaction resolves the
 * caller's auth context from the request, checks READ_CONF or WRITE_CONF on the project and
 * usually loads the ML task, and the transaction is closed before the service calls whose names
 * end in _NT. The loaded task's taskType then chooses between the prediction and clustering
 * services. Config writes run in their own write transactions committed with a message, and audit
 * events come either from AuditedCall annotations or from inline calls to the audit trail service.
 */
package com.daltetra.dip.server.api.ml;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
import static com.daltetra.dip.utils.JSON.json;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService.MLTaskHead;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.PredictionService.ReguessLevel;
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
import com.daltetra.dip.analysis.model.core.ModelUserMeta.ClusterMeta;
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary;
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary.TreeEnsembleSummary;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams.EnsembleMethod;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureState;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner.TableWithReport;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller for accessing the modeling API
 */
@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/models/lab")
public class PublicAPIMLLabController extends PublicAPIControllerBase {
    /**
     * Opens the read transactions that bracket every permission check and config read, and the
     * write transactions that commit analysis, ML task and settings changes.
     */
    @Autowired TransactionService transactionService;
    /**
     * Turns the incoming request into an AuthCtx from its ticket or API key; every handler calls
     * it inside a read transaction before checking privileges.
     */
    @Autowired MetaAuthService authService;
    /**
     * Checks READ_CONF or WRITE_CONF on a project key for the resolved AuthCtx, and throws when
     * the caller lacks it.
     */
    @Autowired IPermissionsService permissionsService;
    /**
     * Shared by both task types for the guessing and training state checks, model deletion and
     * split cleanup.
     */
    @Autowired MLBaseService mlBaseService;
    @Autowired PredictionService predictionService;
    @Autowired ClusteringService clusteringService;
    /**
     * Used for the audit events that handlers emit inline, for example after creating an analysis
     * or deploying a model, rather than through AuditedCall.
     */
    @Autowired AuditTrailService auditTrailService;
    /**
     * Creates and loads analyses and ML tasks; getCoreMandatory and getMLTask are the calls
     * handlers use to turn path ids into stored objects.
     */
    @Autowired AnalysisCRUDService analysisCRUDService;
    @Autowired PredictionRecipesService predictionRecipesService;
    @Autowired ClusteringRecipesService clusteringRecipesService;
    /**
     * Gives the cached, unfiltered data table of an analysis, which create uses to confirm the
     * target column exists in it.
     */
    @Autowired AnalysisDataService dataService;
    /**
     * Used by create to load the input dataset and check its schema for the target variable before
     * any analysis is created.
     */
    @Autowired DatasetAccessService datasetAccessService;
    /**
     * Lists and loads the project's recipes so that redeployToFlow can find the training recipe
     * that builds a saved model.
     */
    @Autowired RecipesDAO recipesDAO;

    /**
     * Produces model documents from an uploaded, folder or default template, and later returns the
     * generated file by its export id.
     */
    @Autowired ModelDocumentGenerationService modelDocumentGenerationService;

    /*************************************
     * ML Analyses & ML tasks
     *************************************/

    static class AnalysisAndMLTaskCreationInfo {
        /**
         * When non-blank the new ML task goes into this existing analysis and no analysis is
         * created; otherwise inputDataset is used to create one.
         */
        public String analysisId;
        /**
         * Optional; when blank on the create path a default name is built from the task type,
         * target variable and input dataset.
         */
        public String analysisName;
        /**
         * Needed only when analysisId is blank; it is the dataset the new analysis is created on
         * and whose schema holds the target variable.
         */
        public String inputDataset;
        /**
         * Must be exactly "PREDICTION" or "CLUSTERING"; any other value, including lower case, is
         * rejected by getAndCheckMLTaskCreation.
         */
        public String taskType;
        /**
         * Required only for prediction; it must name a column of the input dataset and of the
         * analysis data table.
         */
        public String targetVariable;
        /**
         * Null and VERTICA are rejected, KERAS needs the caller's safe code right, and Spark-based
         * types make create resolve sparkConfig.
         */
        public MLTask.BackendType backendType;
        /**
         * Starts as "default"; a blank value sent by the client is replaced by the name of the
         * project's default Spark config.
         */
        public String sparkConfig = "default";
        /**
         * Passed as is to the Spark parameter setup for Spark-based backends, and ignored by other
         * backends.
         */
        public Boolean useGlobalMetastore;
        /**
         * Name of a PredictionGuessPolicy or ClusteringGuessPolicy constant, depending on
         * taskType; it is parsed with valueOf, so it must match the constant name exactly.
         */
        public String guessPolicy;
        /**
         * Optional name of a PredictionType constant; blank means null is passed to the prediction
         * service, and a non-blank value is rejected for clustering.
         */
        public String predictionType;
    }

    /**
     * Identifies an ML task by its analysis id and task id; create writes one as its JSON
     * response, and NamedLabRef and SessionRet extend it.
     */
    public static class LabRef {
        public String analysisId;
        public String mlTaskId;
        
        /**
         * Lets the subclasses NamedLabRef and SessionRet be built empty and have their fields
         * filled afterwards.
         */
        LabRef() {}
        LabRef(String analysisId, String mlTaskId) {
            super();
            this.analysisId = analysisId;
            this.mlTaskId = mlTaskId;
        }
    }

    /**
     * Creates an ML task, first creating an analysis when no analysisId is given, and writes the
     * resulting LabRef. The WRITE_CONF check runs before the body is parsed, so a caller without
     * rights gets a permission error instead of a validation error. Creating the analysis commits
     * in its own write transaction. The task creation and guessing then run outside any
     * transaction, with the task type choosing the prediction or clustering service and its audit
     * event.
     */
    @AuditInline
    @RequestMapping(value="/", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Declared outside the transaction because it is needed for the later write transaction,
        // the Spark setup and the task creation.
        AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }

        AnalysisAndMLTaskCreationInfo creationInfo = getRequestBodyAs(req, AnalysisAndMLTaskCreationInfo.class);
        PublicAPIMLLabController.getAndCheckMLTaskCreation(creationInfo);
        // getAndCheckMLTaskCreation does not look at analysisId or inputDataset, so this is the
        // only check that at least one of them is present.
        checkArgument(StringUtils.isNotBlank(creationInfo.analysisId) || StringUtils.isNotBlank(creationInfo.inputDataset),
            PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Either analysisId or inputDataset must be provided");

        // KERAS tasks can run a user-supplied network architecture, so the caller must hold the
        // safe code right or this call throws.
        if (creationInfo.backendType == BackendType.KERAS) {
            authCtx.failIfNoSafeCode("use a custom Keras architecture");
        }

        String analysisId;
        // An existing analysis id is not checked here; an unknown id fails later at
        // getCoreMandatory, after nothing has been created.
        if (StringUtils.isNotBlank(creationInfo.analysisId)) {
            analysisId = creationInfo.analysisId;

        } else {
            // For a prediction on a new analysis the target is checked against the dataset schema
            // first, so a wrong target fails before an analysis is created and leaves nothing
            // behind.
            if ("PREDICTION".equals(creationInfo.taskType)) {
                try (Transaction tx = transactionService.beginRead()) {
                    Dataset ds = datasetAccessService.getMandatoryUnsafe(projectKey, creationInfo.inputDataset);
                    if (ds.getSchema().getColumn(creationInfo.targetVariable) == null) {
                        throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "Invalid target variable '" + creationInfo.targetVariable + "', not present in dataset " + creationInfo.inputDataset);
                    }
                }
            }
            // Example: with taskType "PREDICTION", targetVariable "price" and inputDataset
            // "sales", the name becomes "API-created prediction model for price on sales";
            // clustering names omit the target.
            if (StringUtils.isBlank(creationInfo.analysisName)) {
                if ("PREDICTION".equals(creationInfo.taskType)) {
                    creationInfo.analysisName = "API-created prediction model for " + creationInfo.targetVariable + " on " + creationInfo.inputDataset;
                } else {
                    creationInfo.analysisName = "API-created clustering model on " + creationInfo.inputDataset;
                }
            }

            // The analysis is created as the logged-in user and committed before the audit event,
            // so the event is emitted only once the commit has succeeded.
            try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                analysisId = analysisCRUDService.create(projectKey, creationInfo.inputDataset, creationInfo.analysisName);
                tx.commit("Created analysis for API-created model on " + creationInfo.inputDataset);
            }
            auditTrailService.generic("analysis-create")
                .with("projectKey", projectKey)
                .with("datasetRef", creationInfo.inputDataset)
                .with("analysisId", analysisId).emit();
        }

        AnalysisCoreParams acp;
        MLSparkParams sparkParams;
        // Loads the analysis core parameters and resolves Spark parameters in one read
        // transaction; both are used after it closes.
        try (Transaction tx = transactionService.beginRead()) {
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            if (creationInfo.backendType == null) {
                throw ErrorContext.iae("Invalid ML Backend type");
            }

            // Only Spark-based backends need a Spark config; it is resolved from the cluster that
            // ClusterSelector picks for this project.
            if (creationInfo.backendType.isSparkBased()) {
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
                // might be an empty string or the explicit default
                if (StringUtils.isBlank(creationInfo.sparkConfig)) {
                    // Only a blank name is replaced; the field's initial "default" is kept as a
                    // name and looked up like any other.
                    creationInfo.sparkConfig = sparkSettings.getDefault().name;
                }
                sparkSettings.getByName(creationInfo.sparkConfig); // checks that a config with this name exists
                sparkParams = RecipeCreationUtils.setupMLSparkParams(authCtx, projectKey, creationInfo.sparkConfig, creationInfo.useGlobalMetastore);
            } else {
                // Non-Spark backends pass null Spark parameters to createAndGuess_NT.
                sparkParams = null;
            }
        }

        if ("PREDICTION".equals(creationInfo.taskType)) {
            // This second target check uses the analysis data table, so it also covers the path
            // where an existing analysisId was given and the dataset schema was not checked.
            TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx);
            if (!dataTable.table.columns.containsKey(creationInfo.targetVariable)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Invalid target variable '" + creationInfo.targetVariable + "', not present in analysis");
            }
        }

        String mlTaskId = null;
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // valueOf cannot fail here because validation already parsed the same string; the
            // prediction type is null when none was given.
            PredictionGuessPolicy pgp = PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            mlTaskId = predictionService.createAndGuess_NT(authCtx, acp, creationInfo.targetVariable, creationInfo.backendType, sparkParams, pgp, getAndCheckPredictionType(creationInfo.predictionType));
            auditTrailService.generic("analysis-prediction-task-create")
                    .with("projectKey", projectKey)
                    .with("analysisId", analysisId)
                    .with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId)
                    .with("targetVariable", creationInfo.targetVariable)
                    .emit();
        } else {
            // Validation allows only PREDICTION and CLUSTERING, so this branch always handles a
            // clustering task.
            ClusteringGuessPolicy pgp = ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            mlTaskId = clusteringService.createAndGuess_NT(authCtx, acp, creationInfo.backendType, sparkParams, pgp);
            auditTrailService.generic("analysis-clustering-task-create")
                    .with("projectKey", projectKey)
                    .with("analysisId", analysisId)
                    .with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId)
                    .emit();        }

        // The response pairs the analysis id, whether given or newly created, with the new task
        // id.
        writeJSON(resp, new LabRef(analysisId, mlTaskId));
    }

    /**
     * Validates a creation body in a fixed order and returns nothing; each failure is an
     * APIIllegalArgumentException with ERR_PUBLICAPI_EMPTY_PARAMETER for a missing value or
     * ERR_PUBLICAPI_INVALID_PARAMETER for a bad one. The order is: task type present, backend
     * present and not VERTICA, guess policy present, then the checks specific to the task type.
     * Example: taskType "REGRESSION" with a blank guessPolicy reports the missing guess policy,
     * because the task type value itself is only rejected in the final else.
     */
    public static void getAndCheckMLTaskCreation(AnalysisAndMLTaskCreationInfo creationInfo) {
        if (StringUtils.isBlank(creationInfo.taskType)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Task type not specified (must be PREDICTION or CLUSTERING)");
        }
        if (creationInfo.backendType == null) {
            // A null backendType covers both an absent field and a value that did not map to a
            // constant; the message lists every BackendType except VERTICA as a JSON array.
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Backend type not specified or invalid. Valid backend are: " + json(ArrayUtils.removeElement(MLTask.BackendType.values(), BackendType.VERTICA)));
        }
        if (creationInfo.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot create ML task: Vertica ML backend is no longer supported");
        }
        if (StringUtils.isBlank(creationInfo.guessPolicy)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Guess policy not specified");
        }
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Only blankness is checked here; whether the target column exists is checked by
            // create against the dataset or analysis data.
            if (StringUtils.isBlank(creationInfo.targetVariable)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Target variable not specified");
            }
            // The parsed value is discarded; the call is made only so that an invalid non-blank
            // type throws during validation.
            getAndCheckPredictionType(creationInfo.predictionType); // check that a non empty type is valid
            try {
                // Example: guessPolicy "foo" makes valueOf throw IllegalArgumentException, which
                // is rethrown with the list of all PredictionGuessPolicy constants.
                PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            } catch (IllegalArgumentException iae) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Guess policy is invalid. Valid policies are: " + json(PredictionGuessPolicy.values()) );
            }
        } else if ("CLUSTERING".equals(creationInfo.taskType)) {
            // A clustering task rejects any non-blank predictionType instead of ignoring it.
            if (StringUtils.isNotBlank(creationInfo.predictionType)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot specify a prediction type for a non-prediction problem");
            }
            try {
                ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            } catch (IllegalArgumentException iae) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Guess policy is invalid. Valid policies are: " + json(ClusteringGuessPolicy.values()) );
            }
        } else {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Task type is invalid. Valid task types are PREDICTION and CLUSTERING");
        }
    }

    /**
     * Entry written by listMLLabTasks; it adds the task name, the task type as a string and the
     * analysis input dataset's smart name to the analysis and task ids.
     */
    static class NamedLabRef extends LabRef {
        String analysisName;
        String mlTaskName;
        String taskType;
        String inputDataset;
    }

    /**
     * Wraps the entries so they serialize as an object with an mlTasks array; a project with no
     * tasks gives an empty array.
     */
    static class LabRefList {
        List<NamedLabRef> mlTasks = new ArrayList<>();
    }

    /**
     * Re-runs the settings guess of an existing ML task and writes the task back. It is refused
     * while a guess is already running. For prediction, reguessLevel and predictionType are
     * mutually exclusive: with a reguessLevel the guess is redone for the task's current target,
     * otherwise reguessWithType_NT runs with the given type, or null when it is blank. Clustering
     * tasks go to the clustering reguess.
     */
    @AuditedCall({"msgType", "analysis-mltask-guess", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/guess", method={RequestMethod.PUT, RequestMethod.POST})
    public void guessMLTaskSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @RequestParam(required=false) String predictionType,
            @RequestParam(required=false) ReguessLevel reguessLevel)
            throws Exception {
        AuthCtx authCtx;
        AnalysisCoreParams acp;
        MLTaskLoc loc;
        MLTask mlTask;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);

            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        // The guessing check runs after the read transaction has closed and uses the task location
        // built inside it.
        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE, "ML Task is already in guessing state. Wait for guessing to finish");
        }

        if (mlTask.taskType.equals(MLTaskType.PREDICTION)) {
            if (reguessLevel != null) {
                // Example: reguessLevel set together with predictionType "X" is rejected before
                // any guess starts, even when "X" would be a valid type.
                if (predictionType != null) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "predictionType cannot be specified when reguessLevel is provided");
                }
                PredictionMLTask pml = (PredictionMLTask) mlTask;
                mlTask = predictionService.reguessWithTarget(authCtx, acp, loc, pml, pml.targetVariable, reguessLevel);
            } else {
                mlTask = predictionService.reguessWithType_NT(authCtx, acp, mlTaskId, true, getAndCheckPredictionType(predictionType));
            }
        } else if (mlTask.taskType.equals(MLTaskType.CLUSTERING)) {
            // The clustering reguess returns no task, so the response is the same object that was
            // passed to it.
            clusteringService.reguess(authCtx, acp, loc, (ClusteringMLTask) mlTask);
        }
        writeJSON(resp, mlTask);
    }

    /** Returns null in case of null or blank prediction type */
    @Nullable
    public static PredictionType getAndCheckPredictionType(String predictionType) throws APIIllegalArgumentException {
        // Null, empty and whitespace-only strings all return null. Example: "foo" fails valueOf
        // and is rethrown with every PredictionType constant and "got 'foo'" in the message,
        // keeping the original exception as the cause.
        if (StringUtils.isNotBlank(predictionType)) {
            try {
                return PredictionType.valueOf(predictionType);
            } catch (IllegalArgumentException iae) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Prediction type is invalid. Valid types are: " + json(
                        PredictionType.values()) + ", got '" + predictionType + "'", iae);
            }

        }
        return null;
    }

    /**
     * Lists every ML task of every analysis in the project as a flat list, entirely inside one
     * read transaction guarded by READ_CONF.
     */
    @AuditedCall({"msgType", "analysis-mltasks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void listMLLabTasks(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey) throws Exception {
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            LabRefList ret = new LabRefList();
            List<AnalysisListItem> heads = analysisCRUDService.listHeadsUnsafe(projectKey, null, true);
           for (AnalysisListItem ali : heads) {
               // Each task head yields one entry; an analysis with no ML tasks contributes nothing
               // to the list.
               for (MLTaskHead mth : ali.mlTasks) {
                   NamedLabRef nlr = new NamedLabRef();
                   nlr.analysisId = ali.id;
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

    /*************************************
     * ML Settings
     *************************************/
    @AuditedCall({"msgType", "analysis-task-get-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/settings", method=RequestMethod.GET)
    public void getMLTaskSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        // Writes the stored ML task with the per-feature state and autoReason removed, so API
        // clients never see them; saveMLTaskSettings restores them from the stored task.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            MLTask mlTask = analysisCRUDService.getMLTask(loc);
            // Clearing these fields mutates the loaded task object before it is serialized.
            cleanupFeatureStateFromMLTask(mlTask);
            writeJSON(resp, mlTask);
        }
    }

    /**
     * Replaces an ML task's settings with the request body. The body is parsed and VERTICA
     * rejected before the WRITE_CONF check. Because clients receive settings without feature
     * state, the write transaction loads the stored task and merges its per-feature state into the
     * new settings before saving.
     */
    @AuditedCall({"msgType", "analysis-task-save-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/settings", method=RequestMethod.POST)
    public void saveMLTaskSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        AuthCtx authCtx = null;
        // The body is read as the base MLTask type; the backend type is checked before any
        // permission lookup.
        MLTask task = getRequestBodyAs(req, MLTask.class);
        if (task.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot modify ML task settings: Vertica ML backend is no longer supported");
        }

        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }

        // The stored task is read in the same write transaction as the save, so the merge baseline
        // and the write are taken together.
        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            // Must run before saveMLTask, which stores the body as given; without it every
            // feature's state and autoReason would be lost.
            mergeFeatureStateFromMLTask(task, analysisCRUDService.getMLTask(loc));
            analysisCRUDService.saveMLTask(loc, task, false);
            tx.commit("Saved ML Task settings for " + projectKey + " " + analysisId + " " + mlTaskId);
        }
    }

    // The API user cannot change the state or feature reasons, so for all the non-changed features we restore
    // the values of the previous config
    private void mergeFeatureStateFromMLTask(MLTask task, MLTask original) {
        // Only features in the new settings are visited, so features present only in the stored
        // task are not carried over and the saved set is exactly the client's.
        Map<String, FeaturePreprocessingParams> newFeatures = task.getPreprocessingParams().per_feature;
        Map<String, FeaturePreprocessingParams> oldFeatures = original.getPreprocessingParams().per_feature;
        for (Map.Entry<String, FeaturePreprocessingParams> entry : newFeatures.entrySet()) {
            FeaturePreprocessingParams newFeature = entry.getValue();
            if (oldFeatures.containsKey(entry.getKey())) {
                // Example: stored feature "age" has state S and autoReason R. If the client sends
                // "age" unchanged, it gets S and R back; if any other setting of "age" changed, it
                // gets a fresh state marked userModified that keeps S's recordedMeaning.
                FeaturePreprocessingParams oldFeature = oldFeatures.get(entry.getKey());
                // different settings -> user modification, and the previous recorded meaning is kept
                if (featureIsDifferent(newFeature, oldFeature)) {
                    logger.info("Flagging feature " + entry.getKey() + " as userModified because it changed");
                    newFeature.state = new FeatureState();
                    newFeature.state.userModified = true;
                    // The recorded meaning is copied only when the stored feature has a state;
                    // otherwise it stays null.
                    newFeature.state.recordedMeaning = oldFeature.state != null ? oldFeature.state.recordedMeaning : null;
                } else {
                    // if the new feature is exactly like the old one, we just keep all state and auto reason
                    newFeature.autoReason = oldFeature.autoReason;
                    // The new feature shares the stored state object rather than a copy.
                    newFeature.state = oldFeature.state;
                }
            } else {
                // New feature implies a user modification
                logger.info("Flagging feature " + entry.getKey() + " as userModified because it doesn't exist yet");
                // A feature absent from the stored task gets a fresh state with only userModified
                // set and no recorded meaning.
                newFeature.state = new FeatureState();
                newFeature.state.userModified = true;
            }
        }
    }

    /**
     * Compares two feature configurations while ignoring state and autoReason. Both are
     * deep-copied first, so clearing those fields does not touch the caller's objects, whose state
     * mergeFeatureStateFromMLTask then sets. The remaining fields are compared through their JSON
     * form. Example: two features that differ only in autoReason compare equal, so the feature
     * counts as unchanged.
     */
    private boolean featureIsDifferent(FeaturePreprocessingParams a, FeaturePreprocessingParams b) {        
        a = (FeaturePreprocessingParams) JSON.deepCopy(a);
        b = (FeaturePreprocessingParams) JSON.deepCopy(b);
        // The state and the autoreason are ignored, everything else determines if feature has changed
        a.state = null;
        b.state = null;
        a.autoReason = null;
        b.autoReason = null;
        return !JSON.jsonEquals(a, b);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/{analysisId}/{mlTaskId}/status", method = RequestMethod.GET)
    public void getMLTaskStatus(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        // Writes the status of an ML task from the service matching its type, with no audit event.
        // Any type other than PREDICTION is sent to the clustering service, and the status call
        // runs after the read transaction has closed.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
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

    @AuditNotNeeded
    @RequestMapping(value="/{analysisId}/{mlTaskId}/train-check", method=RequestMethod.GET)
    public void checkTrain(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        // Writes the pre-training status of an ML task for its type, after rejecting VERTICA
        // tasks; the auth context is kept because the status services need it.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot train ML task: Vertica ML backend is no longer supported");
        }

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getPreTrainStatus_NT(loc, authCtx));
        } else {
            writeJSON(resp, clusteringService.getPreTrainStatus_NT(loc, authCtx));
        }
    }

    /* ************************************************************************
     * TRAINING / EVALUATING
     */

    static class SessionInfo {
        /**
         * Optional body of train; both fields may stay null and are passed as given to the service
         * that starts training.
         */
        String sessionName;
        String sessionDescription;
    }

    static class SessionRet extends LabRef {
        /**
         * Adds the id of the started training session to the analysis and task ids.
         */
        String sessionId;
    }

    /**
     * Starts a training session for an ML task and writes its ids. Checks run in order:
     * WRITE_CONF, VERTICA backend, a running guess, then a running training. The session is
     * started by the prediction or clustering service matching the task type.
     */
    @AuditedCall({"msgType", "analysis-task-train", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/{analysisId}/{mlTaskId}/train", method = RequestMethod.POST)
    public void train(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId) throws Exception {
        // The body is optional; without one an empty SessionInfo is used, so the session name and
        // description are null.
        SessionInfo si = (SessionInfo) getRequestBodyAsOrNull(req, SessionInfo.class);
        if (si == null) si = new SessionInfo();
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx authCtx;
        AnalysisCoreParams acp;
        MLTask mlTask;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);

            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        SessionRet ret = new SessionRet();
        ret.analysisId = analysisId;
        ret.mlTaskId = mlTaskId;

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot train ML task: Vertica ML backend is no longer supported");
        }

        // The guessing and training state checks run outside any transaction, after the task has
        // been loaded.
        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE, "ML Task is in guessing state, cannot start training. Wait for guessing to finish");
        }

        if (mlBaseService.isTraining(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE, "ML Task still training, cannot start new training. Wait for guessing to finish");
        }

        // A task type other than PREDICTION or CLUSTERING leaves sessionId null in the response.
        if (mlTask.taskType == MLTaskType.PREDICTION) {
            ret.sessionId = predictionService.trainStart_NT(authCtx, acp, loc, (PredictionMLTask) mlTask, si.sessionName, si.sessionDescription);
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            ret.sessionId = clusteringService.trainStart_NT(authCtx, acp, loc, (ClusteringMLTask) mlTask, si.sessionName, si.sessionDescription);
        }
        writeJSON(resp, ret);
    }

    /* ************************************************************************
     * REPORTS
     */

    static class ModelsSnippetsRequest {
        /**
         * An empty list, which is the default when the field is absent, means snippets for every
         * model of the task.
         */
        public List<String> modelsIds = new ArrayList<>();
    }

    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models-snippets", method=RequestMethod.GET)
    public void getModelsSnippets(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        // Writes summary snippets for the requested models of an ML task, or for all of them when
        // modelsIds is empty. The body is parsed before the READ_CONF check.
        ModelsSnippetsRequest request = getRequestBodyAs(req, ModelsSnippetsRequest.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        List<FullModelId> fullModelIdList;
        if(request.modelsIds.size() > 0) {
            fullModelIdList = new ArrayList<>();
            for(String modelId : request.modelsIds) {
                // Each id is parsed and checked against the project key, so one bad id fails the
                // whole request before any snippet is built.
                FullModelId fmi = FullModelId.parse(modelId);
                fmi.checkIdsValidity(projectKey);
                fullModelIdList.add(fmi);
            }
        }
        else {
            // The full model list comes from the prediction service whatever the task type, and is
            // then passed to the clustering snippets too.
            fullModelIdList = predictionService.listTaskModelIds(loc);
        }

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getSnippets_NT((PredictionMLTask) mlTask, fullModelIdList));
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            writeJSON(resp, clusteringService.getSnippets_NT(fullModelIdList));
        }
    }

    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/details", method=RequestMethod.GET)
    public void getModelDetails(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId) throws Exception {
        // Writes the full details of one trained model, read by the results reader of the task's
        // type from the parsed model id.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        // The model id is parsed and checked against the path's project key only after the task is
        // loaded, so an unknown task fails first.
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                writeJSON(resp, PredictionResultsReader.makeDetails(fmi));
                break;
            case CLUSTERING:
                writeJSON(resp, ClusteringResultsReader.makeDetails(fmi));
                break;
            default:
                break;
        }
    }

    /**
     * Body of the post-training computation endpoints: the features to analyse and free-form JSON
     * parameters passed as given to the prediction service.
     */
    static class PosttrainComputationWithFeaturesReq {
        List<String> features;
        JsonObject computationParams;
    }

    @AuditedCall({"msgType",   "analysis-task-compute-subpop", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{fullModelId}/subpopulation-analyses", method={RequestMethod.POST})
    public void computeSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        // Starts a subpopulation analysis computation on a prediction model and writes what the
        // service returns; clustering tasks are rejected. WRITE_CONF is required because it starts
        // a computation.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;

        DSSAuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            // The cast assumes the resolved auth context is a DSSAuthCtx; any other kind fails
            // with ClassCastException here.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        switch(mlTask.taskType) {
            case PREDICTION:
                // The body is read only for prediction tasks, after the task and model id have
                // been checked.
                PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
                writeJSON(resp, predictionService.subpopulationComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams, true));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run subpopulation analysis computation for clustering models");
            default:
                break;
        }
    }

    @AuditedCall({"msgType",   "analysis-task-get-subpop", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/{analysisId}/{mlTaskId}/models/{fullModelId}/subpopulation-analyses", method = RequestMethod.GET)
    public void getSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        // Writes the stored subpopulation analysis results of a prediction model; clustering tasks
        // are rejected.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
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
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for clustering models");
            default:
                break;
        }
    }

    @AuditedCall({"msgType",   "analysis-task-compute-pdp", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{fullModelId}/partial-dependencies", method={RequestMethod.POST})
    public void computePartialDependencies(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        // Starts a partial dependence computation on a prediction model with the requested
        // features and parameters; clustering tasks are rejected. WRITE_CONF is required because
        // it starts a computation.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;

        DSSAuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        switch(mlTask.taskType) {
            case PREDICTION:
                PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
                writeJSON(resp, predictionService.pdpComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for clutering models");
            default:
                break;
        }
    }

    @AuditedCall({"msgType", "analysis-task-get-pdp", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/{analysisId}/{mlTaskId}/models/{fullModelId}/partial-dependencies", method = RequestMethod.GET)
    public void getPartialDependencies(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        // Writes the stored partial dependence results, read from the prediction model's folder;
        // clustering tasks are rejected.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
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
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for clustering models");
            default:
                break;
        }
    }

    /*************************************
     * Model actions
     *************************************/
    @AuditedCall({"msgType", "analysis-task-delete-model", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}", method=RequestMethod.DELETE)
    public void deleteModel(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId)
            throws Exception {
        // Deletes one trained model after WRITE_CONF is checked and the ML task is confirmed to
        // exist by loading it.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // merely for checking
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }
        // Parsing validates the id against the project key, but the path string itself is what is
        // passed for deletion.
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        mlBaseService.deleteModels(Lists.newArrayList(modelFullId));
    }

    /**
     * Delete an ML Task
     */
    @AuditedCall({"msgType", "analysis-task-delete", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        // Deletes an ML task and writes the commit message as the response. The first read
        // transaction only checks rights and that the task exists; the delete runs in a write
        // transaction opened for the API request and committed with that message.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // merely for checking
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }
        String commitMessage = "Deleted ML task " + mlTaskId + " in analysis " + analysisId + " in " + projectKey;
        try (RWTransaction tx = transactionService.beginWriteForAPI(req)) {
            analysisCRUDService.deleteMLTask(projectKey, analysisId, mlTaskId);
            tx.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }

    /*************************************
     * Other model actions
     *************************************/

    @AuditedCall({"msgType", "analysis-task-save-meta", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/user-meta", method=RequestMethod.PUT)
    public void saveModelUserMeta(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId)
            throws Exception {

        // Replaces a model's user metadata with the body and writes it as pretty JSON into the
        // model's user_meta.json. The body is validated before the WRITE_CONF check: the name must
        // not be blank, and when clusterMetas is present every cluster entry must have a non-blank
        // name.
        ModelUserMeta meta = getRequestBodyAs(req, ModelUserMeta.class);
        checkNotBlank(meta.name, "Missing name");
        if (meta.clusterMetas != null) {
            for (ClusterMeta clusterMeta : meta.clusterMetas.values()) {
                checkNotBlank(clusterMeta.name, "Missing cluster name");
            }
        }
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // merely for checking
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        // The file is written directly into the model folder, outside any transaction.
        File f = fmi.getModelFile("user_meta.json");
        JSON.prettyToFile(meta, f);
    }


    /**
     * Extends the training recipe options so the same object can be passed as the options of the
     * prediction training recipe creation; testDatasetRef is optional and only prediction uses it.
     */
    static class DeployOptions extends TrainingRecipeCreationOptions {
        public String modelName;
        public String trainDatasetRef;
        public String testDatasetRef;
    }

    /**
     * Response of deployToFlow: the saved model id and the training recipe name taken from the
     * pair the recipe service returns.
     */
    static class DeployRet {
        String savedModelId;
        String trainRecipeName;
    }

    /**
     * Deploys a trained lab model to the flow by creating a training recipe and a saved model, and
     * writes their names. There is no AuditedCall; an audit event is emitted inline only after the
     * recipe is created. Prediction uses the train and optional test datasets and the full
     * options, while clustering uses only the train dataset and model name.
     */
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/actions/deployToFlow", method=RequestMethod.POST)
    public void deployToFlow(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId)
            throws Exception {
        DeployOptions options = getRequestBodyAs(req, DeployOptions.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx authCtx = null;
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot deploy model: Vertica ML backend is no longer supported");
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        // The train dataset reference is resolved with smart-name rules against this project.
        DatasetLoc trainLoc = DatasetLocUtils.resolveSmart(projectKey, options.trainDatasetRef);
        DatasetLoc testLoc = null;

        // A blank test dataset reference leaves testLoc null, which is what prediction receives
        // when no test dataset was given.
        if(!StringUtils.isBlank(options.testDatasetRef)) {
            testLoc = DatasetLocUtils.resolveSmart(projectKey, options.testDatasetRef);
        }
        switch (mlTask.taskType) {
            case PREDICTION:
                Pair<String, String> p = predictionRecipesService.createTrainingRecipePrep_NT(authCtx, fmi, trainLoc, testLoc, options, options.modelName);
                DeployRet ret = new DeployRet();
                // The pair holds the recipe name first and the saved model id second.
                ret.savedModelId = p.second;
                ret.trainRecipeName = p.first;
                auditTrailService.generic("analysis-prediction-task-deploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", ret.savedModelId)
                        .with("trainDatasetRef", options.trainDatasetRef)
                        .emit();
                writeJSON(resp, ret);
                break;
            case CLUSTERING:
                p = clusteringRecipesService.createTrainingRecipePrep_NT(authCtx, fmi, trainLoc, options.modelName);
                ret = new DeployRet();
                ret.savedModelId = p.second;
                ret.trainRecipeName = p.first;
                auditTrailService.generic("analysis-clustering-task-deploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", ret.savedModelId)
                        .with("trainDatasetRef", options.trainDatasetRef)
                        .emit();
                writeJSON(resp, ret);
                break;
            default:
                break;
        }
    }

    /**
     * Either recipeName or savedModelId must be given; when only savedModelId is set, the recipe
     * that outputs it is looked up. activate is passed to the update.
     */
    static class RedeployOptions extends TrainingRecipeCreationOptions {
        public String recipeName;
        public String savedModelId;
        public boolean activate;
    }

    /**
     * Tells the client whether updating the recipe affects downstream flow items, as reported by
     * the recipe service.
     */
    static class RedeployRet {
        boolean impactsDownstream;
    }

    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/actions/redeployToFlow", method=RequestMethod.POST)
    public void redeployToFlow(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId)
            throws Exception {
        // Points an existing training recipe at a newly trained lab model and writes whether this
        // affects downstream items. The recipe is found by name, or by scanning the project's
        // recipes for the training recipe whose main output is the given saved model. The saved
        // model id is then taken from that recipe, and the update and inline audit event follow
        // for the task type.
        RedeployOptions options = getRequestBodyAs(req, RedeployOptions.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx authCtx = null;
        MLTask mlTask = null;

        // Training recipes of both task types are accepted, whatever the type of this ML task.
        Set<String> trainingRecipeTypes =
                Sets.newHashSet(PredictionRecipesMeta.TRAINING_META.getType(), ClusteringRecipesMeta.TRAINING_META.getType());
        SerializedRecipe recipe = null;

        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);

            if (StringUtils.isBlank(options.recipeName)) {
                if (StringUtils.isBlank(options.savedModelId)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Neither saved model id nor training recipe name are specified");
                }
                // The first training recipe whose "main" output ref equals savedModelId wins; the
                // loop stops there.
                for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                    if (trainingRecipeTypes.contains(sr.getType())) {
                        if (options.savedModelId.equals(sr.getSingleOutput("main").ref)) {
                            options.recipeName = sr.name;
                            break;
                        }
                    }
                }
                // No matching training recipe gives an error that names the saved model as not
                // built by this project.
                if (StringUtils.isBlank(options.recipeName)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Saved model is not built by a recipe of this project");
                }
            }
            recipe = recipesDAO.getMandatory(projectKey, options.recipeName);
        }

        if (mlTask.backendType == BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot redeploy model: Vertica ML backend is no longer supported");
        }

        // The id from the recipe's output replaces any savedModelId in the body. Example:
        // recipeName "train_A" with savedModelId "X" uses train_A's output id, and the audit
        // records that id.
        options.savedModelId = recipe.getSingleOutput("main").ref;
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
            case PREDICTION:
                RedeployRet ret = new RedeployRet();
                // Prediction passes the full options to the update, while clustering receives only
                // the activate flag.
                ret.impactsDownstream = predictionRecipesService.updateTrainingRecipePrep_NT(authCtx, fmi, recipe, options.activate, options);
                auditTrailService.generic("analysis-prediction-task-redeploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", options.savedModelId)
                        .emit();
                writeJSON(resp, ret);
                break;
            case CLUSTERING:
                ret = new RedeployRet();
                ret.impactsDownstream = clusteringRecipesService.updateTrainingRecipePrep_NT(authCtx, fmi, recipe, options.activate);
                auditTrailService.generic("analysis-clustering-task-redeploy")
                        .with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", options.savedModelId)
                        .emit();
                writeJSON(resp, ret);
                break;
            default:
                break;
        }
    }


    /**
     * Clears state and autoReason on every feature of the task in place; a task without
     * preprocessing params or per-feature settings is left as it is.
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
     * Ensemble method and the full ids of the models to combine; an absent list defaults to empty.
     */
    static class EnsembleRequest {
        public EnsembleMethod method;
        public List<String> modelsIds = new ArrayList<>();
    }

    @AuditedCall({"msgType", "analysis-task-create-ensemble", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/ensemble", method=RequestMethod.POST)
    public void createEnsemble(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        // Builds an ensemble from trained prediction models of a task and writes the new model's
        // id wrapped in an Id. Every model id is parsed and checked against the project before the
        // task type is examined, and clustering tasks are rejected with
        // ERR_PUBLICAPI_INVALID_STATE.
        EnsembleRequest request = getRequestBodyAs(req, EnsembleRequest.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx authCtx;
        AnalysisCoreParams acp;
        MLTask mlTask;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);

            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        List<FullModelId> list = new ArrayList<>();
        // An empty modelsIds passes an empty list to createEnsemble with no check here.
        for(String modelId : request.modelsIds) {
            FullModelId fmi = FullModelId.parse(modelId);
            fmi.checkIdsValidity(projectKey);
            list.add(fmi);
        }

        if (mlTask.taskType == MLTaskType.PREDICTION) {
            writeJSON(resp, new Id(predictionService.createEnsemble(authCtx, loc, acp, list, request.method).toString()));
        } else if (mlTask.taskType == MLTaskType.CLUSTERING) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE, "Cannot ensemble cluster models");
        }
    }

    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/trees", method=RequestMethod.GET)
    public void getModelTrees(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId)
            throws Exception {
        // Writes the decision trees of a prediction model as a tree ensemble summary. tree.json is
        // preferred over trees.json, a model with neither is rejected, and clustering tasks are
        // rejected.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                if(fmi.getModelFile("tree.json").exists()) {
                    // a single tree is wrapped into a one-tree ensemble summary
                    DecisionTreeSummary tree = (DecisionTreeSummary) fmi.parseModelFile("tree.json", DecisionTreeSummary.class);
                    TreeEnsembleSummary trees = new TreeEnsembleSummary();
                    // Example: a model with one tree produces a summary with the same feature
                    // names and a one-element trees list.
                    trees.featureNames = tree.featureNames;
                    trees.trees = Lists.newArrayList(tree.tree);

                    writeJSON(resp, trees);
                }
                else if(fmi.getModelFile("trees.json").exists()) {
                    // trees.json is streamed byte for byte without being parsed, so its content is
                    // assumed to already be the response JSON.
                    try (FileInputStream fis = new FileInputStream(fmi.getModelFile("trees.json"))) {
                        resp.setStatus(HttpServletResponse.SC_OK);
                        resp.setContentType("application/json; charset=UTF-8");
                        IOUtils.copy(fis, resp.getOutputStream());
                    }
                }
                else {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Not implemented for this type of model");
                }
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Not implemented for this type of model");
            default:
                break;
        }
    }

    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/{analysisId}/{mlTaskId}/models/{modelFullId}/coef-paths", method = RequestMethod.GET)
    public void getModelCoefPaths(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey,
                              @PathVariable String analysisId,
                              @PathVariable String mlTaskId,
                              @PathVariable String modelFullId)
            throws Exception {
        // Streams a prediction model's coef_path.json as UTF-8 JSON; models without that file and
        // all clustering tasks are rejected.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch (mlTask.taskType) {
            case PREDICTION:
                if (fmi.getModelFile("coef_path.json").exists()) {
                    try (FileInputStream fis = new FileInputStream(fmi.getModelFile("coef_path.json"))) {
                        resp.setStatus(HttpServletResponse.SC_OK);
                        resp.setContentType("application/json; charset=UTF-8");
                        IOUtils.copy(fis, resp.getOutputStream());
                    }
                } else {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Not implemented for this type of model");
                }
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Not implemented for this type of model");
            default:
                break;
        }
    }

    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/scatter-plots", method=RequestMethod.GET)
    public void getModelScatterPlot(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId)
            throws Exception {
        // Streams the scatter plot sample of a clustering model as JSON; prediction tasks are
        // rejected.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        switch(mlTask.taskType) {
            case PREDICTION:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Not implemented for this type of model");
            case CLUSTERING:
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setContentType("application/json");
                // The status and content type are set before streaming; an IOException while
                // streaming switches the status to not found and writes a plain message instead.
                try (PrintWriter writer = new PrintWriter(new BufferedOutputStream(resp.getOutputStream()))) {
                    ClusteringScatterplotSample.streamAsJson(fmi.getModelFolder().getAbsolutePath(), writer);
                } catch (IOException e) {
                    logger.error("Failed to send scatter plot data", e);
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    resp.getWriter().write("Failed to send scatter plot data of clustering model");
                }
                break;
            default:
                break;
        }
    }

    /*************************************
     * ML Task actions
     *************************************/
    @AuditedCall({"msgType", "analysis-task-cleanup", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/actions/removeUnusedSplits", method=RequestMethod.POST)
    public void removeUnusedSplits(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        // Removes the task's unused splits after a WRITE_CONF check; unlike most handlers it does
        // not load the ML task first.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // merely for checking
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }
        mlBaseService.keepOnlyUsedSplits(loc);
    }

    @AuditedCall({"msgType", "analysis-task-cleanup", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/actions/removeAllSplits", method=RequestMethod.POST)
    public void removeAllSplits(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId)
            throws Exception {
        // Removes all of the task's splits after a WRITE_CONF check, again without loading the ML
        // task.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // merely for checking
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
        }
        mlBaseService.deleteAllSplits(loc);
    }


    @AuditedCall({"msgType", "ml-prediction-model-export", "modelId", "${modelFullId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-pmml", method=RequestMethod.GET)
    public void getModelPmml(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String analysisId,
                             @PathVariable String mlTaskId,
                             @PathVariable String modelFullId)
            throws Exception {
        // The licence check runs before the model id is parsed or any permission is checked.
        PMMLScoring.checkExportLicenced();

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The privilege is checked on the model id's own project key, which checkIdsValidity
            // has already compared with the path's project key.
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }

        // The exporter writes the PMML export of the model to the response.
        ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
        exporter.exportTo(resp);
    }

        @AuditedCall({"msgType", "ml-prediction-model-export", "modelId", "${modelFullId}"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-jar", method=RequestMethod.GET)
    public void getModelJar(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String projectKey,
                          @PathVariable String analysisId,
                          @PathVariable String mlTaskId,
                          @PathVariable String modelFullId,
                          @RequestParam(required=false, defaultValue="model.Model") String fullClassName,
                          @RequestParam(required=false, defaultValue="false") Boolean includeLibs)
            throws Exception {
        // The jar export shares the order of the PMML export: licence check, model id parse and
        // project check, READ_CONF, then export. fullClassName defaults to "model.Model" and
        // includeLibs to false.
        JarScoring.checkExportLicenced();

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }

        // Both query parameters are passed unchanged to the jar export.
        ScoringExporter exporter = new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
        exporter.exportTo(resp);
    }

    /* UPLOAD A TEMPLATE FROM THE USER MACHINE AND START THE DOWNLOAD **/
    @AuditedCall({"msgType", "model-document-generation", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "${modelFullId}", "modelFullId"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-custom-template", method=RequestMethod.POST)
    public void generateDocumentationFromCustomTemplate(HttpServletRequest req, HttpServletResponse resp,
                                              @PathVariable String projectKey,
                                              @PathVariable String analysisId,
                                              @PathVariable String mlTaskId,
                                              @PathVariable String modelFullId,
                                              @RequestParam("file") MultipartFile customTemplate
    ) throws Exception {
        // Generates model documentation from a template uploaded as the "file" multipart part and
        // writes what the service returns as JSON; READ_CONF is checked on the model's project.
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        DSSAuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, customTemplate.getInputStream(), fmi));
    }

    /* GENERATE A DOCUMENTATION FROM A TEMPLATE FROM THE MANAGED FOLDER **/
    @AuditedCall({"msgType", "model-document-generation", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "${modelFullId}", "modelFullId"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-template-in-folder", method=RequestMethod.POST)
    public void generateDocumentationFromTemplateInFolder(HttpServletRequest req, HttpServletResponse resp,
                                                          @PathVariable String projectKey,
                                                          @PathVariable String analysisId,
                                                          @PathVariable String mlTaskId,
                                                          @PathVariable String modelFullId,
                                                          @RequestParam String folderId, @RequestParam String path) throws Exception {
        // Generates model documentation from a template stored at the given path in a managed
        // folder of the project, and writes what the generation service returns.
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }
        // The template lookup receives the model id in its canonical string form, obtained by
        // formatting the parsed id back to a string.
        File template = modelDocumentGenerationService.getTemplate(false, fullModelId, authCtx, projectKey, folderId, path);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /* GENERATE A DEFAULT DOCUMENTATION **/
    @AuditedCall({"msgType", "model-document-generate", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "${modelFullId}", "modelFullId"})
    @RequestMapping(value="/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-default-template", method=RequestMethod.POST)
    public void generateDocumentationFromDefaultTemplate(HttpServletRequest req, HttpServletResponse resp,
                                                          @PathVariable String projectKey,
                                                          @PathVariable String analysisId,
                                                          @PathVariable String mlTaskId,
                                                          @PathVariable String modelFullId) throws Exception {
        // Generates model documentation from the default template chosen for the model's full id
        // and writes what the generation service returns.
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), READ_CONF);
        }
        File template = modelDocumentGenerationService.getDefaultTemplate(fullModelId);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /** DOWNLOAD THE GENERATED DOCUMENT */
    @AuditedCall({"msgType", "model-document-download", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value="/documentations/{exportId}", method=RequestMethod.GET)
    public void downloadModelDocumentation(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           @PathVariable String projectKey,
                                           @PathVariable String exportId) throws Exception {

        // Sends a generated model document as a .docx download after a READ_CONF check on the
        // project.
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
        }

        File modelDocumentation = modelDocumentGenerationService.getMdgFile(exportId);
        // A null file means the export id is unknown or its generation has not finished, and the
        // request fails with NotFoundException.
        if (modelDocumentation == null) {
            throw new NotFoundException("Model Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");
        }
        MDGFileUtil.sendDocxDownload(modelDocumentation, resp);
    }

    /**
     * Shared by all handlers; used to log feature state flags during the settings merge and
     * failures while streaming scatter plot data.
     */
    static DKULogger logger = DKULogger.getLogger("dku.api.ml.controller");
}
