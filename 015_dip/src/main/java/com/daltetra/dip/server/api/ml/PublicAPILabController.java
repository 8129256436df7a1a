/*
 * Serves the public REST endpoints for a project's visual analyses: list, create, read, save and
 * delete an analysis, and list or create the ML tasks inside one. Each handler first authenticates
 * and checks a project privilege (READ_CONF for reads, WRITE_CONF for changes) inside a short read
 * transaction. Any writes then happen in a separate read-write transaction that is committed with
 * a descriptive message. Handlers marked AuditedCall describe their audit fields in the
 * annotation, while the AuditInline handlers emit their own audit events once the work has
 * succeeded. ML task creation reuses the request type and the validation helpers of
 * PublicAPIMLLabController, checking the backend, Spark settings and target column before calling
 * the prediction or clustering service.
 */
package com.daltetra.dip.server.api.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/lab")
public class PublicAPILabController extends PublicAPIControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private PredictionService predictionService;
    @Autowired
    private ClusteringService clusteringService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private AnalysisDataService dataService;
    
    /**
     * Holds one entry of the list response, filled field by field from an analysis head.
     */
    static class AnalysisRef {
        String analysisId, analysisName;
        String inputDataset;
    }

    
    @AuditedCall({"msgType", "analysis-list",
               "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<AnalysisRef> ret = Lists.newArrayList();
            // The READ_CONF check just above is what gates this listing of heads for the whole
            // project.
            for (AnalysisCoreParams.AnalysisListItem ali :analysisCRUDService.listHeadsUnsafe(projectKey, null, true)) {
                AnalysisRef ref = new AnalysisRef();
                ref.analysisId =  ali.id;
                ref.analysisName = ali.name;
                ref.inputDataset = ali.inputDatasetSmartName;
                ret.add(ref);
            }
            // The response is written while the read transaction is still open.
            writeJSON(resp, ret);
        }
    }
    
    /**
     * Holds the body of a create request; only inputDataset is mandatory.
     */
    static class AnalysisCreationInfo {
        public String analysisName;
        public String inputDataset;
    }
    
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx;
        // Authorization is checked before the body is parsed, so an unauthorized caller fails
        // before the body is read.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        AnalysisCreationInfo creationInfo = getRequestBodyAs(req, AnalysisCreationInfo.class);
        checkNotBlank(creationInfo.inputDataset,"Dataset not specified");
        // This supplies a default name; for an input dataset "orders" it becomes "API-created
        // visual analysis on orders".
        if (StringUtils.isBlank(creationInfo.analysisName))
            creationInfo.analysisName = "API-created visual analysis on " + creationInfo.inputDataset;
        
        String analysisId;
        // The write runs as the authenticated user, and the analysis exists only once the commit
        // below completes.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            analysisId = analysisCRUDService.create(projectKey, creationInfo.inputDataset, creationInfo.analysisName);
            t.commit("Created analysis for API-created model on " + creationInfo.inputDataset);
        }

        // The audit event is emitted after the commit, so a failed creation is never recorded as a
        // success.
        auditTrailService.generic("analysis-create")
            .with("projectKey", projectKey)
            .with("datasetRef", creationInfo.inputDataset)
            .with("analysisId", analysisId)
            .emit();
        
        // The new analysis id is returned wrapped in an Id object rather than as a bare string.
        writeJSON(resp, new Id(analysisId));
    }
    
    @AuditedCall({"msgType", "analysis-get",
               "projectKey", "${projectKey}",
               "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The full core parameters of the analysis are returned as they are stored.
            AnalysisCoreParams analysis = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            writeJSON(resp, analysis);
        }
    }
    
    @AuditedCall({"msgType", "analysis-save",
               "projectKey", "${projectKey}",
               "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/", method = RequestMethod.PUT)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String analysisId) throws Exception {
        // The body is parsed and validated before authentication, so a malformed body is reported
        // even to a caller who would fail the auth check.
        AnalysisCoreParams acp = getRequestBodyAs(req, AnalysisCoreParams.class);
        // The blank checks run first so that the equals calls below never see a null projectKey or
        // id.
        require(StringUtils.isNotBlank(acp.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(acp.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(acp.id), "Required field 'id' is missing.");
        // The body must match the URL; for example, a PUT to analysis A whose body has id B is
        // rejected.
        require(acp.projectKey.equals(projectKey), "Analysis projectKey does not match the requested URL");
        require(acp.id.equals(analysisId), "Analysis id does not match the requested URL");
        
        // This is assigned inside the read transaction and then used to open the write transaction
        // as that user.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The same text serves both as the commit message and as the response body.
        String commitMessage = "Saved analysis settings for " + projectKey + " " + analysisId;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            analysisCRUDService.saveCore(acp, false);
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }
    
    @AuditedCall({"msgType", "analysis-delete",
               "projectKey", "${projectKey}",
               "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String analysisId) throws Exception {
        // A read transaction confirms WRITE_CONF and that the analysis exists, so a missing
        // analysis fails before any write transaction is opened.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Check exists
            analysisCRUDService.getCoreMandatoryUnsafe(projectKey, analysisId);
        }
        String commitMessage = "Deleted analysis " + analysisId + " in " + projectKey;
        // Unlike create and save, the write transaction here is opened from the request itself
        // rather than from the auth context.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            analysisCRUDService.delete(projectKey, analysisId);
            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }
    
    @AuditedCall({"msgType", "analysis-mltasks-list",
               "projectKey", "${projectKey}",
               "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/models/", method = RequestMethod.GET)
    public void listMLLabTasks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Each ML task head becomes a NamedLabRef, and the analysis id and input dataset are
            // repeated on every entry.
            PublicAPIMLLabController.LabRefList ret = new PublicAPIMLLabController.LabRefList();
            AnalysisCoreParams.AnalysisListItem ali = analysisCRUDService.getHeadMandatoryUnsafe(projectKey, analysisId, true);
            for (AnalysisCRUDService.MLTaskHead mth : ali.mlTasks) {
                PublicAPIMLLabController.NamedLabRef nlr = new PublicAPIMLLabController.NamedLabRef();
                nlr.analysisId = ali.id;
                nlr.mlTaskId = mth.mlTaskId;
                nlr.mlTaskName = mth.name;
                // The task type is turned into its string form for the response.
                nlr.taskType = mth.taskType.toString();
                nlr.inputDataset = ali.inputDatasetSmartName;
                ret.mlTasks.add(nlr);
            }
            writeJSON(resp, ret);
        }
    }
    
    @AuditInline
    @RequestMapping(value = "/{analysisId}/models/", method = RequestMethod.POST)
    public void createMLTask(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                             @PathVariable String analysisId) throws Exception {
        AuthCtx authCtx;
        // WRITE_CONF is checked before the body is read, as in create.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        PublicAPIMLLabController.AnalysisAndMLTaskCreationInfo creationInfo = getRequestBodyAs(req, PublicAPIMLLabController.AnalysisAndMLTaskCreationInfo.class);
        // The shared helper validates the creation body before the analysis is loaded.
        PublicAPIMLLabController.getAndCheckMLTaskCreation(creationInfo);

        AnalysisCoreParams acp;
        MLSparkParams sparkParams;
        // This read transaction loads the analysis and resolves the Spark parameters; the
        // validations inside it fail before any task is created.
        try (Transaction t = transactionService.beginRead()) {
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            // A null backend is rejected explicitly, because the branch below calls a method on
            // it.
            if (creationInfo.backendType == null) {
                throw ErrorContext.iae("Invalid ML Backend type");
            } else if (creationInfo.backendType.isSparkBased()) {
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
                // A blank Spark config name falls back to the project's default Spark config.
                if (StringUtils.isBlank(creationInfo.sparkConfig)) {
                    creationInfo.sparkConfig = sparkSettings.getDefault().name;
                }
                // check that config exists. Will throw error
                sparkSettings.getByName(creationInfo.sparkConfig);
                sparkParams = RecipeCreationUtils.setupMLSparkParams(authCtx, projectKey, creationInfo.sparkConfig, creationInfo.useGlobalMetastore);
            } else {
                sparkParams = null;
            }

            // A Keras backend additionally requires the caller to pass the safe-code check.
            if (creationInfo.backendType == MLTask.BackendType.KERAS) {
                authCtx.failIfNoSafeCode("use a custom Keras architecture");
            }
            // Vertica is rejected only after the Spark branch has run, so its error comes last
            // among these checks.
            if (creationInfo.backendType == MLTask.BackendType.VERTICA) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot create new analysis and ML task: Vertica ML backend is no longer supported");
            }
        }

        // For prediction, the target must be a column of the analysis's cached unfiltered data.
        // This check runs outside any transaction.
        if ("PREDICTION".equals(creationInfo.taskType)) {
            MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx);
            if (!(dataTable.table.columns.containsKey(creationInfo.targetVariable))) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid target variable '" + creationInfo.targetVariable + "', not present in analysis");
            }
        }

        String mlTaskId = null;
        // Any taskType other than exactly "PREDICTION", including null, goes to the clustering
        // branch.
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Enum valueOf throws IllegalArgumentException for an unknown guessPolicy name and
            // NullPointerException when it is null.
            PredictionGuessPolicy pgp =  PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            // The prediction type is validated and converted by the shared helper, and the
            // time-series and treatment fields are passed through as they were received.
            mlTaskId = predictionService.createAndGuess_NT(authCtx, acp, creationInfo.targetVariable, null, creationInfo.backendType, sparkParams, pgp,
                                                    PublicAPIMLLabController.getAndCheckPredictionType(creationInfo.predictionType), creationInfo.timeVariable, creationInfo.timeseriesIdentifiers,
                    creationInfo.treatmentVariable);
            // An audit event is emitted only after the task has been created, and it records the
            // target variable for prediction tasks.
            auditTrailService.generic("analysis-prediction-task-create")
                                    .with("projectKey", projectKey)
                                    .with("analysisId", analysisId)
                                    .with("inputDatasetRef", creationInfo.inputDataset)
                                    .with("mlTaskId", mlTaskId)
                                    .with("targetVariable", creationInfo.targetVariable)
                                    .emit();
        } else {
            // Clustering reuses the same guessPolicy string, but parses it against the clustering
            // enum.
            ClusteringGuessPolicy pgp =  ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            mlTaskId= clusteringService.createAndGuess_NT(authCtx, acp, creationInfo.backendType, sparkParams, pgp);
            auditTrailService.generic("analysis-clustering-task-create")
                                    .with("projectKey", projectKey)
                                    .with("analysisId", analysisId)
                                    .with("inputDatasetRef", creationInfo.inputDataset)
                                    .with("mlTaskId", mlTaskId)
                                    .emit();
        }


        // The response identifies the new task by its analysis id together with its ML task id.
        writeJSON(resp, new PublicAPIMLLabController.LabRef(analysisId, mlTaskId));
    }


    static DKULogger logger = DKULogger.getLogger("dku.api.analysis.controller");

}
