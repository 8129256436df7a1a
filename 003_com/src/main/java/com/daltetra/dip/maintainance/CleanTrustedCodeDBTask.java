/*
 * Deletes trust database entries older than 365 days as a Quartz job, with one run at a time. It
 * gets its database bean through Spring autowiring in the constructor.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.security.trust.TrustInternalDB;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class CleanTrustedCodeDBTask implements Job {

    @Autowired
    private TrustInternalDB trustInternalDB;

    /**
     * The job is built through this no-arg constructor, so the field is filled here rather than by
     * injection.
     */
    public CleanTrustedCodeDBTask() {
        SpringUtils.getInstance().autowire(this);
    }

    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            // The cutoff is now minus 31,536,000,000 ms (365 days). Only entries older than that
            // are passed for cleanup.
            trustInternalDB.cleanupOldEntries(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365));
        } catch (SQLException e) {
            throw new JobExecutionException("Cleanup failed", e);
        } finally {
            // This ends the call started above even when cleanup throws.
            DKULogger.endCurrentCall();
        }
    }

}
