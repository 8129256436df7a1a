/*
 * Runs unified-monitoring snapshot computations as Quartz jobs. Each nested Spring component
 * subclass supplies compute, and the shared executeWithTimeout wraps every run with start and end
 * logging, a resource held open for the duration of compute, and conversion of any failure into a
 * JobExecutionException. Three subclasses get their auth context from the stored settings' run-as
 * user through getAuthCtx and read their target, an infrastructure id or an external scope name,
 * from the job data map. The projects subclass ignores the job data and runs as the internal
 * admin.
 */
package com.daltetra.dip.unifiedmonitoring.scheduler;

import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiDeploymentSystemMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.deployer.common.DeployerUtils;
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
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz will not start a second run of the same job key while one is still executing, so a slow
 * run delays the next firing instead of overlapping it.
 */
@DisallowConcurrentExecution
public abstract class UnifiedMonitoringSnapshotComputationTask extends InterruptAndPrintStackTraceAfterTimeoutTask implements UnloggedJob {

    /**
     * These package-visible fields are filled by the constructor's autowire call and are read
     * directly by the nested subclasses.
     */
    @Autowired UnifiedMonitoringDeployerComputationService unifiedMonitoringDeployerComputationService;
    @Autowired ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;
    @Autowired UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;
    @Autowired UnifiedMonitoringLogsService unifiedMonitoringLogsService;
    @Autowired TransactionService transactionService;
    @Autowired UnifiedMonitoringSettingsService unifiedMonitoringSettingsService;
    @Autowired ApiDeploymentSystemMonitoringService apiDeploymentSystemMonitoringService;

    /**
     * Autowires itself at construction, so the service fields are populated on every instance,
     * including instances created outside Spring's own bean creation.
     */
    protected UnifiedMonitoringSnapshotComputationTask() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Does the work for one firing; whatever it throws is wrapped by executeWithTimeout into a
     * JobExecutionException that names the job key.
     */
    public abstract void compute(JobExecutionContext jec) throws Exception;

    /**
     * The job key from the job detail is used in every log line and in the failure message, so
     * several scheduled instances of one subclass can be told apart.
     */
    @Override
    public void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException {
        JobKey jobKey = jec.getJobDetail().getKey();
        logger.info(String.format("Starting scheduled job %s", jobKey));

        // The resource is opened just before compute and closed whether compute returns or throws;
        // the variable itself is never read.
        try (UnifiedMonitoringLogsService.AutoClosableLogToUnifiedMonitoring ignored = new UnifiedMonitoringLogsService.AutoClosableLogToUnifiedMonitoring()) {
            compute(jec);
        } catch (Exception e) {
            // The original exception is kept as the cause, so the scheduler's failure report still
            // carries the underlying stack trace.
            throw new JobExecutionException(String.format("Deployment monitoring snapshots computation failed for %s", jobKey), e);
        } finally {
            // Runs even after a failure. A null next fire time means the trigger will not fire
            // again, so no check is made. Otherwise, for example, a 60-second interval and a run
            // lasting 90 seconds leave the next fire time in the past, which triggers the warning.
            if (jec.getNextFireTime()!=null &&  jec.getNextFireTime().compareTo(new Date()) < 0) {
                logger.warn(String.format("New execution of job %s has been fired before the previous one was over. The configured batch frequency might be too small.", jobKey));
            }
            logger.info(String.format("Ending of scheduled job %s", jobKey));
        }
    }

    /**
     * Reads the settings inside a read transaction and returns the auth context of the configured
     * run-as user. A user without admin rights is still returned; only a debug line notes it.
     */
    private static AuthCtx getAuthCtx(TransactionService transactionService, UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO) throws IOException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.getUnsafe();
            authCtx = unifiedMonitoringSettings.getAPIRunAsUser();
            // With a blank login nothing is logged, but the auth context from getAPIRunAsUser is
            // still returned as is.
            if (StringUtils.isNotBlank(unifiedMonitoringSettings.apiRunAsUserLogin)) {
                logger.infoV("Using UM configured user for per-user auth: %s", unifiedMonitoringSettings.apiRunAsUserLogin);
                if (!authCtx.isAdmin()) {
                    logger.debugV("UM configured user does not have instance admin permissions. This may cause issues if it does not have permissions on all infras.");
                }
            }
        }
        return authCtx;
    }

    /**
     * Runs once per infrastructure. It first computes the monitored managed endpoints, then pulls
     * and saves their activity metrics, both with the same auth context and the same override
     * connection.
     */
    @Component
    public static class ApiEndpointStatusesAndActivityMetrics extends UnifiedMonitoringSnapshotComputationTask {

        @Override
        public void compute(JobExecutionContext jec) throws Exception {
            AuthCtx authCtx = getAuthCtx(transactionService, unifiedMonitoringSettingsDAO);
            // Absent from the job data map, the key gives null, and that null is passed on
            // unchanged as the infrastructure id.
            String infrastructureId = (String) jec.getJobDetail().getJobDataMap().get("infrastructureId");
            String overridingConnectionName = null;
            // The override stays null when no settings are stored or when the map has no entry for
            // this infrastructure. These settings come from a second read, separate from the one
            // in getAuthCtx.
            UnifiedMonitoringSettings ums = unifiedMonitoringSettingsService.get();
            if (ums != null) {
                overridingConnectionName = ums.overrideConnectionPerInfra.get(infrastructureId);
            }

            unifiedMonitoringDeployerComputationService.computeMonitoredManagedApiEndpoints_NT(authCtx, infrastructureId, overridingConnectionName);
            apiEndpointActivityMonitoringService.pullAndSaveInfraActivityMetricsIfNeeded_NT(authCtx, infrastructureId, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout(), overridingConnectionName);
        }

    }

    /**
     * Runs once per infrastructure and only pulls and saves system metrics, using the same auth
     * and override-connection lookup as the endpoint job.
     */
    @Component
    public static class ApiEndpointInfraSystemMetrics extends UnifiedMonitoringSnapshotComputationTask {

        @Override
        public void compute(JobExecutionContext jec) throws Exception {
            AuthCtx authCtx = getAuthCtx(transactionService, unifiedMonitoringSettingsDAO);
            String infrastructureId = (String) jec.getJobDetail().getJobDataMap().get("infrastructureId");
            String overridingConnectionName = null;
            UnifiedMonitoringSettings ums = unifiedMonitoringSettingsService.get();
            if (ums != null) {
                overridingConnectionName = ums.overrideConnectionPerInfra.get(infrastructureId);
            }

            apiDeploymentSystemMonitoringService.pullAndSaveInfraSystemMetricsIfNeeded_NT(authCtx, infrastructureId, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout(), overridingConnectionName);
        }

    }

    /**
     * Ignores the job data and the run-as user setting, and always computes project statuses as
     * the internal admin.
     */
    @Component
    public static class DeployedProjectsStatuses extends UnifiedMonitoringSnapshotComputationTask {

        @Override
        public void compute(JobExecutionContext jec) throws IOException {
            unifiedMonitoringDeployerComputationService.computeMonitoredProjects_NT(DSSAuthCtx.internalAdminAuth(), DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
        }

    }

    /**
     * Works on one external endpoints scope named in the job data. It computes that scope's
     * monitored endpoints first, then pulls its activity metrics; no connection override applies
     * here.
     */
    @Component
    public static class ExternalEndpointStatusesAndActivityMetrics extends UnifiedMonitoringSnapshotComputationTask {

        @Override
        public void compute(JobExecutionContext jec) throws Exception {
            AuthCtx authCtx = getAuthCtx(transactionService, unifiedMonitoringSettingsDAO);
            String externalEndpointsScopeName = (String) jec.getJobDetail().getJobDataMap().get("externalEndpointsScopeName");

            unifiedMonitoringDeployerComputationService.computeMonitoredExternalApiEndpoints_NT(authCtx, externalEndpointsScopeName);
            apiEndpointActivityMonitoringService.pullAndSaveScopeActivityMetrics_NT(authCtx, externalEndpointsScopeName, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
        }

    }

    /**
     * Static so that the static getAuthCtx can log through it as well as the instance methods.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.deploymentComputationTask");

}
