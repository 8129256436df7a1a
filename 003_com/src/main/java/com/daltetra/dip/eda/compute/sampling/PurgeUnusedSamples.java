/*
 * Quartz job that purges samples through the sample mapping service with a seven-day limit, and
 * never runs two instances concurrently.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Java job that purges unused samples from the EDA cache.
 */
@DisallowConcurrentExecution
public class PurgeUnusedSamples implements Job {

    final static long MAX_LAST_ACCESS_DAYS = 7;


    @Autowired SampleMappingService sampleMappingService;

    public PurgeUnusedSamples() {
        // Injects sampleMappingService from Spring; without this the field stays null.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            sampleMappingService.purgeSamples(MAX_LAST_ACCESS_DAYS);
        } catch (Exception e) {
            // Any failure is wrapped so Quartz records the run as failed.
            throw new JobExecutionException("Purging unused samples for EDA failed", e);
        } finally {
            // Runs on success and failure, pairing startCurrentCall.
            DKULogger.endCurrentCall();
        }

    }
}
