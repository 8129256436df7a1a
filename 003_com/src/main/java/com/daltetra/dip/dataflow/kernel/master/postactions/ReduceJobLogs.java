/*
 * Post-job action that shrinks a finished job's logs. With the project flag on, it reads four
 * settings and then visits each activity in the job status. For each one it gzips the activity log
 * and the activity's LLM backend log when they exceed their thresholds. It then deletes job.log
 * and applies the same check to the job-level output.log and LLM log. A failure on one activity is
 * logged and the loop moves on, but errors on the job-level files propagate out of run.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This worker fixes too large job logs:
 * - job.log is removed
 * - activity.log, output.log and the LLM logs are gzipped when larger than a threshold
 */
public class ReduceJobLogs extends PostJobAction {

    /**
     * Used to list the job's activities, so it must be injected before run.
     */
    @Autowired
    private FlowExecutionService2 flowExecutionService;

    public ReduceJobLogs(String projectKey, String jobId) {
        super(projectKey, jobId);
    }

    @Override
    public void run() throws Exception {

        logger.debug("Executing post-action " + getClass().getSimpleName());

        Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

        if (!p.getBoolParam("dku.jobs.postActions.reduceJobLogs.enabled", true)) {
            logger.info("Not reducing job logs (requested by project property)");
            return;
        }
        // thresholds can be overridden by project properties
        final boolean removeJobLog = p.getBoolParam("dku.jobs.postActions.reduceJobLogs.removeJobLog", true);
        // Each threshold is in KB. Zero or below disables compression for that log, because
        // compressFileIfNeeded requires a positive threshold.
        final long minSizeForActivityLogCompressionKB = p.getLongParam("dku.jobs.postActions.reduceJobLogs.minSizeForActivityLogCompressionKB", 200);
        final long minSizeForOutputLogCompressionKB = p.getLongParam("dku.jobs.postActions.reduceJobLogs.minSizeForOutputLogCompressionKB", 500);
        final long minSizeForLlmLogCompressionKB = p.getLongParam("dku.jobs.postActions.reduceJobLogs.minSizeForLlmLogCompressionKB", 500);

        // Only activities listed in the job status are visited here.
        EnhancedSerializedJobStatus esjs = flowExecutionService.getStatus_NT(projectKey, jobId);
        for (Map.Entry<String, SerializedJobActivityStatus> activity: esjs.baseStatus.activities.entrySet()) {
            String activityId = activity.getKey();
            // One try covers both logs of an activity. If the activity log fails, that activity's
            // LLM log is skipped, but other activities still proceed.
            try {
                File activityLog = LogsService.getActivityLogFile(projectKey, jobId, activityId);
                compressFileIfNeeded(activityLog, minSizeForActivityLogCompressionKB, "activity");
                File llmActivityLog = LogsService.getActivityBackendLogFile(projectKey, jobId, activityId, JobBackendLoggingContext.Topic.LLM);
                compressFileIfNeeded(llmActivityLog, minSizeForLlmLogCompressionKB, "activity llm");
            } catch (IOException e) {
                logger.warn("Failure during activity log compression", e);
            }
        }

        File jobDotLog = LogsService.getJobDotLogFile(projectKey, jobId);
        // Deletion happens only when the property is true and job.log exists as a regular file.
        if (removeJobLog && jobDotLog.isFile()) {
            logger.debug("Removing job.log");
            DKUFileUtils.forceDelete(jobDotLog);
        }

        File outputDotLog = LogsService.getOutputDotLogFile(projectKey, jobId);
        compressFileIfNeeded(outputDotLog, minSizeForOutputLogCompressionKB, "output.log");

        File llmDotLog =  LogsService.getJobBackendLogFile(projectKey, jobId, JobBackendLoggingContext.Topic.LLM);
        compressFileIfNeeded(llmDotLog, minSizeForLlmLogCompressionKB, "job llm");
    }


    /**
     * Compresses only when the threshold is positive, the file is a regular file, and its byte
     * length exceeds threshold times 1024. With 500 KB, a 512000-byte file stays and a 512001-byte
     * file is compressed.
     */
    private static void compressFileIfNeeded(File logFile, long thresholdInKB, String logFileDescription) throws IOException {
        if (thresholdInKB > 0 && logFile.isFile()) {
            if (logFile.length() > thresholdInKB * 1024) {
                logger.debug("Compressing too large " + logFileDescription + " log file:" + logFile);
                DKUFileUtils.gzCompress(logFile);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions.logs");

}
