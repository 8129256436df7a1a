/*
 * Receives HTTP callbacks from job-running processes about job and activity progress, and passes
 * them on to the build, metrics, jobs-database and audit services. Every endpoint first checks for
 * a ticket, then parses its JSON request parameters into job and activity objects. When an
 * activity finishes, the handler sets thread-local scenario and job context. It records each built
 * target as a report item in the jobs database and removes it from the never-built cache, then
 * clears that context before notifying the build and metrics services. Check runs are summarized
 * into ActivityChecksResults and returned as JSON, and the permit endpoints let a running job ask
 * for, wait on and release build permits.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.JobRunner;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.AbstractValuedCheck;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class JobsIntercomController extends DIPInternalControllerBase {


	@Autowired
	private TicketAuthService authService;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private BuildService buildService;
	
	@Autowired
	private MetricsLaunchService metricsLaunchService;
	
	@Autowired
	private ScenarioRunContext scenarioRunContext;
	
	@Autowired
	private ReadWriteJobsInternalDB jobsDatabaseService;

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/activity-started")
	public void activityStarted(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobDef,
			@RequestParam(required=true) String activity) throws Exception {
		// The ticket check runs before any parsing, so a request without a ticket fails before its
		// parameters are read.
		authService.failIfNoTicket(req);
		JobDef jd =  (JobDef) JSON.parse(jobDef, JobDef.class);
		SerializedJobActivityStatus sja = (SerializedJobActivityStatus) JSON.parse(activity, SerializedJobActivityStatus.class);
		try (Transaction t = transactionService.beginRead()) {
			// Only the metrics notification runs inside the read transaction; the build service is
			// told after the transaction has closed.
			metricsLaunchService.onActivityStarted(jd.projectKey, jd.id, sja);
		} 
		buildService.onActivityStarted(jd, sja);
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/activity-done")
	public void activityDone(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobDef,
			@RequestParam(required=true) String activity,
			@RequestParam(required=true) String scenarioCtx) throws Exception {
		// The try-with-resources keeps the ticket usage open for the whole request, because its
		// auth context is needed at the end to start metrics actions.
		try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
			JobDef jd = (JobDef) JSON.parse(jobDef, JobDef.class);
			SerializedJobActivityStatus sja = (SerializedJobActivityStatus) JSON.parse(activity, SerializedJobActivityStatus.class);
			JobRunner.ActivityDoneContext adsc = (JobRunner.ActivityDoneContext) JSON.parse(scenarioCtx, JobRunner.ActivityDoneContext.class);
			
			// The scenario run and step are placed in scenarioRunContext so that
			// registerTargetsBuiltInJobsDB can attach them to each flow object event it registers.
			scenarioRunContext.setScenarioRun(adsc.scenarioRun);
			scenarioRunContext.setStepRun(adsc.stepRun);
			
			// Both register methods below read the current JobContext, which supplies the project
			// key for resolving target ids and the context object passed to the jobs database.
			JobContext.setJob(adsc.jobProjectKey, adsc.jobId, null);
			try {
				JobContext.getCurrentJobContext().activity = sja.activityId;
				registerTargetsBuiltInJobsDB(sja);
				registerTargetsBuiltInNeverBuiltCache(sja);
			} finally {
				JobContext.resetJob();
				scenarioRunContext.clearScenarioRun();
				scenarioRunContext.clearStepRun();
			}

			buildService.onActivityDone(jd, sja);
			Callable<String> startMetricsActions;
			try (Transaction t = transactionService.beginRead()) {
				// The callable is obtained inside the read transaction, but it is only called on
				// the next line, after the transaction has closed.
				startMetricsActions = metricsLaunchService.onActivityDone(tu.getAuthCtx(), jd.projectKey, jd.id, sja);
			}
			startMetricsActions.call();
		}
	}

	/**
	 * Only activities in the DONE state clear their targets from the never-built cache; failed or
	 * aborted activities leave it unchanged. Each target id is resolved against the job's project
	 * key, and the cache entry is keyed by the resolved project, the taggable type and the id.
	 */
	private void registerTargetsBuiltInNeverBuiltCache(SerializedJobActivityStatus jas) {
		JobContext jobContext = JobContext.getCurrentJobContext();
		String jobProjectKey = (jobContext == null) ? null : jobContext.projectKey;
		if (jas.state == ActivityState.DONE) {
			for (SerializedJobActivityStatus.SerializedTargetDS target : jas.targets) {
				AnyLoc resolved = AnyLoc.resolveSmart(jobProjectKey, target.id).resolved();
				ITaggingService.TaggableType type = target.type.toTaggableType();
				TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(resolved.getProjectKey(), type, resolved.getId());
				neverBuiltComputablesCacheService.remove(ref);
			}
		}
	}

	/**
	 * Maps the activity state to one outcome shared by all its targets: DONE with 0 warnings gives
	 * SUCCESS, DONE with 3 warnings gives WARNING, FAILED and ABORTED map directly, and any other
	 * state leaves the outcome null.
	 */
	private void registerTargetsBuiltInJobsDB(SerializedJobActivityStatus serializedJobActivityStatus) {
		ReportItem.Outcome outcome = null;
		int warningsCount = serializedJobActivityStatus.getWarningsTotalCount();
		if(serializedJobActivityStatus.state == ActivityState.DONE
				&& warningsCount == 0) {
			outcome = ReportItem.Outcome.SUCCESS;
		} else if(serializedJobActivityStatus.state == ActivityState.DONE
				&& warningsCount > 0) {
			outcome = ReportItem.Outcome.WARNING;
		} else if(serializedJobActivityStatus.state == ActivityState.FAILED) {
			outcome = ReportItem.Outcome.FAILED;
		} else if(serializedJobActivityStatus.state == ActivityState.ABORTED) {
			outcome = ReportItem.Outcome.ABORTED;
		}
		JobContext jobContext = JobContext.getCurrentJobContext();
		// When no job context is set, the project key is null and is passed to resolveSmart as it
		// stands.
		String jobProjectKey = (jobContext == null) ? null : jobContext.projectKey;
		for (SerializedJobActivityStatus.SerializedTargetDS target : serializedJobActivityStatus.targets) {
			AnyLoc loc = AnyLoc.resolveSmart(jobProjectKey, target.id);
			ReportItem reportItem = null;
			// Each case builds a typed ReportTargetItem. Partitioned kinds carry
			// target.partition.id, while retrievable knowledge and streaming endpoints are keyed
			// by project and id only.
			switch (target.type) {
				case DATASET:
					ReportTargetItem datasetItem = new ReportTargetItem.DatasetPartitionItem(loc.getProjectKey(), loc.getId(), target.partition.id);
					reportItem = new ReportItem.BuiltDataset(datasetItem);
					// manage data quality rules failure in individual dataset report
					if (serializedJobActivityStatus.firstFailure != null && JobsIntercomController.CheckFailedException.class.getName().equals(serializedJobActivityStatus.firstFailure.errorType)) {
						((ReportItem.BuiltDataset) reportItem).dataQualityRulesComputationFailed = true;
					}
					break;
				case MANAGED_FOLDER:
					ReportTargetItem folderItem = new ReportTargetItem.ManagedFolderPartitionItem(loc.getProjectKey(), loc.getId(), target.partition.id);
					reportItem = new ReportItem.BuiltManagedFolder(folderItem);
					break;
				case MODEL_EVALUATION_STORE:
					ReportTargetItem evaluationStoreItem = new ReportTargetItem.ModelEvaluationStorePartitionItem(loc.getProjectKey(), loc.getId(), target.partition.id);
					ReportItem.BuiltEvaluationStore bes = new ReportItem.BuiltEvaluationStore(evaluationStoreItem);
					// The evaluation id from the target is copied onto the built evaluation store
					// report.
					bes.evaluationId = target.evaluationId;
					reportItem = bes;
					break;
				case RETRIEVABLE_KNOWLEDGE:
					ReportTargetItem rkItem = new ReportTargetItem.RetrievableKnowledgeItem(loc.getProjectKey(), loc.getId());
					ReportItem.BuiltRetrievableKnowledge brk = new ReportItem.BuiltRetrievableKnowledge(rkItem);
					reportItem = brk;
					break;
				case SAVED_MODEL:
					ReportTargetItem modelItem = new ReportTargetItem.SavedModelPartitionItem(loc.getProjectKey(), loc.getId(), target.partition.id);
					ReportItem.BuiltSavedModel bsm = new ReportItem.BuiltSavedModel(modelItem);
					// The saved model report records which model version the activity produced.
					bsm.versionId = target.modelVersionId;
					reportItem = bsm;
					break;
				case STREAMING_ENDPOINT:
					ReportTargetItem streamingEndpointItem = new ReportTargetItem.StreamingEndpointItem(loc.getProjectKey(), loc.getId());
					ReportItem.BuiltStreamingEndpoint bse = new ReportItem.BuiltStreamingEndpoint(streamingEndpointItem);
					reportItem = bse;
					break;
			}

			assert(reportItem != null);
			// Start time, end time, warnings and outcome come from the activity, so every target
			// of one activity gets the same values.
			reportItem.withStart(serializedJobActivityStatus.startTime)
					.withEnd(serializedJobActivityStatus.endTime)
					.withWarnings(serializedJobActivityStatus.warnings)
					.withOutcome(outcome);

			// The event is keyed by the target location and partition id, and it carries the job
			// context and the scenario run and step set by activityDone.
			jobsDatabaseService.tryRegisterFlowObjectEvent(loc, target.partition.id, jobContext, scenarioRunContext.getScenarioRun(), scenarioRunContext.getStepRun(), reportItem);
		}
	}

	/**
	 * registerTargetsBuiltInJobsDB matches this class's fully qualified name against
	 * firstFailure.errorType, so renaming or moving this class changes which failures flag a
	 * dataset's data quality rules as failed.
	 */
	public static class CheckFailedException extends Exception {
		private static final long serialVersionUID = 1L;

		public CheckFailedException(String message) {
			super(message);
		}
	}

	/**
	 * Aggregates check and data quality rule reports into counts, message lists and per-partition
	 * computation failure details, and is returned as JSON by runChecksForActivity.
	 */
	public static class ActivityChecksResults {

		/**
		 * True only when errorCount is zero; warnings and ignored errors do not affect it.
		 */
		public boolean success;

		/**
		 * Counts every result, including results whose outcome matches none of the four tallied
		 * outcomes.
		 */
		public int count;

		public int warningCount;
		public int errorCount;
		public int ignoredErrorCount;
		public int okCount;
		public int noValueCount;

		/**
		 * Holds messages for ignored errors too, so its size can exceed errorCount.
		 */
		public List<String> errors = new LinkedList<String>();
		public List<String> warnings = new LinkedList<String>();

		public static class ErrorDetails {
			public boolean isAboutDataQualityRules = false;
			public @Nullable String ruleName;
			public String clazz;
			public String message;
			public String stacktrace;
			public List<String> logs;

			public ErrorDetails(@Nullable String ruleName, String clazz, String message, String stacktrace, List<String> logs, boolean isAboutDataQualityRule) {
				this.ruleName = ruleName;
				this.clazz = clazz;
				this.message = message;
				this.stacktrace = stacktrace;
				this.logs = logs;
				this.isAboutDataQualityRules = isAboutDataQualityRule;
			}
		}
		/**
		 * Keyed by partition. Engine-run failures use the report's partition, and check-run
		 * failures use the partition of each run.
		 */
		public Map<String, List<ErrorDetails>> computationFailuresDetails = new HashMap<String, List<ErrorDetails>>();
		
		public ActivityChecksResults(List<? extends AbstractCheckReport> reports) {
			for (AbstractCheckReport report : reports) {
				// Only data quality rule reports can mark their errors as ignored or contribute
				// metrics-engine run failures.
				boolean isAboutDataQualityRules = report instanceof AbstractCheckReport.DataQualityRulesComputationReport;
				boolean ignoreError = false;
				if (isAboutDataQualityRules) {
					AbstractCheckReport.DataQualityRulesComputationReport castedReport = (AbstractCheckReport.DataQualityRulesComputationReport) report;
					ignoreError = castedReport.ignoreError;
					for (MetricsComputationService.MetricsEngineRunReport mReport : castedReport.metricsRuns) {
						if (mReport.error != null) {
							// Engine-run failures are recorded with no rule name and with
							// isAboutDataQualityRules set to false, even though they come from a
							// data quality rules report. A missing log tail becomes an empty list.
							ErrorDetails details = new ErrorDetails(null, mReport.error.clazz, mReport.error.message, mReport.error.stack, mReport.logTail != null ? mReport.logTail.lines : new ArrayList<>(), false);
							computationFailuresDetails.computeIfAbsent(castedReport.partition, k -> new ArrayList<>()).add(details);
						}
					}
				}
				for (MetricsComputationService.MetricsCheckRunReport mcReport : report.runs) {
					if (mcReport.error != null) {
						// Check-run failures keep the check name as ruleName and inherit the
						// report's data quality flag.
						ErrorDetails details = new ErrorDetails(mcReport.name, mcReport.error.clazz, mcReport.error.message, mcReport.error.stack, mcReport.logTail != null ? mcReport.logTail.lines : new ArrayList<>(), isAboutDataQualityRules);
						computationFailuresDetails.computeIfAbsent(mcReport.partition, k -> new ArrayList<>()).add(details);
					}
				}
				// Example: ERROR with ignoreError set, WARNING and OK results give count 3,
				// ignoredErrorCount 1, errorCount 0, warningCount 1, okCount 1, one error message,
				// and success true.
				for (AbstractValuedCheck result : report.getResults()) {
					count++;
					if(result.value.outcome == AbstractCheckContext.CheckOutcome.ERROR) {
						if (ignoreError) {
							ignoredErrorCount ++;
						} else {
							errorCount++;
						}
						// Messages use the word "rule" for data quality rule reports and "check"
						// for the others.
						errors.add(String.format("Error for %s %s : %s", isAboutDataQualityRules ? "rule" : "check" , result.getCheck().getId(), result.value.message));
					} else if(result.value.outcome == AbstractCheckContext.CheckOutcome.WARNING) {
						warningCount++;
						warnings.add(String.format("Warning for %s %s : %s", isAboutDataQualityRules ? "rule" : "check" , result.getCheck().getId(), result.value.message));
					} else if(result.value.outcome == AbstractCheckContext.CheckOutcome.OK) {
						okCount++;
					} else if(result.value.outcome == AbstractCheckContext.CheckOutcome.EMPTY) {
						noValueCount++;
					}
				}
			}
			this.success = this.errorCount == 0;
		}
	}
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/run-checks-for-activity")
	public void runChecksForActivity(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobDef,
			@RequestParam(required=true) String activity) throws Exception {
		// The ticket usage stays open until the JSON result is written, because its auth context
		// starts the checks.
		try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
			JobDef jd =  (JobDef) JSON.parse(jobDef, JobDef.class);
			SerializedJobActivityStatus sja = (SerializedJobActivityStatus) JSON.parse(activity, SerializedJobActivityStatus.class);

			// Sets a METRICS-topic logging context for this job and activity; the finally block
			// below always resets it.
			JobBackendLoggingContext.setJobContext(JobBackendLoggingContext.Topic.METRICS, jd.id, jd.projectKey, sja.activityId);
			try {
				Callable<List<AbstractCheckReport>> startMetricsActions;
				try (Transaction t = transactionService.beginRead()) {
					// The checks are prepared inside a read transaction, but the callable that
					// runs them and returns the reports is called only after that transaction has
					// closed.
					startMetricsActions = metricsLaunchService.startRunChecksForActivitySynchronously(tu.getAuthCtx(), jd.projectKey, jd.id, sja);
				} 
				List<AbstractCheckReport> reports = startMetricsActions.call();
				ActivityChecksResults ret = new ActivityChecksResults(reports);
				writeJSON(resp, ret);
			} finally {
				JobBackendLoggingContext.resetJobContext();
			}
		}
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/status-update")
	public void statusUpdate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobProjectKey,
			@RequestParam(required=true) String jobId,
			@RequestParam(required=true) String status) throws Exception {
		authService.failIfNoTicket(req);
		// The status is parsed from JSON and forwarded with the job's project key and id.
		buildService.onStatusUpdate(jobProjectKey, jobId, (CoreJobStatus) JSON.parse(status, CoreJobStatus.class));
	}

	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/ask-build-permit")
	public void askBuildPermit(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobProjectKey,
			@RequestParam(required=true) String jobId,
			@RequestParam(required=true) String activity) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			// Here the ticket check runs inside the read transaction, which is already open when
			// the check happens.
			authService.failIfNoTicket(req);
			// The activity is parsed as SerializedJobActivity, not as the status type the other
			// endpoints use, and the build service's answer is written back as JSON.
			writeJSON(resp, buildService.onAskBuildPermit(jobProjectKey, jobId, (SerializedJobActivity) JSON.parse(activity, SerializedJobActivity.class)));
		} 
	}
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/wait-build-permit")
	public void waitBuildPermit(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobProjectKey,
			@RequestParam(required=true) String jobId,
			@RequestParam(required=true) String permitIdentifier,
			@RequestParam(required=true) int timeoutMs) throws Exception {
		authService.failIfNoTicket(req);
		// The timeout in milliseconds and the permit identifier are passed straight to the build
		// service, and its result is returned as JSON.
		writeJSON(resp, buildService.onWaitBuildPermit(jobProjectKey, jobId, permitIdentifier, timeoutMs));
	}
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/release-build-permit")
	public void releaseBuildPermit(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobProjectKey,
			@RequestParam(required=true) String jobId,
			@RequestParam(required=true) String permitIdentifier) throws Exception {
		authService.failIfNoTicket(req);
		// The build service releases the permit named by the identifier for this job.
		buildService.onReleaseBuildPermit(jobProjectKey, jobId, permitIdentifier);
	}
	@AuditNotNeeded
	@RequestMapping("/api/tintercom/jobs/emit-audit")
	public void getJobStatusIntercom(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required=true) String jobProjectKey,
			@RequestParam(required=true) String jobId,
			@RequestParam(required=true) String obj) throws Exception {
		authService.failIfNoTicket(req);
		JsonObject jobj = (JsonObject) JSON.parse(obj, JsonObject.class);
		// Adds the job project key and id to the caller's object, replacing any members already
		// present under those names.
		jobj.addProperty("jobProjectKey", jobProjectKey);
		jobj.addProperty("jobId", jobId);
		// The combined object is emitted as a generic audit entry.
		auditTrailService.emit(new AuditObj("generic").withAll(jobj));
	}
}
