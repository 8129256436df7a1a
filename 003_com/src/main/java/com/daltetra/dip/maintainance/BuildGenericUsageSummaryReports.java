/*
 * Quartz job that rebuilds the generic usage summary reports by calling the service's saveAll. The
 * service is injected from Spring in the constructor, and any failure is reported to Quartz as a
 * JobExecutionException.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class BuildGenericUsageSummaryReports implements Job {
	public BuildGenericUsageSummaryReports() {
		SpringUtils.getInstance().autowire(this);
	}
	
	@Autowired
	private GenericUsageSummaryReportsService service;

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		DKULogger.startCurrentCall();
		try {
			service.saveAll();
		} catch (Exception e) {
			throw new JobExecutionException("Building reports failed", e);
		} finally {
			// Runs even when saveAll throws, so every started call scope is also closed.
			DKULogger.endCurrentCall();
		}
	}
}
