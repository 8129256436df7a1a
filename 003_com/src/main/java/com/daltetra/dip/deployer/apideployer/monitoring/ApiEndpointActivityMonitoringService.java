/*
 * Records per-endpoint API activity metrics (request rates, error rates, processing-time totals)
 * into one RRD file per endpoint, and reads them back as period summaries or per-timestamp series.
 * Pushed Graphite text goes through parseAndCheckGraphitePayload, which checks access, drops bad
 * lines and turns latency averages into totals; the lines then sit in rrdPushBuffer until the
 * Quartz job scheduled in init drains the ones older than the buffer delay through
 * flushPushBufferToRrds_NT. Pulled metrics from an infrastructure or an external scope skip the
 * buffer and go straight to writeToRrd_NT. Readers fetch each file with AVERAGE and TOTAL
 * consolidation and divide totals by request volume to get averages back. Writers of one file are
 * serialized by a named lock on its absolute path.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import static com.daltetra.dip.deployer.apideployer.monitoring.MetricUtils.fetchRrdData;
import static com.daltetra.dip.deployer.apideployer.monitoring.MetricUtils.getTimestampsInPeriod;
import static com.daltetra.dip.deployer.apideployer.monitoring.MetricUtils.writeRrdSample;
import static com.daltetra.dip.deployer.apideployer.monitoring.MetricsAggregation.FIVE_MINUTES_FOR_THREE_MONTH;
import static com.daltetra.dip.deployer.apideployer.monitoring.RrdUtils.createActivityMetricsRrdFile;
import static com.daltetra.dip.utils.DKUFileUtils.getWithin;
import static java.util.stream.Collectors.toMap;
import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.monitoring.AbstractApiEndpointUnifiedMonitoringActivityMetrics.TimeAndCount;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetrics;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByTime;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsForDeployment;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsForEndpoint;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.maintainance.InterruptAndPrintStackTraceAfterTimeoutTask;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service in charge of the activity monitoring of API endpoints, both DSS managed and external
 */
@Service
public class ApiEndpointActivityMonitoringService {
    /**
     * Only init assigns this, and init returns before doing so on nodes that neither are nor have
     * a local deployer, so it stays null there.
     */
    private Scheduler scheduler;

    /**
     * Shared between request threads, which append through writePushedMetricsToBuffer, and the
     * Quartz flush job, which drains it. The synchronized wrapper makes single calls such as
     * addAll and removeAll atomic. Iterating or streaming the list still needs an explicit lock on
     * it, which flushPushBufferToRrds_NT takes.
     */
    private final List<GraphiteLine> rrdPushBuffer = Collections.synchronizedList(new ArrayList<>());
    private static final int WRITE_PERIOD_MINUTES = 1;
    /**
     * Has two roles. It is how old a buffered line must be before a flush takes it, and it is the
     * spacing between samples that writeToRrd_NT writes. Changing it changes both.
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

    @PostConstruct
    public void init() throws SchedulerException, IOException {
        // On other nodes the method returns before any scheduler exists, so no flush ever runs
        // there. Lines pushed to such a node would stay in the buffer.
        if (!nodesService.isOrHasLocalDeployer()) {
            // Activity monitoring is not used outside of api deployer nodes. No other node should create or modify related rrd files.
            return;
        }

        logger.infoV("Scheduling persisting activity metrics from activity metrics buffer to rrd files with %s minutes frequency", WRITE_PERIOD_MINUTES);

        // Quartz's default scheduler is shared by the process. It must be started before any
        // trigger can fire.
        this.scheduler = StdSchedulerFactory.getDefaultScheduler();
        this.scheduler.start(); // Start the scheduler

        // Create the job to execute.
        JobDetail job = newJob(ApiEndpointActivityMonitoringService.FlushActivityBufferToRrdFilesTask.class)
                .withIdentity(new JobKey("flush-activity-buffer-to-rrd-files")) //
                .build();

        // Create the trigger that describes when the job will execute ; executes every 1 minutes
        Trigger trigger = newTrigger()
                .withIdentity("FlushActivityBufferToRrdFiles-trigger")
                .withSchedule(cronSchedule(String.format("20 */%s * * * ?", WRITE_PERIOD_MINUTES))
                        .withMisfireHandlingInstructionFireAndProceed() // if the trigger was unable to run for some reason, when it comes back up, just do the next one, don't
                        // reschedule the missed ones
                ) // Every 1 minutes, at second 20
                .build();

        // Quartz rejects a second job stored under the same key, so this registration relies on
        // init running once per scheduler. Quartz builds the job instance itself; the task's
        // constructor reaches this service by autowiring.
        this.scheduler.scheduleJob(job, trigger);
        logger.info("Scheduled task successfully added : " + job.getKey().toString());

    }

    /**
     * Parse a pushed graphite payload and add its metrics to the buffer that is periodically written to RRD files
     */
    public void saveGraphitePayloadFromPush_NT(AuthCtx user, @NonNull String graphitePayload) {
        // Parsing opens its own read transactions and may create RRD files, so the caller must not
        // hold a transaction.
        TransactionContext.assertNoAttachedTransaction();

        logger.info("Received activity metrics in graphite format.");
        // Passing Push.class means lines whose infrastructure is not set up for push mode are
        // dropped. Lines that fail any check are left out of the result; they do not make this
        // call fail.
        List<GraphiteLine> graphiteLines = parseAndCheckGraphitePayload(user, graphitePayload, ActivityMonitoringSettings.Push.class);
        logger.info("Writing activity metrics to rrd buffer.");
        // Nothing reaches disk here. The lines wait until a later scheduled flush finds them older
        // than BUFFER_DELAY_SECONDS.
        writePushedMetricsToBuffer(graphiteLines);
    }

    /**
     * Fetch and write activity metrics from an API infra
     */
    public void pullAndSaveInfraActivityMetricsIfNeeded_NT(AuthCtx user, @NonNull String infrastructureId, int connectTimeout, int socketTimeout,
                                                           String overridingConnectionName) throws Exception {
        // Opening a transaction is left to the services called here, and the RRD writes below
        // assert that none is attached.
        TransactionContext.assertNoAttachedTransaction();

        logger.infoV("Fetching activity metrics from infrastructure: %s", infrastructureId);
        TimeAndMetricsByDeploymentAndEndpoint infraActivityMetrics =
                this.apiNodeInfrasService.getActivityMetricsIfNeeded(user, infrastructureId, connectTimeout, socketTimeout, overridingConnectionName);
        // An empty result leaves every file untouched.
        if (!infraActivityMetrics.isEmpty()) {
            logger.info("Writing pulled infra activity metrics to rrd files.");
            // Pulled metrics bypass rrdPushBuffer and are written at once, one RRD file per
            // deployment endpoint.
            writeInfraMetricsToRrds_NT(infraActivityMetrics);
        }
    }

    /**
     * Fetch and write activity metrics from an external endpoints scope
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends UnifiedMonitoringExternalEndpointsScope> void pullAndSaveScopeActivityMetrics_NT(AuthCtx user, @NonNull String externalEndpointsScopeName,
                                                                                                       int connectTimeout, int socketTimeout) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        logger.infoV("Fetching activity metrics from scope: %s", externalEndpointsScopeName);

        // An unknown scope name throws IllegalArgumentException before any remote call is made.
        UnifiedMonitoringExternalEndpointsScope externalEndpointsScope = getExternalEndpointsScopeByName(externalEndpointsScopeName);
        // The scope manager's type parameter is not known here. The raw cast on the next statement
        // lets getScopeActivityMetrics_NT accept the scope whatever that parameter is.
        UnifiedMonitoringExternalEndpointsScopeManager<T> externalEndpointsScopeScopeManager =
                (UnifiedMonitoringExternalEndpointsScopeManager<T>) externalEndpointsScope.getScopeManager();
        TimeAndMetricsByEndpoint scopeActivityMetrics =
                ((UnifiedMonitoringExternalEndpointsScopeManager) externalEndpointsScopeScopeManager).getScopeActivityMetrics_NT(user, externalEndpointsScope, connectTimeout, socketTimeout);
        // Scope metrics go to files under the scope's own directory, keyed by endpoint id, not
        // under deployment files.
        if (!scopeActivityMetrics.isEmpty()) {
            writeScopeMetricsToRrds_NT(externalEndpointsScopeName, scopeActivityMetrics);
        }
    }

    /**
     * Get all external endpoint activity metrics
     */
    public List<ExternalApiEndpointUnifiedMonitoringActivityMetrics> getExternalActivityMetricsCounts_NT(AuthCtx user, Collection<ScopeAndEndpoint> endpoints)
            throws IOException, DKUSecurityException {
        // Only the scopes named in the request are loaded and access-checked. Duplicate requests
        // for one scope collapse to a single check.
        Set<String> scopeNames = endpoints.stream().map(e -> e.externalEndpointsScopeName).collect(Collectors.toSet());
        Map<String, UnifiedMonitoringExternalEndpointsScope> externalEndpointsScopesByName;
        try (Transaction t = transactionService.beginRead()) {
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // configured scopes share a name.
            externalEndpointsScopesByName = unifiedMonitoringSettingsDAO.read().externalEndpointsScopes.stream()
                    .filter(monitoredExternalConnectionConfig -> scopeNames.contains(monitoredExternalConnectionConfig.name))
                    .collect(toMap(ees -> ees.name, ees -> ees));
            // check access to the connection of every requested scope
            for (UnifiedMonitoringExternalEndpointsScope ees : externalEndpointsScopesByName.values()) {
                // The connection check runs for every requested scope before any RRD file is read.
                connectionsService.checkUserForConnection(user, ees.connectionName);
            }
        }
        List<ExternalApiEndpointUnifiedMonitoringActivityMetrics> result = new ArrayList<>();
        Period period;
        // A second short read transaction fetches the window period that every endpoint in this
        // call uses.
        try (Transaction t = transactionService.beginRead()) {
            UnifiedMonitoringSettings settings = unifiedMonitoringSettingsDAO.read();
            period = settings.windowPeriod;
        }
        for (ScopeAndEndpoint endpoint : endpoints) {
            UnifiedMonitoringExternalEndpointsScope ees = externalEndpointsScopesByName.get(endpoint.externalEndpointsScopeName);
            // Endpoints whose scope is not configured are skipped with a warning. The returned
            // list can therefore be shorter than the input and cannot be matched to it by
            // position.
            if (ees == null) {
                logger.warnV("The external endpoint scope %s is not found", endpoint.externalEndpointsScopeName);
                continue;
            }
            // File reads happen outside any transaction. Each call returns a result, with NaN
            // values and a message on failure, instead of throwing.
            result.add(getActivityMetrics(endpoint, period, ees));
        }
        return result;
    }

    /**
     * Get external endpoint activity metrics
     */
    public ExternalApiEndpointUnifiedMonitoringActivityMetrics getExternalActivityMetricsCounts_NT(AuthCtx user, ScopeAndEndpoint endpoint)
            throws IOException, DKUSecurityException {
        Period period;
        UnifiedMonitoringExternalEndpointsScope externalEndpointsScope;
        try (Transaction t = transactionService.beginRead()) {
            UnifiedMonitoringSettings settings = unifiedMonitoringSettingsDAO.read();
            period = settings.windowPeriod;
            // Unlike the list variant, an unknown scope here throws IllegalArgumentException
            // instead of being skipped.
            externalEndpointsScope = settings.externalEndpointsScopes.stream()
                    .filter(scope -> scope.name.equals(endpoint.externalEndpointsScopeName))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("The external endpoint scope %s is not found", endpoint.externalEndpointsScopeName)));
            // The access check runs inside the transaction, before the RRD file is opened.
            connectionsService.checkUserForConnection(user, externalEndpointsScope.connectionName);
        }
        return getActivityMetrics(endpoint, period, externalEndpointsScope);
    }

    /**
     * Get activity metrics about one DSS managed endpoint
     */
    public ManagedApiEndpointUnifiedMonitoringActivityMetrics getManagedActivityMetricsCounts_NT(AuthCtx user, DeploymentAndEndpoint endpoint)
            throws IOException, UnauthorizedException {
        // The RRD read in getActivityMetrics is file I/O and must not run inside a transaction.
        // The settings lookups below open their own.
        TransactionContext.assertNoAttachedTransaction();
        AbstractAPIDeploymentInfraBasicInfo infraBasicInfo;
        Period period;
        try (Transaction t = transactionService.beginRead()) {
            // The deployment is looked up among those listed for this user, so a missing
            // deployment and one the user cannot see both end in the same
            // IllegalArgumentException.
            AbstractDeploymentBasicInfo deploymentBasicInfo = getDeploymentBasicInfo(user, endpoint.deploymentId);
            // Reaching the infrastructure settings goes through the admin-checking getter, so a
            // user who can see the deployment but lacks that right on its infrastructure gets no
            // metrics.
            AbstractAPIDeploymentInfra infra = apiNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(deploymentBasicInfo.infraId, user);
            infraBasicInfo = apiNodeInfrasService.basicInfoUnsafe(infra);
            period = unifiedMonitoringSettingsDAO.read().windowPeriod;
        }
        return getActivityMetrics(endpoint, infraBasicInfo, period);
    }

    /**
     * Linear scan over every deployment listed for the user, using null-tolerant id comparison.
     */
    private AbstractDeploymentBasicInfo getDeploymentBasicInfo(AuthCtx user, String deploymentId) throws IOException {
        return apiServiceDeploymentsService.listBasicInfoUnsafe_Check(user).stream()
                .filter(deployment -> Objects.equals(deployment.id, deploymentId))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException(String.format("The deployment %s is not found", deploymentId)));
    }

    /**
     * Never throws for missing data. Each failure yields a result whose four summary values are
     * NaN, whose count series is empty and whose message says why: not supported (info), no file
     * (fatal), or read error (fatal).
     */
    private ExternalApiEndpointUnifiedMonitoringActivityMetrics getActivityMetrics(ScopeAndEndpoint endpoint, Period period,
                                                                                   UnifiedMonitoringExternalEndpointsScope externalEndpointsScope) {

        logger.debugV("Reading activity metrics for %s", endpoint);
        if (!externalEndpointsScope.isActivityMonitoringSupported()) {
            ExternalApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ExternalApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.externalEndpointsScopeName, endpoint.endpointName, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NOT_SUPPORTED,
                    "Scope : %s", endpoint.externalEndpointsScopeName);
            return activityMetrics;
        }

        // The path depends only on scope and endpoint names, so an endpoint that never received
        // metrics has no file and takes the fatal "no file" branch.
        File rrdFile = getExternalEndpointActivityRrd(endpoint.externalEndpointsScopeName, endpoint.endpointName);
        if (!rrdFile.exists()) {
            logger.warnV("The activity metrics for %s cannot be found", endpoint.toString());
            ExternalApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ExternalApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.externalEndpointsScopeName, endpoint.endpointName, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_NO_FILE,
                    "Can't read activity metrics file for %s.", endpoint.toString());
            return activityMetrics;
        }

        try {
            // The five-minute aggregation is always used here, whatever the period. The period
            // only bounds the fetched range.
            UnifiedMonitoringRrdContent content = readRrd_NT(rrdFile, FIVE_MINUTES_FOR_THREE_MONTH, period);
            ExternalApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ExternalApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.externalEndpointsScopeName, endpoint.endpointName, period,
                    Double.isNaN(content.periodAllCount) ? Double.NaN : content.periodAllCount, content.periodErrorRate, content.periodAverageResponseTime,
                    content.periodP95ResponseTime,
                    content.requestsCounts);
            // Passing a null endpoint selects the scope wording of the no-data warning.
            addMessageIfNoData_NT(content, activityMetrics.activityMetricMessages, period, null, null);
            return activityMetrics;
        } catch (Exception e) {
            // Any read failure, including failures opening the RRD file, is turned into a fatal
            // message on the result rather than thrown to the caller.
            logger.errorV(e, "Can't read activity metrics for %s. Ignoring.", endpoint.toString());
            ExternalApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ExternalApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.externalEndpointsScopeName, endpoint.endpointName, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_UNKNOWN,
                    "Can't read activity metrics file for %s.", endpoint.toString());
            return activityMetrics;
        }

    }

    /**
     * Get activity metrics counts of several managed api endpoints
     */
    public List<ManagedApiEndpointUnifiedMonitoringActivityMetrics> getManagedActivityMetricsCounts_NT(AuthCtx user,
                                                                                                       Collection<DeploymentAndEndpoint> endpoints) throws IOException, UnauthorizedException {
        Map<String, AbstractDeploymentBasicInfo> deploymentBasicInfoById;
        Map<String, AbstractAPIDeploymentInfraBasicInfo> infraBasicInfoById;
        try (Transaction t = transactionService.beginRead()) {
            // Both maps list only what the user may see. toMap throws IllegalStateException if a
            // listing repeats an id.
            deploymentBasicInfoById = apiServiceDeploymentsService.listBasicInfoUnsafe_Check(user).stream().collect(toMap(i -> i.id, i -> i));
            infraBasicInfoById = apiNodeInfrasService.listBasicInfoUnsafe_Check(user).stream().collect(toMap(i -> i.id, i -> i));
        }
        // Set difference: requested deployment ids minus visible ones. For example, a request for
        // {a, b} when only {a} is visible leaves {b}, and the call fails naming b. No metrics are
        // read for any endpoint in that case.
        Set<String> allowedDeploymentIds = deploymentBasicInfoById.keySet();
        Set<String> requiredDeploymentIds = endpoints.stream().map(de -> de.deploymentId).collect(Collectors.toSet());
        requiredDeploymentIds.removeAll(allowedDeploymentIds);
        if (!requiredDeploymentIds.isEmpty()) {
            throw new UnauthorizedException("User doesn't have access to following deployments: " + String.join("; ", requiredDeploymentIds), "Unauthorized");
        }

        Set<String> allowedInfraIds = infraBasicInfoById.keySet();
        // The previous check ensures every requested deployment is in the map, so get here cannot
        // return null.
        Set<String> requiredInfraIds = endpoints.stream().map(de -> deploymentBasicInfoById.get(de.deploymentId).infraId).collect(Collectors.toSet());
        requiredInfraIds.removeAll(allowedInfraIds);
        // Deployments on an infrastructure the user cannot list reject the whole request, even
        // though the deployments themselves passed.
        if (!requiredInfraIds.isEmpty()) {
            throw new UnauthorizedException("User doesn't have access to following infrastructures: " + String.join("; ", requiredInfraIds), "Unauthorized");
        }

        List<ManagedApiEndpointUnifiedMonitoringActivityMetrics> result = new ArrayList<>();
        Period period;
        // One window period applies to every endpoint in the list.
        try (Transaction t = transactionService.beginRead()) {
            UnifiedMonitoringSettings settings = unifiedMonitoringSettingsDAO.read();
            period = settings.windowPeriod;
        }
        // Results follow the iteration order of the endpoints collection, one entry per element,
        // duplicates included.
        for (DeploymentAndEndpoint endpoint : endpoints) {
            AbstractDeploymentBasicInfo deploymentBasicInfo = deploymentBasicInfoById.get(endpoint.deploymentId);
            AbstractAPIDeploymentInfraBasicInfo infraBasicInfo = infraBasicInfoById.get(deploymentBasicInfo.infraId);
            result.add(getActivityMetrics(endpoint, infraBasicInfo, period));
        }
        return result;

    }

    /**
     * Get activity metrics counts of one managed api endpoint
     */
    private ManagedApiEndpointUnifiedMonitoringActivityMetrics getActivityMetrics(DeploymentAndEndpoint endpoint, AbstractAPIDeploymentInfraBasicInfo infraBasicInfo,
                                                                                  Period period) {

        logger.debugV("Reading activity metrics for %s", endpoint);
        // Checks run from cheapest to costliest: infrastructure support, then whether monitoring
        // is enabled, then the file, then the read. The first failing one picks the message.
        if (!infraBasicInfo.isActivityMonitoringSupported()) {
            ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ManagedApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.deploymentId, endpoint.endpointId, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NOT_SUPPORTED,
                    "Infrastructure : %s", infraBasicInfo.id);
            return activityMetrics;
        }
        // A supported but disabled infrastructure gets its own info code, so the caller can tell
        // "turn it on" apart from "not available".
        if (!infraBasicInfo.activityMonitoringEnabled) {
            ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ManagedApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.deploymentId, endpoint.endpointId, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NOT_ENABLED,
                    "Infrastructure : %s", infraBasicInfo.id);
            return activityMetrics;
        }

        // Managed endpoint files are located by deployment and endpoint id. These are the same
        // files parseAndCheckGraphitePayload creates and writeInfraMetricsToRrds_NT fills.
        File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(endpoint.deploymentId, endpoint.endpointId);
        if (!rrdFile.exists()) {
            logger.warnV("The activity metrics for %s cannot be found", endpoint.toString());
            ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ManagedApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.deploymentId, endpoint.endpointId, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_NO_FILE,
                    "Can't read activity metrics file for %s.", endpoint.toString());
            return activityMetrics;
        }

        try {
            UnifiedMonitoringRrdContent content = readRrd_NT(rrdFile, FIVE_MINUTES_FOR_THREE_MONTH, period);
            ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ManagedApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.deploymentId, endpoint.endpointId, period,
                    Double.isNaN(content.periodAllCount) ? Double.NaN : content.periodAllCount, content.periodErrorRate, content.periodAverageResponseTime,
                    content.periodP95ResponseTime,
                    content.requestsCounts);
            // The endpoint and infrastructure id are passed so the no-data warning can name the
            // infrastructure whose monitoring settings to check.
            addMessageIfNoData_NT(content, activityMetrics.activityMetricMessages, period, endpoint, infraBasicInfo.id);
            return activityMetrics;
        } catch (Exception e) {
            logger.errorV(e, "Can't read activity metrics for %s. Ignoring.", endpoint.toString());
            ManagedApiEndpointUnifiedMonitoringActivityMetrics activityMetrics = new ManagedApiEndpointUnifiedMonitoringActivityMetrics(
                    endpoint.deploymentId, endpoint.endpointId, period,
                    Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN,
                    new ArrayList<>());
            activityMetrics.activityMetricMessages.withFatalV(ActivityMetricCodes.ERR_ACTIVITY_METRICS_UNKNOWN,
                    "Can't read activity metrics file for  %s.", endpoint.toString());
            return activityMetrics;
        }

    }



    /**
     * Get detailed endpoint activity metrics, per timestamp
     */
    public Map<Long, Map<String, Double>> getApiEndpointDeploymentActivityMetrics(DeploymentAndEndpoint deploymentAndEndpoint,
                                                                                  AbstractAPIDeploymentInfraBasicInfo infraBasicInfo, MetricsAggregation aggregation,
                                                                                  Period period) {
        // This aggregation is rejected before any file access, so the caller gets an exception
        // rather than an empty series.
        if (aggregation == MetricsAggregation.ONE_SECOND_FOR_A_DAY) {
            throw new IllegalArgumentException("Activity metrics do not support a resolution of one second for a full day");
        }

        logger.debugV("Reading activity metrics for %s", deploymentAndEndpoint);
        // Every fallback below returns a series keyed by getTimestampsInPeriod with null for both
        // metrics. The caller gets the same empty shape whatever the cause.
        if (!infraBasicInfo.isActivityMonitoringSupported()) {
            return getEmptyActivityMetrics(period, aggregation);
        }
        if (!infraBasicInfo.activityMonitoringEnabled) {
            return getEmptyActivityMetrics(period, aggregation);
        }
        File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentAndEndpoint.deploymentId, deploymentAndEndpoint.endpointId);
        if (!rrdFile.exists()) {
            logger.warnV("The activity metrics for %s cannot be found", deploymentAndEndpoint.toString());
            return getEmptyActivityMetrics(period, aggregation);
        }

        FetchData averageData;
        FetchData totalData;
        try {
            // Two fetches over the same range: AVERAGE gives the per-second request rate and TOTAL
            // gives the summed p95 totals. Dividing the second by volume gives p95 back.
            averageData = fetchRrdData(rrdFile, aggregation, ConsolFun.AVERAGE, period);
            totalData = fetchRrdData(rrdFile, aggregation, ConsolFun.TOTAL, period);
        } catch (Exception e) {
            logger.errorV(e, "Can't read activity metrics for %s. Ignoring.", deploymentAndEndpoint.toString());
            return getEmptyActivityMetrics(period, aggregation);
        }

        long[] timestamps = averageData.getTimestamps();
        double[] requestCountsPerSecond = averageData.getValues(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());
        double[] totalP95ResponseTimeMs = totalData.getValues(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName());    
        // For a step with an average rate of 2 req/s over 300 s the volume is 600. A p95 total of
        // 30000 then gives 50 ms.
        double[] p95ResponseTimeMs = computeAverageFromTotal(totalP95ResponseTimeMs, requestCountsPerSecond, aggregation);
        
        Map<Long, Map<String, Double>> metrics = new HashMap<>();
        for (int i = 0; i < timestamps.length; ++i) {
            
            Map<String, Double> metricsAtTimestamp = new HashMap<>();
            if (!Double.isNaN(requestCountsPerSecond[i])) {
                // The per-second average becomes a request count for the step. For example, 0.5
                // req/s over a 300-second step becomes 150; the value is rounded to a whole
                // number.
                metricsAtTimestamp.put(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName(), (double)Math.round(requestCountsPerSecond[i] * aggregation.getIntervalInSeconds()));
            } else {
                // NaN is stored as null, so "no sample" stays distinct from zero requests.
                metricsAtTimestamp.put(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName(), null);
            }
            if (!Double.isNaN(p95ResponseTimeMs[i])) {
                metricsAtTimestamp.put(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName(), p95ResponseTimeMs[i]);
            } else {
                metricsAtTimestamp.put(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName(), null);
            }
            // RRD timestamps are in seconds; the keys are converted to milliseconds.
            metrics.put(timestamps[i] * 1000L, metricsAtTimestamp);
        }
        return metrics;
    }

    /**
     * Compute average values for a metric from its total, by dividing it by the request volume of each step.
     * Used both in getApiEndpointDeploymentActivityMetrics (per timestamp metrics) and readRrd_NT (aggregated period metrics).
     */
    private double[] computeAverageFromTotal(double[] totalData, double[] averageRequestCountsPerSecond, MetricsAggregation aggregation) {
        // A volume below 1e-12 gives 0 instead of a division by almost zero. A NaN rate makes the
        // volume NaN; the comparison is then false and the result is NaN, so missing steps stay
        // NaN.
        double[] result = new double[averageRequestCountsPerSecond.length];
        if (totalData != null) {
            // The length check runs only when assertions are enabled with -ea.
            assert(totalData.length == averageRequestCountsPerSecond.length);
            for (int i = 0; i < averageRequestCountsPerSecond.length; ++i) {
                double volume = averageRequestCountsPerSecond[i] * aggregation.getIntervalInSeconds();
                // Example: rate 1 req/s, 60-second step, total 3000 ms, so volume is 60 and the
                // average is 50 ms.
                result[i] = volume < 1e-12 ? 0.0 : totalData[i] / volume;
            }
        } else {
            // As we write total metrics to rrd, if totalData is null, we can only return 0 for all datapoints.
            Arrays.fill(result, 0.0);
        }
        return result;
    }
    
    private Map<Long, Map<String, Double>> getEmptyActivityMetrics(Period period, MetricsAggregation aggregation) {
        // One map instance is shared as the value for every timestamp. Changing an entry for one
        // timestamp would change it for all of them.
        Map<String, Double> emptyMetrics = new HashMap<>();
        emptyMetrics.put(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName(), null);
        emptyMetrics.put(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName(), null);

        // toMap throws IllegalStateException if getTimestampsInPeriod returns the same timestamp
        // twice.
        return Arrays.stream(getTimestampsInPeriod(period, aggregation))
                .boxed()
                .collect(toMap(timestamp -> timestamp, timestamp -> emptyMetrics));
    }

    /**
     * Read activity metrics from an rrd file and compute the summary over the period
     */
    private UnifiedMonitoringRrdContent readRrd_NT(File rrdFile, MetricsAggregation aggregation, Period period) throws Exception {
        // Both consolidations are fetched over the same period. Request and error rates come from
        // AVERAGE, processing-time totals from TOTAL.
        FetchData averageData = fetchRrdData(rrdFile, aggregation, ConsolFun.AVERAGE, period);
        FetchData totalData = fetchRrdData(rrdFile, aggregation, ConsolFun.TOTAL, period);
        long[] times = averageData.getTimestamps();
        double[] allRequests = averageData.getValues(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());

        // Adds the non-NaN per-second averages, then multiplies by the step length to get a
        // request count. For example, rates 1.0, NaN and 0.5 over 300-second steps give 1.5 × 300
        // = 450. If every sample is NaN the result is NaN, which is how later code detects "no
        // data".
        double periodAllCount = Arrays.stream(allRequests).filter(r -> !Double.isNaN(r)).reduce(Double::sum).orElse(Double.NaN)
                * aggregation.getIntervalInSeconds();
        double[] errorRequests = averageData.getValues(Type.ERROR_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());
        // Computed only when there is data. Summing an all-NaN error series gives 0, not NaN, so
        // the error rate is 0 in that case.
        double periodErrorsCount = Double.isNaN(periodAllCount) ? Double.NaN : Arrays.stream(errorRequests).filter(r -> !Double.isNaN(r)).sum()
                * aggregation.getIntervalInSeconds();
        // With zero requests the rate is set to 0 rather than dividing 0 by 0.
        double periodErrorRate = Double.isNaN(periodAllCount) ? Double.NaN : (periodAllCount == 0 ? 0.0 : (periodErrorsCount / periodAllCount));

        // When there is no data the average and p95 stay 0 while the count is NaN, so readers
        // should test the count first.
        double periodAverageResponseTime = 0;
        if (!Double.isNaN(periodAllCount)) {
            double[] totalResponseTimeMs = totalData.getValues(Type.TOTAL_PROCESSING_TIME_IN_MS.getRrdFieldName());
            double[] avgResponseTimes = computeAverageFromTotal(totalResponseTimeMs, allRequests, aggregation);
            // because there is no request the response time is necessarily 0
            periodAverageResponseTime = Arrays.stream(avgResponseTimes).filter(r -> !Double.isNaN(r) && r != 0).average().orElse(0);
        }

        double periodP95ResponseTime = 0;
        if (!Double.isNaN(periodAllCount)) {
            double[] totalP95ResponseTimeMs = totalData.getValues(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName());    
            double[] p95ResponseTimeMs = computeAverageFromTotal(totalP95ResponseTimeMs, allRequests, aggregation);
            periodP95ResponseTime = Arrays.stream(p95ResponseTimeMs).filter(r -> !Double.isNaN(r) && r != 0).average().orElse(0);
        }

        List<TimeAndCount> requestsCounts = new ArrayList<>();
        // The bound length - 1 leaves the last fetched row out of the series. With no rows the
        // loop does not run.
        for (int i = 0; i < times.length - 1; i++) {
            // Counts are rounded to whole requests; missing steps keep NaN.
            double value = Double.isNaN(allRequests[i]) ? Double.NaN : Math.round(allRequests[i] * aggregation.getIntervalInSeconds());
            requestsCounts.add(new TimeAndCount(times[i] * 1000L, value));
        }

        return new UnifiedMonitoringRrdContent(periodAllCount, periodErrorRate, periodAverageResponseTime, periodP95ResponseTime, requestsCounts);
    }

    /**
     * Summary values from one readRrd_NT call. periodAllCount is NaN when the file held no samples
     * in the period.
     */
    private static class UnifiedMonitoringRrdContent {
        double periodAllCount;
        double periodErrorRate;
        double periodAverageResponseTime;
        double periodP95ResponseTime;
        List<TimeAndCount> requestsCounts;

        public UnifiedMonitoringRrdContent(double periodAllCount, double periodErrorRate, double periodAverageResponseTime, double periodP95ResponseTime,
                                           List<TimeAndCount> requestsCounts) {
            this.periodAllCount = periodAllCount;
            this.periodErrorRate = periodErrorRate;
            this.periodAverageResponseTime = periodAverageResponseTime;
            this.periodP95ResponseTime = periodP95ResponseTime;
            this.requestsCounts = requestsCounts;
        }
    }

    /**
     * NaN count means no samples at all and gives a warning; its wording depends on whether a
     * managed endpoint (non-null) or an external one (null) was read. A count of exactly 0 gives
     * only an info message. Any positive count adds nothing.
     */
    private void addMessageIfNoData_NT(UnifiedMonitoringRrdContent content, InfoMessages activityMetrics, Period period,
                                       @Nullable DeploymentAndEndpoint endpoint, @Nullable String infraId) {
        if (Double.isNaN(content.periodAllCount)) {
            if (endpoint != null) {
                activityMetrics.withWarningV(ActivityMetricCodes.WARN_ACTIVITY_METRICS_NO_DATA,
                        "Check the infrastructure %s monitoring settings. Does the connection used have access rights to logging facility ?", infraId);
            } else {
                activityMetrics.withWarningV(ActivityMetricCodes.WARN_ACTIVITY_METRICS_NO_DATA,
                        "Check the scope connection rights");
            }
        } else if (content.periodAllCount == 0) {
            activityMetrics.withInfoV(ActivityMetricCodes.INFO_ACTIVITY_METRICS_NO_REQUESTS,
                    "The endpoint did not receive queries over the last %sh", period.getDays() * 24);
        }
    }

    /**
     * Create data structure holding metric values using already parsed activity metrics. Data is shaped in a format suitable to be written to rrd files.
     */
    public TimeAndMetricsByDeploymentAndEndpoint mergeGraphiteLines(List<GraphiteLine> graphiteLines, TimeAndMetricsByDeploymentAndEndpoint mergeInto) {
        // merge by type
        for (GraphiteLine graphiteLine : graphiteLines) {
            TimeAndMetricsForDeployment timeAndMetricsForDeployment =
                    mergeInto.computeIfAbsent(graphiteLine.deploymentId, TimeAndMetricsForDeployment::new);
            TimeAndMetricsForEndpoint timeAndMetricsForEndpoint =
                    timeAndMetricsForDeployment.timeAndMetricsForEndpoint.computeIfAbsent(graphiteLine.endpointId, TimeAndMetricsForEndpoint::new);
            TimeAndMetrics metrics =
                    timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime.computeIfAbsent(graphiteLine.timeInSeconds, TimeAndMetrics::new);
            metrics.activityMetricsByType.merge(
                    graphiteLine.metricType,
                    new ActivityMetric(graphiteLine.metricType, graphiteLine.metricValue),
                    (am1, am2) -> new ActivityMetric(am1.getType(), am1.getValue() + am2.getValue())
            );
        }
        return mergeInto;
    }
    
    /**
     * Map average latency values to totals, weighted by the request volume over a step.
     */
    public static TimeAndMetricsByDeploymentAndEndpoint mapAverageToTotal(TimeAndMetricsByDeploymentAndEndpoint initial) {
        TimeAndMetricsByDeploymentAndEndpoint result = new TimeAndMetricsByDeploymentAndEndpoint();
        
        for (TimeAndMetricsForDeployment deployment : initial.values()) {
            TimeAndMetricsForDeployment newDeployment = new TimeAndMetricsForDeployment(deployment.deploymentId);
            result.put(deployment.deploymentId, newDeployment);
            for (TimeAndMetricsForEndpoint endpoint : deployment.timeAndMetricsForEndpoint.values()) {
                TimeAndMetricsForEndpoint newEndpoint = replaceAverageByTotalForEndpoint(endpoint);
                newDeployment.timeAndMetricsForEndpoint.put(endpoint.endpointId, newEndpoint);
            }
        }
        return result;
    }
    
    /**
     * Same conversion for scope metrics, which have no deployment level.
     */
    public static TimeAndMetricsByEndpoint mapAverageToTotal(TimeAndMetricsByEndpoint initial) {
        TimeAndMetricsByEndpoint result = new TimeAndMetricsByEndpoint();
        
        for (TimeAndMetricsForEndpoint endpoint : initial.values()) {
            TimeAndMetricsForEndpoint newEndpoint = replaceAverageByTotalForEndpoint(endpoint);
            result.put(endpoint.endpointId, newEndpoint);
        }
        return result;
    }
    
    private static TimeAndMetricsForEndpoint replaceAverageByTotalForEndpoint(TimeAndMetricsForEndpoint endpoint) {
        TimeAndMetricsForEndpoint newEndpoint = new TimeAndMetricsForEndpoint(endpoint.endpointId);
        for (TimeAndMetrics timeAndMetrics : endpoint.timeAndMetricsOrderedByTime.values()) {
            TimeAndMetrics newTimeAndMetrics = new TimeAndMetrics(timeAndMetrics.timestampInSeconds);
            newEndpoint.timeAndMetricsOrderedByTime.put(timeAndMetrics.timestampInSeconds, newTimeAndMetrics);
            
            // If a timestamp has no request-rate metric, a zero one is put into the input map.
            // That zero is then copied to the output too, and any latency totals for that
            // timestamp become 0.
            double volumeOverAStep = timeAndMetrics.activityMetricsByType.computeIfAbsent(
                    Type.ALL_REQUESTS_IN_COUNT_PER_S, 
                    t -> new ActivityMetric(t, 0)
                    ).getValue() * 1.0;
            
            // Only request counts, error counts and the two latency metrics carry over. Any other
            // type, including already converted totals, is dropped from the result.
            for (ActivityMetric metric : timeAndMetrics.activityMetricsByType.values()) {
                switch (metric.getType()) {
                case ALL_REQUESTS_IN_COUNT_PER_S:
                case ERROR_REQUESTS_IN_COUNT_PER_S:
                    newTimeAndMetrics.activityMetricsByType.put(metric.getType(), metric);
                    break;
                case AVG_PROCESSING_TIME_IN_MS_PER_REQUEST:
                    // Example: rate 2 and average 50 ms give a TOTAL_PROCESSING_TIME_IN_MS of 100.
                    // Reading divides that by the rate again to get 50 back.
                    ActivityMetric latencyTotal = new ActivityMetric(Type.TOTAL_PROCESSING_TIME_IN_MS, volumeOverAStep * metric.getValue());
                    newTimeAndMetrics.activityMetricsByType.put(Type.TOTAL_PROCESSING_TIME_IN_MS, latencyTotal);
                    break;
                case P95_PROCESSING_TIME_IN_MS_PER_REQUEST:
                    ActivityMetric p95Total = new ActivityMetric(Type.TOTAL_P95_PROCESSING_TIME_IN_MS, volumeOverAStep * metric.getValue());
                    newTimeAndMetrics.activityMetricsByType.put(Type.TOTAL_P95_PROCESSING_TIME_IN_MS, p95Total);
                    break;
                default:
                    // No multiply needed - when reading will only compute averages
                    break;
                }
            }
        } 
        return newEndpoint;
    }


    /**
     * Parse a graphite payload, while performing validation and authorization checks on what we are receiving.
     */
    public List<GraphiteLine> parseAndCheckGraphitePayload(AuthCtx user, @NonNull String graphitePayload, Class<? extends ActivityMonitoringSettings> expectedMode) {
        List<GraphiteLine> result = new ArrayList<>();
        Set<String> knownInfras = new HashSet<>();
        Set<String> knownDeployments = new HashSet<>();
        Set<Pair<String, String>> knownFullyCharacterizedEndpoints = new HashSet<>();
        long metricCount = 0;
        Set<String> deploymentIdsInError = new HashSet<>();

        // Only "\n" separates lines. A trailing "\r" stays in the timestamp field and makes
        // Long.parseLong fail, which drops that line. An empty line splits into one field and is
        // dropped the same way.
        String[] splitPayload = graphitePayload.split("\n");
        for (String line : splitPayload) {
            // Reset per line so the catch blocks can log and record them even if parsing fails
            // before they are set. An early failure therefore records "" as a deployment id in
            // error.
            String deploymentId = "";
            String endpointId = "";
            try {
                GraphiteLine graphiteLine = new GraphiteLine();
                // example graphite line format : 'deploymentId.endpointId.activitMetricType activityMetricValue unixTime'
                String[] fields = line.split(" ");
                if (fields.length != 3) {
                    throw new IllegalArgumentException("Expected 3 fields separated by spaces");
                }
                // Ids that contain a dot yield more than three parts and are rejected.
                String[] metricIds = fields[0].split("\\.");
                if (metricIds.length != 3) {
                    throw new IllegalArgumentException("Expected metricId to be 3 fields separated by dot, e.g deploymentId.endpointId.metricType, got " + fields[0]);
                }
                deploymentId = metricIds[0];
                endpointId = metricIds[1];
                graphiteLine.deploymentId = deploymentId;
                graphiteLine.endpointId = endpointId;
                if (!Type.byRrdFieldName.containsKey(metricIds[2])) {
                    throw new IllegalArgumentException("metric type is not valid: " + metricIds[2]);
                }
                graphiteLine.metricType = Type.byRrdFieldName.get(metricIds[2]);
                // Double.parseDouble also accepts forms such as "NaN" and "Infinity"; only
                // malformed numbers fail here.
                graphiteLine.metricValue = Double.parseDouble(fields[1]);
                graphiteLine.timeInSeconds = Long.parseLong(fields[2]);
                if (logger.isTraceEnabled()) {
                    logger.trace("Parsed graphite payload line: (deploymentId:" + deploymentId +
                            " endpointId:" + endpointId + "type:" + graphiteLine.metricType +
                            " value:" + graphiteLine.metricValue +
                            " time:" + graphiteLine.timeInSeconds + ")");
                }

                // check if the user is allowed to perform this operation on what it is sending :
                // for each deployment, check if the user has the permission to edit WRITE the settings of the associated infra.
                Pair<String, String> fullyCharacterizedEndpoint = new Pair<>(deploymentId, endpointId);
                // The deployment and its infra are looked up until a line for them passes the
                // checks. Later lines for the same ids reuse that passed visit.
                if (!knownDeployments.contains(deploymentId)) {
                    try (Transaction t = transactionService.beginRead()) {
                        // The deployment check runs for the user first. The infrastructure is then
                        // fetched with the admin check, and its mode is checked once per
                        // infrastructure id.
                        AbstractDeployment deployment = apiServiceDeploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, user);
                        if (!knownInfras.contains(deployment.infraId)) {
                            AbstractAPIDeploymentInfra infra = apiNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(deployment.infraId, user);
                            // With Push.class the check passes for push settings or any subclass
                            // of them. An infrastructure in another mode raises
                            // IllegalConfigurationException, which is caught below.
                            if (!expectedMode.isAssignableFrom(infra.activityMonitoringSettings.getClass())) {
                                throw new IllegalConfigurationException("Infra " + infra.id + " is configured to receive activity metrics in " + infra.activityMonitoringSettings.mode + " mode, but we are currently doing a " + expectedMode);
                            }
                            knownInfras.add(deployment.infraId);
                        }
                    }
                    knownDeployments.add(deploymentId);
                }

                if (!knownFullyCharacterizedEndpoints.contains(fullyCharacterizedEndpoint)) {
                    // The configured endpoint ids are fetched again for each new deployment and
                    // endpoint pair. This runs outside the read transaction above.
                    Set<String> endpoints = apiServiceDeploymentsService.getConfiguredEndpointIds_NT(deploymentId, user);

                    if (!endpoints.contains(endpointId)) {
                        throw new IllegalArgumentException("Endpoint " + endpointId + " does not exist in current version of deployment " + deploymentId);
                    }
                    knownFullyCharacterizedEndpoints.add(fullyCharacterizedEndpoint);

                    // A missing file for this endpoint triggers creation of files for every
                    // configured endpoint of the deployment that lacks one.
                    // createEndpointsActivityMetricsRrds_NT asserts that no transaction is
                    // attached, which is why this runs after the transaction block has closed.
                    File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentId, endpointId);
                    if (!rrdFile.exists()) {
                        createEndpointsActivityMetricsRrds_NT(deploymentId, endpoints);
                    }

                }

                result.add(graphiteLine);
                metricCount += 1;
            } catch (IllegalArgumentException e) {
                logger.trace(() -> "Ignoring activity payload line, it is not valid: " + line + ": " + e.getMessage());
                deploymentIdsInError.add(deploymentId);
            } catch (DKUSecurityException | IOException | IllegalConfigurationException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Ignoring activity metrics for deployment " + deploymentId + " and endpoint " + endpointId + ": " + e.getMessage());
                }
                deploymentIdsInError.add(deploymentId);
            }
        }
        logger.debug("Parsed graphite payload, got " + metricCount + " valid metric lines out of " + splitPayload.length + " lines.");
        if (!deploymentIdsInError.isEmpty()) {
            logger.debugV("Some errors related to deployments %s occurred while processing payload. Format may be invalid, deployment no longer exist, etc.", String.join(",", deploymentIdsInError));
        }
        
        // Convert average and p95 latencies into totals, by multiplying them by the request volume over a step, to prepare the ingestion in RRD
        for (GraphiteLine line : result) {
            if (line.metricType == Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST || line.metricType == Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST) {
                // If the payload repeats a rate line for the same key, the first one wins here,
                // while mergeGraphiteLines later adds the duplicates together.
                double matchingRate = result.stream()
                        .filter(l -> l.metricType == Type.ALL_REQUESTS_IN_COUNT_PER_S && l.timeInSeconds == line.timeInSeconds
                                && l.endpointId.equals(line.endpointId) && l.deploymentId.equals(line.deploymentId))
                        .findFirst()
                        .map(l -> l.metricValue)
                        .orElse(0d);
                double volumeOverAStep = matchingRate * 1.0;
                line.metricValue = line.metricValue * volumeOverAStep;
                if (line.metricType == Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST) {
                    line.metricType = Type.TOTAL_PROCESSING_TIME_IN_MS;
                } else if (line.metricType == Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST) {
                    line.metricType = Type.TOTAL_P95_PROCESSING_TIME_IN_MS;
                }
            }
        }
        
        return result;
    }

    /**
     * Intermediary data structure for managing the read of graphite format
     */
    public static class GraphiteLine {
        String endpointId = "";
        String deploymentId = "";
        Type metricType;
        double metricValue;
        long timeInSeconds;
    }

    private void writePushedMetricsToBuffer(List<GraphiteLine> graphiteLines) {
        // One atomic addAll on the synchronized list, so a flush sees either all of this payload's
        // lines or none of them.
        rrdPushBuffer.addAll(graphiteLines);
        logger.info("Wrote " + graphiteLines.size() + " activity metrics to buffer");
    }

    /**
     * Write data to one RRD file per endpoint.
     */
    private void writeInfraMetricsToRrds_NT(TimeAndMetricsByDeploymentAndEndpoint timeAndMetricsByDeploymentAndEndpoint) throws DKUSecurityException {
        // One file per deployment endpoint. An IOException for one endpoint is logged and the loop
        // moves on; other declared exceptions leave the loop and skip the remaining endpoints.
        for (TimeAndMetricsForDeployment timeAndMetricsForDeployment : timeAndMetricsByDeploymentAndEndpoint.values()) {
            String deploymentId = timeAndMetricsForDeployment.deploymentId;
            for (TimeAndMetricsForEndpoint timeAndMetricsForEndpoint : timeAndMetricsForDeployment.timeAndMetricsForEndpoint.values()) {
                File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentId, timeAndMetricsForEndpoint.endpointId);
                TimeAndMetricsByTime metricsToWrite = timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime;
                try {
                    writeToRrd_NT(metricsToWrite, rrdFile);
                } catch (IOException e) {
                    logger.errorV(e, "Failed to write activity metrics to RRD for DSS endpoint with deploymentId '%s' and endpointId '%s'", deploymentId, timeAndMetricsForEndpoint.endpointId);
                }
            }
        }
    }

    private void writeScopeMetricsToRrds_NT(String externalEndpointsScopeName, TimeAndMetricsByEndpoint timeAndMetricsByEndpoint) throws DKUSecurityException {
        logger.info("Writing scope activity metrics to rrd files.");
        // Files are keyed by scope name and endpoint id, not by deployment. Errors follow the same
        // per-endpoint rule as writeInfraMetricsToRrds_NT.
        for (TimeAndMetricsForEndpoint timeAndMetricsForEndpoint : timeAndMetricsByEndpoint.values()) {
            File rrdFile = getExternalEndpointActivityRrd(externalEndpointsScopeName, timeAndMetricsForEndpoint.endpointId);
            try {
                writeToRrd_NT(timeAndMetricsForEndpoint.timeAndMetricsOrderedByTime, rrdFile);
            } catch (IOException e) {
                logger.errorV(e, "Failed to write activity metrics to RRD for external endpoint '%s' of scope '%s'", timeAndMetricsForEndpoint.endpointId, externalEndpointsScopeName);
            }
        }
    }

    private void writeToRrd_NT(TimeAndMetricsByTime metricsOrderedByTime, File rrdFile) throws DKUSecurityException, IOException {

        TransactionContext.assertNoAttachedTransaction();
        // Writes one RRD sample per minute from the last update up to each metric's timestamp,
        // so that sparse updates still fill every step. Writing the same index again updates its content.

        if (!rrdFile.exists()) {
            // Creation happens before the lock below is taken.
            createActivityMetricsRrdFile(rrdFile, false);
        }

        long readCount = 0;
        long writtenCount = 0;
        // Try-with-resources closes the RrdDb before releasing the lock, so no other writer
        // holding the same path lock can open the file while it is still open here.
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath());
             RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())) {
            for (TimeAndMetrics timeAndMetrics : metricsOrderedByTime.values()) {
                // up until we reach the current time, we write metrics.
                long lastUpdate = rrdDb.getLastUpdateTime();
                long currentTime = timeAndMetrics.timestampInSeconds;

                // start from the next minute at 00s and only write regular 1min intervals.
                for (long timestampToUpdate = lastUpdate + BUFFER_DELAY_SECONDS - lastUpdate % BUFFER_DELAY_SECONDS; timestampToUpdate <= currentTime; timestampToUpdate =
                        timestampToUpdate + BUFFER_DELAY_SECONDS) {
                    try {
                        writeRrdSample(rrdDb, timestampToUpdate, timeAndMetrics.activityMetricsByType);
                        writtenCount += 1;
                    } catch (Exception e) {
                        logger.warnV("Couldn't write activity metrics to file %s for time %d", rrdFile.getAbsolutePath(), timestampToUpdate);
                    }
                }
                readCount += 1;
            }

        } catch (Exception e) {
            logger.errorV("Couldn't write activity metrics to file %s", rrdFile.getAbsolutePath());
        }
        logger.infoV("Parsed %d activity metrics, writing %s data points to file: %s", readCount, writtenCount, rrdFile.getAbsolutePath());
    }

    /**
     * Move the buffered lines older than the buffer delay from the push buffer to rrd files. Called periodically by the scheduled task
     */
    private void flushPushBufferToRrds_NT() throws DKUSecurityException {
        // Cutoff one buffer delay in the past: at 10:05:20 only lines stamped 10:04:20 or earlier
        // are taken. Lines from the last minute wait, so lines sharing a timestamp can be merged
        // before writing; once a slot is written, writeToRrd_NT writes nothing for timestamps at
        // or before it.
        long nowSeconds = System.currentTimeMillis() / 1000 - BUFFER_DELAY_SECONDS;
        List<GraphiteLine> graphiteLinesToWrite;
        synchronized (rrdPushBuffer) {
            // Streaming a synchronized list needs its lock held for the whole iteration, not only
            // during single calls.
            graphiteLinesToWrite = rrdPushBuffer.stream().filter(gl -> gl.timeInSeconds <= nowSeconds).collect(Collectors.toList());
        }
        // Runs outside the block. Lines appended in between were not selected, and identity
        // equality means only the selected instances are removed.
        rrdPushBuffer.removeAll(graphiteLinesToWrite);
        TimeAndMetricsByDeploymentAndEndpoint metricsToWrite = mergeGraphiteLines(graphiteLinesToWrite, new TimeAndMetricsByDeploymentAndEndpoint());
        if (!metricsToWrite.isEmpty()) {
            // size() counts deployments in the merged map, not individual metrics.
            logger.info("Writing " + metricsToWrite.size() + " activity metrics buffered in the last " + BUFFER_DELAY_SECONDS + " seconds to rrd files.");
        }
        // Called even when nothing was selected; an empty map makes it a no-op.
        writeInfraMetricsToRrds_NT(metricsToWrite);
    }

    /**
     * The file's base name is read as the endpoint id. For example, with a.rrd and b.rrd on disk
     * and endpointsToKeep {a}, only b.rrd is deleted. A failed delete is logged and the loop
     * continues.
     */
    public void deleteUnusedActivityRrds(String deploymentId, Set<String> endpointsToKeep) {
        logger.infoV("Deleting unused activity files for deployment %s", deploymentId);
        List<File> existingRrds = AbstractDeploymentsService.listApiEndpointsActivityRrds(deploymentId);
        for (File rrd : existingRrds) {
            String endpoint = FilenameUtils.removeExtension(rrd.getName());
            if (!endpointsToKeep.contains(endpoint)) {
                logger.infoV("Deleting activity file %s", rrd.getAbsolutePath());
                try {
                    FileUtils.forceDelete(rrd);
                } catch (IOException e) {
                    logger.errorV(e, "Can't delete activity file: %s", rrd.getAbsolutePath());
                }
            }
        }
    }

    public void deleteActivityRrds(String deploymentId) {
        // An empty keep set means every activity file of the deployment is deleted.
        deleteUnusedActivityRrds(deploymentId, new HashSet<>());
    }

    /**
     * Existing files are left as they are, so calling this again for the same endpoints keeps
     * their history.
     */
    public void createEndpointsActivityMetricsRrds_NT(String deploymentId, Set<String> endpointIds) throws DKUSecurityException, IOException {
        TransactionContext.assertNoAttachedTransaction();

        logger.debugV("Preparing activity files for deployment %s", deploymentId);
        for (String endpointId : endpointIds) {
            logger.debugV("Preparing activity files for deployment %s and endpoint %s", deploymentId, endpointId);
            File rrdFile = AbstractDeploymentsService.getManagedApiEndpointActivityRrd(deploymentId, endpointId);
            if (!rrdFile.exists()) {
                createActivityMetricsRrdFile(rrdFile, false);
            } else {
                logger.debugV("%s already exists, skipping.", rrdFile.getAbsolutePath());
            }
        }
    }

    public void deleteRrdFiles(String externalEndpointScopeName) throws IOException {
        // Deletes the scope's whole directory recursively. A missing directory is logged as a
        // warning and nothing is thrown.
        File externalEndpointScopeFolder = getExternalEndpointActivityBaseDir(externalEndpointScopeName);
        if (externalEndpointScopeFolder.exists() && externalEndpointScopeFolder.isDirectory()) {
            logger.infoV("Deleting external endpoint scope rrd files of %s", externalEndpointScopeName);
            FileUtils.deleteDirectory(externalEndpointScopeFolder);
        } else {
            logger.warnV("The external endpoint scope directory %s is not found. Cannot perform deletion of rrd files", externalEndpointScopeName);
        }
    }

    private UnifiedMonitoringExternalEndpointsScope getExternalEndpointsScopeByName(String externalEndpointsScopeName) throws IOException {
        UnifiedMonitoringSettings unifiedMonitoringSettings;
        try (Transaction t = transactionService.beginRead()) {
            unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
        }
        // An unknown name throws IllegalArgumentException. Settings are read in a short
        // transaction that is closed before the search.
        return unifiedMonitoringSettings.externalEndpointsScopes.stream()
                .filter(s -> s.name.equals(externalEndpointsScopeName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No cloud endpoint scope with name " + externalEndpointsScopeName));
    }


    /**
     * Each external endpoint gets "<endpointName>.rrd" inside its scope's directory, resolved with
     * getWithin.
     */
    public static File getExternalEndpointActivityRrd(String externalEndpointsScopeName, String endpointName) {
        return getWithin(getExternalEndpointActivityBaseDir(externalEndpointsScopeName), endpointName + ".rrd");
    }

    /**
     * Scope directories sit under run/endpoint-activity-metrics/scopes in the application's files,
     * one per scope name, resolved with getWithin.
     */
    public static File getExternalEndpointActivityBaseDir(String externalEndpointsScopeName) {
        return getWithin(DKUApp.getFile("run/endpoint-activity-metrics/scopes"), externalEndpointsScopeName);
    }

    /**
     * Quartz does not start a new run of this job while the previous one is still executing, so
     * flushes never overlap.
     */
    @DisallowConcurrentExecution
    public static class FlushActivityBufferToRrdFilesTask extends InterruptAndPrintStackTraceAfterTimeoutTask implements UnloggedJob {

        @Autowired ApiEndpointActivityMonitoringService apiNodeInfraActivityMonitoringService;

        /**
         * Quartz's default job factory builds a new instance for each run through this no-argument
         * constructor. Autowiring fills in the Spring-managed service.
         */
        public FlushActivityBufferToRrdFilesTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException {
            try {
                apiNodeInfraActivityMonitoringService.flushPushBufferToRrds_NT();
            } catch (DKUSecurityException e) {
                // The security exception is wrapped so it can leave executeWithTimeout, which may
                // only throw JobExecutionException or unchecked exceptions.
                throw new RuntimeException(e);
            }

        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.activityMonitoringService");


}
