/*
 * Builds a usage report of job runs over the last seven days for every project. It counts
 * activities along several breakdowns and sums their phase times. build lists project keys inside
 * a read transaction and calls buildForProject for each key. buildForProject scans the project's
 * jobs folder, keeps job folders whose modification time falls in the window, and hands each
 * run-summary.json to mergeJobSummary, which adds into one ProjectJobsRunSummaryReport per
 * project. buildReport serialises the result to JSON as a ready report named "jobs-run-summary",
 * with each project identified by an MD5 hex digest of its key.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobRuntimeSummary;
import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class JobsSummaryReportBuilder{
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;

    /**
     * Per-project accumulator that is serialised as is. Counters start at zero and only grow while
     * summaries are merged, and each breakdown map is replaced by null at the end if it stayed
     * empty.
     */
    public static class ProjectJobsRunSummaryReport {
        public String projectId;
        public int nbJobs;
        public long nbActivities;

        /**
         * Bounds of the reporting window in epoch milliseconds, as computed in buildForProject.
         */
        public long from, to;

        public long totalTime = 0;
        public long preparingTime = 0;
        public long waitingTime = 0;
        public long runningTime = 0;

        private Map<String, Integer> activitiesPerType = new HashMap<>();
        private Map<String, Integer> activitiesPerEngine = new HashMap<>();
        private Map<String, Integer> activitiesWithFallbackFromSparkPerType = new HashMap<>();
        /**
         * Keys of the combined maps join two values with "__", and a missing type or engine is
         * written as "null", for example "sql__null".
         */
        private Map<String, Integer> activitiesPerTypeAndEngine = new HashMap<>();
        private Map<String, Integer> activitiesPerTypeAndContainer = new HashMap<>();
        private Map<String, Integer> activitiesPerEngineAndContainer = new HashMap<>();
        private Map<String, Integer> activitiesPerState = new HashMap<>();
        private Map<String, Integer> activitiesPerFailureCode = new HashMap<>();
        private Map<String, Integer> activitiesPerTypeAndState = new HashMap<>();
        private Map<String, Integer> activitiesPerTypeAndFailureCode = new HashMap<>();
        private Map<String, Integer> activitiesPerRequiredReasonType = new HashMap<>();
    }

    public static class JobsRunSummaryReport{
        public List<ProjectJobsRunSummaryReport> projects = new ArrayList<>();
    }

    public JobsSummaryReportBuilder(){
        SpringUtils.getInstance().autowire(this);
    }

    private ProjectJobsRunSummaryReport buildForProject(String projectKey) throws Exception {
        ProjectJobsRunSummaryReport ret = new ProjectJobsRunSummaryReport();
        // Hashing keeps the project key itself out of the report while still giving a stable id
        // per project.
        ret.projectId = DigestUtils.md5Hex(projectKey);

        logger.info("Building jobs report for project " + projectKey);

        // 86400000 ms is one day, so the window reaches 604,800,000 ms back from now; the product
        // fits in an int, so it does not overflow before being widened to long.
        long from = System.currentTimeMillis() - 86400000*7; // Last 7 days
        long to = System.currentTimeMillis();

        ret.from = from;
        ret.to = to;

        File jobsFolder = ApplicationConfigurator.getFile("jobs", projectKey);
        if(jobsFolder.isDirectory()){
            int count = 0;
            // Only the folder's own modification time is checked, not any time inside the summary,
            // so a job is in the window if its folder was touched during the last seven days.
            for(File jobFolder: jobsFolder.listFiles()){
                long lastModified = jobFolder.lastModified();
                if(lastModified >= from && lastModified <= to){
                    File summaryFile = new File(jobFolder, "run-summary.json");
                    if(summaryFile.isFile()){
                        // count tracks files handed to the merge, including ones whose parsing
                        // then fails.
                        mergeJobSummary(ret, summaryFile);
                        count++;
                    }
                }
            }
            if(count > 0){
                logger.infoV("Merging %s job summaries for project %s", count, projectKey);
            }
        }

        //If the maps are empty set them to null so they are not serialized
        if(ret.activitiesPerType.size() == 0)
                ret.activitiesPerType = null;
        if(ret.activitiesPerEngine.size() == 0)
            ret.activitiesPerEngine = null;
        if(ret.activitiesWithFallbackFromSparkPerType.size() == 0)
            ret.activitiesWithFallbackFromSparkPerType = null;
        if(ret.activitiesPerTypeAndEngine.size() == 0)
            ret.activitiesPerTypeAndEngine = null;
        if(ret.activitiesPerTypeAndContainer.size() == 0)
            ret.activitiesPerTypeAndContainer = null;
        if(ret.activitiesPerEngineAndContainer.size() == 0)
            ret.activitiesPerEngineAndContainer = null;
        if(ret.activitiesPerState.size() == 0)
            ret.activitiesPerState = null;
        if(ret.activitiesPerFailureCode.size() == 0)
            ret.activitiesPerFailureCode = null;
        if(ret.activitiesPerTypeAndState.size() == 0)
            ret.activitiesPerTypeAndState = null;
        if(ret.activitiesPerTypeAndFailureCode.size() == 0)
            ret.activitiesPerTypeAndFailureCode = null;
        if(ret.activitiesPerRequiredReasonType.size() == 0)
            ret.activitiesPerRequiredReasonType = null;

        return ret;
    }

    private void mergeJobSummary(ProjectJobsRunSummaryReport summ, File summaryFile) {
        try{
            // The job is counted before parsing, so a summary file that cannot be read still adds
            // to nbJobs. A failure partway through leaves the activities already merged in the
            // totals.
            summ.nbJobs++;

            JobRuntimeSummary jrs = JSON.parseFile(summaryFile, JobRuntimeSummary.class);

            for(JobActivity.ActivityRunSummary ars: jrs.activities){
                summ.nbActivities++;

                // increase the count for this type, this engine and then the combination of the two
                UsageSummaryBuilderUtils.inc(summ.activitiesPerType, ars.activityType);
                UsageSummaryBuilderUtils.inc(summ.activitiesPerEngine, ars.engineType);

                // The single-value maps receive the raw values, while combined keys replace a null
                // or empty part with "null".
                String arsActivityTypeNN = StringUtils.defaultIfEmpty(ars.activityType, "null");
                String arsEngineTypeNN = StringUtils.defaultIfEmpty(ars.engineType, "null");

                UsageSummaryBuilderUtils.inc(summ.activitiesPerTypeAndEngine, arsActivityTypeNN + "__" + arsEngineTypeNN);

                // Counted only when the flag is present and true; a null flag counts as no
                // fallback.
                if (ars.engineIsFallbackFromSpark != null && ars.engineIsFallbackFromSpark.booleanValue()){
                    UsageSummaryBuilderUtils.inc(summ.activitiesWithFallbackFromSparkPerType, arsActivityTypeNN);
                }
                // Both container breakdowns are skipped when no container configuration is
                // recorded.
                if (ars.containerConfType != null){
                    UsageSummaryBuilderUtils.inc(summ.activitiesPerTypeAndContainer, arsActivityTypeNN + "__" + ars.containerConfType);
                    UsageSummaryBuilderUtils.inc(summ.activitiesPerEngineAndContainer, arsEngineTypeNN + "__" + ars.containerConfType);
                }

                UsageSummaryBuilderUtils.inc(summ.activitiesPerState, ars.state);
                UsageSummaryBuilderUtils.inc(summ.activitiesPerTypeAndState, arsActivityTypeNN + "__" + ars.state);
                // Any state other than "DONE", including a null state, is treated as a failure.
                // For example, an activity in state "FAILED" with code "X" adds to both failure
                // maps.
                if (!"DONE".equals(ars.state)){
                    UsageSummaryBuilderUtils.inc(summ.activitiesPerFailureCode, ars.failureCode);
                    UsageSummaryBuilderUtils.inc(summ.activitiesPerTypeAndFailureCode, arsActivityTypeNN + "__" + ars.failureCode);
                }
                UsageSummaryBuilderUtils.inc(summ.activitiesPerRequiredReasonType, ars.requiredReasonType);

                // Each time is optional per activity, and a missing one is simply left out of its
                // sum.
                if(ars.totalTime != null)
                    summ.totalTime += ars.totalTime;
                if(ars.preparingTime != null)
                    summ.preparingTime += ars.preparingTime;
                if(ars.waitingTime != null)
                    summ.waitingTime += ars.waitingTime;
                if(ars.runningTime != null)
                    summ.runningTime += ars.runningTime;
            }
        } catch(Exception e){
            // A broken file only logs a warning, so one bad summary does not abort the project
            // report.
            logger.warn("Failed to handle job summary file: " + summaryFile + ": " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private JobsRunSummaryReport build() throws Exception {
        JobsRunSummaryReport ret = new JobsRunSummaryReport();

        List<String> projectKeys = null;
        // Project keys are read under a read transaction that closes before the per-project work,
        // so the file scanning happens outside it.
        try(Transaction t = transactionService.beginRead()){
           projectKeys = projectsService.listProjectKeys();
        }
        for(String projectKey: projectKeys){
            try{
                // A failure in one project logs and drops that project, leaving the others in the
                // report.
                ret.projects.add(buildForProject(projectKey));
            } catch(Exception e){
                logger.warn("Failed to build jobs report for project " + projectKey, e);
            }
        }

        return ret;
    }

    public ReportsManagementService.ReadyReport buildReport() throws Exception {
        return new ReportsManagementService.ReadyReport("jobs-run-summary", JSON.toJsonObject(build()));
    }

    private static DKULogger logger = DKULogger.getLogger("dku.usage");
}
