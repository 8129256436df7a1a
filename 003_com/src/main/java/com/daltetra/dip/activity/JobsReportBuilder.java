/*
 * Produces a usage report on jobs run in the last seven days, one entry per project plus a global
 * total. build lists project keys inside a read transaction, asks the jobs database to fill a
 * ProjectJobsReport for each project, and skips projects whose report fails. The global entry is
 * then the field-by-field sum of the per-project entries, with the count maps merged. buildReport
 * wraps the result as JSON in a ReadyReport named "jobs".
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.reports.ReportsManagementService.ReadyReport;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class JobsReportBuilder {
    /**
     * Counters for one project, or for all projects when used as JobsReport.global; all values are
     * filled by fillProjectReport in the jobs database service, not computed here.
     */
    public static class ProjectJobsReport {
        public String projectId;
        public int nbJobs;
        public int nbJobsFromScenarios;
        /**
         * Each count appears as an overall value and as a series of duration buckets, both for all
         * jobs and for jobs started from scenarios; the matching totalDuration fields hold summed
         * durations for the same buckets.
         */
        public long nbJobs_0_30;
        public long nbJobs_30_60;
        public long nbJobs_60_180;
        public long nbJobs_180_900;
        public long nbJobs_900_3600;
        public long nbJobs_3600_and_above;
        public long nbJobsFromScenarios_0_30;
        public long nbJobsFromScenarios_30_60;
        public long nbJobsFromScenarios_60_180;
        public long nbJobsFromScenarios_180_900;
        public long nbJobsFromScenarios_900_3600;
        public long nbJobsFromScenarios_3600_and_above;
        public long totalDuration;
        public long totalDurationFromScenarios;
        public long totalDuration_0_30;
        public long totalDuration_30_60;
        public long totalDuration_60_180;
        public long totalDuration_180_900;
        public long totalDuration_900_3600;
        public long totalDuration_3600_and_above;
        public long totalDurationFromScenarios_0_30;
        public long totalDurationFromScenarios_30_60;
        public long totalDurationFromScenarios_60_180;
        public long totalDurationFromScenarios_180_900;
        public long totalDurationFromScenarios_900_3600;
        public long totalDurationFromScenarios_3600_and_above;
        public int totalWarnings;
        public int jobsDone;
        public int jobsFailed;
        public int jobsAborted;
        public int scenarioRuns;
        
        /**
         * Count maps keyed by name, for step runs and report items.
         */
        public Map<String,Integer> stepRuns = new HashMap<>();
        public Map<String,Integer> reportItems = new HashMap<>();
    }
    
    /**
     * global starts zeroed and is only filled at the end of build.
     */
    public static class JobsReport {
        public ProjectJobsReport global = new ProjectJobsReport();
        public List<ProjectJobsReport> projects = new ArrayList<>();
    }
    
    /**
     * Created with new, so its fields are injected through Spring by this constructor.
     */
    public JobsReportBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired
    private ProjectsService projectsService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private ReadOnlyJobsInternalDB jobsDatabaseAccessService;

    private UsageSummaryBuilderUtils usbu = new UsageSummaryBuilderUtils();
    
    /**
     * Each project's figures cover the seven days before the call, measured from the current time
     * in milliseconds.
     */
    private ProjectJobsReport buildForProject(String projectKey) throws Exception {
        ProjectJobsReport ret = new ProjectJobsReport();
        // The project is identified only by the MD5 hex of its key, so the raw key does not appear
        // in the report.
        ret.projectId = DigestUtils.md5Hex(projectKey);
        logger.info("Building jobs report for project " + projectKey);
        long since = System.currentTimeMillis() - 7 * 24 * 3600L * 1000L;
        jobsDatabaseAccessService.fillProjectReport(projectKey, ret, since);
        return ret;
    }
    
    /**
     * Project listing happens inside a read transaction, which is closed before the slower
     * per-project queries run.
     */
    public JobsReport build() throws Exception {
        JobsReport ret = new JobsReport();
        List<String> projectKeys = null;
        try (Transaction t = transactionService.beginRead()) {
            projectKeys = projectsService.listProjectKeys();
        }
        
        // One failing project is logged and left out of both the project list and the global
        // totals; the rest of the report is still built.
        for (String projectKey : projectKeys) {
            try {
                ret.projects.add(buildForProject(projectKey));
            } catch (Exception e) {
                logger.warn("Failed to build jobs report for project " + projectKey, e);
            }
        }
        
        // Compute the global report
        for (ProjectJobsReport rep : ret.projects) {
            // Every numeric field is summed as is, so the global report equals the sum of the
            // projects that succeeded; a field added to ProjectJobsReport must also be added here
            // or it stays zero globally.
            ret.global.nbJobs += rep.nbJobs;
            ret.global.nbJobsFromScenarios += rep.nbJobsFromScenarios;
            
            ret.global.nbJobs_0_30 += rep.nbJobs_0_30;
            ret.global.nbJobs_30_60 += rep.nbJobs_30_60;
            ret.global.nbJobs_60_180 += rep.nbJobs_60_180;
            ret.global.nbJobs_180_900 += rep.nbJobs_180_900;
            ret.global.nbJobs_900_3600 += rep.nbJobs_900_3600;
            ret.global.nbJobs_3600_and_above += rep.nbJobs_3600_and_above;
            
            ret.global.nbJobsFromScenarios_0_30 += rep.nbJobsFromScenarios_0_30;
            ret.global.nbJobsFromScenarios_30_60 += rep.nbJobsFromScenarios_30_60;
            ret.global.nbJobsFromScenarios_60_180 += rep.nbJobsFromScenarios_60_180;
            ret.global.nbJobsFromScenarios_180_900 += rep.nbJobsFromScenarios_180_900;
            ret.global.nbJobsFromScenarios_900_3600 += rep.nbJobsFromScenarios_900_3600;
            ret.global.nbJobsFromScenarios_3600_and_above += rep.nbJobsFromScenarios_3600_and_above;
            
            ret.global.totalDuration += rep.totalDuration;
            ret.global.totalDurationFromScenarios += rep.totalDurationFromScenarios;
            
            ret.global.totalDuration_0_30 += rep.totalDuration_0_30;
            ret.global.totalDuration_30_60 += rep.totalDuration_30_60;
            ret.global.totalDuration_60_180 += rep.totalDuration_60_180;
            ret.global.totalDuration_180_900 += rep.totalDuration_180_900;
            ret.global.totalDuration_900_3600 += rep.totalDuration_900_3600;
            ret.global.totalDuration_3600_and_above += rep.totalDuration_3600_and_above;
            
            ret.global.totalDurationFromScenarios_0_30 += rep.totalDurationFromScenarios_0_30;
            ret.global.totalDurationFromScenarios_30_60 += rep.totalDurationFromScenarios_30_60;
            ret.global.totalDurationFromScenarios_60_180 += rep.totalDurationFromScenarios_60_180;
            ret.global.totalDurationFromScenarios_180_900 += rep.totalDurationFromScenarios_180_900;
            ret.global.totalDurationFromScenarios_900_3600 += rep.totalDurationFromScenarios_900_3600;
            ret.global.totalDurationFromScenarios_3600_and_above += rep.totalDurationFromScenarios_3600_and_above;
            
            ret.global.totalWarnings += rep.totalWarnings;
            ret.global.jobsDone += rep.jobsDone;
            ret.global.jobsFailed += rep.jobsFailed;
            ret.global.jobsAborted += rep.jobsAborted;
            
            ret.global.scenarioRuns += rep.scenarioRuns;
            
            // Count maps are merged rather than replaced, so entries from all projects end up in
            // the global maps.
            UsageSummaryBuilderUtils.mergeCountMap(ret.global.stepRuns, rep.stepRuns);
            UsageSummaryBuilderUtils.mergeCountMap(ret.global.reportItems, rep.reportItems);
        }
        return ret;
    }
    
    /**
     * Serializes the whole JobsReport, including each per-project entry, into the JSON payload of
     * the report.
     */
    public ReadyReport buildReport() throws Exception {
        return new ReadyReport("jobs", JSON.toJsonObject(build()));
    }

    private static DKULogger logger = DKULogger.getLogger("dku.usage");
}
