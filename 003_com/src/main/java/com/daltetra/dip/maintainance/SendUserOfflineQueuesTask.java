/*
 * Quartz job that sends the pending user offline queues through UserOfflineQueueService as the
 * internal admin, inside a per-call logging context.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.offlinequeues.UserOfflineQueueService;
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
public class SendUserOfflineQueuesTask implements Job {

    @Autowired
    UserOfflineQueueService userOfflineQueueService;
    
    public SendUserOfflineQueuesTask() {
        // Quartz creates job instances itself, so the service is injected here from the Spring
        // context.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        // Paired with endCurrentCall in finally, so the call context is closed even on failure.
        DKULogger.startCurrentCall();
        try {
            userOfflineQueueService.sendAll(DSSAuthCtx.internalAdminAuth());
        } catch (Exception e) {
            // Reports any failure to Quartz as a job failure.
            throw new JobExecutionException("Failed to send user offline queues", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }
    
    static DKULogger logger = DKULogger.getLogger("dku.maint.tmp");
}
