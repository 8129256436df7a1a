/*
 * Quartz job that sends daily digests through NotificationsDigestsService as the internal admin,
 * inside a per-call logging context.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.digest.NotificationsDigestsService;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz will not start this job while an earlier run of it is still executing.
 */
@DisallowConcurrentExecution
public class SendDailyDigestsTask implements Job {

    @Autowired
    NotificationsDigestsService service;
    
    public SendDailyDigestsTask() {
        // Quartz creates job instances itself, so the service is injected here from the Spring
        // context.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        // Paired with endCurrentCall in finally, so the call context is closed even on failure.
        DKULogger.startCurrentCall();
        try {
            service.sendAll(DSSAuthCtx.internalAdminAuth());
        } catch (Exception e) {
            // Reports any failure to Quartz as a job failure.
            throw new JobExecutionException("Failed to send daily digests", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }
    
    static DKULogger logger = DKULogger.getLogger("dku.notifications.digests");
}
