/*
 * Serves the HTTP endpoints that list, inspect, start, preview, retry and abort flow jobs, and
 * that stream their logs, diagnosis archives and dependency graphs. Most endpoints first validate
 * the project key and job id, then open a short read transaction to authenticate the caller and
 * check a project privilege, then do the slow work after that transaction has closed. Log
 * visibility is decided in one place, canAccessLogs, from a global hide-logs setting and the
 * caller's admin flag. Raw-file endpoints answer a denial with a 403 body, the tail endpoints
 * return a placeholder tail, and getJobStatus strips logs and stack traces out of the status it
 * returns. The start and retry endpoints emit their own audit events on success and on failure;
 * the others declare theirs through annotations.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.StatusAsDOTPrinter;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.recipes.code.spark.historyserver.SparkHistoryServerManager;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FlowExecutionController extends DIPInternalControllerBase {
	
	/**
	 * Resolves the calling user. The NoXSRF lookups are used only by the endpoints that stream raw
	 * files or, in checkSHSAccess, only set a status.
	 */
	@Autowired
	private UIAuthService authService;
	
	/**
	 * Job execution backend. Each of its _NT methods is called here after the read transaction has
	 * closed, never inside one.
	 */
	@Autowired
	private FlowExecutionService2 service;
	
	/**
	 * Used only by simulate, start and retry, to fail when the license is locked before a job is
	 * created.
	 */
	@Autowired
	private LicenseStatusService licenseService;
	
	/**
	 * Used only by start; preview does not go through this check.
	 */
	@Autowired
	private LicenseEnforcementService licenseEnforcementService;
	
	/**
	 * Opens the read transactions that wrap authentication and permission checks in every
	 * endpoint.
	 */
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private ProjectsService projectsService;
	
	@Autowired
	private AchievementsService achievementsService;
	
	@Autowired
	private AuditTrailService auditTrailService;
	
	/**
	 * Supplies project variables for expanding output target partitions in simulate and start.
	 */
	@Autowired
	private VariablesService variablesService;
	
	@Autowired
	private SparkHistoryServerManager sparkHistoryServerManager;

	/**
	 * The READ_CONF check runs in its own transaction. nb defaults to 20 and is passed to the
	 * service without any bound check here.
	 */
	@AuditedCall({"msgType","jobs-list","projectKey","${projectKey}"})
	@RequestMapping(value = "/api/flow/jobs/list-last-jobs")
	@ResponseBody
	public List<FlowExecutionService2.JobSummary> listLastJobs(HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam(required=false, defaultValue="20") int nb) throws Exception {
		// The try block ends once the check is done, so the listing below runs with no transaction
		// open.
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}

		return service.listLastJobs_NT(projectKey, nb);
	}

	/**
	 * Returns only the running jobs started by the caller, newest first, whatever the project.
	 */
	@AuditedCall({"msgType","jobs-list-running-personal"})
	@RequestMapping(value = "/api/flow/jobs/list-running-jobs")
	@ResponseBody
	public List<FlowExecutionService2.JobSummary> listRunningJobs(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);

			List<FlowExecutionService2.JobSummary> allJobs = service.listAllRunningJobs();
			// Presized to the full list, because the filtered result can never be larger.
			List<FlowExecutionService2.JobSummary> myJobs = new ArrayList<>(allJobs.size());
			for (FlowExecutionService2.JobSummary job : allJobs) {
				// The caller's identifier is the receiver of equals, so a job with a null
				// initiator simply does not match.
				if (authCtx.getIdentifier().equals(job.def.initiator)) {
					myJobs.add(job);
				}
			}

			// Arguments are swapped to sort descending: jobs started at 100 and 200 come out as
			// 200 then 100. Long.compare avoids the overflow that subtracting timestamps could
			// cause.
			Collections.sort(myJobs, new Comparator<FlowExecutionService2.JobSummary>() {
				public int compare(FlowExecutionService2.JobSummary a, FlowExecutionService2.JobSummary b) {
					return Long.compare(b.def.initiationTimestamp, a.def.initiationTimestamp);
				}
			});

			return myJobs;
		}
	}

	/**
	 * Admin-only variant that returns every running job. It sorts the service's list in place, so
	 * that list must accept modification.
	 */
	@AuditedCall({"msgType","admin-jobs-list-running"})
	@RequestMapping(value = "/api/flow/jobs/list-all-running-jobs")
	@ResponseBody
	public List<FlowExecutionService2.JobSummary> listAllRunningJobs(HttpServletRequest req) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			authService.failIfNotAdmin(req);

			List<FlowExecutionService2.JobSummary> allJobs = service.listAllRunningJobs();
			Collections.sort(allJobs, new Comparator<FlowExecutionService2.JobSummary>() {
				public int compare(FlowExecutionService2.JobSummary a, FlowExecutionService2.JobSummary b) {
					return Long.compare(b.def.initiationTimestamp, a.def.initiationTimestamp);
				}
			});
			return allJobs;
		}
	}


	/**
	 * Uses two transactions. The first captures the user, checks READ_CONF and decides log
	 * visibility. The status is then fetched with no transaction open. The second transaction adds
	 * the initiator, awards achievements and redacts what this user may not see.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/get-job-status")
	@ResponseBody
	public EnhancedSerializedJobStatus getJobStatus(HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam String jobId
			) throws Exception {

		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");
		
		AuthCtx u;
		// Computed while the user is at hand, so the redaction decision at the end does not need a
		// second lookup.
		boolean includeLogs;
		try (Transaction t = transactionService.beginRead()) {
			u = authService.getMandatoryUser(req);
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			includeLogs = canAccessLogs(u);
		}

		EnhancedSerializedJobStatus status = service.getStatus_NT(projectKey, jobId);

		try (Transaction t = transactionService.beginRead()) {
			service.addInitiator(status);

			// FAILED and ABORTED both award the failure achievement. Each activity whose recipe
			// type is "hive" triggers the extra award once per matching activity, so win may be
			// called several times for one request.
			if (status.baseStatus.state == JobState.FAILED || status.baseStatus.state == JobState.ABORTED) {
				achievementsService.win(u, AchievementsService.AchievementId.OH_NOES_JOB_FAILED);
				for (SerializedJobActivityStatus activity : status.baseStatus.activities.values()) {
					// The null check comes first because an activity may have no recipe type.
					if (activity.recipeType != null && activity.recipeType.equals("hive")) {
						achievementsService.win(u, AchievementsService.AchievementId.STING_OF_THE_BEE);
					}
				}
			} else if (status.baseStatus.state == JobState.DONE) {
				// The DONE branch checks the four spark recipe types. Any other job state awards
				// nothing.
				achievementsService.win(u, AchievementsService.AchievementId.MY_FIRST_JOB);
				for (SerializedJobActivityStatus activity : status.baseStatus.activities.values()) {
					if (activity.recipeType != null && (
							activity.recipeType.equals("spark_sql_query") || activity.recipeType.equals("spark_scala") ||
									activity.recipeType.equals("pyspark") || activity.recipeType.equals("sparkr"))
							) {
						achievementsService.win(u, AchievementsService.AchievementId.LIGHT_THE_SPARK);
					}
				}
			}

			// Redaction runs when this user may not see logs or when stacks are hidden globally.
			// For example, with stacks hidden and an admin caller, includeLogs is true, so the
			// call is (true, false): stack traces are dropped but log tails are kept.
			if (!includeLogs || DKUApp.hideErrorStacks())
				redactLogsAndCallstacks(status, DKUApp.hideErrorStacks(), !includeLogs);
			return status;
		}
	}


	/**
	 * Streams the job's output log as plain text. The file path is resolved before the permission
	 * check, but the file is opened only after that check passes.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/cat-job-log")
	public void catJobLog(HttpServletRequest req, HttpServletResponse resp,
			String projectKey, String jobId) throws Exception {
		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;

		File attemptLogFile = LogsService.getOutputDotLogFile(projectKey, jobId);
		// The returned file is the one used by both the existence test and the decompressing read
		// below.
		attemptLogFile = DKUFileUtils.getWithAutoDecompress(attemptLogFile);

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// On denial, checkCanAccessLogs has already written the 403 and its message, so
			// returning here just ends the request.
			if (!checkCanAccessLogs(authCtx, resp))
				return;
		}

		// A missing log gives a 404 with a short text body instead of an exception.
		if (attemptLogFile.exists()) {
			resp.setContentType("text/plain; charset=UTF-8");
			try (InputStream fis = DKUFileUtils.readWithAutoDecompress(attemptLogFile)) {
				IOUtils.copy(fis, resp.getOutputStream());
			}
		} else {
			resp.setStatus(404);
			resp.getWriter().write("job log file not found");
		}
	}
	
	/**
	 * Sends the job's folder as a zip attachment. Unlike the cat endpoints, a log-visibility
	 * denial here throws UnauthorizedException instead of writing a 403 body.
	 */
	@AuditedCall({"msgType","job-download-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/download-job-diagnosis")
	public void downloadLogDiagnosis(HttpServletRequest req, HttpServletResponse resp,
			String projectKey, String jobId) throws Exception {

		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;
		
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			if (!canAccessLogs(authCtx))
				throw new UnauthorizedException("Access denied", "Logs visibility is restricted. Contact your administrator if you need to access these logs");
		}

		// Called after the permission checks and before the job folder is read, so the archive
		// reflects the folder as it stands after this call.
		service.dumpStacksIfStillRunning_NT(projectKey, jobId);

		File jobDir = LogsService.getJobFolder(projectKey, jobId);
		// The name doubles as the zip's root directory and the download file name. For project P
		// and job J it starts as "dss-job-diag-P-J", before ensureValidName adjusts it, giving
		// "dss-job-diag-P-J.zip" when it is left unchanged.
		String id = "dss-job-diag-" + projectKey + "-" + jobId;
		id = RelFile.ensureValidName(id);

		if (jobDir.exists()) {
			// Headers and status are set before the zip writer touches the output stream.
			resp.setContentType("application/zip");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
			resp.setStatus(200);
			
			// BEST_SPEED trades archive size for faster streaming. The writer is closed when this
			// block ends.
			try (ZipWriteFS zipDiag = new ZipWriteFS(resp.getOutputStream(), Deflater.BEST_SPEED)) {
				zipDiag.makeDirectory(id);
				// The directory view roots every entry under the id folder. The caller's context
				// is passed along with it to the diagnosis builder.
				DiagConfigRedactionUtils.buildJobDiag(jobDir, zipDiag.directoryView(id), authCtx);
			}
		} else {
			resp.setStatus(404);
			resp.getWriter().write("job logs dir not found");
		}
		
	}

	/**
	 * Unlike getJobStatus, the service call happens inside the read transaction, and it returns a
	 * FutureResponse rather than the logs themselves.
	 */
	@AuditedCall({"msgType","job-fetch-yarn-logs","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/fetch-yarn-logs")
	@ResponseBody
	public FutureResponse<List<EnhancedSerializedJobStatus.YarnLog>> fetchYarnLogs(
			HttpServletRequest req,
			String projectKey, String jobId) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			return service.fetchYarnLogs(authCtx, projectKey, jobId);
		}
	}
	
	/**
	 * activityId has no annotation and is bound by name as an optional parameter. A blank logId
	 * selects the main activity log; otherwise logId names an additional file of that activity.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/cat-activity-log")
	public void catActivityLog(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String jobId, String activityId, @RequestParam(required=false) String logId) throws Exception {
		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;

		File activityLogFile = null;
		if (StringUtils.isBlank(logId))
			activityLogFile = LogsService.getActivityLogFile(projectKey, jobId, activityId);
		else
			activityLogFile = LogsService.getActivityLogAdditionalFile(projectKey, jobId, activityId, logId);
		activityLogFile = DKUFileUtils.getWithAutoDecompress(activityLogFile);

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			if (!checkCanAccessLogs(authCtx, resp))
				return;
		}

		if (activityLogFile.exists()) {
			resp.setContentType("text/plain; charset=UTF-8");
			try (InputStream fis = DKUFileUtils.readWithAutoDecompress(activityLogFile)) {
				IOUtils.copy(fis, resp.getOutputStream());
			}
		} else {
			resp.setStatus(404);
			resp.getWriter().write("job activity log file not found");
		}
	}

	/**
	 * Locates the YARN log file by activity and YARN application id, then reads it with a plain
	 * FileInputStream, with no decompression step.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/cat-yarn-log")
	public void catYarnLog(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String jobId, String yarnAppId, String activityId) throws Exception {
		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;

		File activityLogFile = null;
		activityLogFile = LogsService.getYarnLogFile(projectKey, jobId, activityId, yarnAppId);

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			if (!checkCanAccessLogs(authCtx, resp))
				return;
		}

		if (activityLogFile.exists()) {
			resp.setContentType("text/plain; charset=UTF-8");
			try (FileInputStream fis = new FileInputStream(activityLogFile)) {
				IOUtils.copy(fis, resp.getOutputStream());
			}
		} else {
			resp.setStatus(404);
			resp.getWriter().write("job yarn log file not found");
		}
	}
	/**
	 * Same flow as catYarnLog, with the file keyed by Kubernetes pod name instead of YARN
	 * application id.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/cat-k8s-log")
	public void catK8SLog(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String jobId, String podName, String activityId) throws Exception {
		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;

		File activityLogFile = null;
		activityLogFile = LogsService.getK8SLogFile(projectKey, jobId, activityId, podName);

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			if (!checkCanAccessLogs(authCtx, resp))
				return;
		}

		if (activityLogFile.exists()) {
			resp.setContentType("text/plain; charset=UTF-8");
			try (FileInputStream fis = new FileInputStream(activityLogFile)) {
				IOUtils.copy(fis, resp.getOutputStream());
			}
		} else {
			resp.setStatus(404);
			resp.getWriter().write("job k8s log file not found");
		}
	}

	/**
	 * Returns the last nbLines lines of the activity log, wrapped by getSmartLogTail. A caller
	 * without log access gets the restricted placeholder tail with a normal status, so the client
	 * still receives the usual JSON shape.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/smart-tail-activity-log")
	public void smartTailActivityLog(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String jobId, @RequestParam String activityId,
			@RequestParam int nbLines) throws Exception {
		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;

		// Permission is checked before the file is resolved, so a denied caller never triggers a
		// filesystem lookup.
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			if (!canAccessLogs(authCtx)) {
				writeJSON(resp, SmartLogTail.restrictedLogTail());
				return;
			}
		}

		File activityLogFile = LogsService.getActivityLogFile(projectKey, jobId, activityId);
		activityLogFile = DKUFileUtils.getWithAutoDecompress(activityLogFile);
		if (activityLogFile.exists()) {
			String tail = DKUtils.tailFile(activityLogFile, nbLines);

			writeJSON(resp, FlowJobUtils.getSmartLogTail(tail, activityId));
		} else {
			resp.setStatus(404);
			resp.getWriter().write("job activity log file not found");
		}
	}

	/**
	 * Works like smartTailActivityLog for an additional file named by path.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/smart-tail-activity-additional-log")
	public void smartTailActivityAdditionalLog(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey, @RequestParam String jobId, @RequestParam String activityId,
			@RequestParam String path,
			@RequestParam int nbLines) throws Exception {
		if (!checkProjectAndJobId(resp, projectKey, jobId))
			return;

		File activityLogFile = LogsService.getActivityLogAdditionalFile(projectKey, jobId, activityId, path);

		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// The placeholder is built by passing the restriction message to getSmartLogTail as if
			// it were log text, rather than by using restrictedLogTail.
			if (!canAccessLogs(authCtx)) {
				writeJSON(resp, FlowJobUtils.getSmartLogTail("Logs visibility is restricted. Contact your administrator if you need to access these logs", activityId));
				return;
			}
		}

		activityLogFile = DKUFileUtils.getWithAutoDecompress(activityLogFile);
		if (activityLogFile.exists()) {
			String tail = DKUtils.tailFile(activityLogFile, nbLines);

			writeJSON(resp, FlowJobUtils.getSmartLogTail(tail, activityId));
		} else {
			resp.setStatus(404);
			// The 404 body includes the resolved file, after auto-decompress resolution.
			resp.getWriter().write("job activity log additional file not found: " + activityLogFile);
		}
	}

	/**
	 * Requires WRITE_CONF, not READ_CONF. activityId is not checked for blankness here and is
	 * passed straight to the manager, whose Id is returned.
	 */
	@AuditedCall({"msgType","job-start-spark-history-server","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/start-spark-history-server")
	@ResponseBody
	public Id startSparkHistoryServer(HttpServletRequest req,
			@RequestParam String projectKey,
			@RequestParam String jobId,
			@RequestParam String activityId
			) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}

		return sparkHistoryServerManager.startForActivity(projectKey, jobId, activityId);
	}

	/**
	 * Exempt from auditing. Authentication, the WRITE_CONF check and the usage update all happen
	 * inside one transaction.
	 */
	@RequestMapping(value = "/api/spark/check-history-server-access/{projectKey}/{jobId}/{activityId}")
	@AuditNotNeeded
	public void checkSHSAccess(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String jobId, @PathVariable String activityId) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		try (Transaction t = transactionService.beginRead()) {
			// This lookup can return null, so the null case is turned into
			// NotAuthenticatedException explicitly.
			AuthCtx authCtx = authService.getUserNoXSRF(req);
			if (authCtx == null)
				throw new NotAuthenticatedException("Access to project rejected", "spark-history-server-access-failed");
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			// Records use of this activity's history server, then answers 200 with an empty body.
			sparkHistoryServerManager.updateLastUsage(projectKey, jobId, activityId);
			resp.setStatus(200);
		}
	}


	/**
	 * type selects the output: png and svg render the job's DOT text through the external dot
	 * command, and graphviz returns the DOT text as is. Any other value throws
	 * IllegalArgumentException. type has no default and must be supplied.
	 */
	@AuditedCall({"msgType","job-get-status","projectKey","${projectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/get-job-graph")
	public void getJobGraph(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String jobId,
			String type
			) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}

		// Fetched with no transaction open, like in getJobStatus; the initiator is added in the
		// second transaction.
		EnhancedSerializedJobStatus status = service.getStatus_NT(projectKey, jobId);

		try (Transaction t = transactionService.beginRead()) {
			service.addInitiator(status);

			// The temp file is removed when this block ends, including in the graphviz branch,
			// which never writes to it.
			try (AutoDelete tmpFile = DSSTempUtils.getTempFile("job-graph-export", "graphviz", "dot")) {
				if (type.equals("png")) {
					resp.setContentType("image/png");
					FileUtils.write(tmpFile, StatusAsDOTPrinter.printAsDOT(status.baseStatus));
					// The DOT file is passed to dot as a path argument, and the whole command
					// output is written in one call.
					byte[] pngData = DKUtils.execAndGetOutput(new String[] { "dot", "-Tpng", tmpFile.getAbsolutePath() }, null);
					resp.getOutputStream().write(pngData);
				} else if (type.equals("svg")) {
					// SVG output is served with a text/plain content type, not an image type.
					resp.setContentType("text/plain");
					FileUtils.write(tmpFile, StatusAsDOTPrinter.printAsDOT(status.baseStatus));
					byte[] svgData = DKUtils.execAndGetOutput(new String[] { "dot", "-Tsvg", tmpFile.getAbsolutePath() }, null);
					resp.getOutputStream().write(svgData);

				} else if (type.equals("graphviz")) {
					resp.setContentType("text/plain");
					resp.getWriter().write(StatusAsDOTPrinter.printAsDOT(status.baseStatus));
				} else {
					throw new IllegalArgumentException("Unknown type");
				}
			}
		}
	}

	/**
	 * The filter string is passed to the service unchanged. Clearing logs needs WRITE_CONF, and
	 * the audit message reads the project from jobProjectKey.
	 */
	@AuditedCall({"msgType","jobs-list-clear","projectKey","${jobProjectKey}"})
	@RequestMapping(value = "/api/flow/jobs/clear-logs-with-filter")
	public void clearJobs(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String jobProjectKey,
			@RequestParam String filter) throws Exception {

		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, jobProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}
		service.clearLogsWithFilter_NT(jobProjectKey, filter);
	}

	/**
	 * Clears the logs of a single job, after blank-argument checks and a WRITE_CONF check.
	 */
	@AuditedCall({"msgType","jobs-list-clear","projectKey","${jobProjectKey}"})
	@RequestMapping(value = "/api/flow/jobs/clear-logs")
	public void deleteJob(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String jobProjectKey,
			@RequestParam String jobId
			) throws Exception {

		Preconditions.checkArgument(StringUtils.isNotBlank(jobProjectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, jobProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}
		service.clearLogs_NT(jobProjectKey, jobId);
	}

	/**
	 * Starts a preview run of the submitted job definition. A preview needs only READ_CONF on the
	 * project, whereas start needs WRITE_CONF.
	 */
	@AuditedCall({"msgType","job-preview"})
	@RequestMapping(value = "/api/flow/jobs/start-preview")
	@ResponseBody
	public Id simulate(HttpServletRequest req, @RequestParam(value="data") JobDef jd) throws Exception {
		// Variable lookup and partition expansion run before authentication; an unauthorized
		// caller is rejected only by the permission check further down.
		VariablesContext vc = variablesService.getForProject(jd.projectKey);
		jd.expandInPlaceOutputsTargetPartition(vc);

		String jobId;
		try (Transaction t = transactionService.beginRead()) {
			//No checkAgent... on preview
			licenseService.failIfLocked();

			AuthCtx u = authService.getMandatoryUser(req);

			// Both fields are overwritten on the server, so any values the client put into jd are
			// replaced by the real caller and the current time.
			jd.initiationTimestamp = System.currentTimeMillis();
			jd.initiator           = u.getIdentifier();

			projectsService.checkPerm(req, jd.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

			jobId = service.startJobPreview(jd, u);
		}

		return new Id(jobId);
	}

	/**
	 * Exempt from auditing. The READ_CONF check and the result lookup share one transaction.
	 */
	@RequestMapping(value = "/api/flow/jobs/get-preview-result")
	@ResponseBody
	@AuditNotNeeded
	public BuildService.PreviewResult getPreviewResult(
			HttpServletRequest req,
			@RequestParam String jobProjectKey,
			@RequestParam String jobId
			) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(jobProjectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");
		
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, jobProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			return service.getPreviewResult(jobProjectKey, jobId);
		}
	}

	/**
	 * skippedActivityIds is a JSON array string, such as ["a1","a2"], parsed into the list of
	 * activities to skip when the previewed job is validated to run fully.
	 */
	@AuditedCall({"msgType","job-start-after-preview","projectKey","${jobProjectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/validate-run-fully")
	public void runFully(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String jobProjectKey, @RequestParam String jobId, @RequestParam String skippedActivityIds
			) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(jobProjectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, jobProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			// The cast is unchecked: the parsed list's elements are not verified to be strings.
			@SuppressWarnings("unchecked")
			List<String> skipped = (List<String>) JSON.parse(skippedActivityIds, List.class);

			service.validateRunFully(jobProjectKey, jobId, skipped);
		}
	}

	/**
	 * Audited inline. Success emits job-start with the new job id; failure emits a failure event
	 * with the exception and project key, then rethrows.
	 */
	@AuditInline
	@RequestMapping(value = "/api/flow/jobs/start")
	@ResponseBody
	public Id start(HttpServletRequest req, @RequestParam(value="data") JobDef jd) throws Exception {
		VariablesContext vc = variablesService.getForProject(jd.projectKey);
		jd.expandInPlaceOutputsTargetPartition(vc);
		// The try begins after partition expansion, so only failures from the license check onward
		// produce a failure audit event.
		try {
			String jobId;
			try (Transaction t = transactionService.beginRead()) {
				licenseService.failIfLocked();

				AuthCtx u = authService.getMandatoryUser(req);
				// Checked right after the user is resolved and before the WRITE_CONF check;
				// preview skips this step.
				licenseEnforcementService.checkAgentManagementWriteProjectContentAllowed(u);

				jd.initiationTimestamp = System.currentTimeMillis();
				jd.initiator           = u.getIdentifier();

				projectsService.checkPerm(req, jd.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

				jobId = service.startJob(jd, u);
			}

			// Emitted after the transaction has closed and only once startJob has returned a job
			// id.
			auditTrailService.generic("job-start").with("projectKey", jd.projectKey).with("jobId", jobId).emit();
			return new Id(jobId);
		} catch (Exception e) {
			auditTrailService.failure("job-start", e).with("projectKey", jd.projectKey).emit();
			throw e;
		}
	}

	/**
	 * Requires WRITE_CONF. The user is captured inside the transaction, and the abort itself runs
	 * after the transaction closes.
	 */
	@AuditedCall({"msgType","job-abort","projectKey","${jobProjectKey}","jobId","${jobId}"})
	@RequestMapping(value = "/api/flow/jobs/abort")
	public void abort(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String jobProjectKey, @RequestParam String jobId) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(jobProjectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		AuthCtx u;
		try (Transaction t = transactionService.beginRead()) {
			projectsService.checkPerm(req, jobProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			u = authService.getMandatoryUser(req);
		}

		service.abort_NT(u, jobProjectKey, jobId);
	}

	/**
	 * Creates a new job from an existing one. The success event records both the initial and the
	 * new job id; the failure event has only the initial id, and the exception is rethrown
	 * unchanged.
	 */
	@AuditInline
	@RequestMapping(value = "/api/flow/jobs/retry")
	@ResponseBody
	public Id retry(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String jobProjectKey, @RequestParam String jobId) throws Exception {
		Preconditions.checkArgument(StringUtils.isNotBlank(jobProjectKey), "Missing jobProjectKey");
		Preconditions.checkArgument(StringUtils.isNotBlank(jobId), "Missing jobId");

		try {
			String newJobId;
			try (Transaction t = transactionService.beginRead()) {
				licenseService.failIfLocked();

				AuthCtx u = authService.getMandatoryUser(req);
				projectsService.checkPerm(req, jobProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
				newJobId = service.retry(jobProjectKey, jobId, u);
			}

			auditTrailService.generic("job-retry").with("projectKey", jobProjectKey).with("initialJobId", jobId).with("jobId", newJobId).emit();
			return new Id(newJobId);
		} catch (Exception e) {
			auditTrailService.failure("job-retry", e).with("projectKey", jobProjectKey).with("initialJobId", jobId).emit();

			throw e;
		}
	}

	/**
	 * Writes a 404 with a plain message and returns false when either id is blank, and callers
	 * return at once. The project key is checked first, so if both are blank the body says
	 * "Missing projectKey".
	 */
	private boolean checkProjectAndJobId(HttpServletResponse resp, String projectKey, String jobId) throws IOException {
		if (StringUtils.isBlank(projectKey)) {
			resp.setStatus(404);
			resp.getWriter().write("Missing projectKey");
			return false;
		}

		if (StringUtils.isBlank(jobId)) {
			resp.setStatus(404);
			resp.getWriter().write("Missing jobId");
			return false;
		}

		return true;
	}

	/**
	 * Writes 403 and the restriction message when access is denied; the boolean lets callers stop
	 * without throwing.
	 */
	private static boolean checkCanAccessLogs(AuthCtx authCtx, HttpServletResponse resp) throws IOException {
		if (!canAccessLogs(authCtx)) {
			resp.setStatus(403);
			resp.getWriter().write("Logs visibility is restricted. Contact your administrator if you need to access these logs");
			return false;
		}
		return true;
	}

	/**
	 * Logs are visible to everyone unless the global hide-logs setting is on, in which case only
	 * admins see them.
	 */
	private static boolean canAccessLogs(AuthCtx authCtx) {
		return !DKUApp.hideLogs() || authCtx.isAdmin();
	}

	/**
	 * Mutates the status in place, and a null status is a no-op. Hidden log tails are replaced
	 * only where present, so absent fields stay null; Kubernetes and YARN log lists become new
	 * empty lists.
	 */
	private static void redactLogsAndCallstacks(EnhancedSerializedJobStatus jobStatus, boolean hideErrorStacks, boolean hideLogs) {
		if (jobStatus == null)
			return;

		if (hideLogs) {
			if (jobStatus.logTail != null)
				jobStatus.logTail = SmartLogTail.restrictedLogTail();

			if (jobStatus.k8sLogs != null)
				jobStatus.k8sLogs = new ArrayList<>();
			if (jobStatus.yarnLogs != null)
				jobStatus.yarnLogs = new ArrayList<>();
		}
		// Every error slot the status carries is passed through the same redaction: the top-level
		// error, the unexpected failure, the checks failure and each activity's first failure.
		redact(jobStatus.error, hideErrorStacks, hideLogs);
		if (jobStatus.baseStatus != null) {
			redact(jobStatus.baseStatus.unexpectedFailure, hideErrorStacks, hideLogs);
			redact(jobStatus.baseStatus.checksFailure, hideErrorStacks, hideLogs);
			if (jobStatus.baseStatus.activities != null) {
				for (SerializedJobActivityStatus value : jobStatus.baseStatus.activities.values()) {
					redact(value.firstFailure, hideErrorStacks, hideLogs);
				}
			}
		}
	}

	/**
	 * A null error is ignored. Hiding stacks nulls the stack trace text and empties the list only
	 * if one exists; hiding logs replaces an existing log tail and always clears the debugging
	 * hint.
	 */
	private static void redact(SerializedError serializedError, boolean hideErrorStacks, boolean hideLogs) {
		if (serializedError != null) {
			if (hideErrorStacks) {
				serializedError.stackTraceStr = null;
				if (serializedError.stackTrace != null)
					serializedError.stackTrace = new ArrayList<>();
			}
			if (hideLogs) {
				if (serializedError.logTail != null)
					serializedError.logTail = SmartLogTail.restrictedLogTail();
				serializedError.debuggingHint = null;
			}
		}
	}

}
