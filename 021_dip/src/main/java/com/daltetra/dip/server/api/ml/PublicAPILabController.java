/*
 * Serves a project's lab REST endpoints: list, create, read, save and delete visual analyses, and
 * list or create ML tasks inside one analysis. Each handler first resolves the caller's auth
 * context from the request and checks a project privilege inside a short read transaction:
 * READ_CONF for GETs and WRITE_CONF for changes. The create, save and delete handlers then open a
 * separate write transaction and commit it with a descriptive message. Both creation handlers emit
 * their audit event after the work returns, while the other handlers are audited through their
 * annotations. Results go back as JSON or as a plain message through base-class helpers.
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

    /**
     * Opens both the read transactions used for privilege checks and the write transactions used
     * for changes.
     */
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
    /**
     * Supplies the cached table that createMLTask checks the prediction target against.
     */
    @Autowired
    private AnalysisDataService dataService;





    /**
     * One entry of the array written by list, built from one analysis head.
     */
    static class AnalysisRef {
        String analysisId, analysisName, inputDataset;
    }

    @AuditedCall({"msgType", "analysis-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/",method = RequestMethod.GET)
    public void list(       HttpServletRequest req,
                            HttpServletResponse resp,
                            @PathVariable String projectKey) throws Exception {
        // The read transaction stays open across the privilege check and the listing, so both see
        // the same state.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<AnalysisRef> ret = Lists.newArrayList();
            // Each analysis head becomes one AnalysisRef, so a project with no analyses yields an
            // empty JSON array.
            for (AnalysisCoreParams.AnalysisListItem ali : analysisCRUDService.listHeadsUnsafe(projectKey, null, true)) {
                AnalysisRef ref = new AnalysisRef();
                ref.analysisId = ali.id;
                ref.analysisName = ali.name;
                ref.inputDataset = ali.inputDatasetSmartName;
                ret.add(ref);
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * Request body for create; only inputDataset is required, and a blank name is replaced by a
     * generated one.
     */
    static class AnalysisCreationInfo {
        public String analysisName;
        public String inputDataset;
    }

    @AuditInline
    @RequestMapping(value = "/",method = RequestMethod.POST)
    public void create(HttpServletRequest req,
                       HttpServletResponse resp,
                       @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx;
        // This read transaction closes before the body is parsed; the auth context it resolves is
        // reused later to open the write transaction as that user.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        AnalysisCreationInfo creationInfo = getRequestBodyAs(req, AnalysisCreationInfo.class);
        // Fails before any transaction writes, so a missing dataset leaves nothing behind.
        checkNotBlank(creationInfo.inputDataset, "Dataset not specified");

        if (StringUtils.isBlank(creationInfo.analysisName)) {
            // For example, inputDataset "sales" with no name gives "API-created visual analysis on
            // sales".
            creationInfo.analysisName = "API-created visual analysis on " + creationInfo.inputDataset;
        }
        String analysisId;
        // The audit event below is only emitted if create and commit return without throwing.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            analysisId = analysisCRUDService.create(projectKey, creationInfo.inputDataset, creationInfo.analysisName);
            t.commit("Created analysis for API-created model on " + creationInfo.inputDataset);
        }
        auditTrailService.generic("analysis-create").with("projectKey", projectKey)
            .with("datasetRef", creationInfo.inputDataset)
            .with("analysisId", analysisId)
            .emit();

        // The new id is wrapped in an Id object rather than written as a bare string.
        writeJSON(resp, new Id(analysisId));

    }


    @AuditedCall({"msgType", "analysis-get", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/",method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String projectKey,
                    @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The full core params of the analysis are written back as JSON.
            AnalysisCoreParams analysis = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            writeJSON(resp, analysis);
        }
    }

    @AuditedCall({"msgType", "analysis-save", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/",method = RequestMethod.PUT)
    public void save(HttpServletRequest req,
                          HttpServletResponse resp,
                          @PathVariable String projectKey,
                          @PathVariable String analysisId) throws Exception {
        // The body is checked before authentication, so a malformed body is reported before any
        // privilege error.
        AnalysisCoreParams acp = getRequestBodyAs(req, AnalysisCoreParams.class);
        require(StringUtils.isNotBlank(acp.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(acp.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(acp.id), "Required field 'id' is missing.");
        // The equality checks come after the blank checks, so projectKey and id are known
        // non-blank here; a body with id "xyz" sent to /lab/abc/ is rejected.
        require(acp.projectKey.equals(projectKey), "Analysis projectKey does not match the requested URL");
        require(acp.id.equals(analysisId), "Analysis id does not match the requested URL");

        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        String commitMessage = "Saved analysis settings for " + projectKey + " " + analysisId;

        // Writes as the user resolved above, so the commit is attributed to the caller.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            analysisCRUDService.saveCore(acp, false);
            t.commit(commitMessage);
        }
        // The response echoes the commit message.
        writeMessage(resp, commitMessage);
    }

    @AuditedCall({"msgType", "analysis-delete", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/",method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req,
                   HttpServletResponse resp,
                   @PathVariable String projectKey,
                   @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {

            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The analysis is looked up under the read transaction, before the write transaction
            // opens.
            analysisCRUDService.getCoreMandatoryUnsafe(projectKey, analysisId);
        }

        String commitMessage = "Deleted analysis " + analysisId + " in " + projectKey;

        // Unlike create and save, this write transaction is opened from the request rather than
        // from the resolved auth context.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            analysisCRUDService.delete(projectKey, analysisId);

            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }


    @AuditedCall({"msgType", "analysis-mltasks-list", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/models/",method = RequestMethod.GET)
    public void listMLLabTasks(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String projectKey,
                    @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Uses the list and entry types of PublicAPIMLLabController, so this response has the
            // same shape as that controller's.
            PublicAPIMLLabController.LabRefList ret = new PublicAPIMLLabController.LabRefList();
            AnalysisCoreParams.AnalysisListItem ali = analysisCRUDService.getHeadMandatoryUnsafe(projectKey, analysisId, true);

            // Each ML task head becomes one entry that also carries the parent analysis id and
            // input dataset; taskType is written as its enum string.
            for (AnalysisCRUDService.MLTaskHead mth: ali.mlTasks) {
                PublicAPIMLLabController.NamedLabRef nlr = new PublicAPIMLLabController.NamedLabRef();
                nlr.analysisId = ali.id;
                nlr.mlTaskId = mth.mlTaskId;
                nlr.mlTaskName = mth.name;
                nlr.taskType = mth.taskType.toString();
                nlr.inputDataset = ali.inputDatasetSmartName;
                ret.mlTasks.add(nlr);
            }
            writeJSON(resp, ret);
        }
    }

    @AuditInline
    @RequestMapping(value = "/{analysisId}/models/",method = RequestMethod.POST)
    public void createMLTask(HttpServletRequest req,
                             HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String analysisId) throws Exception {

        // Quickly check priv
        AuthCtx authCtx;
        // Privileges are checked before the body is parsed, so a caller without WRITE_CONF gets a
        // permission error even with an invalid body.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        PublicAPIMLLabController.AnalysisAndMLTaskCreationInfo creationInfo = getRequestBodyAs(req, PublicAPIMLLabController.AnalysisAndMLTaskCreationInfo.class);
        // Validates the creation info with the shared helper before any analysis data is loaded.
        PublicAPIMLLabController.getAndCheckMLTaskCreation(creationInfo);

        // Quickly check that all data is ok
        AnalysisCoreParams acp;
        MLSparkParams sparkParams;
        // Loads the analysis and resolves backend settings; acp and sparkParams are set here and
        // used after this transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);

            // Rejecting a null backend here keeps isSparkBased below from being called on null.
            if (creationInfo.backendType == null)
                throw ErrorContext.iae("Invalid ML Backend type");

            if (creationInfo.backendType.isSparkBased()) {
                // Spark backends take their settings from the cluster selected for the project,
                // and a blank sparkConfig falls back to that cluster's default config name.
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
                if (StringUtils.isBlank(creationInfo.sparkConfig))
                    creationInfo.sparkConfig = sparkSettings.getDefault().name;

                // The chosen config name is looked up in the project's Spark settings before the
                // params are built from it.
                sparkSettings.getByName(creationInfo.sparkConfig);

                sparkParams = RecipeCreationUtils.setupMLSparkParams(authCtx, projectKey, creationInfo.sparkConfig, creationInfo.useGlobalMetastore);
            } else {
                // Non-Spark backends pass null Spark params on to the create services.
                sparkParams = null;
            }

            // A Keras backend requires the caller to pass failIfNoSafeCode, given the action text
            // as its reason.
            if (creationInfo.backendType == MLTask.BackendType.KERAS) {
                authCtx.failIfNoSafeCode("use a custom Keras architecture");
            }

            // Vertica is rejected even though it passed the checks above.
            if (creationInfo.backendType == MLTask.BackendType.VERTICA)
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot create new analysis and ML task: Vertica ML backend is no longer supported");

        }

        // For prediction, the target must be a column of the cached, unfiltered analysis input,
        // which is read outside any transaction.
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Check target exists in input dataset. Would be cleaner to perform this call in a transaction...
            MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx);
            if (!dataTable.table.columns.containsKey(creationInfo.targetVariable))
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid target variable '" + creationInfo.targetVariable + "', not present in analysis");
        }

        // Filled by whichever branch below creates the task.
        String mlTaskId = null;
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Enum valueOf throws if guessPolicy does not exactly match a PredictionGuessPolicy
            // constant, or if it is null.
            PredictionGuessPolicy pgp = PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            // Passes the single and multiple targets, prediction type, time variable, time series
            // identifiers and treatment variable; the prediction type is checked by the shared
            // helper.
            mlTaskId = predictionService.createAndGuess_NT(authCtx, acp, creationInfo.targetVariable, creationInfo.targetVariables, null,
                    creationInfo.backendType, sparkParams, pgp, PublicAPIMLLabController.getAndCheckPredictionType(creationInfo.predictionType),
                    creationInfo.timeVariable, creationInfo.timeseriesIdentifiers, creationInfo.treatmentVariable);
            auditTrailService.generic("analysis-prediction-task-create").with("projectKey", projectKey)
                    .with("analysisId", analysisId)
                    .with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId)
                    .with("targetVariable", creationInfo.targetVariable)
                    .emit();

        } else {

            // Any taskType other than exactly "PREDICTION" (the comparison is case-sensitive)
            // builds a clustering task; guessPolicy must name a ClusteringGuessPolicy constant.
            ClusteringGuessPolicy pgp = ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            mlTaskId = clusteringService.createAndGuess_NT(authCtx, acp, creationInfo.backendType, sparkParams, pgp);
            auditTrailService.generic("analysis-clustering-task-create").with("projectKey", projectKey)
                    .with("analysisId", analysisId)
                    .with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId)
                    .emit();
        }

        // Returns the analysis id together with the new ML task id.
        writeJSON(resp, new PublicAPIMLLabController.LabRef(analysisId, mlTaskId));
    }

    /**
     * Logger for this controller, under the category "dku.api.analysis.controller".
     */
    static DKULogger logger = DKULogger.getLogger("dku.api.analysis.controller");
}
