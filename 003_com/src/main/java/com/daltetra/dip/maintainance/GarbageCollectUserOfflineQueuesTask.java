/*
 * Quartz job that garbage-collects user offline queues through UserOfflineQueueService. The
 * service is injected from Spring in the constructor. Each run is bracketed by DKULogger start and
 * end calls, with the end call in finally, and any exception becomes a JobExecutionException that
 * carries the original cause.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.offlinequeues.UserOfflineQueueService;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Prevents overlapping garbage-collection runs of the same job definition.
 */
@DisallowConcurrentExecution
public class GarbageCollectUserOfflineQueuesTask implements Job {
	public GarbageCollectUserOfflineQueuesTask() {
		SpringUtils.getInstance().autowire(this);
	}
	
	@Autowired
	private UserOfflineQueueService userOfflineQueueService;

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		DKULogger.startCurrentCall();
		try {
			userOfflineQueueService.garbageCollect();
		} catch (Exception e) {
			throw new JobExecutionException("Garbage collect user offline queues failed", e);
		} finally {
			DKULogger.endCurrentCall();
		}
	}
	
	static DKULogger logger = DKULogger.getLogger("dku.maint.offlinequeues");
}
