/*
 * Spring MVC endpoints for flow jobs. They list jobs, report status, stream job, activity, YARN
 * and Kubernetes log files, zip a job's folder into a diagnosis download and render the job graph.
 * They also start, preview, retry and abort jobs, clear logs and gate access to a Spark history
 * server. Most handlers check the project permission inside a short read transaction, close it,
 * and then do the slower work through FlowExecutionService2. Handlers that read a log file resolve
 * its path through LogsService and confine it to the job's folder before opening it. Start,
 * preview and retry get a Callable from the service inside the transaction and call it only after
 * the transaction has closed.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus.YarnLog;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.StatusAsDOTPrinter;
import com.daltetra.dip.dataflow.kernel.master.BuildService.PreviewResult;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.recipes.code.spark.historyserver.SparkHistoryServerManager;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.security.DiagConfigRedactionUtils.DiagFileRedacterInputStreamProvider;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.AchievementsService.AchievementId;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.FlowExecutionService2.JobSummary;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Keeps no per-request state, only the injected services below. writeJSON, used by the tail
 * endpoints, is not declared here and comes from DIPInternalControllerBase.
 */
@Controller
public class FlowExecutionController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private FlowExecutionService2 service;

    @Autowired private LicenseStatusService licenseService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AchievementsService achievementsService;
    @Autowired private AuditTrailService auditTrailService;

    @Autowired private VariablesService variablesService;
    
    @Autowired private SparkHistoryServerManager sparkHistoryServerManager;

    /**
     * Accepts a job id only if it is a single plain path component. It rejects null, empty, "."
     * and "..", and any value whose File.getName differs from itself. For example, "a/b" gives the
     * name "b", which differs, so it is rejected, while "job_42" passes unchanged.
     */
    private static void checkJobId(String jobId) {
        if (jobId == null || jobId.isEmpty() || ".".equals(jobId) || "..".equals(jobId)
                || !new File(jobId).getName().equals(jobId)) {
            throw new IllegalArgumentException("Invalid job id");
        }
    }

    /**
     * Confines a resolved log file to the job's folder and returns the same File. It validates
     * jobId first, then compares absolute, normalized paths component by component. With base
     * /data/jobs/P/J, the target /data/jobs/P/J/../K normalizes to /data/jobs/P/K and is rejected.
     * Because Path.startsWith compares whole components, /data/jobs/P/J2 is rejected too.
     */
    private static File checkInJobFolder(String projectKey, String jobId, File file) throws Exception {
        checkJobId(jobId);
        // Normalizing both sides removes "." and ".." segments, so a relative or dotted name
        // cannot look like it sits inside the folder when it does not.
        Path base = LogsService.getJobFolder(projectKey, jobId).toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("Invalid log path");
        }
        return file;
    }

    /**
     * The permission check runs in its own read transaction, which closes before the service
     * builds the list. nb caps how many recent jobs come back and defaults to 20 when the
     * parameter is absent.
     */
    @AuditedCall({"msgType", "jobs-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/flow/jobs/list-last-jobs")
    @ResponseBody
    public List<JobSummary> listLastJobs(HttpServletRequest req, @RequestParam String projectKey, @RequestParam(required=false, defaultValue = "20") int nb) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return service.listLastJobs_NT(projectKey, nb);
    }

    @AuditedCall({"msgType", "jobs-list-running-personal"})
    @RequestMapping(value="/api/flow/jobs/list-running-jobs")
    @ResponseBody
    public List<JobSummary> listRunningJobs(HttpServletRequest req) throws Exception {
        // Returns only the running jobs whose initiator equals the caller's identifier. A job with
        // a null initiator never matches, because equals(null) is false.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            List<JobSummary> all = service.listAllRunningJobs();
            List<JobSummary> selected = new ArrayList<>(all.size());
            for (JobSummary j : all) {
                if (u.getIdentifier().equals(j.def.initiator)) selected.add(j);
            }
            // answer most recent first
            Collections.sort(selected, new Comparator<JobSummary>() {
                @Override
                public int compare(JobSummary o1, JobSummary o2) {
                    return Long.compare(o2.def.initiationTimestamp, o1.def.initiationTimestamp);
                }
            });
            return selected;
        }
    }
    
    /**
     * Admin-only view of every running job, whatever its initiator. failIfNotAdmin runs before the
     * list is fetched, so a non-admin caller gets no data.
     */
    @AuditedCall({"msgType", "admin-jobs-list-running"})
    @RequestMapping(value="/api/flow/jobs/list-all-running-jobs")
    @ResponseBody
    public List<JobSummary> listAllRunningJobs(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);

            List<JobSummary> all = service.listAllRunningJobs();
            // answer most recent first
            Collections.sort(all, new Comparator<JobSummary>() {
                @Override
                public int compare(JobSummary o1, JobSummary o2) {
                    return Long.compare(o2.startTime, o1.startTime);
                }
            });
            return all;
        }
    }

    /**
     * Fetches the status between two read transactions: one for authentication and the permission
     * check, and one for adding the initiator and awarding achievements. Only FAILED, ABORTED and
     * DONE award anything, so a job still running leaves achievements untouched.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/get-job-status")
    @ResponseBody
    public EnhancedSerializedJobStatus getJobStatus(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String jobId) throws Exception {
        // Declared outside the first transaction so that the user found there is still available
        // in the second one, where achievements are awarded.
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        EnhancedSerializedJobStatus s = service.getStatus_NT(projectKey, jobId);
        try (Transaction t = transactionService.beginRead()) {
            service.addInitiator(s);
            
            
            if(s.baseStatus.state == JobState.FAILED ||  s.baseStatus.state == JobState.ABORTED) {
                achievementsService.win(u, AchievementId.OH_NOES_JOB_FAILED);
                // win is called once per hive activity, so a job with several hive activities
                // calls it several times for the same achievement.
                for(SerializedJobActivityStatus jas : s.baseStatus.activities.values()) {
                    if (jas.recipeType != null && jas.recipeType.equals("hive")) {
                        achievementsService.win(u, AchievementId.STING_OF_THE_BEE);
                    }
                }
            } else if(s.baseStatus.state == JobState.DONE) {
                achievementsService.win(u, AchievementId.MY_FIRST_JOB);
                // Any of the four Spark recipe types qualifies. As with hive, there is one win
                // call per matching activity.
                for(SerializedJobActivityStatus jas : s.baseStatus.activities.values()) {
                    if (jas.recipeType != null && (jas.recipeType.equals("spark_sql_query") || jas.recipeType.equals("spark_scala") || jas.recipeType.equals("pyspark") || jas.recipeType.equals("sparkr"))) {
                        achievementsService.win(u, AchievementId.LIGHT_THE_SPARK);
                    }
                }
            }    
        }

        return s;
    }

    /**
     * Streams the job's output log as plain UTF-8 text, or answers 404 with a message. The path is
     * checked twice, once as resolved and once for the file returned by getWithAutoDecompress, so
     * both must lie in the job folder. This endpoint uses the NoXSRF variant of the permission
     * check.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/cat-job-log")
    public void catJobLog(HttpServletRequest req, HttpServletResponse resp, String projectKey, String jobId) throws Exception {
        File attemptLogFile = checkInJobFolder(projectKey, jobId, LogsService.getOutputDotLogFile(projectKey, jobId));
        attemptLogFile = checkInJobFolder(projectKey, jobId, DKUFileUtils.getWithAutoDecompress(attemptLogFile));
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPermNoXSRF(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            if (attemptLogFile.exists()) {
                resp.setContentType("text/plain; charset=UTF-8");
                // readWithAutoDecompress is used because the file found above may be a compressed
                // variant. The copy runs while the read transaction is still open.
                try (InputStream fis = DKUFileUtils.readWithAutoDecompress(attemptLogFile)) {
                    IOUtils.copy(fis, resp.getOutputStream());
                }
            }
            else {
                resp.setStatus(404);
                resp.getWriter().write("job log file not found");
            }
        }
    }

    /**
     * Sends the whole job folder as a zip attachment, or answers 404 if the folder does not exist.
     * Entries are filtered and redacted per caller through the DiagConfigRedactionUtils predicates
     * and the redacting stream provider, all built from authCtx.
     */
    @AuditedCall({"msgType", "job-download-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/download-job-diagnosis")
    public void downloadLogDiagnosis(HttpServletRequest req, HttpServletResponse resp, String projectKey, String jobId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // The folder below is derived straight from jobId with no later path check, so the id is
        // validated here before it is used.
        checkJobId(jobId);
        // Runs after the permission check and before zipping, so a stack dump of a still-running
        // job can already be in the folder when it is read.
        service.dumpStacksIfStillRunning_NT(projectKey, jobId);

        File jobDir = LogsService.getJobFolder(projectKey, jobId);
        // Serves as the prefix for the zip entries and as the attachment name. For project "P" and
        // job "J" it is "dss-job-diag-P-J/".
        String id = "dss-job-diag-" + projectKey + "-" + jobId + "/";
        if (jobDir.exists()) {
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
            resp.setStatus(200);
            // Buffered so the zip writer does not hit the servlet stream with many small writes.
            OutputStream o = new BufferedOutputStream(resp.getOutputStream());    
            ZipUnzipDir.zipDirectoryToStream(jobDir, o, id, DiagConfigRedactionUtils.userDataExcludePredicate(authCtx), DiagConfigRedactionUtils.configFilesExclude, new DiagFileRedacterInputStreamProvider(authCtx));
        } else {
            resp.setStatus(404);
            resp.getWriter().write("job logs dir not found");
        }
    }

    /**
     * Authentication, the permission check and the request for the FutureResponse all run inside
     * one read transaction. The logs themselves arrive through the returned FutureResponse.
     */
    @AuditedCall({"msgType", "job-fetch-yarn-logs", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/fetch-yarn-logs")
    @ResponseBody
    public FutureResponse<List<YarnLog>> fetchYarnLogs(HttpServletRequest req, String projectKey, String jobId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return service.fetchYarnLogs(authCtx, projectKey, jobId);
        }
    }

    /**
     * Serves either the activity's main log or one of its additional logs. As in catJobLog, both
     * the resolved path and its auto-decompress variant must lie in the job folder. Here the file
     * is streamed after the permission transaction has closed.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/cat-activity-log")
    public void catActivityLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String jobId,
            String activityId,
            @RequestParam(required=false) String logId) throws Exception {
        File activityLogFile = null;
        // isBlank treats null, empty and whitespace-only logId alike, so any of them selects the
        // main activity log.
        if(StringUtils.isBlank(logId)) {
            activityLogFile = LogsService.getActivityLogFile(projectKey, jobId, activityId);
        } else {
            activityLogFile = LogsService.getActivityLogAdditionalFile(projectKey, jobId, activityId, logId);
        }
        activityLogFile = checkInJobFolder(projectKey, jobId, activityLogFile);
        activityLogFile = checkInJobFolder(projectKey, jobId, DKUFileUtils.getWithAutoDecompress(activityLogFile));

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPermNoXSRF(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        if (activityLogFile.exists()) {
            resp.setContentType("text/plain; charset=UTF-8");
            try (InputStream fis = DKUFileUtils.readWithAutoDecompress(activityLogFile)) {
                IOUtils.copy(fis, resp.getOutputStream());
            }
        }
        else {
            resp.setStatus(404);
            resp.getWriter().write("job activity log file not found");
        }
    }
    /**
     * Streams a stored YARN log for one activity and application. Unlike the activity logs, there
     * is no auto-decompress step, so the single confined path is opened as a raw FileInputStream.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/cat-yarn-log")
    public void catYarnLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String jobId,
            String yarnAppId, String activityId) throws Exception {
        File activityLogFile = checkInJobFolder(projectKey, jobId, LogsService.getYarnLogFile(projectKey, jobId, activityId, yarnAppId));
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPermNoXSRF(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        if (activityLogFile.exists()) {
            resp.setContentType("text/plain; charset=UTF-8");
            try (FileInputStream fis = new FileInputStream(activityLogFile)) {
                IOUtils.copy(fis, resp.getOutputStream());
            }
        }
        else {
            resp.setStatus(404);
            resp.getWriter().write("job yarn log file not found");
        }
    }
    /**
     * Same flow as catYarnLog, but the file is keyed by pod name instead of YARN application id.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/cat-k8s-log")
    public void catK8SLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String jobId,
            String podName, String activityId) throws Exception {
        File activityLogFile = checkInJobFolder(projectKey, jobId, LogsService.getK8SLogFile(projectKey, jobId, activityId, podName));
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPermNoXSRF(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        if (activityLogFile.exists()) {
            resp.setContentType("text/plain; charset=UTF-8");
            try (FileInputStream fis = new FileInputStream(activityLogFile)) {
                IOUtils.copy(fis, resp.getOutputStream());
            }
        }
        else {
            resp.setStatus(404);
            resp.getWriter().write("job k8s log file not found");
        }
    }

    /**
     * Returns JSON built from the last nbLines lines of the activity log. The raw tail goes
     * through FlowJobUtils.getSmartLogTail together with activityId, and the permission check runs
     * before any path is resolved.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/smart-tail-activity-log")
    public void smartTailActivityLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String jobId,
            @RequestParam String activityId,
            @RequestParam int nbLines) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        File activityLogFile = checkInJobFolder(projectKey, jobId, LogsService.getActivityLogFile(projectKey, jobId, activityId));
        activityLogFile = checkInJobFolder(projectKey, jobId, DKUFileUtils.getWithAutoDecompress(activityLogFile));

        if (activityLogFile.exists()) {
            String tail = DKUtils.tailFile(activityLogFile, nbLines);
            writeJSON(resp, FlowJobUtils.getSmartLogTail(tail, activityId));
        }
        else {
            resp.setStatus(404);
            resp.getWriter().write("job activity log file not found");
        }
    }

    /**
     * Like smartTailActivityLog, but for an additional log named by path. Here the raw path is
     * confined before the permission check and its decompress variant after it. The 404 body
     * includes the resolved file path.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/smart-tail-activity-additional-log")
    public void smartTailActivityAdditionalLog(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam String projectKey,
                                               @RequestParam String jobId,
                                               @RequestParam String activityId,
                                               @RequestParam String path,
                                               @RequestParam int nbLines) throws Exception {
        File activityLogFile = checkInJobFolder(projectKey, jobId, LogsService.getActivityLogAdditionalFile(projectKey, jobId, activityId, path));
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        activityLogFile = checkInJobFolder(projectKey, jobId, DKUFileUtils.getWithAutoDecompress(activityLogFile));

        if (activityLogFile.exists()) {
            String tail = DKUtils.tailFile(activityLogFile, nbLines);
            writeJSON(resp, FlowJobUtils.getSmartLogTail(tail, activityId));
        }
        else {
            resp.setStatus(404);
            resp.getWriter().write("job activity log additional file not found: " + activityLogFile);
        }
    }

    /**
     * Needs WRITE_CONF rather than READ_CONF. The manager call runs after the permission
     * transaction has closed, and its returned Id is sent back as JSON.
     */
    @AuditedCall({"msgType", "job-start-spark-history-server", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/start-spark-history-server")
    @ResponseBody
    public Id startSparkHistoryServer(HttpServletRequest req, @RequestParam String projectKey,
                                      @RequestParam String jobId, @RequestParam String activityId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        return sparkHistoryServerManager.startForActivity(projectKey, jobId, activityId);
    }


    /*
     * Checks that the caller may access the Spark history server of the given activity
     * (write access to the project), and records its use.
     */
    @AuditNotNeeded
    @RequestMapping("/api/spark/check-history-server-access/{projectKey}/{jobId}/{activityId}")
    public void checkSHSAccess(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String jobId, @PathVariable String activityId) throws Exception{
        try (Transaction t = transactionService.beginRead()) {
            // getUserNoXSRF can return null, and that case is turned into
            // NotAuthenticatedException. Without this, an anonymous request would reach the
            // permission check with no user.
            AuthCtx authCtx = authService.getUserNoXSRF(req);
            if (authCtx == null) {
                throw new NotAuthenticatedException("Access to project rejected", "spark-history-server-access-failed");
            }
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Only reached once WRITE_CONF has passed, so usage is recorded for authorized callers
            // alone. The empty 200 response is the whole answer.
            sparkHistoryServerManager.updateLastUsage(projectKey, jobId, activityId);
            resp.setStatus(200);
        }
    }


    /**
     * Renders the job's activity graph. "png" and "svg" write the DOT text to a temp file and
     * return the output of the external dot command. "graphviz" returns the DOT text itself, and
     * any other type throws IllegalArgumentException. The status is fetched between two read
     * transactions, as in getJobStatus.
     */
    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping("/api/flow/jobs/get-job-graph")
    public void getJobGraph(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String jobId, String type) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        EnhancedSerializedJobStatus s = service.getStatus_NT(projectKey, jobId);
        try (Transaction t = transactionService.beginRead()) {
            service.addInitiator(s);

            // The temp file is created even for the "graphviz" case, which never uses it, and it
            // is closed through AutoDelete when the block ends.
            try (AutoDelete tmpFile = DSSTempUtils.getTempFile("job-graph-export", "graphviz", "dot")) {
                if (type.equals("png")) {
                    resp.setContentType("image/png");
                    FileUtils.write(tmpFile, StatusAsDOTPrinter.printAsDOT(s.baseStatus));
                    byte[] data = DKUtils.execAndGetOutput(new String[] {"dot", "-Tpng", tmpFile.getAbsolutePath()}, null);
                    resp.getOutputStream().write(data);
                } else if (type.equals("svg")) {
                    resp.setContentType("text/plain");
                    FileUtils.write(tmpFile, StatusAsDOTPrinter.printAsDOT(s.baseStatus));
                    byte[] data = DKUtils.execAndGetOutput(new String[] {"dot", "-Tsvg", tmpFile.getAbsolutePath()}, null);
                    resp.getOutputStream().write(data);
                    
                } else if (type.equals("graphviz")) {
                    resp.setContentType("text/plain");
                    resp.getWriter().write(StatusAsDOTPrinter.printAsDOT(s.baseStatus));
                } else {
                    throw new IllegalArgumentException("Unknown type");
                }
            }
        }
    }

    /**
     * Needs WRITE_CONF on jobProjectKey. The filter string reaches the service unchanged, after
     * the permission transaction has closed.
     */
    @AuditedCall({"msgType", "jobs-list-clear", "projectKey", "${jobProjectKey}"})
    @RequestMapping(value="/api/flow/jobs/clear-logs-with-filter")
    public void clearJobs(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String jobProjectKey,
            @RequestParam String filter) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, jobProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        service.clearLogsWithFilter_NT(jobProjectKey, filter);
    }

    /**
     * Clears the logs of one job and follows the same order as clearJobs: the permission check in
     * a transaction, then the service call outside it.
     */
    @AuditedCall({"msgType", "jobs-list-clear", "projectKey", "${jobProjectKey}"})
    @RequestMapping(value="/api/flow/jobs/clear-logs")
    public void deleteJob(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String jobProjectKey,
            @RequestParam String jobId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, jobProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        service.clearLogs_NT(jobProjectKey, jobId);
    }

    /**
     * Starts a preview job and needs only READ_CONF, unlike start, which needs WRITE_CONF. It
     * refuses to run while the license service reports a lock. The initiator and timestamp are
     * stamped on the JobDef before the permission check.
     */
    @AuditedCall({"msgType", "job-preview"})
    @RequestMapping(value="/api/flow/jobs/start-preview")
    @ResponseBody
    public Id simulate(HttpServletRequest req, @RequestParam("data") JobDef jd) throws Exception {
        Callable<String> jobIdFuture;
        try (Transaction t = transactionService.beginRead()) {
            licenseService.failIfLocked();
            AuthCtx u = authService.getMandatoryUser(req);
            jd.initiationTimestamp = System.currentTimeMillis();
            jd.initiator = u.getIdentifier();
            projectsService.checkPerm(req, jd.projectKey, ProjectLevelPrivilegeType.READ_CONF);
            jobIdFuture = service.startJobPreview(jd, u);
        }
        // Called after the read transaction has closed, so producing the job id does not happen
        // inside it.
        String jobId = jobIdFuture.call();        
        return new Id(jobId);
    }

    /**
     * Reads the preview result inside the same read transaction as its READ_CONF check.
     */
    @AuditNotNeeded
    @RequestMapping(value="/api/flow/jobs/get-preview-result")
    @ResponseBody
    public PreviewResult getPreviewResult(HttpServletRequest req, @RequestParam String jobProjectKey, @RequestParam String jobId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, jobProjectKey, ProjectLevelPrivilegeType.READ_CONF);
            return service.getPreviewResult(jobProjectKey, jobId);
        }
    }

    /**
     * skippedActivityIds must be a JSON array of activity ids, such as ["a1","a2"]. It is parsed
     * as a raw List, so its elements are not type-checked here.
     */
    @AuditedCall({"msgType", "job-start-after-preview", "projectKey", "${jobProjectKey}", "jobId", "${jobId}"})
    @RequestMapping(value="/api/flow/jobs/validate-run-fully")
    public void runFully(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String jobProjectKey, @RequestParam String jobId, @RequestParam String skippedActivityIds) throws Exception {
         try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, jobProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            @SuppressWarnings("unchecked")
            List<String> skipped = JSON.parse(skippedActivityIds, List.class);
            service.validateRunFully(jobProjectKey, jobId, skipped);
        }
    }

    /**
     * Starts a job and writes its own audit events: "job-start" with the new job id on success, or
     * a failure event that is then rethrown. Output target partitions are expanded from the
     * project's variables first.
     */
    @AuditInline
    @RequestMapping(value="/api/flow/jobs/start")
    @ResponseBody
    public Id start(HttpServletRequest req, @RequestParam("data") JobDef jd) throws Exception {
        // These two lines sit before the try, so an exception here propagates without the
        // "job-start" failure audit event.
        VariablesContext vc = variablesService.getContext(jd.projectKey);
        jd.expandInPlaceOutputsTargetPartition(vc);
        
        try {
            Callable<String> jobIdFuture;
            try (Transaction t = transactionService.beginRead()) {
                licenseService.failIfLocked();
                AuthCtx u = authService.getMandatoryUser(req);
                jd.initiationTimestamp = System.currentTimeMillis();
                jd.initiator = u.getIdentifier();
                projectsService.checkPerm(req, jd.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
                jobIdFuture = service.startJob(jd, u);
            }
            // Called outside the transaction, and its id goes into the success audit event.
            String jobId = jobIdFuture.call();
            auditTrailService.generic("job-start").with("projectKey", jd.projectKey).with("jobId", jobId).emit();
            return new Id(jobId);
        } catch (Exception e) {
            auditTrailService.failure("job-start", e).with("projectKey", jd.projectKey).emit();
            throw e;
        }
    }

    /**
     * The user is read after the permission check and passed on to the service, so the abort
     * carries the caller's identity.
     */
    @AuditedCall({"msgType", "job-abort", "projectKey", "${jobProjectKey}", "jobId", "${jobId}"})
    @RequestMapping(value="/api/flow/jobs/abort")
    public void abort(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String jobProjectKey, @RequestParam String jobId) throws Exception {
        AuthCtx u = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, jobProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            u = authService.getMandatoryUser(req);
        }
        service.abort_NT(u, jobProjectKey, jobId);
    }

    /**
     * Retries a job through the service and returns the new job's Id. Success and failure are both
     * audited, with the original id under "initialJobId" and, on success, the new one under
     * "jobId". The license lock, the user and WRITE_CONF are all checked before the service is
     * asked.
     */
    @AuditInline
    @RequestMapping(value="/api/flow/jobs/retry")
    @ResponseBody
    public Id retry(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String jobProjectKey, @RequestParam String jobId) throws Exception {
        try {
            Callable<String> jobIdFuture;
            try (Transaction t = transactionService.beginRead()) {
                licenseService.failIfLocked();
                AuthCtx u = authService.getMandatoryUser(req);
                projectsService.checkPerm(req, jobProjectKey, ProjectLevelPrivilegeType.WRITE_CONF);
                jobIdFuture = service.retry(jobProjectKey, jobId, u);
            }
            String newJobId = jobIdFuture.call();
            auditTrailService.generic("job-retry").with("projectKey", jobProjectKey).with("initialJobId", jobId).with("jobId", newJobId).emit();
            return new Id(newJobId);
        } catch (Exception e) {
            auditTrailService.failure("job-retry", e).with("projectKey", jobProjectKey).with("initialJobId", jobId).emit();
            throw e;
        }
    }
}
