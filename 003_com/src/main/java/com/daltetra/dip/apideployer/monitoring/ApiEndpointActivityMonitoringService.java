/*
 * Collects per-endpoint API activity metrics (request rates, error rates, average and p95
 * processing times), stores them in one round-robin database file per endpoint, and reads them
 * back as totals and time series over the configured window. Metrics arrive three ways. Pushed
 * Graphite payloads are parsed, checked and held in an in-memory buffer. Metrics pulled from a
 * managed infrastructure or an external endpoints scope are written at once. A Quartz job
 * scheduled in init drains the buffer every minute, merging lines per deployment, endpoint and
 * timestamp. File reads, writes, creations and upgrades hold a named lock on the file's absolute
 * path, and most _NT methods assert that no transaction is attached.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.maintainance.InterruptAndPrintStackTraceAfterTimeoutTask;
import com.daltetra.dip.maintainance.ScheduledTasksService;
import com.daltetra.dip.maintainance.UnloggedJob;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScopeManager;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdToolkit;
import org.rrd4j.core.Sample;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiEndpointActivityMonitoringService {
    /**
     * Base step of every RRD file in seconds, one primary data point per minute; each Aggregation
     * interval is divided by it to get steps per row, so intervals must be multiples of 60.
     */
    public static final int STEP = 60;
    /**
     * Assigned only when init finds a local deployer; otherwise it stays null and no flush job is
     * scheduled.
     */
    private Scheduler scheduler;

    /**
     * Archives created in every RRD file, given as row interval and total span in seconds;
     * createRrdFile turns them into rows, e.g. FIVE_MINUTES_FOR_THREE_MONTH is 300/60 = 5 steps
     * per row and 7776000/300 = 25920 rows, and every read in this class uses that archive's
     * 300-second resolution.
     */
    public enum Aggregation {
        /**
         * 1 step per row and 604800/60 = 10080 rows.
         */
        ONE_MINUTE_FOR_A_WEEK(60, 60 * 60 * 24 * 7),
        FIVE_MINUTES_FOR_THREE_MONTH(60 * 5, 60 * 60 * 24 * 90),
        /**
         * 60 steps per row and 31536000/3600 = 8760 rows.
         */
        ONE_HOUR_FOR_A_YEAR(60 * 60, 60 * 60 * 24 * 365),
        /**
         * 1440 steps per row and 157680000/86400 = 1825 rows; the int product 157680000 stays
         * below Integer.MAX_VALUE, so it does not overflow before widening to long.
         */
        ONE_DAY_FOR_FIVE_YEAR(60 * 60 * 24, 60 * 60 * 24 * 365 * 5);

        private final long intervalInSeconds;
        private final long durationInSeconds;

        Aggregation(long intervalInSeconds, long durationInSeconds) {
            this.intervalInSeconds = intervalInSeconds;
            this.durationInSeconds = durationInSeconds;
        }
    }

    /*
        In push mode we store received metrics in this buffer before writing them to files.
        Note : We only write from this buffer to files every WRITE_PERIOD_MINUTES.
        RRD files require update times to be non decreasing, so metrics older than the last update of a file are ignored.
     */
    private final List<GraphiteLine> rrdPushBuffer = Collections.synchronizedList(new ArrayList<>());
    /**
     * Fills the minute field of the cron expression built in init, so 1 makes the flush run every
     * minute.
     */
    private static final int WRITE_PERIOD_MINUTES = 1;
    /**
     * Buffered lines younger than this many seconds are held back at flush time, which leaves a
     * minute for late lines with the same timestamp to be merged before their sample is written.
     */
    private static final int BUFFER_DELAY_SECONDS = 60;


    @Autowired
    private TransactionService transactionService;
    @Autowired
    private APIServiceDeploymentsService apiServiceDeploymentsService;
    @Autowired
    private ApiNodeInfrasService apiNodeInfrasService;
    @Autowired
    private NodesService nodesService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;
    @Autowired
    private ScheduledTasksService scheduledTasksService;

    /**
     * Only nodes that are or host a local deployer schedule the flush job; elsewhere the method
     * returns before touching Quartz.
     */
    @PostConstruct
    public void init() throws SchedulerException, IOException {
        if (!nodesService.isOrHasLocalDeployer()) {
            return;
        }
        logger.infoV("Scheduling persisting activity metrics from activity metrics buffer to rrd files with %s minutes frequency",
                WRITE_PERIOD_MINUTES);
        // create an instance of the scheduler
        this.scheduler = StdSchedulerFactory.getDefaultScheduler();

        this.scheduler.start();
        // define the task to the scheduler
        JobDetail job = JobBuilder.newJob(FlushActivityBufferToRrdFilesTask.class)
                .withIdentity(new JobKey("flush-activity-buffer-to-rrd-files"))
                .build();

        // Indicates that the maintenance task is to be run every fixed number of minutes
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("FlushActivityBufferToRrdFiles-trigger")

                .withSchedule(
                        CronScheduleBuilder.cronSchedule(
                                String.format(
                                        "20 */%s * * * ?",
                                        WRITE_PERIOD_MINUTES
                                )
                        ).withMisfireHandlingInstructionFireAndProceed()
                ).build();

        // Add the task to the scheduler
        this.scheduler.scheduleJob(job, trigger);

        logger.info("Scheduled task successfully added : " + job.getKey().toString());
    }

    /**
     * Push entry point: lines are validated against deployments whose infrastructure uses Push
     * activity monitoring and are then only buffered, reaching the files on the next flush run;
     * invalid lines are dropped with trace and debug logs only.
     */
    public void saveGraphitePayloadFromPush_NT(AuthCtx user, @Nonnull String graphitePayload) {
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Received activity metrics in graphite format.");

        List<GraphiteLine> graphiteLines = parseAndCheckGraphitePayload(user, graphitePayload, ActivityMonitoringSettings.Push.class);
        logger.info("Writing activity metrics to rrd buffer.");
        writePushedMetricsToBuffer(graphiteLines);

    }


    /*
        Pulls metrics from the infra if needed and writes them to the rrd files.
     */
    public void pullAndSaveInfraActivityMetricsIfNeeded_NT(AuthCtx user,
                                                           @Nonnull String infrastructureId,
                                                           int connectTimeout,
                                                           int socketTimeout,
                                                           String overridingConnectionName) throws DKUSecurityException, IOException {
        // Pull path: the infrastructure service decides whether a fetch is due and may return
        // empty metrics; non-empty results are written straight to the endpoint files, bypassing
        // the push buffer and its delay.
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Fetching activity metrics from infrastructure: %s", infrastructureId);
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint infraActivityMetrics = apiNodeInfrasService.getActivityMetricsIfNeeded(
                user,
                infrastructureId,
                connectTimeout,
                socketTimeout,
                overridingConnectionName);

        if (!infraActivityMetrics.isEmpty()) {

            logger.info("Writing pulled infra activity metrics to rrd files.");

            writeInfraMetricsToRrds_NT(infraActivityMetrics);
        }

    }

    public <T extends UnifiedMonitoringExternalEndpointsScope>
    void pullAndSaveScopeActivityMetrics_NT(AuthCtx user,
                                            @Nonnull String externalEndpointsScopeName,
                                            int connectTimeout,
                                            int socketTimeout) throws Exception {

        // The scope is resolved by name from the unified monitoring settings, throwing
        // IllegalArgumentException if absent; its manager fetches metrics per endpoint name, which
        // are written under the scope's own directory. The unchecked casts rely on the scope's
        // manager being typed for that scope's own class.
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Fetching activity metrics from scope: %s", externalEndpointsScopeName);

        UnifiedMonitoringExternalEndpointsScope externalEndpointsScope = getExternalEndpointsScopeByName(externalEndpointsScopeName);
        UnifiedMonitoringExternalEndpointsScopeManager<T> externalEndpointsScopeScopeManager =
                (UnifiedMonitoringExternalEndpointsScopeManager<T>) externalEndpointsScope.getScopeManager();

        ActivityMetric.TimeAndMetricsByEndpoint scopeActivityMetrics = externalEndpointsScopeScopeManager.getScopeActivityMetrics_NT(
                user,
                (T) externalEndpointsScope,
                connectTimeout,
                socketTimeout);

        if (!scopeActivityMetrics.isEmpty()) {

            writeScopeMetricsToRrds_NT(externalEndpointsScopeName, scopeActivityMetrics);
        }
    }

    /**
     * Batch read for external endpoints. The first transaction collects the requested scopes and
     * checks the user against each scope's connection, so one refused connection fails the whole
     * call before any file is read. Endpoints whose scope is not configured are logged and left
     * out, so the result can be shorter than the input.
     */
    public List<ExternalApiEndpointActivityMetrics> getExternalActivityMetricsCounts_NT(
        AuthCtx user,
        Collection<ScopeAndEndpoint> endpoints) throws IOException, DKUSecurityException {
    	
        Set<String> scopeNames = endpoints.stream().map(e -> e.externalEndpointsScopeName).collect(Collectors.toSet());
        Map<String, UnifiedMonitoringExternalEndpointsScope> externalEndpointsScopesByName;

        try (Transaction t = transactionService.beginRead()) {

            // Collectors.toMap throws IllegalStateException if two configured scopes share a
            // requested name.
            externalEndpointsScopesByName = unifiedMonitoringSettingsDAO.read().externalEndpointsScopes.stream()
                    .filter(monitoredExternalConnectionConfig -> scopeNames.contains(monitoredExternalConnectionConfig.name))
                    .collect(Collectors.toMap(ees -> ees.name, ees -> ees));

            for (UnifiedMonitoringExternalEndpointsScope ees :externalEndpointsScopesByName.values()) {
                connectionsService.checkUserForConnection(user, ees.connectionName);
            }

        }

        List<ExternalApiEndpointActivityMetrics> result = new ArrayList<>();
        Period period;

        // The window comes from a second, separate read transaction and applies to every endpoint
        // in the result; file reads happen after it closes, as ReadRrd_NT asserts no attached
        // transaction.
        try (Transaction t = transactionService.beginRead()) {
            period = unifiedMonitoringSettingsDAO.read().windowPeriod;
        }

        for (ScopeAndEndpoint endpoint : endpoints) {
            UnifiedMonitoringExternalEndpointsScope ees = externalEndpointsScopesByName.get(endpoint.externalEndpointsScopeName);

            if (ees == null) {
                logger.warnV("The external endpoint scope %s is not found", endpoint.externalEndpointsScopeName);
                continue;
            }
            result.add(getActivityMetrics(endpoint, period, ees));
        }

        return result;
    }

    /**
     * Single external read; unlike the batch version an unknown scope throws
     * IllegalArgumentException instead of being skipped, and the scope lookup, connection check
     * and window read share one transaction.
     */
    public ExternalApiEndpointActivityMetrics getExternalActivityMetricsCounts_NT(
        AuthCtx user,
        ScopeAndEndpoint endpoint) throws IOException, DKUSecurityException {
        Period period;
        UnifiedMonitoringExternalEndpointsScope externalEndpointsScope;

        try (Transaction t = transactionService.beginRead()) {
            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();

            period = unifiedMonitoringSettings.windowPeriod;
            externalEndpointsScope = unifiedMonitoringSettings.externalEndpointsScopes.stream()
                    .filter(scope -> scope.name.equals(endpoint.externalEndpointsScopeName))
                    .findFirst()
                    .orElseThrow(() -> {
                        return new IllegalArgumentException(String.format(
                                "The external endpoint scope %s is not found", endpoint.externalEndpointsScopeName));
                    });

            connectionsService.checkUserForConnection(user, externalEndpointsScope.connectionName);
        }

        return getActivityMetrics(endpoint, period, externalEndpointsScope);
    }

    /**
     * Single managed read: the deployment must appear in the list returned for the user or
     * IllegalArgumentException is thrown, then its infrastructure settings give the basic info,
     * and the window is read in the same transaction; the file read runs only after that
     * transaction closes.
     */
    public ManagedApiEndpointActivityMetrics getManagedActivityMetricsCounts_NT(
        AuthCtx user,
        DeploymentAndEndpoint endpoint) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo;
        Period period;

        try (Transaction t = transactionService.beginRead()) {
            AbstractDeploymentBasicInfo deploymentBasicInfo = apiServiceDeploymentsService.listBasicInfoUnsafe_Check(user).stream()
                    .filter(deployment -> Objects.equals(deployment.id, endpoint.deploymentId))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("The deployment %s is not found", endpoint.deploymentId)));
            
            AbstractAPIDeploymentInfra infra = apiNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(deploymentBasicInfo.infraId, user);

            infraBasicInfo = apiNodeInfrasService.basicInfoUnsafe(infra);
            period = unifiedMonitoringSettingsDAO.read().windowPeriod;
        }

        return getActivityMetrics(endpoint,
                        infraBasicInfo,
                        period);
    }

    /**
     * Builds one external result. Scopes without activity monitoring support get NaN values and an
     * info message without touching disk; otherwise the five-minute archive is read over the
     * window. Read failures never propagate: a missing file and any other IO error each yield NaN
     * values with a fatal message carrying its own code.
     */
    private ExternalApiEndpointActivityMetrics getActivityMetrics(
        ScopeAndEndpoint endpoint, Period period, UnifiedMonitoringExternalEndpointsScope externalEndpointsScope) {

        if (!externalEndpointsScope.isActivityMonitoringSupported()) {
            ExternalApiEndpointActivityMetrics activityMetrics = new ExternalApiEndpointActivityMetrics(endpoint.externalEndpointsScopeName,
                    endpoint.endpointName,
                    period,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NOT_SUPPORTED,
                    "Scope : %s",
                    endpoint.externalEndpointsScopeName);
            return activityMetrics;
        } 

        try {
            File rrdFile = getExternalEndpointActivityRrd(endpoint.externalEndpointsScopeName, endpoint.endpointName);
            RrdContent content = this.ReadRrd_NT(rrdFile, Aggregation.FIVE_MINUTES_FOR_THREE_MONTH, period);

            // The total is rounded to a whole request count unless it is NaN, which marks a window
            // without data; Math.round returns a long that widens back to double.
            ExternalApiEndpointActivityMetrics activityMetrics = new ExternalApiEndpointActivityMetrics(endpoint.externalEndpointsScopeName,
                    endpoint.endpointName,
                    period,
                    Double.isNaN(content.periodAllCount) ? Double.NaN : Math.round(content.periodAllCount),
                    content.periodErrorRate,
                    content.periodAverageResponseTime,
                    content.periodP95ResponseTime,
                    content.requestsCounts);
            // A null endpoint selects the scope-connection wording of the no-data warning.
            addMessageIfNoData_NT(content,
                    activityMetrics.activityMetricMessages,
                    period,
                    null,
                    null);
            return activityMetrics;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to precede the
            // next one to keep the distinct no-file code; ReadRrd_NT throws it when the endpoint
            // has no file.
            logger.warnV(e, "The activity metrics for %s cannot be found", endpoint.toString());
            ExternalApiEndpointActivityMetrics activityMetrics = new ExternalApiEndpointActivityMetrics(endpoint.externalEndpointsScopeName, 
                endpoint.endpointName, 
                period, 
                Double.NaN,
                Double.NaN, 
                Double.NaN, 
                Double.NaN, 
                new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_NO_FILE, "Can't read activity metrics file for %s.", endpoint.toString());
            return activityMetrics;
        } catch (IOException e) {
            logger.warnV(e, "Can't read activity metrics for %s. Ignoring.", endpoint.toString());
            ExternalApiEndpointActivityMetrics activityMetrics = new ExternalApiEndpointActivityMetrics(endpoint.externalEndpointsScopeName,
                    endpoint.endpointName,
                    period,
                    Double.NaN, 
                    Double.NaN,
                    Double.NaN, 
                    Double.NaN, 
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_UNKNOWN, "Can't read activity metrics file for %s.", endpoint.toString());
            return activityMetrics;
        }
    }

    /**
     * Batch managed read. Deployments and infrastructures visible to the user are indexed by id;
     * if any requested deployment is missing, UnauthorizedException lists them, and only after
     * that are infrastructure ids looked up, so the get in that lookup never returns null. A
     * second check rejects deployments whose infrastructure the user can't see. Nothing is skipped
     * afterwards: the result has one entry per requested endpoint, in input order.
     */
    public List<ManagedApiEndpointActivityMetrics> getManagedActivityMetricsCounts_NT(
        AuthCtx user,
        Collection<DeploymentAndEndpoint> endpoints) throws IOException, UnauthorizedException {

        Map<String, AbstractDeploymentBasicInfo> deploymentBasicInfoById;
        Map<String, AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo> infraBasicInfoById;

        try (Transaction t = transactionService.beginRead()) {
            deploymentBasicInfoById = apiServiceDeploymentsService.listBasicInfoUnsafe_Check(user).stream().collect(Collectors.toMap(i -> i.id, i -> i));
            infraBasicInfoById = apiNodeInfrasService.listBasicInfoUnsafe_Check(user).stream().collect(Collectors.toMap(i -> i.id, i -> i));
        }

        Set<String> allowedDeploymentIds = deploymentBasicInfoById.keySet();
        Set<String> requiredDeploymentIds = endpoints.stream().map(de -> de.deploymentId).collect(Collectors.toSet());

        // removeAll leaves only the requested ids the user can't see, e.g. requested {a, b} with
        // allowed {a, c} leaves {b}.
        requiredDeploymentIds.removeAll(allowedDeploymentIds);

        if (!requiredDeploymentIds.isEmpty()) {
            throw new UnauthorizedException(
                    "User doesn't have access to following deployments: " + String.join("; ", requiredDeploymentIds),
                    "Unauthorized");
        }
        Set<String> allowedInfraIds = infraBasicInfoById.keySet();
        Set<String> requiredInfraIds =  endpoints.stream().map(de -> deploymentBasicInfoById.get(de.deploymentId).infraId).collect(Collectors.toSet());
        
        requiredInfraIds.removeAll(allowedInfraIds);
        if (!requiredInfraIds.isEmpty()) {
            throw new UnauthorizedException(
                    "User doesn't have access to following infrastructures: " + String.join("; ", requiredInfraIds),
                    "Unauthorized");
        }

        List<ManagedApiEndpointActivityMetrics> result = new ArrayList<>();
        Period period;

        try (Transaction t = transactionService.beginRead()) {
            period = unifiedMonitoringSettingsDAO.read().windowPeriod;
        }

        for (DeploymentAndEndpoint endpoint : endpoints) {
            AbstractDeploymentBasicInfo deploymentBasicInfo = deploymentBasicInfoById.get(endpoint.deploymentId);
            AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo = infraBasicInfoById.get(deploymentBasicInfo.infraId);

            result.add(getActivityMetrics(endpoint,
                            infraBasicInfo,
                            period));
        }

        return result;
    }

    /**
     * Builds one managed result: NaN values with an info message when the infrastructure does not
     * support activity monitoring, or supports it but has it disabled, checked in that order;
     * otherwise the deployment endpoint file is read as in the external case. Passing the endpoint
     * and infra id selects the no-data warning that names the infrastructure.
     */
    private ManagedApiEndpointActivityMetrics getActivityMetrics(
        DeploymentAndEndpoint endpoint,
        AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo,
        Period period) {

        if (!infraBasicInfo.isActivityMonitoringSupported()) {
            ManagedApiEndpointActivityMetrics activityMetrics = new ManagedApiEndpointActivityMetrics(endpoint.deploymentId,
                    endpoint.endpointId,
                    period,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN, 
                    Double.NaN,  
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NOT_SUPPORTED,
                    "Infrastructure : %s",
                    infraBasicInfo.id);
            return activityMetrics;
        } else if (!infraBasicInfo.activityMonitoringEnabled) {
            ManagedApiEndpointActivityMetrics activityMetrics = new ManagedApiEndpointActivityMetrics(endpoint.deploymentId,
                    endpoint.endpointId,
                    period,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NOT_ENABLED,
                    "Infrastructure : %s",
                    infraBasicInfo.id);
            return activityMetrics;
        }

        try {
            // Same path that pushed and pulled metrics are written to, derived from the deployment
            // and endpoint ids.
            File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(endpoint.deploymentId, endpoint.endpointId);
            RrdContent content = this.ReadRrd_NT(rrdFile, Aggregation.FIVE_MINUTES_FOR_THREE_MONTH, period);

            ManagedApiEndpointActivityMetrics activityMetrics = new ManagedApiEndpointActivityMetrics(endpoint.deploymentId, 
                endpoint.endpointId, 
                period, 
                Double.isNaN(content.periodAllCount) ? Double.NaN : Math.round(content.periodAllCount), 
                content.periodErrorRate, 
                content.periodAverageResponseTime, 
                content.periodP95ResponseTime,
                content.requestsCounts);
            addMessageIfNoData_NT(content,
                    activityMetrics.activityMetricMessages,
                    period,
                    endpoint,
                    infraBasicInfo.id);
            return activityMetrics;
        } catch (FileNotFoundException e) {
            // As in the external case, this catch precedes the IOException one so a missing file
            // keeps its own code.
            logger.warnV(e, "The activity metrics for %s cannot be found", endpoint.toString());
            ManagedApiEndpointActivityMetrics activityMetrics = new ManagedApiEndpointActivityMetrics(endpoint.deploymentId, 
                endpoint.endpointId, 
                period, 
                Double.NaN,
                Double.NaN, 
                Double.NaN, 
                Double.NaN, 
                new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_NO_FILE, "Can't read activity metrics file for %s.", endpoint.toString());
            return activityMetrics;
        } catch (IOException e) {
            logger.warnV(e, "Can't read activity metrics for %s. Ignoring.", endpoint.toString());
            ManagedApiEndpointActivityMetrics activityMetrics = new ManagedApiEndpointActivityMetrics(endpoint.deploymentId,
                    endpoint.endpointId,
                    period,
                    Double.NaN, 
                    Double.NaN,
                    Double.NaN, 
                    Double.NaN, 
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_UNKNOWN, "Can't read activity metrics file for  %s.", endpoint.toString());
            return activityMetrics;
        }
    }

    /**
     * Reads one file over the window and reduces it. The window length uses only the day component
     * of the Period: 7 days gives 604800 seconds. The fetch asks for AVERAGE rows at the
     * aggregation's interval ending now; stored values are per-second rates, so a row average
     * times the interval gives that row's count.
     */
    private RrdContent ReadRrd_NT(File rrdFile, Aggregation aggregation, Period period) throws IOException {
        long periodInSeconds = period.getDays() * 24L * 60 * 60;

        // Checked before locking so callers receive FileNotFoundException, mapped to its own
        // message, for an endpoint without a file rather than a generic error.
        if (!rrdFile.exists()) {
           throw new FileNotFoundException();
        }

        TransactionContext.assertNoAttachedTransaction();
        FetchData data;

        // The named lock on the absolute path serializes this read with writes, creations and
        // upgrades of the same path, so a fetch never meets the file while updateRrdFile_NT has
        // moved it away.
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            try (RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())) {
                long now = System.currentTimeMillis() / 1000;
                FetchRequest request = rrdDb.createFetchRequest(ConsolFun.AVERAGE, now - periodInSeconds, now, aggregation.intervalInSeconds);
                data = request.fetchData();
            }
        }

        long[] times = data.getTimestamps();

        double[] allRequests = data.getValues(ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S.rrdFieldName);
        // Total requests: sum of non-NaN row rates times the interval, e.g. rows 0.5, 1.0 and NaN
        // at 300 s give 1.5 × 300 = 450. If every row is NaN, orElse yields NaN, NaN times the
        // interval stays NaN, and every figure derived below becomes NaN too.
        double periodAllCount = Arrays.stream(allRequests).filter(r -> !Double.isNaN(r)).reduce(Double::sum).orElse(Double.NaN) * aggregation.intervalInSeconds;

        double[] errorRequests = data.getValues(ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S.rrdFieldName);
        // sum() gives 0 when all error rows are NaN, but this runs only when requests had data;
        // e.g. error rates 0.1 and 0.05 at 300 s give 0.15 × 300 = 45.
        double periodErrorsCount = Double.isNaN(periodAllCount) ? Double.NaN : Arrays.stream(errorRequests).filter(r -> !Double.isNaN(r)).sum() * aggregation.intervalInSeconds;

        // With the numbers above, 45 / 450 = 0.1; a window with data but zero requests gets rate 0
        // instead of dividing by zero.
        double periodErrorRate = Double.isNaN(periodAllCount) ? Double.NaN : (periodAllCount == 0.0 ? 0.0 : (periodErrorsCount / periodAllCount));

        double[] avgResponseTimes = data.getValues(ActivityMetric.Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.rrdFieldName);
        // Unweighted mean of the row averages: a quiet row counts as much as a busy one, and rows
        // without data are left out.
        double periodAverageResponseTime = Double.isNaN(periodAllCount) ? Double.NaN : Arrays.stream(avgResponseTimes).filter(r -> !Double.isNaN(r)).average().orElse(Double.NaN);

        double periodP95ResponseTime = Double.NaN;
        // Files lacking the p95 datasource make getValues throw IllegalArgumentException with a
        // "Datasource ... not found" message, which leaves p95 as NaN; any other
        // IllegalArgumentException is rethrown.
        try {
            double[] p95ResponseTimes = data.getValues(ActivityMetric.Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.rrdFieldName);
            periodP95ResponseTime = Double.isNaN(periodAllCount) ? Double.NaN : Arrays.stream(p95ResponseTimes).filter(r -> !Double.isNaN(r)).average().orElse(Double.NaN);
        } catch(IllegalArgumentException e) {
            if (e.getMessage().matches("Datasource .* not found")) {
                logger.debugV("RrdFile %s does not contain p95 latency datasource", rrdFile.getAbsolutePath());
            } else {
                throw e;
            }
        }

        List<AbstractApiEndpointActivityMetrics.TimeAndCount> requestsCounts = new ArrayList<>();
        // Per-row series for charts, timestamps in milliseconds and counts rounded, e.g. 0.02
        // req/s × 300 s = 6; NaN rows stay NaN so gaps remain visible.
        for (int i = 0; i < times.length - 1; ++i) {
            double value = Double.isNaN(allRequests[i]) ? Double.NaN : Math.round((allRequests[i]) * aggregation.intervalInSeconds);
            requestsCounts.add(new AbstractApiEndpointActivityMetrics.TimeAndCount(times[i] * 1000, value));
        }

        return new RrdContent(periodAllCount, periodErrorRate, periodAverageResponseTime, periodP95ResponseTime, requestsCounts);
    }

    /**
     * Raw reduction of one file; NaN in periodAllCount means no row had request data, and the
     * other period values follow it.
     */
    private static class RrdContent {

        double periodAllCount;
        double periodErrorRate;
        double periodAverageResponseTime;
        double periodP95ResponseTime;
        List<AbstractApiEndpointActivityMetrics.TimeAndCount> requestsCounts;

        public RrdContent(double periodAllCount,
                          double periodErrorRate,
                          double periodAverageResponseTime,
                          double periodP95ResponseTime,
                          List<AbstractApiEndpointActivityMetrics.TimeAndCount> requestsCounts) {
            this.periodAllCount = periodAllCount;
            this.periodErrorRate = periodErrorRate;
            this.periodAverageResponseTime = periodAverageResponseTime;
            this.periodP95ResponseTime = periodP95ResponseTime;
            this.requestsCounts = requestsCounts;
        }
    }

    /**
     * Adds at most one message: a no-data warning when the total is NaN, worded for the
     * infrastructure when endpoint is non-null and for the scope otherwise, or an info when data
     * exists but the total is exactly 0. The hours shown are days × 24, e.g. 7 days gives 168h.
     */
    private void addMessageIfNoData_NT(RrdContent content, InfoMessage.InfoMessages activityMetrics, Period period, @Nullable DeploymentAndEndpoint endpoint, @Nullable String infraId) {
        if (Double.isNaN(content.periodAllCount)) {
            if (endpoint != null) {
                activityMetrics.withWarningV(ActivityMetricCodes.WARN_ACTIVITY_METRICS_NO_DATA,
                        "Check the infrastructure %s monitoring settings. Does the connection used have access rights to logging facility ?",
                        infraId);
            } else {
                activityMetrics.withWarningV(ActivityMetricCodes.WARN_ACTIVITY_METRICS_NO_DATA,
                        "Check the scope connection rights");
            }
        } else if (content.periodAllCount == 0.0) {
            activityMetrics.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NO_REQUESTS,
                    "The endpoint did not receive queries over the last %sh",
                    period.getDays() * 24);
        }
    }


    /**
     * Folds lines into nested maps keyed by deployment id, endpoint id and timestamp in seconds,
     * creating each level on first use, and mutates and returns mergeInto. Values of one metric
     * type at one timestamp are summed, not replaced: two lines for d1, e1 at time 1000 with
     * values 2 and 3 become a single metric of 5.
     */
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint mergeGraphiteLines(
        List<GraphiteLine> graphiteLines, 
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint mergeInto) {

        for (GraphiteLine graphiteLine : graphiteLines) {
            ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = mergeInto
                    .computeIfAbsent(graphiteLine.deploymentId, ActivityMetric.TimeAndMetricsForDeployment::new);
            ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint = timeAndMetricsForDeployment.timeAndMetricsForEndpoint
                    .computeIfAbsent(graphiteLine.endpointId, ActivityMetric.TimeAndMetricsForEndpoint::new);
            ActivityMetric.TimeAndMetrics metrics = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime
                    .computeIfAbsent(graphiteLine.timeInSeconds, ActivityMetric.TimeAndMetrics::new);
            metrics.activityMetricsByType.merge(graphiteLine.metricType, new ActivityMetric(graphiteLine.metricType, graphiteLine.metricValue),
                    (am1, am2) -> new ActivityMetric(am1.type, am1.value + am2.value));
        }

        return mergeInto;
    }


    /**
     * Parses Graphite plaintext, one "metric value timestamp" line per newline with single spaces,
     * the metric being deploymentId.endpointId.type; e.g. "d1.e1.T 2.5 1000", with T a known
     * rrdFieldName, gives value 2.5 at second 1000. Bad lines and lines for deployments the user
     * can't reach, or whose infrastructure uses another monitoring mode, are dropped and their
     * deployment id noted; the rest come back in payload order. The known sets cache checks for
     * this call and are filled only after a check succeeds, so a failing deployment is checked
     * again on each of its lines.
     */
    public List<GraphiteLine> parseAndCheckGraphitePayload(AuthCtx user, @Nonnull String graphitePayload, Class<? extends ActivityMonitoringSettings> expectedMode) {
        List<GraphiteLine> result = new ArrayList<>();
        Set<String> knownInfras = new HashSet<>();
        Set<String> knownDeployments = new HashSet<>();
        Set<Pair<String, String>> knownFullyCharacterizedEndpoints = new HashSet<>();
        long metricCount = 0;
        Set<String> deploymentIdsInError = new HashSet<>();
        // String.split drops trailing empty strings, so a final newline adds no line, while an
        // empty line in the middle fails the three-field check.
        String[] splitPayload = graphitePayload.split("\n");
        for (String line : splitPayload) {
            // Reset per line, so a line failing before its metric id is split records "" in the
            // error set.
            String deploymentId = "";
            String endpointId = "";
            try {
                GraphiteLine graphiteLine = new GraphiteLine();
                String[] fields = line.split(" ");
                if (fields.length != 3) {
                    throw new IllegalArgumentException("Expected 3 fields separated by spaces");
                }
                // split takes a regex, hence the escaped dot; an id containing a dot yields more
                // than three parts and the line is rejected.
                String[] metricIds = fields[0].split("\\.");
                if (metricIds.length != 3) {
                    throw new IllegalArgumentException(
                            "Expected metricId to be 3 fields separated by dot, e.g deploymentId.endpointId.metricType, got " + fields[0]);
                }
                deploymentId = metricIds[0];
                endpointId = metricIds[1];
                graphiteLine.deploymentId = deploymentId;
                graphiteLine.endpointId = endpointId;
                if (!ActivityMetric.Type.byRrdFieldName.containsKey(metricIds[2])) {
                    throw new IllegalArgumentException("metric type is not valid: " + metricIds[2]);
                }
                graphiteLine.metricType = ActivityMetric.Type.byRrdFieldName.get(metricIds[2]);
                // NumberFormatException from either parse is an IllegalArgumentException, so
                // malformed numbers land in the first catch below.
                graphiteLine.metricValue = Double.parseDouble(fields[1]);
                graphiteLine.timeInSeconds = Long.parseLong(fields[2]);

                logger.trace("Parsed graphite payload line: (deploymentId:" + deploymentId + " endpointId:" + endpointId
                        + "type:" + graphiteLine.metricType + " value:" + graphiteLine.metricValue + " time:" + graphiteLine.timeInSeconds + ")");

                Pair<String, String> fullyCharacterizedEndpoint = new Pair<>(deploymentId, endpointId);

                // Check we have access to the infra and that the endpoint exists
                if (!knownDeployments.contains(deploymentId)) {
                    // The deployment and infrastructure lookups run in their own read transaction,
                    // closed before the endpoint check, which is an _NT call.
                    try (Transaction t = transactionService.beginRead()) {
                        AbstractDeployment deployment = apiServiceDeploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, user);
                        if (!knownInfras.contains(deployment.infraId)) {
                            AbstractAPIDeploymentInfra infra = apiNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(deployment.infraId, user);
                            // make sure infra is configured for pushing activity
                            if (!expectedMode.isAssignableFrom(infra.activityMonitoringSettings.getClass())) {
                                throw new IllegalConfigurationException("Infra " + infra.id + " is configured to receive activity metrics in "
                                        + infra.activityMonitoringSettings.mode + " mode, but we are currently doing a " + expectedMode);
                            }
                            knownInfras.add(deployment.infraId);
                        }
                    }
                    knownDeployments.add(deploymentId);
                }
                // Check the endpoint exists
                if (!knownFullyCharacterizedEndpoints.contains(fullyCharacterizedEndpoint)) {
                    // The endpoint cache is keyed by the (deploymentId, endpointId) pair and
                    // relies on Pair's equality.
                    Set<String> endpoints = apiServiceDeploymentsService.getEndpointIds_NT(deploymentId, user);
                    if (!endpoints.contains(endpointId)) {
                        throw new IllegalArgumentException("Endpoint " + endpointId + " does not exist for deployment " + deploymentId);
                    }
                    knownFullyCharacterizedEndpoints.add(fullyCharacterizedEndpoint);
                    File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentId, endpointId);
                    // The first line for an endpoint without a file creates files for all of the
                    // deployment's endpoints, skipping existing ones, so the later flush has files
                    // to write into.
                    if (!rrdFile.exists()) {
                        createEndpointsRrds_NT(deploymentId, endpoints);
                    }
                }
                result.add(graphiteLine);
                metricCount++;
            } catch (IllegalArgumentException e) {
                logger.trace("Ignoring activity payload line, it is not valid: " + line + ": " + e.getMessage());
                deploymentIdsInError.add(deploymentId);
            } catch (DKUSecurityException | IOException | IllegalConfigurationException e) {
                logger.trace("Ignoring activity metrics for deployment " + deploymentId + " and endpoint " + endpointId + ": " + e.getMessage());
                deploymentIdsInError.add(deploymentId);
            }
            logger.debug("Parsed graphite payload, got " + metricCount + " valid metric lines out of " + splitPayload.length + " lines.");
        }
        if (!deploymentIdsInError.isEmpty()) {
            logger.debugV(
                    "Some errors related to deployments %s occurred while processing payload. Format may be invalid, deployment no longer exist, etc.",
                    String.join(",", deploymentIdsInError));
        }
        return result;
    }


    /**
     * One parsed line; fields are package-private and filled one by one by the parser,
     * timeInSeconds holding the payload's epoch seconds.
     */
    public static class GraphiteLine {

        String endpointId = "";
        String deploymentId = "";
        ActivityMetric.Type metricType;
        double metricValue;
        long timeInSeconds;

    }

    /**
     * Appends to the synchronized buffer; nothing reaches disk until flushPushBufferToRrds_NT
     * runs.
     */
    private void writePushedMetricsToBuffer(
            List<GraphiteLine> graphiteLines
    ) {
        rrdPushBuffer.addAll(graphiteLines);
        logger.info("Wrote " + graphiteLines.size() + " activity metrics to buffer");
    }

    /**
     * Writes each endpoint's metrics to its deployment endpoint file; an IOException for one
     * endpoint is logged and the others are still written, while a DKUSecurityException from the
     * path check on file creation propagates and stops the loop.
     */
    private void writeInfraMetricsToRrds_NT(
        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint
    ) throws DKUSecurityException {
        for (ActivityMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment : timeAndMetricsByDeploymentAndEndpoint.values()) {
            String deploymentId = timeAndMetricsForDeployment.deploymentId;
            for (ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint : timeAndMetricsForDeployment.timeAndMetricsForEndpoint.values()) {
                File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentId, timeAndMetricsForEndpoint.endpointId);

                ActivityMetric.TimeAndMetricsByTime metricsToWrite = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;

                try {
                    writeToRrd_NT(metricsToWrite, rrdFile, true);
                } catch (IOException e) {
                    logger.errorV(e,
                            "Failed to write activity metrics to RRD for DSS endpoint with deploymentId '%s' and endpointId '%s'",
                            deploymentId, timeAndMetricsForEndpoint.endpointId
                    );
                }
            }
        }
    }

    /**
     * Same as the infrastructure writer, but files are named by endpoint id under the scope's
     * directory.
     */
    private void writeScopeMetricsToRrds_NT(
            String externalEndpointsScopeName,
            ActivityMetric.TimeAndMetricsByEndpoint timeAndMetricsByEndpoint) throws DKUSecurityException {

        logger.info("Writing scope activity metrics to rrd files.");

        for (ActivityMetric.TimeAndMetricsForEndpoint timeAndMetricsForEndpoint : timeAndMetricsByEndpoint.values()) {

            File rrdFile = getExternalEndpointActivityRrd(externalEndpointsScopeName, timeAndMetricsForEndpoint.endpointId);

            try {
                writeToRrd_NT(timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, rrdFile, true);
            } catch (IOException e) {
                logger.errorV(e,
                        "Failed to write activity metrics to RRD for external endpoint '%s' of scope '%s'",
                        timeAndMetricsForEndpoint.endpointId, externalEndpointsScopeName);
            }
        }
    }

    /*
        Writes metricsOrderedByTime in order to rrd file rrdFile, creating the file if it does not exist.
        If the file lacks some datasources, it is updated once and the write is retried.
     */
    private void writeToRrd_NT(
            ActivityMetric.TimeAndMetricsByTime metricsOrderedByTime,
            File rrdFile,
            boolean attemptUpdate
    ) throws DKUSecurityException, IOException {
        TransactionContext.assertNoAttachedTransaction();

        // Missing files are created on demand, so pulled and scope endpoints need no prior setup.
        if (!rrdFile.exists()) {
            createRrdFile(rrdFile);
        }

        boolean rrdNeedsUpdate = false;

        long writtenCount = 0;

        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            try (RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())) {
                for (ActivityMetric.TimeAndMetrics timeAndMetrics : metricsOrderedByTime.values()) {
                    // Entries are taken in the map's own order and any timestamp not above the
                    // file's last update is skipped; with last update 1000, samples at 960 and
                    // 1000 are skipped and 1060 is written.
                    long time = timeAndMetrics.timestampInSeconds;
                    // only write if time > rddDb last update time
                    long lastUpdateTime = rrdDb.getLastUpdateTime();
                    // RRD does not accept repeated value for a unique timestamp, so the strict inequality here
                    if (lastUpdateTime >= time) {
                        logger.debugV("Not saving values in file %s for time %d as it is <= to last update time %d", 
                            rrdFile.getAbsolutePath(), 
                            time, 
                            lastUpdateTime);
                        continue;
                    }
                    Sample sample = rrdDb.createSample(time);
                    for (ActivityMetric activityMetric : timeAndMetrics.activityMetricsByType.values()) {
                        // setValue throws IllegalArgumentException for a field absent from the
                        // file; it sits outside the per-sample try, so it ends the whole loop in
                        // the outer catch. Samples already updated stay written and are skipped on
                        // retry by the last-update check.
                        sample.setValue(activityMetric.type.rrdFieldName, activityMetric.value);
                    }
                    try {
                        sample.update();
                        writtenCount++;
                    } catch (Exception e) {
                        // A rejected sample is logged and the remaining ones are still written
                        logger.warnV(e, "Couldn't write activity metrics to file %s for time %d", rrdFile.getAbsolutePath(), time);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Only the missing-datasource message triggers an upgrade; any other argument
                // error is logged and the rest of the batch is dropped.
                if (e.getMessage().matches("Datasource .* not found")) {
                    rrdNeedsUpdate = true;
                } else {
                    logger.warnV(e, "Couldn't write activity metrics to file %s", rrdFile.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.warnV(e, "Couldn't write activity metrics to file ", rrdFile.getAbsolutePath());
            }
        }
        // The upgrade runs after the lock block ends, and the retry passes false, so a file still
        // lacking a datasource is not upgraded again in a loop.
        if (rrdNeedsUpdate && attemptUpdate) {
            updateRrdFile_NT(rrdFile);
            writeToRrd_NT(metricsOrderedByTime, rrdFile, false);
        }

        // The count covers this call only; a retry logs its own count.
        logger.infoV("Wrote %d activity metrics to file: %s", writtenCount, rrdFile.getAbsolutePath());
    }

    /**
     * Drains the push buffer: lines at least BUFFER_DELAY_SECONDS old are copied out, removed,
     * merged and written. With now at 10000 the cutoff is 9940, so a line at 9930 is written and
     * one at 9950 waits for the next run.
     */
    private void flushPushBufferToRrds_NT() throws DKUSecurityException {
        //  To avoid missing data when some buffered timestamps are older than the RRD file last update time,
        //  we only pull the metrics older than BUFFER_DELAY_SECONDS to be written
        long nowSeconds = (System.currentTimeMillis() / 1000) - BUFFER_DELAY_SECONDS; //Unix timestamp

        List<GraphiteLine> graphiteLinesToWrite;
        // Streaming over a synchronized list requires holding its monitor, as
        // Collections.synchronizedList requires for any iteration.
        synchronized (rrdPushBuffer) {
            graphiteLinesToWrite = rrdPushBuffer.stream().filter(gl -> gl.timeInSeconds <= nowSeconds).collect(Collectors.toList());
        }

        // GraphiteLine does not override equals, so removal matches by identity and removes only
        // the copied objects; lines appended meanwhile stay buffered.
        rrdPushBuffer.removeAll(graphiteLinesToWrite);

        ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint metricsToWrite = mergeGraphiteLines(graphiteLinesToWrite,
                new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint());

        if (metricsToWrite.size() > 0) {
            logger.info("Writing " + metricsToWrite.size() + " activity metrics buffered in the last " + 60 + " seconds to rrd files.");
        }

        // An empty merge writes nothing and creates no files.
        writeInfraMetricsToRrds_NT(metricsToWrite);
    }

    /**
     * Endpoint ids come from file names minus extension; each file whose id is not in
     * newEndpointsIds is deleted, and a failed deletion is logged while the loop goes on.
     */
    public void deleteUnusedRrds(String deploymentId, Set<String> newEndpointsIds) {
        logger.infoV("Deleting unused activity files for deployment %s", deploymentId);
        List<File> existingRrds = AbstractDeploymentsService.listApiEndpointsActivityRrds(deploymentId);

        for (File rrd : existingRrds) {
            String endpoint = FilenameUtils.removeExtension(rrd.getName());
            if (!newEndpointsIds.contains(endpoint)) {
                logger.infoV("Deleting activity file %s", rrd.getAbsolutePath());
                try {
                    FileUtils.forceDelete(rrd);
                } catch (IOException e) {
                    logger.errorV(e, "Can't delete activity file: %s", rrd.getAbsolutePath());
                }
            }
        }
    }

    /**
     * An empty set keeps nothing, so every activity file of the deployment is removed.
     */
    public void deleteRrds(String deploymentId) {
        deleteUnusedRrds(deploymentId, new HashSet<>());
    }

    /**
     * Creates only missing files for the given endpoints, leaving existing files and their history
     * untouched.
     */
    public void createEndpointsRrds_NT(String deploymentId, Set<String> endpointIds) throws DKUSecurityException, IOException {
        TransactionContext.assertNoAttachedTransaction();
        logger.infoV("Preparing activity files for deployment %s", deploymentId);

        for (String endpointId : endpointIds) {
            logger.infoV("Preparing activity files for deployment %s and endpoint %s", deploymentId, endpointId);

            File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentId, endpointId);
            if (!rrdFile.exists()) {
                createRrdFile(rrdFile);
            } else {
                logger.infoV("%s already exists, skipping.", rrdFile.getAbsolutePath());
            }
        }
    }
    
    /**
     * Defines the schema shared by all files: one GAUGE datasource per metric type with values
     * from 0 to Double.MAX_VALUE, a 60-second step, and one AVERAGE archive per Aggregation. The
     * path is first checked to stay under the root, and parent directories are created.
     */
    private static void createRrdFile(File rrdFile) throws DKUSecurityException, IOException{
        PathUtils.ensurePathStaysWithinRoot(rrdFile.getAbsolutePath());
        DKUFileUtils.mkdirsParent(rrdFile);
        RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath());

        // Heartbeat in seconds, default 10800: a gap between updates longer than this makes the
        // interval unknown instead of filled from the next value.
        int heartbeatInSeconds = DKUApp.getParams().getIntParam("dku.deployer.rrdHeartbeatInSeconds", 3*60*60);

        rrdDef.setStep(STEP);
        // Starting a day back lets the first samples carry timestamps up to a day old, since RRD
        // rejects samples at or before the last update time, which starts at the start time.
        rrdDef.setStartTime(Instant.now().minus(Duration.ofDays(1)).getEpochSecond());
        for (ActivityMetric.Type metricType : ActivityMetric.Type.values()) {
            rrdDef.addDatasource(metricType.rrdFieldName,
                    DsType.GAUGE,
                    heartbeatInSeconds, // heartbeat, by default no update for more than 3 hours means NaN
                    0, // min
                    Double.MAX_VALUE); // max
        }

        // With xff 0.5 a consolidated row is unknown when more than half its primary points are
        // unknown, e.g. a five-minute row missing 3 of its 5 minutes is NaN.
        double xff = 0.5;
        for (Aggregation aggregation : Aggregation.values()) {
            rrdDef.addArchive(ConsolFun.AVERAGE,
                    xff,
                    (int) aggregation.intervalInSeconds / STEP, // steps per row
                    (int) (aggregation.durationInSeconds / aggregation.intervalInSeconds) // number of rows
            );
        }

        // RrdDb.of(rrdDef) writes the new file and closing it at once is enough; creation errors
        // are logged rather than thrown, so callers carry on.
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            try (RrdDb rrdDb = RrdDb.of(rrdDef)) {
                logger.infoV("Activity file created: " + rrdFile.getAbsolutePath());
            } catch (Exception e) {
                logger.error("Can't create activity file: " + rrdFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Deletes a scope's whole directory with all its endpoint files; a missing directory is only
     * warned about.
     */
    public void deleteRrdFiles(String externalEndpointScopeName) throws IOException {

        File externalEndpointScopeFolder = getExternalEndpointActivityBaseDir(externalEndpointScopeName);
        if (externalEndpointScopeFolder.exists() && externalEndpointScopeFolder.isDirectory()) {
            logger.infoV("Deleting external endpoint scope rrd files of %s", externalEndpointScopeName);
            FileUtils.deleteDirectory(externalEndpointScopeFolder);
        } else {
            logger.warnV("The external endpoint scope directory %s is not found. Cannot perform deletion of rrd files", externalEndpointScopeName);
        }
    }

    /*
        Adds the missing metric datasources to an existing RRD file:
        1. Move the file to $filename.bak
        2. Read the datasources of the backup file
        3. Write a new file at the original path from the backup, with the missing datasources added
        4. If all goes well delete the backup. Otherwise, keep the backup file and create a new empty file
     */
    public void updateRrdFile_NT(File rrdFile) throws DKUSecurityException, IOException {
        // The whole upgrade holds the named lock, so no read or write of this path happens between
        // the move and the rewrite. Any failure, including one in the move itself, is logged and
        // answered with a fresh empty file at the original path; that creation runs after the lock
        // is released, because try-with-resources closes the lock before the catch runs.
        TransactionContext.assertNoAttachedTransaction();
        try (AutoCloseableLock ignored = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            File backupRrdFile = new File(String.format("%s.bak", rrdFile.getAbsolutePath()));

            logger.infoV("Updating RRD file '%s' to take into account new fields. Creating backup at '%s'",
                    rrdFile.getAbsolutePath(),
                    backupRrdFile.getAbsolutePath());

            // Clean-up a backup left by a previous failed update
            if(backupRrdFile.exists()) {
                logger.warnV("Backup RRD file '%s' already exists, deleting it to start the update anew from '%s'",
                        backupRrdFile.getAbsolutePath(),
                        rrdFile.getAbsolutePath());
                FileUtils.forceDelete(backupRrdFile);
            }

            // Perform actual backup
            FileUtils.moveFile(rrdFile, backupRrdFile);

            // Load the metrics of the previous file
            Set<String> existingMetrics;

            try (RrdDb rrdDb = RrdDb.of(backupRrdFile.getAbsolutePath())) {
                existingMetrics = Arrays.stream(rrdDb.getDsNames()).collect(Collectors.toSet());
            }

            // Same parameter and default as createRrdFile, so added datasources behave like the
            // original ones.
            int heartbeatInSeconds = DKUApp.getParams().getIntParam("dku.deployer.rrdHeartbeatInSeconds", 3 * 60 * 60);

            // Compute the new metric fields to add
            Set<String> metricsToAdd = Arrays.stream(ActivityMetric.Type.values()).map(t -> t.rrdFieldName).collect(Collectors.toSet());
            metricsToAdd.removeAll(existingMetrics);

            logger.infoV("Updating RRD file '%s'. Will add metrics: [%s]",
                    rrdFile.getAbsolutePath(),
                    String.join(", ", metricsToAdd));

            List<DsDef> defsToAdd = metricsToAdd.stream()
                    .map(m -> new DsDef(m,
                            DsType.GAUGE,
                            heartbeatInSeconds, // heartbeat, by default no update for more than 3 hours means NaN
                            0,
                            Double.MAX_VALUE))
                    .collect(Collectors.toList());
            // RrdToolkit.addDatasources writes a copy of the backup to the original path with the
            // new datasources added, keeping the archived values of the existing ones.
            RrdToolkit.addDatasources(
                    backupRrdFile.getAbsolutePath(),
                    rrdFile.getAbsolutePath(),
                    defsToAdd
            );
            // Everything is green, delete the backup file
            FileUtils.forceDelete(backupRrdFile);
        } catch(Exception e){
            logger.errorV(e,
                    "Could not update the RRD file '%s'. Backup file was kept. Creating a new empty RRD file at '%s'",
                    rrdFile.getAbsolutePath(),
                    rrdFile.getAbsolutePath());

            // Fall back to a new empty file
            createRrdFile(rrdFile);
        }
    }

    /**
     * Reads settings in its own transaction and matches the exact name, throwing
     * IllegalArgumentException when no scope matches.
     */
    private UnifiedMonitoringExternalEndpointsScope getExternalEndpointsScopeByName(String externalEndpointsScopeName) throws IOException {
        UnifiedMonitoringSettings unifiedMonitoringSettings;
        try (Transaction t = transactionService.beginRead()) {
             unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
        }

        return unifiedMonitoringSettings.externalEndpointsScopes.stream()
                .filter(s -> s.name.equals(externalEndpointsScopeName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No cloud endpoint scope with name " + externalEndpointsScopeName));
    }

    /**
     * Resolves <scope directory>/<endpointName>.rrd, the file written by scope pulls and read by
     * the external getters.
     */
    public static File getExternalEndpointActivityRrd(String externalEndpointsScopeName, String endpointName) {
        return DKUFileUtils.getWithin(getExternalEndpointActivityBaseDir(externalEndpointsScopeName), endpointName + ".rrd");
    }

    /**
     * Each scope gets a directory named after it under run/endpoint-activity-metrics/scopes, which
     * deleteRrdFiles removes as a whole.
     */
    public static File getExternalEndpointActivityBaseDir(String externalEndpointsScopeName) {
        return DKUFileUtils.getWithin(DKUApp.getFile("run/endpoint-activity-metrics/scopes"), externalEndpointsScopeName);
    }

    /**
     * Quartz job draining the push buffer; DisallowConcurrentExecution keeps a slow flush from
     * overlapping the next minute's run.
     */
    @DisallowConcurrentExecution
    public static class FlushActivityBufferToRrdFilesTask
            extends InterruptAndPrintStackTraceAfterTimeoutTask
            implements UnloggedJob {

        @Autowired
        ApiEndpointActivityMonitoringService apiNodeInfraActivityMonitoringService;

        /**
         * Quartz builds the job through this no-arg constructor outside Spring, so the service
         * field is injected here by hand.
         */
        public FlushActivityBufferToRrdFilesTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException {
            try {
                apiNodeInfraActivityMonitoringService.flushPushBufferToRrds_NT();
            } catch (DKUSecurityException e) {
                // Wrapped unchecked because executeWithTimeout declares only
                // JobExecutionException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Shared by all methods and the nested job; being a static field it is set at class load,
     * before any instance method runs.
     */
    static private final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.activity");

}
