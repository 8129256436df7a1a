/*
 * Serves the clustering side of visual ML analyses as HTTP endpoints under /api/analysis/cml. The
 * endpoints cover creating and guessing tasks, reading status, snippets and session settings,
 * editing and copying settings, starting training and queued sessions, and deploying models as
 * flow recipes or Jupyter notebooks. Most handlers follow one order: open a read transaction,
 * check the project privilege, resolve the user and load the analysis core params or task, close
 * the transaction, then call ClusteringService or ClusteringRecipesService and write the result to
 * the response. Handlers that change stored settings open a separate write transaction and commit
 * it with a message. Task locations are built from project key, analysis id and task id, or come
 * from a parsed full model id.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Keeps no per-request state: its fields are injected services and a static logger, and every
 * handler takes its inputs from request parameters.
 */
@Controller
public class AnalysisClusteringController extends DIPInternalControllerBase {

    /**
     * Opens the read transactions around checks and loads, and the write transactions around
     * saves.
     */
    @Autowired private TransactionService transactionService;
    /**
     * Checks project-level privileges, READ_CONF or WRITE_CONF, against the incoming request.
     */
    @Autowired private ProjectsService projectsService;
    /**
     * Resolves the calling user; handlers call getMandatoryUser inside a read transaction.
     */
    @Autowired private UIAuthService authService;
    /**
     * Loads analysis core params and clustering tasks, including per-session tasks, and saves
     * edited tasks.
     */
    @Autowired private AnalysisCRUDService analysisCRUDService;
    /**
     * Does the clustering work; most of its calls here run after the read transaction has closed.
     */
    @Autowired private ClusteringService clusteringService;
    /**
     * Creates and updates the training and clustering recipes used when deploying models.
     */
    @Autowired private ClusteringRecipesService recipesService;
    /**
     * Used here only to fetch a named recipe before redeploying over it.
     */
    @Autowired private RecipesDAO recipesDAO;
    /**
     * Used here only to ask whether a task is currently guessing.
     */
    @Autowired private MLBaseService mlBaseService;
    /**
     * Consulted on the training, retraining, enqueue and queue paths before any work starts.
     */
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    /**
     * Creates a clustering task in an analysis and starts guessing its settings; requires
     * WRITE_CONF. The id returned by createAndGuess_NT is sent back wrapped in an Id.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-create", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/create-and-guess")
    public void createAndGuessClustering(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam MLTask.BackendType mlBackendType,
                                   @RequestParam String mlBackendName, @RequestParam(required=false) Boolean useGlobalMetastore, @RequestParam ClusteringGuessPolicy guessPolicy) throws Exception {
        // Declared as null outside the try block because they are filled inside it and read after
        // it closes. For a backend that is not Spark based, sparkParams is still null when passed
        // on.
        AuthCtx u = null;
        AnalysisCoreParams acp = null;
        MLSparkParams sparkParams = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            // Guards the isSparkBased call below, so a null backend type fails with an illegal
            // argument error and not a NullPointerException.
            if (mlBackendType == null)
                throw ErrorContext.iae("Invalid ML Backend type");
            if (mlBackendType.isSparkBased()) {
                // Spark settings come from the cluster selected for this user and project, so the
                // default backend can differ between projects.
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(u, projectKey).getSparkSettings();
                // An empty or whitespace-only mlBackendName is replaced by the name of the default
                // Spark configuration. For example, a blank name becomes
                // sparkSettings.getDefault().name before the Spark params are built.
                if (StringUtils.isBlank(mlBackendName)) {
                    mlBackendName = sparkSettings.getDefault().name;
                }
                sparkSettings.getByName(mlBackendName);
                // useGlobalMetastore is optional and may reach this call as null.
                sparkParams = RecipeCreationUtils.setupMLSparkParams(u, projectKey, mlBackendName, useGlobalMetastore);
            }
        }
        // Runs after the read transaction has closed, using the user, core params and Spark params
        // gathered inside it.
        writeJSON(resp, new Id(clusteringService.createAndGuess_NT(u, acp, mlBackendType, sparkParams, guessPolicy)));
    }

    /**
     * Returns code snippets for chosen models of one task, or for every model of the task when no
     * ids are given.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/cml/get-model-snippets")
    public void getCMLTaskSnippets(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId
            , @RequestParam(required=false) String[] fullModelIds) throws Exception {
        // This transaction only scopes the READ_CONF check; the id listing and snippet reads below
        // run outside it.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        List<FullModelId> fullModelIdList;
        // A missing parameter and an empty array are treated alike. For example, a request without
        // fullModelIds lists all ids through listTaskModelIds(loc).
        if (fullModelIds == null || fullModelIds.length==0) {
            fullModelIdList = clusteringService.listTaskModelIds(loc);
        } else {
            fullModelIdList = new ArrayList<>();
            // Ids are parsed one by one in request order, and that order is kept in the list
            // passed to getSnippets_NT.
            for (String fmi : fullModelIds) {
                fullModelIdList.add(FullModelId.parse(fmi));
            }
        }

        writeJSON(resp, clusteringService.getSnippets_NT(fullModelIdList));
    }

    /**
     * Reports the status of one clustering task after a READ_CONF check; the status read itself
     * runs outside the transaction.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/cml/get-mltask-status")
    public void getPMLTaskStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                 @RequestParam String analysisId, @RequestParam String mlTaskId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        writeJSON(resp, clusteringService.getMLTaskStatus_NT(loc));
    }


    /**
     * Returns the task settings stored for one session of a task; needs only READ_CONF.
     */
    @AuditedCall({"msgType", "analysis-prediction-task-get-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "sessionId", "${sessionId}"})
    @RequestMapping("/api/analysis/cml/get-session-task")
    public void getSessionSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                   @RequestParam String analysisId,
                                   @RequestParam String mlTaskId,
                                   @RequestParam String sessionId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Loaded inside the read transaction and written to the response after it closes.
            task = analysisCRUDService.getCMLSessionTask(loc, sessionId, true);
        }
        writeJSON(resp, task);
    }

    /**
     * Runs the task through update_NT and returns its settings; requires only READ_CONF.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-get-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/get-updated-settings")
    public void getCMLUpdatedSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                                @RequestParam String mlTaskId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx u;
        AnalysisCoreParams acp;
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            // User, core params and task are all loaded inside one read transaction before
            // update_NT is called.
            task = analysisCRUDService.getCMLTask(loc);
        }
        // The response is the same task object passed here. The returned flag is used only for the
        // log line below.
        boolean changed = clusteringService.update_NT(u, acp, loc, task);
        logger.info("CHANGED " + changed);
        writeJSON(resp, task);
    }

    /**
     * Re-runs guessing for an existing task under WRITE_CONF and writes whatever reguess_NT
     * returns.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-reguess", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/reguess")
    public void reguess(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                        @RequestParam String mlTaskId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx u;
        AnalysisCoreParams acp;
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = analysisCRUDService.getCMLTask(loc);
        }
        writeJSON(resp, clusteringService.reguess_NT(u, acp, loc, task));
    }

    /**
     * Switches a task to another guess policy. newPolicyId must be the exact name of a
     * ClusteringGuessPolicy constant, because Enum.valueOf is case-sensitive and throws
     * IllegalArgumentException for any other string.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-change-guess-policy", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "newPolicyId", "${newPolicyId}"})
    @RequestMapping("/api/analysis/cml/change-guess-policy")
    public void changeGuessPolicy(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                                  @RequestParam String mlTaskId, @RequestParam String newPolicyId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // This check comes first, so a task that is still guessing is rejected with
        // IllegalStateException before any transaction opens or any permission is checked.
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before re-guessing");
        }
        AuthCtx u;
        AnalysisCoreParams acp;
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            task = analysisCRUDService.getCMLTask(loc);
        }
        // Runs outside the read transaction; the task object passed in is then written back as the
        // response.
        clusteringService.changeGuessPolicy(u, acp, loc, task, ClusteringGuessPolicy.valueOf(newPolicyId));
        writeJSON(resp, task);
    }

    /**
     * Copies a task from one analysis into another, possibly in another project. It needs
     * READ_CONF on the source project and WRITE_CONF on the target project, and both are checked
     * before anything is loaded.
     */
    @AuditedCall({"msgType", "analysis-cmltask-duplicate", "projectKeyFrom", "${projectKeyFrom}", "analysisIdFrom", "${analysisIdFrom}", "mlTaskIdFrom", "${mlTaskIdFrom}",
                                                           "projectKeyTo", "${projectKeyTo}", "analysisIdTo", "${analysisIdTo}"})
    @RequestMapping("/api/analysis/cml/duplicate")
    public void duplicateTask(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKeyFrom, @RequestParam String analysisIdFrom, @RequestParam String mlTaskIdFrom,
                             @RequestParam String projectKeyTo, @RequestParam String analysisIdTo)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKeyFrom, analysisIdFrom, mlTaskIdFrom);
        AuthCtx user;
        ClusteringMLTask task;
        AnalysisCoreParams acp;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKeyFrom, ProjectLevelPrivilegeType.READ_CONF);
            projectsService.checkPerm(req, projectKeyTo, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            // The task comes from the source location, while the core params below come from the
            // target analysis.
            task = analysisCRUDService.getCMLTask(loc);
            acp = analysisCRUDService.getCoreMandatory(projectKeyTo, analysisIdTo);
        }
        // The id returned by duplicate is sent back wrapped in an Id.
        writeJSON(resp, new Id(clusteringService.duplicate(acp, user, loc, task)));
    }

    /**
     * Returns pre-training status for the calling user. Besides READ_CONF, it also runs
     * checkSourceDatasetPermissions for this user and task.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/cml/get-pretrain-status")
    public void getPretrainStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                                  @RequestParam String mlTaskId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AuthCtx user;
        // test read-only rights on analysis
        try (Transaction t = transactionService.beginRead()) {
            // The user is resolved before the project check here, unlike most handlers; it is kept
            // for getPreTrainStatus_NT after the block.
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // These core params are used only for the dataset permission check and stay local to
            // the block.
            AnalysisCoreParams acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            clusteringService.checkSourceDatasetPermissions(user, acp, loc);
        }
        writeJSON(resp, clusteringService.getPreTrainStatus_NT(loc, user));
    }


    /**
     * Saves task settings posted as a JSON string in mlTask. The task id comes from inside that
     * JSON, not from a separate parameter.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-set-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/save-settings")
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTask) throws Exception {
        logger.debug("FOUND ML TASK : " + mlTask);
        // Parsing happens before the transaction opens and before the permission check, so
        // malformed JSON fails first.
        ClusteringMLTask taskObj = JSON.parse(mlTask, ClusteringMLTask.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, taskObj.id);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // A fresh GuessStatus with state OK is written for this task, then the task is saved;
            // the commit below stores both together.
            GuessStatus updated = new GuessStatus();
            updated.state = GuessStatus.GuessState.OK;
            loc.writeGuessStatus(updated);
            analysisCRUDService.saveMLTask(loc, taskObj, true);
            t.commit("Saved ML Task settings in " + projectKey + "." + analysisId + " (task:" + taskObj.id + ")");
        }
    }

    /**
     * Starts training a task. runQueue is false when absent, and forceRefresh, the session name
     * and the description are optional.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-train", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/train-start")
    public void trainStart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                           @RequestParam String mlTaskId, @RequestParam(required=false) Boolean forceRefresh,
                           @RequestParam(required=false) String userSessionName,
                           @RequestParam(required=false) String userSessionDescription,
                           @RequestParam(defaultValue="false") Boolean runQueue)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AnalysisCoreParams acp;
        AuthCtx user;
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            user = authService.getMandatoryUser(req);
            // The license check runs before the task is loaded, so a user without visual ML rights
            // fails here.
            licenseEnforcementService.checkVisualMLAllowed(user);
            task = analysisCRUDService.getCMLTask(loc);
        }
        // A null forceRefresh counts as false, and then the stored task is left unchanged.
        if (forceRefresh != null && forceRefresh) {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                // For example, instanceIdRefresher 3 becomes 4. The bumped value is saved and
                // committed, and the same task object is then passed to trainStart_NT.
                task.sampling.instanceIdRefresher += 1;
                analysisCRUDService.saveMLTask(loc, task, true);
                t.commit("Saved settings of ML task " + task.id + " in " + projectKey + "." + analysisId);
            }
        }
        // userSessionName and userSessionDescription are passed through as received and may be
        // null.
        clusteringService.trainStart_NT(user, acp, loc, task, userSessionName, userSessionDescription, runQueue);
    }

    /**
     * Retrains models of an existing session. fullModelIds is optional and is passed through
     * unchanged, possibly as null.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-retrain", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/retrain-start")
    public void retrainStart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                             @RequestParam String mlTaskId, @RequestParam String sessionId, @RequestParam(required=false) String[] fullModelIds)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AnalysisCoreParams acp;
        AuthCtx user;
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            // Source dataset permissions are checked for this user before the session task is
            // read.
            clusteringService.checkSourceDatasetPermissions(user, acp, loc);
            // Passes false as the last argument, where get-session-task passes true for the same
            // lookup.
            task = analysisCRUDService.getCMLSessionTask(loc, sessionId, false);
        }
        clusteringService.retrainStart_NT(user, acp, loc, sessionId, task, fullModelIds);
    }

    /**
     * Adds a training session to the task's queue. pauseQueue is a primitive boolean, so Spring
     * binds an absent value to false, while forceRefresh stays a Boolean that may be null.
     */
    @AuditedCall({"msgType", "analysis-clustering-enqueue-session", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/enqueue-session")
    public void enqueueSession(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId,
                            @RequestParam String mlTaskId, @RequestParam(required=false) boolean pauseQueue,
                            @RequestParam(required=false) String userSessionName,
                            @RequestParam(required=false) String userSessionDescription,
                            @RequestParam(required=false) Boolean forceRefresh)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // Uses the same guard as change-guess-policy: a task that is still guessing is rejected
        // before any transaction opens.
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before training");
        }
        AnalysisCoreParams acp;
        AuthCtx user;
        ClusteringMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            clusteringService.checkSourceDatasetPermissions(user, acp, loc);
            task = analysisCRUDService.getCMLTask(loc);
        }
        // Unlike trainStart, this handler does not process forceRefresh itself; it hands the flag
        // to enqueueSession along with the session name and description.
        clusteringService.enqueueSession(user, acp, loc, task, pauseQueue, userSessionName, userSessionDescription, forceRefresh);
    }

    /**
     * Starts running the sessions queued for a task, after the guessing guard and the license and
     * dataset checks.
     */
    @AuditedCall({"msgType", "analysis-clustering-resume-queue-sessions", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping("/api/analysis/cml/train-queue")
    public void trainQueue(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String analysisId, @RequestParam String mlTaskId)
            throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before training");
        }
        AnalysisCoreParams acp;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            // The user is needed only for the license and dataset checks, so it stays local to the
            // block.
            AuthCtx user = authService.getMandatoryUser(req);
            licenseEnforcementService.checkVisualMLAllowed(user);
            clusteringService.checkSourceDatasetPermissions(user, acp, loc);
        }
        // trainQueue receives only the core params and task location, not the user.
        clusteringService.trainQueue(acp, loc);
    }

    /**
     * Creates a training recipe that deploys a model into the flow. The project is taken from the
     * model id's task location, not from a request parameter.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-deploy", "modelId", "${fullModelId}", "datasetRef", "${inputDatasetSmartName}"})
    @RequestMapping("/api/analysis/cml/flow/deploy-train")
    public void deployTrain(HttpServletRequest req,
                            HttpServletResponse resp,
                            @RequestParam String fullModelId,
                            @RequestParam String inputDatasetSmartName,
                            @RequestParam String modelName) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        // Both the WRITE_CONF check and the dataset resolution below use this project.
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        AuthCtx user = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
        }
        // The smart name is resolved relative to the model's project after the read transaction
        // has closed.
        DatasetLocUtils.DatasetLoc trainLoc = DatasetLocUtils.resolveSmart(projectKey, inputDatasetSmartName);
        // Whatever createTrainingRecipePrep_NT returns is written as the response.
        writeJSON(resp, recipesService.createTrainingRecipePrep_NT(user, fmi, trainLoc, modelName));
    }

    /**
     * Lists existing training recipes in the model's project that could be updated with this
     * model; requires WRITE_CONF even though it only reads.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/cml/flow/list-redeployable-train")
    public void redeployableTrainPrepare(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam String fullModelId
    ) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The head ML task supplies the backend type used to filter the recipes.
            MLTask mlTask = fmi.getHeadMLTask();
            // A Java assert, so it is checked only when the JVM runs with assertions enabled.
            assert mlTask.taskType.equals(MLTask.MLTaskType.CLUSTERING);

            // Each key is a training recipe and its value the saved model that recipe produces.
            Map<SerializedRecipe, SavedModel> models = recipesService.listUpdatableTrain(projectKey, mlTask.backendType);
            ArrayList<SavedModelsController.ReplaceableSavedModel> results = new ArrayList<>(models.size());
            for (SerializedRecipe recipe : models.keySet()) {
                SavedModelsController.ReplaceableSavedModel rsm = new SavedModelsController.ReplaceableSavedModel();
                // The input name is the ref of the recipe's single "main" input.
                rsm.inputDatasetName = recipe.getSingleInput("main").ref;
                rsm.recipeName = recipe.name;
                rsm.savedModel = models.get(recipe);
                results.add(rsm);
            }
            // The response is written while the read transaction is still open, unlike the
            // handlers that call services after closing it.
            writeJSON(resp, results);
        }
    }

    /**
     * Points an existing training recipe at this model. activate is passed on unchanged, and the
     * reply reports whether the schema changed.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-redeploy", "modelId", "${fullModelId}", "recipeName", "${recipeName}"})
    @RequestMapping("/api/analysis/cml/flow/redeploy-train")
    public void redeployTrain(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String fullModelId,
                               @RequestParam String recipeName,
                               @RequestParam boolean activate) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;
        AuthCtx user;
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            // Looks up the named recipe in the model's project.
            recipe = recipesDAO.getMandatory(projectKey, recipeName);
        }
        boolean schemaChanged = recipesService.updateTrainingRecipePrep_NT(user, fmi, recipe, activate);
        // The body is built by hand. For example, schemaChanged true gives {"schemaChanged":true}.
        writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
    }

    /**
     * Creates a clustering recipe from a model, an input dataset and a new output dataset.
     * outputDatasetSettings is a JSON string parsed into ManagedDatasetCreationSettings.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-deploy", "modelId", "${fullModelId}", "datasetRef", "${inputDatasetSmartName}"})
    @RequestMapping("/api/analysis/cml/flow/deploy-cluster")
    public void deployCluster(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String fullModelId,
                               @RequestParam String inputDatasetSmartName,
                               @RequestParam String outputDatasetName,
                               @RequestParam String outputDatasetSettings) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        AuthCtx user = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
        }
        DatasetLocUtils.DatasetLoc trainLoc = DatasetLocUtils.resolveSmart(projectKey, inputDatasetSmartName);
        // The settings JSON is parsed only after the permission check and the dataset resolution.
        // The name of the created recipe is then returned wrapped in an Id.
        String recipeName = recipesService.createClusterRecipe_NT(user, fmi, trainLoc, outputDatasetName,
                JSON.parse(outputDatasetSettings, ManagedDatasetsCreationService.ManagedDatasetCreationSettings.class));
        writeJSON(resp, new Id(recipeName));
    }

    /**
     * Lists clustering recipes that could be updated with this model. Each entry carries its input
     * and output dataset names and a null saved model.
     */
    @AuditNotNeeded
    @RequestMapping("/api/analysis/cml/flow/list-redeployable-cluster")
    public void redeployableCluster(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @RequestParam String fullModelId
    ) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            MLTask mlTask = fmi.getHeadMLTask();
            // Checked only when the JVM runs with assertions enabled.
            assert mlTask.taskType.equals(MLTask.MLTaskType.CLUSTERING);

            // Returns a plain list of recipes, with no saved models attached, unlike the training
            // listing.
            List<SerializedRecipe> recipes = recipesService.listUpdatableCluster(projectKey, mlTask.backendType);
            ArrayList<SavedModelsController.ReplaceableSavedModel> results = new ArrayList<>(recipes.size());
            for (SerializedRecipe recipe : recipes) {
                SavedModelsController.ReplaceableSavedModel rsm = new SavedModelsController.ReplaceableSavedModel();
                rsm.inputDatasetName = recipe.getSingleInput("main").ref;
                rsm.outputDatasetName = recipe.getSingleOutput("main").ref;
                rsm.recipeName = recipe.name;
                // Left null because this listing has no saved model for each recipe; the entry
                // type is shared with the training listing.
                rsm.savedModel = null;
                results.add(rsm);
            }
            writeJSON(resp, results);
        }
    }

    /**
     * Updates an existing clustering recipe to use this model and reports whether its schema
     * changed.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-redeploy", "modelId", "${fullModelId}", "recipeName", "${recipeName}"})
    @RequestMapping("/api/analysis/cml/flow/redeploy-cluster")
    public void redeployCluster(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String fullModelId,
                              @RequestParam String recipeName) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;
        AuthCtx user;
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
            recipe = recipesDAO.getMandatory(projectKey, recipeName);
        }
        // The reply has the same hand-built shape as redeploy-train, for example
        // {"schemaChanged":false}.
        boolean schemaChanged = recipesService.updateClusterRecipe_NT(user, fmi, recipe);
        writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
    }

    /**
     * Creates a Jupyter notebook from a model in three steps: prepare under a read transaction,
     * build with no transaction open, then write and commit the file.
     */
    @AuditedCall({"msgType", "analysis-clustering-task-deploy-notebook", "modelId", "${fullModelId}"})
    @RequestMapping("/api/analysis/cml/create-notebook")
    public void deployNotebook(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String fullModelId,
                               @RequestParam String notebookTitle) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        String projectKey = fmi.getTaskLoc().analysisProjectKey;

        Callable<ClusteringService.NotebookToSave> nbkFuture;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Only the preparation runs inside the read transaction; the returned Callable does
            // the rest.
            nbkFuture = clusteringService.createJupyterNotebook(fmi, notebookTitle, authCtx);
        }

        // call() runs with no transaction open. Its NotebookToSave carries the target file, the
        // JSON content and a title.
        ClusteringService.NotebookToSave nbk = nbkFuture.call();

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The notebook content is written as UTF-8 to the returned file and committed in the
            // same write transaction.
            t.writeStringUTF8(nbk.newNotebookFile, nbk.jsonContent);
            t.commit("Created a Jupyter notebook from model " + fullModelId);
            // The response carries transmogrifiedTitle and is written inside the write transaction
            // after the commit.
            writeJSON(resp, new Id(nbk.transmogrifiedTitle));
        }
    }

    /**
     * Copies the modeling settings of one task onto another while keeping the target's metrics. It
     * needs READ_CONF on the source project and WRITE_CONF on the target project.
     */
    @AuditedCall({"msgType", "analysis-ml-copy-algo",
                                      "projectKeyFrom", "${projectKeyFrom}", "analysisIdFrom", "${analysisIdFrom}", "mlTaskIdFrom", "${mlTaskIdFrom}",
                                      "projectKeyTo", "${projectKeyTo}", "analysisIdTo", "${analysisIdTo}", "mlTaskIdTo", "${mlTaskIdTo}"})
    @RequestMapping("/api/analysis/cml/copy-algorithm-settings")
    public void copyAlgorithmSettings(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKeyFrom, @RequestParam String analysisIdFrom, @RequestParam String mlTaskIdFrom,
                                      @RequestParam String projectKeyTo, @RequestParam String analysisIdTo, @RequestParam String mlTaskIdTo) throws Exception {
        AuthCtx u;
        ClusteringMLTask taskFrom;
        MLTaskLoc locTo;
        ClusteringMLTask taskTo;
        try (Transaction t = transactionService.beginRead()) {
            // The user is resolved first and used again below to open the write transaction
            // through beginWriteAsLoggedInUser.
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKeyFrom, ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc locFrom = new MLTaskLoc(projectKeyFrom, analysisIdFrom, mlTaskIdFrom);
            taskFrom = analysisCRUDService.getCMLTask(locFrom);
            // The target permission is checked only after the source task has been loaded.
            projectsService.checkPerm(req, projectKeyTo, ProjectLevelPrivilegeType.WRITE_CONF);
            locTo = new MLTaskLoc(projectKeyTo, analysisIdTo, mlTaskIdTo);
            taskTo = analysisCRUDService.getCMLTask(locTo);
        }

        // Checked only when assertions are enabled, so mismatched backend types are not rejected
        // otherwise.
        assert taskFrom.backendType == taskTo.backendType;

        // Preserve metrics of taskTo when applying taskFrom algorithm settings
        ClusteringModelingParams.MetricParams metrics = JSON.deepCopy(taskTo.modeling.metrics);
        // The whole modeling object is replaced by a deep copy, so the two tasks share no objects.
        // The metrics saved just above are then put back, so the target keeps its own metric
        // params and everything else in modeling comes from the source.
        taskTo.modeling = JSON.deepCopy(taskFrom.modeling);
        taskTo.modeling.metrics = metrics;

        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(u)) {
            analysisCRUDService.saveMLTask(locTo, taskTo, true);
            rw.commit("Copied algorithm settings from " + taskFrom.id + " to " + taskTo.id);
        }

        // Returns the updated target task after the commit.
        writeJSON(resp, taskTo);
    }

    /**
     * Shared by all handlers; it records the update_NT flag and the debug echo of posted settings.
     */
    private static Logger logger = Logger.getLogger("dku.analysis");
}
