/*
 * Acts as the service layer for flow jobs, passing start, preview, validation and abort calls to
 * BuildService and reading job summaries from the jobs database. Status is taken from BuildService
 * while it still tracks the job, and otherwise rebuilt from the database summary and the files in
 * the job folder. waitUntilFinished_NT polls the same sources with a backoff until the job reaches
 * a finished state. Other methods delete job folders, clear dataset timestamps in the flow state
 * database, and fetch Yarn logs as a background future by scanning finished activity logs for
 * application ids.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.JobRuntimeSummary;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus.StepJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus.YarnLog;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.yarn.YarnUtils;
import com.google.api.client.util.BackOff;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowExecutionService2 {

    @Autowired
    private BuildService buildService;

    @Autowired
    private ReadWriteJobsInternalDB dbService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private FlowStateInternalDB flowStateInternalDB;

    @Autowired
    private FutureService futureService;

    /**
     * Optional bean: when it is absent, enrichLocalProcessUsage returns early and the local CPU
     * and memory fields of a status stay unset.
     */
    @Autowired(required = false)
    private @Nullable LocalProcessResourceUsageService localProcessResourceUsageService;

    /**
     * Stacks are dumped before the abort, while BuildService still reports the process ids. Its IO
     * and security failures are only logged, so they don't prevent the abort.
     */
    public void abort_NT(AuthCtx u, String projectKey, String jobId) {
        dumpStacksIfStillRunning_NT(projectKey, jobId);
        buildService.abort_NT(u, projectKey, jobId);
    }

    public String startJobPreview(JobDef jd, AuthCtx user) throws Exception {
        // The cast means callers must pass a DSSAuthCtx; any other AuthCtx implementation fails
        // with a ClassCastException.
        return buildService.startJobPreview(jd, (DSSAuthCtx)user);
    }

    public BuildService.PreviewResult getPreviewResult(String projectKey, String jobId) throws IOException {
        return buildService.getPreviewResult(projectKey, jobId);
    }

    public void validateRunFully(String projectKey, String jobId, List<String> skippedActivityIds) {
        buildService.validateRunFully(projectKey, jobId, skippedActivityIds);
    }

    public String startJob(JobDef jd, AuthCtx user) throws Exception {
        return buildService.startJob(jd, (DSSAuthCtx)user);
    }

    /**
     * Reruns a job by starting its stored definition as a new job, with the current time and the
     * retrying user as initiator. The id returned is that of the new job.
     */
    public String retry(String projectKey, String oldJobId, AuthCtx u) throws Exception {
        JobSummary summary = dbService.getJobSummary(projectKey, oldJobId);
        if (summary == null) {
            throw new IllegalArgumentException("Unknown job " + projectKey + " / " + oldJobId);
        }
        // The summary's JobDef object itself is updated before it is handed to startJob.
        JobDef jobDef = summary.def;
        jobDef.initiationTimestamp = System.currentTimeMillis();
        jobDef.initiator = u.getIdentifier();
        return startJob(jobDef, u);
    }

    /**
     * One job row from the jobs database. stableState false means the database still sees the job
     * as in progress, so its live state must come from BuildService.
     */
    public static class JobSummary {
        public boolean stableState;
        public JobDef def;
        public JobState state;
        public long warningsCount;
        public long startTime;
        public long endTime;
        public String scenarioProjectKey;
        public String scenarioId;
        public String stepId;
        public String scenarioRunId;
        public String stepRunId;
        public int kernelPid;
    }

    public List<JobSummary> listLastJobs_NT(String projectKey, int nb) throws Exception {
        List<JobSummary> list = dbService.getLastJobs_NT(projectKey, nb);
        for (JobSummary js : list) {
            // Only unstable rows are refreshed from BuildService. Stable rows keep the state
            // stored in the database.
            if (!js.stableState && js.def != null) {
                try {
                    SerializedJobStatus sjs = buildService.getStatus(projectKey, js.def.id);
                    js.state = sjs.state;
                } catch (Exception e) {
                    // The changed state exists only in the returned objects; nothing is written
                    // back to the database here.
                    js.state = JobState.ABORTED; // if job was running but cannot get status, the job was aborted
                }
            }
        }
        return list;
    }

    public List<JobSummary> listAllRunningJobs() throws Exception {
        // Passes null as the project key; listRunningJobs passes a real key, and this method uses
        // null for all projects.
        return dbService.getRunningJobs(null);
    }

    public List<JobSummary> listRunningJobs(String projectKey) throws Exception {
        return dbService.getRunningJobs(projectKey);
    }

    /**
     * Shared static strategy; a fresh BackOff is built from it for each wait.
     */
    private static BackOffStrategy BACKOFF_STRATEGY = BackOffStrategy.expBackOff(1000, 15000, 1.015);
    public EnhancedSerializedJobStatus waitUntilFinished_NT(String projectKey, String jobId) throws SQLException, IOException, InterruptedException {
        // The loop can sleep for as long as the job runs, so no transaction may be attached to the
        // calling thread.
        TransactionContext.assertNoAttachedTransaction();
        BackOff backOff = BACKOFF_STRATEGY.build();
        while (true) {
            // A null live status means BuildService no longer tracks the job. The database summary
            // must then exist and be stable, or the call fails.
            SerializedJobStatus status = buildService.getStatusOrNull(projectKey, jobId);
            JobState state;
            if (status == null) {
                JobSummary summary = dbService.getJobSummary(projectKey, jobId);
                if (summary == null) {
                    throw new IllegalArgumentException("Unknown job " + projectKey + " / " + jobId);
                }
                if (!summary.stableState) {
                    throw new IllegalArgumentException("Job state incoherent " + projectKey + " / " + jobId + " is not stable and not running");
                }
                state = summary.state;
            } else {
                state = status.state;
            }
            // A null state is treated as not finished, so polling continues.
            if (state != null && state.isFinished()) {
                break;
            }
            long waitMillis = backOff.nextBackOffMillis();
            // Google's BackOff returns a negative value (STOP) once it gives up. A new BackOff is
            // built instead, so the loop has no overall timeout and ends only when the state is
            // finished.
            if (waitMillis < 0) {
                backOff = BACKOFF_STRATEGY.build();
                waitMillis = backOff.nextBackOffMillis();
            }
            Thread.sleep(waitMillis);
        }
        // The job is re-read through getStatus_NT so the caller gets the enriched status of the
        // finished job.
        return getStatus_NT(projectKey, jobId);
    }

    /**
     * Uses the live status when BuildService has one. Otherwise it uses the job folder's
     * status.json, or a placeholder status when that file is gone, and in both cases takes the
     * state from the database.
     */
    public EnhancedSerializedJobStatus getStatus_NT(String projectKey, String jobId) throws IOException, SQLException {
        SerializedJobStatus sjs = buildService.getStatusOrNull(projectKey, jobId);
        if (sjs == null) {
            JobSummary summary = dbService.getJobSummary(projectKey, jobId);
            if (summary == null) {
                throw new IllegalArgumentException("Unknown job " + projectKey + " / " + jobId);
            }
            if (!summary.stableState) {
                throw new IllegalArgumentException("Job state incoherent " + projectKey + " / " + jobId + " is not stable and not running");
            }
            File jobFolder = FlowJobUtils.jobFolder(false, projectKey, jobId);
            File statusFile = new File(jobFolder, "status.json");
            boolean removed = false;
            // clearLogs_NT and clearLogsWithFilter_NT delete the whole job folder, which removes
            // status.json. The job is then rebuilt from the summary alone and flagged removed.
            if (statusFile.exists()) {
                sjs = JSON.parseFile(statusFile, SerializedJobStatus.class);
            } else {
                SerializedJobStatus fakeSJS = new SerializedJobStatus();
                fakeSJS.def = summary.def;
                fakeSJS.jobStartTime = summary.startTime;
                fakeSJS.jobEndTime = summary.endTime;
                sjs = fakeSJS;
                removed = true;
            }
            // The database state replaces whatever state status.json held.
            sjs.state = summary.state;
            EnhancedSerializedJobStatus esjs = new EnhancedSerializedJobStatus(sjs);
            enrichLocalProcessUsage(esjs);
            esjs.removed = removed;
            // stepRun and runtimeSummary are filled only on this fallback path; live statuses
            // never carry them.
            esjs.stepRun = StepJobStatus.create(summary);
            File runtimeFile = new File(jobFolder, "run-summary.json");
            // run-summary.json is optional; without it runtimeSummary stays unset.
            if (runtimeFile.isFile()) {
                esjs.runtimeSummary = JSON.parseFile(runtimeFile, JobRuntimeSummary.class);
            }
            return esjs;
        } else {
            // Live path: the job is still tracked, so it is never marked removed.
            EnhancedSerializedJobStatus esjs = new EnhancedSerializedJobStatus(sjs);
            enrichLocalProcessUsage(esjs);
            esjs.removed = false;
            return esjs;
        }

    }

    /**
     * Copies CPU and memory readings for the job's kernelPid into the status. It leaves them
     * untouched when the service is absent, the status is missing, or no snapshot exists for that
     * pid.
     */
    private void enrichLocalProcessUsage(EnhancedSerializedJobStatus esjs) {
        if (localProcessResourceUsageService == null
            || esjs == null
            || esjs.baseStatus == null) {

            return;
        }

        localProcessResourceUsageService.getSnapshotForPid(esjs.baseStatus.kernelPid).ifPresent(snapshot -> {
            esjs.localCPU = snapshot.cpu();
            esjs.localMemoryRSSMB = snapshot.memoryRSSMB();
        });
    }

    public void addInitiator(EnhancedSerializedJobStatus esjs) throws IOException {
        // Resolves the initiator identifier stored in the job definition to the public user
        // record.
        esjs.initiator = usersService.getPublicUser(esjs.baseStatus.def.initiator);
    }

    /**
     * Asks listLastJobs_NT for up to 100000000 jobs, so unstable rows have their states refreshed
     * before the filter runs.
     */
    public void clearLogsWithFilter_NT(String projectKey, String filter) throws Exception {
        for (JobSummary summary : listLastJobs_NT(projectKey, 100000000)) {
            // Rows that are not stable are skipped even if their refreshed state is finished. Only
            // jobs the database considers settled are deleted.
            if (!summary.stableState) continue;
            if (summary.state == JobState.RUNNING) continue;
            try {
                boolean keep = true;
                // "finished" deletes DONE, ABORTED and FAILED jobs, while "failed" deletes only
                // ABORTED and FAILED ones. Any other name raises an exception that the catch below
                // logs for each job.
                switch(filter) {
                case "finished":
                    if (summary.state == JobState.DONE || summary.state == JobState.ABORTED || summary.state == JobState.FAILED) {
                        keep = false;
                    }
                    break;
                case "failed" :
                    if (summary.state == JobState.ABORTED || summary.state == JobState.FAILED) {
                        keep = false;
                    }
                    break;
                default:
                    throw new RuntimeException("Filter " + filter + " doesn't exist");
                }
                if (!keep) {
                    DKUFileUtils.deleteDirectory(FlowJobUtils.jobFolder(false, projectKey, summary.def.id));
                }
            } catch (Exception e) {
                // A failure on one job is logged and the loop moves on to the next job.
                logger.error("Failed to delete job folder", e);
            }
        }
    }

    /**
     * Deletes one job's folder, including status.json, so later getStatus_NT calls return the
     * placeholder status flagged removed.
     */
    public void clearLogs_NT(String projectKey, String jobId) throws IOException, SQLException {
        JobSummary summary = dbService.getJobSummary(projectKey, jobId);
        if (summary == null) {
            throw new IllegalArgumentException("Unknown job " + projectKey + " / " + jobId);
        }
        if (!summary.stableState) {
            throw new IllegalArgumentException("Cannot clear logs for a running job");
        }
        DKUFileUtils.deleteDirectory(FlowJobUtils.jobFolder(false, projectKey, jobId));
    }

    public void clearTimestampsForDataset(DatasetLoc loc) throws IOException, SQLException {
        // The try-with-resources block closes the connection even when the clear fails.
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            flowStateInternalDB.clearForDataset(conn, loc.getFullName());
        }

    }

    public void clearTimestampsForDatasetPartitions(DatasetLoc loc, List<String> partitionIds) throws IOException, SQLException {
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            // Clears only the listed partitions of the dataset, unlike clearTimestampsForDataset,
            // which clears the whole dataset.
            flowStateInternalDB.clearForDatasetPartitions(conn, loc.getFullName(), partitionIds);
        }
    }

    /**
     * The scan runs as a future through FutureService, and the caller receives the future's
     * response wrapper.
     */
    public FutureResponse<List<YarnLog>> fetchYarnLogs(AuthCtx authCtx, String projectKey, String jobId) throws Exception {
        FetchYarnLogsThread ft = new FetchYarnLogsThread(authCtx, projectKey, jobId);
        return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<List<YarnLog>>>(){});
    }

    /**
     * Background task that collects Yarn application logs for finished activities. Logs already on
     * disk are reused, and the others are fetched into the job folder.
     */
    private class FetchYarnLogsThread extends SimpleFutureThread<List<YarnLog>> {

        private String projectKey;
        private String jobId;
        private FuturePayload futurePayload;

        public FetchYarnLogsThread(AuthCtx owner, String projectKey, String jobId) {
            super(owner);
            this.projectKey = projectKey;
            this.jobId = jobId;
            this.futurePayload = FuturePayload.newSimple("fetch_yarn", "Fetch yarn logs in job " + jobId);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        protected List<YarnLog> compute() throws Exception {
            List<YarnLog> yarnLogs = Lists.newArrayList();

            File jobFolder = FlowJobUtils.jobFolder(false, projectKey, jobId);

            // Same fallback as getStatus_NT, except that a missing status.json gives no
            // placeholder; the task simply returns an empty list.
            SerializedJobStatus sjs = buildService.getStatusOrNull(projectKey, jobId);
            if (sjs == null) {
                JobSummary summary = dbService.getJobSummary(projectKey, jobId);
                if (summary == null) {
                    throw new IllegalArgumentException("Unknown job " + projectKey + " / " + jobId);
                }
                if (!summary.stableState) {
                    throw new IllegalArgumentException("Job state incoherent " + projectKey + " / " + jobId + " is not stable and not running");
                }
                File statusFile = new File(jobFolder, "status.json");
                if (statusFile.exists()) {
                    sjs = JSON.parseFile(statusFile, SerializedJobStatus.class);
                }
            }
            if (sjs == null) {
                // Status file of the job is gone, nothing to scan
                return yarnLogs;
            }

            List<String> activityIds = Lists.newArrayList();
            for (Entry<String, SerializedJobActivityStatus> activity: sjs.activities.entrySet()) {
                // Only finished activities are scanned, since a running activity's log may still
                // be growing.
                if (activity.getValue().state.isFinished()) {
                    activityIds.add(activity.getKey());
                }
            }
            logger.info("Found " + activityIds.size() + " activities to scan for Yarn applicationIds");

            // Hadoop settings are chosen per project for the user who owns the future.
            HadoopSettings hadoopSettings = new ClusterSelector().selectForProject(owner, projectKey).getHadoopSettings();
            YarnUtils yarnUtils = new YarnUtils(hadoopSettings);

            for (String activityId: activityIds) {
                File activityLogFile = new File(jobFolder, activityId + ".log");

                if (activityLogFile.exists()) {
                    try {
                        Set<String> yarnAppIds = scanYarnApplicationId(activityLogFile);
                        logger.info("Found " + yarnAppIds.size() + " Yarn apps for " + activityId + " : " + Joiner.on(", ").join(yarnAppIds));

                        for (String yarnAppId: yarnAppIds) {
                            // Each fetched log is cached as "<activityId>.<appId>.log". It is
                            // fetched only when missing, and listed only if it exists after the
                            // fetch attempt.
                            File yarnLogFile = new File(jobFolder, activityId + "." + yarnAppId +  ".log");
                            if (!yarnLogFile.exists()) {
                                yarnUtils.tryFetchYarnLog(yarnAppId, yarnLogFile);
                            }
                            if (yarnLogFile.exists()) {
                                yarnLogs.add(new YarnLog(activityId, yarnAppId));
                            }
                        }
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.warn("Failed to scan " + activityLogFile.getAbsolutePath() + " for Yarn application ids", e);
                    }
                }
            }

            return yarnLogs;
        }

        private Set<String> scanYarnApplicationId(File activityLogFile) throws IOException {
            // A set, so an application id repeated on many log lines is fetched once.
            Set<String> appIds = Sets.newHashSet();

            // Matches "application_" followed by 13 digits, an underscore and at least 4 digits.
            // For "Submitted application_1234567890123_0042 to RM" the group is
            // "application_1234567890123_0042". Because the leading .* is greedy, only the last id
            // on a line is captured.
            Pattern appIdPattern = Pattern.compile("^.*(application_[0-9]{13}_[0-9]{4,}).*$");

            logger.info("Scan file " + activityLogFile.getAbsolutePath());
            try (BufferedReader reader = new BufferedReader(new FileReader(activityLogFile));) {
                String line = reader.readLine();
                while (line != null) {
                    Matcher matcher = appIdPattern.matcher(line);
                    if (matcher.matches()) {
                        appIds.add(matcher.group(1));
                    }
                    line = reader.readLine();
                }
            }

            return appIds;
        }

    }

    /**
     * Does nothing when BuildService no longer tracks the job. Stacks are written into the job
     * folder.
     */
    public void dumpStacksIfStillRunning_NT(String projectKey, String jobId) {
        try {
            SerializedJobStatus sjs = buildService.getStatusOrNull(projectKey, jobId);
            if (sjs == null) {
                return;
            }
            // The JVM pid is preferred when set. For example, jvmPid 0 and kernelPid 4321 dumps
            // pid 4321, while both at 0 or below dumps nothing.
            int killPid = sjs.jvmPid > 0 ? sjs.jvmPid : sjs.kernelPid;
            if (killPid > 0) {
                logger.info("Getting stacks of PID " + killPid +
                        " (kernelPid=" + sjs.kernelPid + " jvmPid=" + sjs.jvmPid + ")");
                DKUtils.dumpJvmStacks(killPid, LogsService.getJobFolder(projectKey, jobId));
            }
        } catch (IOException | DKUSecurityException e) {
            logger.warn("Unable to dump stacks of job " + projectKey + " / " + jobId, e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.execution");

}
