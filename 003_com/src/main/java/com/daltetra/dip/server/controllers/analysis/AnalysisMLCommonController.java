/*
 * Serves the HTTP endpoints behind the ML task screens of an analysis: listing backends, reading
 * task settings, stopping or aborting training, managing queued sessions, streaming training logs
 * and diagnosis archives, copying feature handling between tasks and reverting a session's script.
 * Most handlers follow one pattern: open a read transaction, check a project-level privilege
 * inside it, close it, then call the ML service and write the result as JSON. Handlers that change
 * stored task state open a write transaction instead, and one handler writes its audit event
 * itself rather than through its annotation.
 */
package com.daltetra.dip.server.controllers.analysis;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLBackendsService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring controller; every public method maps one URL under /api/analysis/mlcommon and writes its
 * own response body, so none returns a value.
 */
@Controller
public class AnalysisMLCommonController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private MLBackendsService mlBackendsService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private UIAuthService authService;

    /**
     * Makes no project privilege check here. Only a logged-in user is required, and that user's
     * auth context is handed to the backend service together with the dataset name and task type.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/mlcommon/list-backends")
    public void listMLBackends(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String datasetSmartName,
            @RequestParam String taskType) throws Exception {
        // Declared outside the try so the backend list survives the transaction and the JSON is
        // written after the transaction has closed.
        final List<MLBackendsService.MLBackendDesc> backends;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUser(req);
            backends = mlBackendsService.listMLBackends(authCtx, projectKey, datasetSmartName, taskType);
        }
        writeJSON(resp, backends);
    }

    /**
     * Requires WRITE_CONF on the project, yet runs inside a read transaction; the service call is
     * made while that transaction is still open.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/analysis/mlcommon/forget-feature-selection")
    public void forgetFeatureSelection(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            mlBaseService.forgetFeatureSelection(loc);
        }
    }


    /**
     * Requires only READ_CONF. The task is serialised to the response while the read transaction
     * is still open.
     */
    @AuditedCall({
            "msgType", "analysis-ml-get-settings",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/get-current-settings")
    public void getMLCurrentSettings(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            writeJSON(resp, analysisCRUDService.getMLTask(loc));
        }
    }

    /**
     * Accepts model ids that may belong to several projects, for example two ids from project A
     * and one from project B.
     */
    @AuditedCall({
            "msgType", "analysis-ml-train-abort",
            "fullModelIds", "${fullModelIds}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/stop-grid-search")
    public void stopGridSearch(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String[] fullModelIds) throws Exception {
        // All ids are parsed before any check. One malformed id therefore throws before any
        // permission is checked or any search is stopped.
        ArrayList<FullModelId> fullModelIdList = new ArrayList<>();
        // A set, so each project is checked once: the ids A, A, B above lead to two checks, for A
        // and then B.
        HashSet<String> projectKeys = new HashSet<>();
        for (String fullModelId: fullModelIds) {
            FullModelId fmi = FullModelId.parse(fullModelId);
            fullModelIdList.add(fmi);
            projectKeys.add(fmi.getProjectKey());
        }

        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey: projectKeys) {
                projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }
        // Runs only after every project has passed WRITE_CONF and after the read transaction has
        // closed.
        mlBaseService.stopGridSearch_NT(fullModelIdList);
    }

    @AuditedCall({
            "msgType", "analysis-ml-train-abort",
            "analysisId", "${analysisId}",
            "mlTaskId", "${mlTaskId}",
            "sessionId", "${sessionId}",
    })
    @RequestMapping(value = "/api/analysis/mlcommon/stop-grid-search-session")
    public void stopGridSearchSession(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId,
            @RequestParam String sessionId) throws Exception {
        // Built first so the permission check uses the project key held by the location object
        // rather than the raw request parameter.
        MLTaskLoc mlTaskLoc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, mlTaskLoc.analysisProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        mlBaseService.stopGridSearchSession_NT(mlTaskLoc, sessionId);
    }

    /**
     * Aborts training for the whole task. pauseQueue is an optional primitive, so Spring binds an
     * absent parameter as false.
     */
    @AuditedCall({
            "msgType", "analysis-ml-train-abort",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/train-abort")
    public void trainAbort(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId,
            @RequestParam(required = false) boolean pauseQueue) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        mlBaseService.abort_NT(new MLTaskLoc(projectKey, analysisId, mlTaskId), pauseQueue);
    }

    /**
     * Overload that aborts only the listed models of one task. The audit annotation marks it as
     * audited inline; the event is emitted below once the ids are known to be valid.
     */
    @AuditInline
    @RequestMapping(value = "/api/analysis/mlcommon/train-abort-partial")
    public void trainAbort(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId,
            @RequestParam String[] fullModelIds,
            @RequestParam(required = false) boolean pauseQueue) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Each id must resolve to exactly this task's location. A single mismatch throws before
        // any audit event is written or any model is aborted.
        MLTaskLoc mlTaskLoc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        ArrayList<FullModelId> fullModelIdList = new ArrayList<>();
        for (String fullModelId: fullModelIds) {
            FullModelId fmi = FullModelId.parse(fullModelId);
            if (!fmi.getTaskLoc().equals(mlTaskLoc)) {
                throw new Exception("FullModelId doesnt match specified TaskLoc : "+fullModelId);
            }
            fullModelIdList.add(fmi);
        }
        // Emitted only after every id has passed validation. The ids are joined with commas using
        // FullModelId's string form.
        auditTrailService.generic("analysis-ml-train-abort-partial")
                .with("projectKey", projectKey)
                .with("analysisId", analysisId)
                .with("mlTaskId", mlTaskId)
                .with("fullModelIds", StringUtils.join(fullModelIdList, ","))
                .emit();
        mlBaseService.abort_NT(mlTaskLoc, fullModelIdList, pauseQueue);
    }

    @AuditedCall({
            "msgType", "analysis-mltask-delete",
            "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/delete-mltask")
    public void deleteTask(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId) throws Exception {
        // A write transaction, because the task is deleted from stored configuration.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            mlBaseService.deleteMLTask(new MLTaskLoc(projectKey, analysisId, mlTaskId));
            // Reached only when both the permission check and the delete succeed, so a failure in
            // either skips the commit.
            t.commit("Delete ML Task " + mlTaskId + " in " + projectKey + "." + analysisId);
        }
    }

    @AuditedCall({
            "msgType", "analysis-mltask-list-queued-sessions",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/list-queued-sessions")
    public void listQueuedSessions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId) throws Exception {
        // READ_CONF suffices. The queued sessions are listed after the read transaction has
        // closed.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        writeJSON(resp, mlBaseService.listQueuedSessions(loc));
    }

    @AuditedCall({
            "msgType", "analysis-mltask-pause-queue-sessions",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/pause-queue")
    public void pauseQueue(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId) throws Exception {
        // Passing false to setQueueState is what pauses the queue; no other queue state is set
        // from this controller.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        mlBaseService.setQueueState(loc, false);
    }

    @AuditedCall({
            "msgType", "analysis-mltask-delete-queued-sessions",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/delete-queued-sessions")
    public void deleteQueuedSessions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId,
            @RequestParam String sessionIds) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // sessionIds arrives as a JSON array in one string, for example ["s1","s2"], and is parsed
        // into an untyped List of strings.
        List<String> sessionList = JSON.parse(sessionIds, List.class);
        mlBaseService.deleteQueuedSessionsById(loc, sessionList);
    }

    /**
     * Streams the plain-text train.log of one model. The user is resolved with the NoXSRF variant
     * of the auth call.
     */
    @AuditedCall({
            "msgType", "analysis-ml-get-log",
            "fullModelId", "${fullModelId}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/cat-activity-log")
    public void catActivityLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId) throws Exception {
        final FullModelId parsedFullModelId = FullModelId.parse(fullModelId);
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, parsedFullModelId.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            // When log access is refused, the helper has already written a 403 response; returning
            // here also closes the transaction through try-with-resources.
            if (!checkCanAccessLogs(authCtx, resp)) {
                return;
            }
        }
        // The log is looked up inside the model's preprocessing folder through
        // DKUFileUtils.getWithinFollowLink, which keeps symbolic links followed.
        final File ppLogFile = DKUFileUtils.getWithinFollowLink(parsedFullModelId.getPreprocessingFolder(), "train.log");
        if (ppLogFile.exists()) {
            // The content type must be set before the stream is opened, because copying starts
            // committing the body.
            resp.setContentType("text/plain; charset=UTF-8");
            try (FileInputStream fis = new FileInputStream(ppLogFile)) {
                IOUtils.copy(fis, resp.getOutputStream());
            }
        } else {
            // A missing log is reported as 404 with a text message rather than as an exception.
            resp.setStatus(404);
            resp.getWriter().write("Analysis ML log file not found");
        }
    }

    /**
     * Builds a zip archive about one training run and streams it as a download.
     */
    @AuditedCall({
            "msgType", "analysis-ml-download-train-diagnosis",
            "fullModelId", "${fullModelId}",
            "includeTrainingData", "${includeTrainingData}",
    })
    @RequestMapping(value = "/api/analysis/mlcommon/download-train-diagnosis")
    public void downloadTrainDiagnosis(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String fullModelId,
            @RequestParam(defaultValue = "false") boolean includeTrainingData) throws Exception {
        final FullModelId fmi = FullModelId.parse(fullModelId);
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            // WRITE_CONF is always required; EXPORT_DATASETS_DATA is demanded in addition only
            // when the archive is to include training data.
            projectsService.checkPerm(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
            if (includeTrainingData) {
                projectsService.checkPerm(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            }
        }
        // Existence and type are checked only after the permission checks, so a caller without
        // rights gets a permission error even for a model that does not exist.
        if (!fmi.exists()) {
            resp.setStatus(404);
            resp.getWriter().write("Model dir not found");
        } else if (fmi.getType() != FullModelId.Type.ANALYSIS) {
            resp.setStatus(400);
            resp.getWriter().write("Supports only ANALYSIS models");
        } else {
            // The file name embeds the model id's string form, for example
            // dss-train-diag-<id>.zip.
            String filename = "dss-train-diag-" + fmi + ".zip";
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            // Status and headers are set before generation starts, since the archive is written
            // straight into the response stream and headers cannot change once bytes are sent.
            resp.setStatus(200);
            mlBaseService.generateTrainDiagnosis(authCtx, fmi, includeTrainingData, resp.getOutputStream());
        }
    }

    /**
     * Copies feature handling from one ML task to another, possibly in a different project, and
     * returns the updated target task.
     */
    @AuditedCall({
            "msgType", "analysis-ml-copy-features",
            "projectKeyFrom", "${projectKeyFrom}", "analysisIdFrom", "${analysisIdFrom}", "mlTaskIdFrom", "${mlTaskIdFrom}",
            "projectKeyTo", "${projectKeyTo}", "analysisIdTo", "${analysisIdTo}", "mlTaskIdTo", "${mlTaskIdTo}"
    })
    @RequestMapping(value = "/api/analysis/mlcommon/copy-features-handling")
    public void copyFeaturesHandling(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKeyFrom,
            @RequestParam String analysisIdFrom,
            @RequestParam String mlTaskIdFrom,
            @RequestParam String projectKeyTo,
            @RequestParam String analysisIdTo,
            @RequestParam String mlTaskIdTo) throws Exception {
        final AuthCtx u;
        final MLTask taskFrom, taskTo;
        final MLTaskLoc locTo;
        try (Transaction t = transactionService.beginRead()) {
            // The user is captured here so the later write transaction can run as that same user
            // after this read transaction closes.
            u = authService.getMandatoryUser(req);
            // The source project needs only READ_CONF, while the target project needs WRITE_CONF
            // because its task is overwritten.
            projectsService.checkPerm(req, projectKeyFrom, ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc locFrom = new MLTaskLoc(projectKeyFrom, analysisIdFrom, mlTaskIdFrom);
            taskFrom = analysisCRUDService.getMLTask(locFrom);

            projectsService.checkPerm(req, projectKeyTo, ProjectLevelPrivilegeType.WRITE_CONF);
            locTo = new MLTaskLoc(projectKeyTo, analysisIdTo, mlTaskIdTo);
            taskTo = analysisCRUDService.getMLTask(locTo);
        }

        // Changes the in-memory target task outside any transaction; nothing is stored until
        // saveMLTask below.
        mlBaseService.copyFeaturesHandling(taskFrom, taskTo);
        // Opened from the captured auth context rather than from the request.
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(u)) {
            analysisCRUDService.saveMLTask(locTo, taskTo, true);
            rw.commit("Copied features handling from " + taskFrom.id + " to " + taskTo.id);
        }
        // Returns the target task as modified and saved, not a fresh read from storage.
        writeJSON(resp, taskTo);
    }

    @AuditedCall({
            "msgType", "analysis-ml-revert-script-to-session",
            "projectKey", "${projectKey}",
            "analysisId", "${analysisId}",
            "mlTaskId", "${mlTaskId}",
            "sessionId", "${sessionId}",
    })
    @RequestMapping(value = "/api/analysis/mlcommon/revert-script-to-session")
    public void revertScriptToMLSession(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String analysisId,
            @RequestParam String mlTaskId,
            @RequestParam String sessionId) throws Exception {
        final SerializedShakerScript script;
        // The open write transaction is handed to the service, which takes it as its last argument
        // and performs the revert within it.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            script = analysisCRUDService.revertScriptToMLSession_T(projectKey, analysisId, mlTaskId, sessionId, t);
        }
        // The returned script is written as JSON after the transaction has closed.
        writeJSON(resp, script);
    }

    /**
     * Returns false after writing a 403 text response when logs are hidden by configuration and
     * the user is not an admin; callers must stop on false because the response is already filled.
     * Admins always pass, and so does everyone when logs are not hidden.
     */
    private static boolean checkCanAccessLogs(final AuthCtx authCtx, final HttpServletResponse resp) throws IOException {
        if (ApplicationConfigurator.hideLogs() && !authCtx.isAdmin()) {
            resp.setStatus(403);
            resp.setContentType("text/plain; charset=UTF-8");
            resp.getWriter().write("Logs visibility is restricted. Contact your administrator if you need to access these logs");
            return false;
        }
        return true;
    }
}
