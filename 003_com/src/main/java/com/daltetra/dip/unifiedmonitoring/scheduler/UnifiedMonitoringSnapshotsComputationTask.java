/*
 * Defines Quartz jobs that refresh unified-monitoring snapshots, with one concrete job each for
 * managed API endpoints per infrastructure, deployed projects, and external endpoint scopes. The
 * abstract base runs under the parent timeout task: `executeWithTimeout` opens the
 * unified-monitoring log resource, calls the subclass's `computeSnapshots`, wraps any failure with
 * the job key, and warns when runs overlap. The two endpoint jobs first read the run-as user from
 * the settings inside a short read transaction, close it, and then make the computation and
 * metrics calls with that auth context. `@DisallowConcurrentExecution` stops Quartz from running
 * two instances of the same job at once.
 */
package com.daltetra.dip.unifiedmonitoring.scheduler;

import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.maintainance.InterruptAndPrintStackTraceAfterTimeoutTask;
import com.daltetra.dip.maintainance.UnloggedJob;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerComputationService;
import com.daltetra.dip.unifiedmonitoring.logs.UnifiedMonitoringLogsService;
import com.daltetra.dip.unifiedmonitoring.settings.UnifiedMonitoringSettingsService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
public abstract class UnifiedMonitoringSnapshotsComputationTask extends InterruptAndPrintStackTraceAfterTimeoutTask implements UnloggedJob {

    @Autowired
    UnifiedMonitoringDeployerComputationService unifiedMonitoringDeployerComputationService;

    @Autowired
    ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;

    @Autowired
    UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;

    @Autowired
    UnifiedMonitoringLogsService unifiedMonitoringLogsService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;

    /**
     * The fields are filled by an explicit autowire call rather than by field injection alone, so
     * they are set on every instance built through this constructor, whoever creates it.
     */
    protected UnifiedMonitoringSnapshotsComputationTask() {
        // Inject the autowired fields into this instance
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Does the actual snapshot work for one firing; any exception it throws is wrapped into a
     * JobExecutionException by executeWithTimeout.
     */
    public abstract void computeSnapshots(JobExecutionContext jec) throws Exception;

    @Override
    public void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException {
        JobKey jobKey = jec.getJobDetail().getKey();
        logger.info(String.format("Starting scheduled job %s", jobKey));
        // The log resource stays open only while computeSnapshots runs and is closed before the
        // catch and finally blocks execute.
        try (UnifiedMonitoringLogsService.AutoClosableLogToUnifiedMonitoring ignored = new UnifiedMonitoringLogsService.AutoClosableLogToUnifiedMonitoring()) {
            computeSnapshots(jec);
        } catch (Exception e) {
            throw new JobExecutionException(String.format("Deployment monitoring snapshots computation failed for %s", jobKey), e);

        } finally {
            // A next fire time already in the past means the schedule came due again while this
            // run was still working. For example, with a one-minute batch and a 90-second run, the
            // next fire time has passed by the time this check runs. A null next fire time, as for
            // a job that will not fire again, skips the warning.
            if (jec.getNextFireTime() != null && jec.getNextFireTime().compareTo(new Date()) < 0) {
                logger.warn(String.format("New execution of job %s has been fired before the previous one was over. The configured batch frequency might be too small.", jobKey));
            }
            logger.info(String.format("Ending of scheduled job %s", jobKey));
        }
    }

    @Component
    public static class ApiEndpoints extends UnifiedMonitoringSnapshotsComputationTask {

        @Override
        public void computeSnapshots(JobExecutionContext jec) throws Exception {
            AuthCtx authCtx;
            try (Transaction ignored2 = transactionService.retrieveOrBeginRead()) {
                UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
                // The auth context comes from the settings' run-as user, and the lines below only
                // log about it. When no login is configured, the returned context is still used,
                // but nothing is logged.
                authCtx = unifiedMonitoringSettings.getAPIRunAsUser();
                if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                    logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
                    if (!authCtx.isAdmin()) {
                        logger.debugV("UM configured user does not have instance admin permissions. This may cause issues if it does not have permissions on all infras.");
                    }
                }
            }

            // The infrastructure id is expected in the job's data map under "infrastructureId"; a
            // missing entry yields null, which is passed on as is.
            String infrastructureId = (String) jec.getJobDetail().getJobDataMap().get("infrastructureId");
            String overridingConnectionName = null;
            // The override connection is looked up per infrastructure through the settings
            // service. If that service returns null, no override is used.
            UnifiedMonitoringSettings ums = unifiedMonitoringSettingsService.get();
            if (ums != null) {
                overridingConnectionName = ums.overrideConnectionPerInfra.get(infrastructureId);
            }
            unifiedMonitoringDeployerComputationService.computeMonitoredManagedApiEndpoints_NT(authCtx, infrastructureId, overridingConnectionName);
            apiEndpointActivityMonitoringService.pullAndSaveInfraActivityMetricsIfNeeded_NT(authCtx, infrastructureId, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout(), overridingConnectionName);
        }
    }

    @Component
    public static class DeployedProjects extends UnifiedMonitoringSnapshotsComputationTask {

        @Override
        public void computeSnapshots(JobExecutionContext jec) throws IOException {
            unifiedMonitoringDeployerComputationService.computeMonitoredProjects_NT(DSSAuthCtx.internalCollectionAuth(), DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
        }
    }

    @Component
    public static class ExternalEndpoints extends UnifiedMonitoringSnapshotsComputationTask implements InterruptableJob {

        @Override
        public void computeSnapshots(JobExecutionContext jec) throws Exception {
            AuthCtx authCtx;
            try (Transaction ignored2 = transactionService.retrieveOrBeginRead()) {
                UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
                authCtx = unifiedMonitoringSettings.getAPIRunAsUser();
                if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                    logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
                    if (!authCtx.isAdmin()) {
                        logger.debugV("UM configured user does not have instance admin permissions. This may cause issues if it does not have permissions on all infras.");
                    }
                }
            }

            String externalEndpointsScopeName = (String) jec.getJobDetail().getJobDataMap().get("externalEndpointsScopeName");
            unifiedMonitoringDeployerComputationService.computeMonitoredExternalApiEndpoints_NT(authCtx, externalEndpointsScopeName);
            apiEndpointActivityMonitoringService.pullAndSaveScopeActivityMetrics_NT(authCtx, externalEndpointsScopeName, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
        }
    }

    /**
     * The nested job classes can use this logger because it is declared in the enclosing class, so
     * every job writes under the same logger name.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.computationTask");
}
