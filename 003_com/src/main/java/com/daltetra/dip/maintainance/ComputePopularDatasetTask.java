/*
 * Scheduled Quartz job that starts the popular datasets computation when the general settings
 * enable it, letting the injected service derive processing options from those same settings. Any
 * failure is wrapped in a JobExecutionException for the scheduler, and the logging call is closed
 * either way.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.populardatasets.PopularDatasetsConfig;
import com.daltetra.dip.populardatasets.PopularDatasetsService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz job to trigger the computation of docs "Popular datasets"
 */
@DisallowConcurrentExecution
public class ComputePopularDatasetTask implements Job {

    @Autowired
    private PopularDatasetsService popularDatasetsService;

    public ComputePopularDatasetTask() {
        // Fills the @Autowired service field, which execute depends on.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        DKULogger.startCurrentCall();

        try {
            // Settings are read on each run, so switching the feature off takes effect at the next
            // trigger without rescheduling the job.
            GeneralSettingsDAO.PopularDatasetsSettings popularDatasetsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().popularDatasetsSettings;
            if (popularDatasetsSettings.enablePopularDatasets) {
                PopularDatasetsConfig.ProcessingOptions config = popularDatasetsService.getProcessingOptions(popularDatasetsSettings);
                // Runs under the empty authentication context from DSSAuthCtx.newNone() rather
                // than under any user's context.
                popularDatasetsService.startComputation(config, DSSAuthCtx.newNone());
            }
        } catch (Exception e) {
            throw new JobExecutionException("Failed to compute popular datasets", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }
}
