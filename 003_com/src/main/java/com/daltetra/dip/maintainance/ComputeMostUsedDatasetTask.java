/*
 * Quartz job that starts a popular-datasets computation from the current general settings. It
 * reads the popularDatasetsSettings section, turns it into processing options through
 * PopularDatasetsService, and starts the computation with the context returned by
 * DSSAuthCtx.newNone. Any failure is wrapped in a JobExecutionException, and the finally block
 * ends the logging call in every case.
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

@DisallowConcurrentExecution
public class ComputeMostUsedDatasetTask implements Job {

    public ComputeMostUsedDatasetTask() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Injected by the autowire call in the constructor, which execute relies on.
     */
    @Autowired
    private PopularDatasetsService popularDatasetsService;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            GeneralSettingsDAO.PopularDatasetsSettings popularDatasetsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().popularDatasetsSettings;
            PopularDatasetsConfig.ProcessingOptions config = popularDatasetsService.getProcessingOptions(popularDatasetsSettings);
            popularDatasetsService.startComputation(config, DSSAuthCtx.newNone());
        } catch (Exception e) {
            throw new JobExecutionException("Failed to compute popular datasets", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }
}
