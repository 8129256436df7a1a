/*
 * Deletes every backend performance profile whose last modification is older than a purge age,
 * read from the params with a default of seven days. The constructor autowires the instance
 * itself, so backendProfilingService is set before execute runs, and @DisallowConcurrentExecution
 * keeps two runs from overlapping. Each profile is checked against one cutoff taken at the start
 * of the run. A failure to delete one profile is logged and skipped, while any other failure ends
 * the run as a JobExecutionException.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.BackendProfilingService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUProfiler;

import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deletes the backend performance profiles not modified for longer than the purge age.
 */
@DisallowConcurrentExecution
public class CleanPerformanceProfiles implements Job {

    public CleanPerformanceProfiles() {
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired
    private BackendProfilingService backendProfilingService;

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        long purgeAge = DKUApp.getParams().getLongParam("dku.maintenance.cleanPerformanceProfiles.purgeAgeS", PURGE_AGE_SECONDS);
        // With the default of 604800 s, the cutoff is the current time minus 604800000 ms.
        long fromTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(purgeAge);
        try {
            for (DKUProfiler.PerformanceProfile profile : backendProfilingService.listProfiles()) {
                if (profile.lastModified < fromTime) {
                    // A failed delete is logged and skipped, so one stuck file does not stop the rest.
                    try {
                        backendProfilingService.deleteProfile(profile.id);
                        logger.info("Deleted old performance profile " + profile.id);
                    } catch (Exception e) {
                        logger.error("Error while deleting old performance profile " + profile.id, e);
                    }
                }
            }
        } catch (Exception e) {
            throw new JobExecutionException("Cleaning performance profiles failed", e);
        } finally {
            // Closes the call opened by startCurrentCall, even when the run fails.
            DKULogger.endCurrentCall();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.profiles");

    public static final long PURGE_AGE_SECONDS = TimeUnit.DAYS.toSeconds(7);
}
