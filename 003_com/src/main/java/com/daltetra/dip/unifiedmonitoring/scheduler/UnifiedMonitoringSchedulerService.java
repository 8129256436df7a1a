/*
 * Keeps a Quartz scheduler of recurring Unified Monitoring computation jobs in step with the
 * deployer's API infrastructures, external endpoint scopes and batch-frequency settings. When the
 * node is or has a local deployer, init starts the default scheduler and reads settings and
 * infrastructures in one read transaction. It then schedules one deployed-projects job, an
 * endpoint snapshot job per monitored infrastructure (plus a system-metrics job where the
 * infrastructure has system metrics) and a job per monitored external scope, and last subscribes
 * to pub/sub events. Handlers add, delete or reschedule jobs through keys rebuilt from a fixed
 * group and an infra id or scope name. Two in-memory lists record which infrastructures and scopes
 * got endpoint jobs, so that frequency changes can reschedule them.
 */
package com.daltetra.dip.unifiedmonitoring.scheduler;

import com.daltetra.dip.dao.UnifiedMonitoringSettings;
import com.daltetra.dip.dao.UnifiedMonitoringSettingsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiDeploymentSystemMonitoringService;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra.InfraType;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentUpdatedWithoutErrorsEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraDeletedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringBatchFrequencyChangedEvent.UnifiedMonitoringEndpointsBatchFrequencyChangedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringBatchFrequencyChangedEvent.UnifiedMonitoringProjectsBatchFrequencyChangedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringBatchFrequencyChangedEvent.UnifiedMonitoringSystemMetricsBatchFrequencyChangedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringEndpointInfrastructureDisabledEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringEndpointInfrastructureEnabledEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeCreatedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeDeletedEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeDisabledEvent;
import com.daltetra.dip.server.notifications.backend.UnifiedMonitoringExternalEndpointsScopeEnabledEvent;
import com.daltetra.dip.server.services.NodesService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerCRUDService;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerService;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.UnifiedMonitoringExternalEndpointsScope;
import com.daltetra.dip.utils.CollectorUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.quartz.DateBuilder.futureDate;
import static org.quartz.SimpleScheduleBuilder.repeatMinutelyForever;
import static org.quartz.SimpleScheduleBuilder.repeatSecondlyForever;
import static org.quartz.TriggerBuilder.newTrigger;

@Service
public class UnifiedMonitoringSchedulerService {

    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.scheduler");

    /**
     * Group shared by every job key and trigger key built here; reschedule rebuilds trigger keys
     * from this group and the job name, so both must stay in step with addScheduledTask.
     */
    public static final String UNIFIED_MONITORING_JOB_GROUP_NAME = "unifiedmonitoring";
    /**
     * Prefixes for per-target job names, which are prefix + "-" + infra id or scope name; the
     * deployed-projects name is used as is, since there is a single such job.
     */
    public static final String COMPUTE_MANAGED_API_ENDPOINTS_SNAPSHOTS = "compute-managed-api-endpoint-snapshots";
    public static final String COMPUTE_EXTERNAL_ENDPOINTS_SNAPSHOTS = "compute-external-api-endpoint-snapshots";
    public static final String COMPUTE_DEPLOYED_PROJECTS_SNAPSHOTS = "compute-deployed-projects-snapshots";
    public static final String COMPUTE_SYSTEM_METRICS = "compute-system-metrics";

    @Autowired private TransactionService transactionService;
    @Autowired private UnifiedMonitoringSettingsDAO unifiedMonitoringSettingsDAO;
    @Autowired private ApiNodeInfrasService apiNodeInfrasService;
    @Autowired private PubSubService pubSubService;
    @Autowired private NodesService nodesService;
    @Autowired private UnifiedMonitoringDeployerService unifiedMonitoringDeployerService;
    @Autowired private UnifiedMonitoringDeployerCRUDService unifiedMonitoringDeployerCRUDService;
    @Autowired private ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;
    @Autowired private ApiDeploymentSystemMonitoringService apiDeploymentSystemMonitoringService;
    /**
     * Stays null when init returns early or fails before the scheduler is obtained; in both cases
     * no event subscription is made, so no handler reaches it.
     */
    private Scheduler scheduler;

    // Batch frequencies for snapshot and system metrics
    private int schedulerDefaultEndpointsBatchFrequencyMinutes;
    /**
     * Projects period in minutes; the projects handler compares incoming values against it and
     * updates it only after a successful reschedule.
     */
    private int schedulerProjectsBatchFrequencyMinutes;
    /**
     * Fixed at 1 in init and changed by no event, so Databricks infrastructures and scopes keep a
     * one-minute period even when the default endpoint frequency changes.
     */
    private int schedulerDatabricksBatchFrequencyMinutes;
    /**
     * Period in seconds used both for new system-metrics jobs and as the comparison value in the
     * system-metrics frequency handler.
     */
    private int schedulerSystemMetricsBatchFrequencySeconds;

    // Current deployment infrastructures & scope monitored for endpoints
    private final List<AbstractInfraBasicInfo> infrastructuresScheduledToBeComputed = new ArrayList<>();
    /**
     * Scopes whose snapshot job was scheduled with a non-null scope; entries are removed by name
     * when the job is deleted, and the endpoints frequency handler reschedules each one.
     */
    private final List<UnifiedMonitoringExternalEndpointsScope> externalEndpointsScopesToBeComputed = new ArrayList<>();

    /**
     * Any exception here is logged as fatal and swallowed, so the bean is still created; steps
     * after the failing one, including all event subscriptions, do not run.
     */
    @PostConstruct
    public void init() {
        try {
            // Returning here skips scheduler creation and subscriptions entirely, so on such nodes
            // this service schedules nothing and reacts to no event.
            if (!nodesService.isOrHasLocalDeployer()) {
                logger.info("Node has no local deployer enable. Not initializing Unified Monitoring computation service.");
                return;
            }

            logger.info("Initialization of Unified Monitoring computation service scheduler");

            // Start scheduler
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            // The scheduler is started before any job is added; addScheduledTask also fires each
            // job once right away, so jobs run as soon as they are registered.
            scheduler.start();

            // Read initialization data
            Map<String, AbstractInfraBasicInfo> endpointInfraByIds;
            Map<String, UnifiedMonitoringExternalEndpointsScope> externalEndpointsScopeByNames;
            final UnifiedMonitoringSettings unifiedMonitoringSettings;
            // Settings and the infrastructure list are read in one read transaction, which is
            // closed before any scheduling happens.
            try (Transaction t = transactionService.beginRead()) {
                unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
                // Validation runs before the frequencies are copied into the fields, so values
                // that fail it reach the outer catch and nothing is scheduled.
                unifiedMonitoringSettings.validate();
                schedulerDefaultEndpointsBatchFrequencyMinutes = unifiedMonitoringSettings.endpointsBatchFrequencyInMinutes;
                schedulerProjectsBatchFrequencyMinutes = unifiedMonitoringSettings.projectsBatchFrequencyInMinutes;
                schedulerDatabricksBatchFrequencyMinutes = 1;
                schedulerSystemMetricsBatchFrequencySeconds = unifiedMonitoringSettings.systemMetricsBatchFrequencyInSeconds;
                // Scopes keyed by name; with Collectors.toMap a duplicate name throws
                // IllegalStateException, which ends init through the outer catch.
                externalEndpointsScopeByNames = unifiedMonitoringSettings.externalEndpointsScopes.stream().collect(Collectors.toMap(s -> s.name, Function.identity()));
                // Infrastructures are listed with the internal admin context and keyed by id;
                // duplicate ids would likewise throw from Collectors.toMap.
                endpointInfraByIds = apiNodeInfrasService.listLightStatusUnsafe_Check(DSSAuthCtx.internalAdminAuth()).stream()
                        .map(InfraLightStatus::getInfraBasicInfo)
                        .collect(Collectors.toMap(AbstractInfraBasicInfo::getId, Function.identity()));
            }

            // Start deployed projects scheduler job
            addScheduledTaskMinutes(UnifiedMonitoringSnapshotComputationTask.DeployedProjectsStatuses.class, getDeployedProjectSnapshotComputationJobKey(), schedulerProjectsBatchFrequencyMinutes, new HashMap<>());

            // Create & run tasks dedicated to compute snapshots of monitored endpoints & activity metrics
            List<String> unmonitoredEndpointInfras = unifiedMonitoringSettings.unmonitoredEndpointInfrastructures;
            if (!unmonitoredEndpointInfras.isEmpty()) {
                logger.infoV("Monitoring of the following endpoint infrastructures is disabled : %s", unmonitoredEndpointInfras.toString());
            }

            // Removes infrastructures listed as unmonitored; e.g. infrastructures a, b and c with
            // b unmonitored give jobs for a and c only.
            Map<String, AbstractInfraBasicInfo> monitoredEndpointInfraByIds = endpointInfraByIds.entrySet().stream()
                    .filter(entry -> !unmonitoredEndpointInfras.contains(entry.getKey()))
                    .collect(CollectorUtils.toMap());

            if (monitoredEndpointInfraByIds.isEmpty()) {
                logger.info("There are no API endpoints infrastructures to monitor for Unified Monitoring - not creating scheduled tasks");
            } else {
                logger.infoV("Creating scheduled tasks for monitoring endpoints of deployment infrastructure : %s", monitoredEndpointInfraByIds.keySet().toString());
                // For each monitored infrastructure the endpoint snapshot job is always created,
                // which also records the infrastructure in infrastructuresScheduledToBeComputed.
                for (Entry<String, AbstractInfraBasicInfo> idAndInfra : monitoredEndpointInfraByIds.entrySet()) {
                    scheduleInfraApiEndpointSnapshotComputation(idAndInfra.getKey(), idAndInfra.getValue());
                    // The system-metrics job is added only when the infrastructure reports system
                    // metrics; otherwise the loop moves on after the snapshot job.
                    if (!apiNodeInfrasService.hasSystemMetrics(idAndInfra.getValue())) continue;
                    scheduleInfraSystemMetricsComputation(idAndInfra.getKey());
                }
            }

            // Create & run tasks dedicated to compute snapshots of unmanaged endpoints activity metrics
            List<String> unmonitoredEndpointScopeNames = unifiedMonitoringSettings.unmonitoredExternalEndpointsScopes;
            if (!unmonitoredEndpointScopeNames.isEmpty()) {
                logger.infoV("Monitoring of the following endpoint scopes is disabled : %s", unmonitoredEndpointScopeNames.toString());
            }

            // Same filtering as for infrastructures, but keyed by scope name and checked against
            // the unmonitored scope names.
            Map<String, UnifiedMonitoringExternalEndpointsScope> monitoredEndpointScopeByNames = externalEndpointsScopeByNames.entrySet().stream()
                    .filter(entry -> !unmonitoredEndpointScopeNames.contains(entry.getKey()))
                    .collect(CollectorUtils.toMap());
            if (monitoredEndpointScopeByNames.isEmpty()) {
                logger.info("No external endpoint monitoring scopes defined or enabled - not creating scheduled tasks");
            } else {
                logger.infoV("Creation of scheduled tasks for Unified Monitoring computation external endpoint scopes :%s", monitoredEndpointScopeByNames.keySet());
                for (Entry<String, UnifiedMonitoringExternalEndpointsScope> nameAndScope : monitoredEndpointScopeByNames.entrySet()) {
                    // Scopes here come from settings and are non-null, so each is also added to
                    // externalEndpointsScopesToBeComputed.
                    scheduleExternalEndpointsScopeSnapshotComputation(nameAndScope.getKey(), nameAndScope.getValue());
                }
            }

            // Subscribe to events generating reschedules
            pubSubService.subscribe("apideployer-infra-created", this::handleAPIDeployerInfraCreated);
            // Subscriptions are made only after the initial jobs exist and the scheduler field is
            // set. Each topic string maps to one handler below, and a topic must match the string
            // its publisher uses exactly.
            pubSubService.subscribe("apideployer-infra-deleted", this::handleAPIDeployerInfraDeleted);
            pubSubService.subscribe("unified-monitoring-endpoint-infrastructure-enabled", this::handleUnifiedMonitoringEndpointInfrastructureEnabled);
            pubSubService.subscribe("unified-monitoring-endpoint-infrastructure-disabled", this::handleUnifiedMonitoringEndpointInfrastructureDisabled);
            pubSubService.subscribe("apideployer-deployment-deleted", this::handleAPIDeployerDeploymentDeleted);
            pubSubService.subscribe("apideployer-deployment-updated_without-errors", this::handleAPIDeployerDeploymentUpdatedWithoutErrorsEvent);
            pubSubService.subscribe("unified-monitoring-external-endpoints-scope-created", this::handleUnifiedMonitoringExternalEndpointsScopeCreated);
            pubSubService.subscribe("unified-monitoring-external-endpoints-scope-deleted", this::handleUnifiedMonitoringExternalEndpointsScopeDeleted);
            pubSubService.subscribe("unified-monitoring-external-endpoints-scope-enabled", this::handleUnifiedMonitoringExternalEndpointsScopeEnabled);
            pubSubService.subscribe("unified-monitoring-external-endpoint-scope-disabled", this::handleUnifiedMonitoringExternalEndpointScopeDisabled);
            pubSubService.subscribe("projectdeployer-deployment-deleted", this::handleProjectDeployerDeploymentDeleted);
            // The three frequency topics each compare the new value with the cached field and
            // return early when it is unchanged.
            pubSubService.subscribe("unified-monitoring-projects-batch-frequency-modified", this::handleUnifiedMonitoringProjectsBatchFrequencyChanged);
            pubSubService.subscribe("unified-monitoring-endpoints-batch-frequency-modified", this::handleUnifiedMonitoringEndpointsBatchFrequencyChanged);
            pubSubService.subscribe("unified-monitoring-system-metrics-batch-frequency-modified", this::handleUnifiedMonitoringSystemMetricsBatchFrequencyChanged);

        } catch (Exception e) {
            // The failure is only logged; the service stays in whatever partial state it reached.
            logger.fatal("UnifiedMonitoringSchedulerService could not be initialized properly", e);
        }

    }

    /**
     * Picks the endpoint period for an infrastructure: a null infra gets the default, Databricks
     * gets the fixed Databricks period, and any other type gets the default. E.g. with a default
     * of 5, a Databricks infra gets 1 and any other infra gets 5.
     */
    private int getSchedulerEndpointsBatchFrequencyMinutes(@Nullable AbstractInfraBasicInfo infra) {
        if (infra == null) return schedulerDefaultEndpointsBatchFrequencyMinutes;
        if (InfraType.DATABRICKS.equals(infra.getInfraType())) return schedulerDatabricksBatchFrequencyMinutes;
        return schedulerDefaultEndpointsBatchFrequencyMinutes;
    }

    /**
     * Same choice for a scope, keyed on its type string; a null scope, as returned by
     * getScopeNamed_NT for an unknown name, falls back to the default period.
     */
    private int getSchedulerEndpointsBatchFrequencyMinutes(@Nullable UnifiedMonitoringExternalEndpointsScope scope) {
        if (scope == null) return schedulerDefaultEndpointsBatchFrequencyMinutes;
        if ("DatabricksModelDeployment".equals(scope.getType())) return schedulerDatabricksBatchFrequencyMinutes;
        return schedulerDefaultEndpointsBatchFrequencyMinutes;
    }

    /**
     * The first trigger fire is one period away, e.g. 5 minutes for frequency 5, then every 5
     * minutes; the immediate run comes from triggerJob in addScheduledTask, and missed fires run
     * as soon as possible.
     */
    private void addScheduledTaskMinutes(Class<? extends Job> clazz, JobKey jobKey, int frequencyInMinutes, Map<String, String> jobData) throws SchedulerException {
        SimpleScheduleBuilder scheduleBuilder = repeatMinutelyForever(frequencyInMinutes).withMisfireHandlingInstructionFireNow();
        Date startAt = futureDate(frequencyInMinutes, IntervalUnit.MINUTE);
        addScheduledTask(clazz, jobKey, scheduleBuilder, startAt, jobData);
    }

    /**
     * Seconds version of addScheduledTaskMinutes; e.g. 30 seconds gives a first trigger fire 30
     * seconds out and a repeat every 30 seconds.
     */
    private void addScheduledTaskSeconds(Class<? extends Job> clazz, JobKey jobKey, int frequencyInSeconds, Map<String, String> jobData) throws SchedulerException {
        SimpleScheduleBuilder scheduleBuilder = repeatSecondlyForever(frequencyInSeconds).withMisfireHandlingInstructionFireNow();
        Date startAt = futureDate(frequencyInSeconds, IntervalUnit.SECOND);
        addScheduledTask(clazz, jobKey, scheduleBuilder, startAt, jobData);
    }

    /**
     * Builds the job with its string job data, attaches a trigger named job name + "-trigger" in
     * the shared group, and registers both. Quartz rejects a job key that already exists, which
     * throws before the caller records the target in its list.
     */
    private void addScheduledTask(Class<? extends Job> clazz, JobKey jobKey, ScheduleBuilder<?> scheduleBuilder, Date startAt, Map<String, String> jobData) throws SchedulerException {
        JobBuilder jobBuilder = JobBuilder.newJob(clazz).withIdentity(jobKey);
        jobData.forEach(jobBuilder::usingJobData);
        JobDetail job = jobBuilder.build();
        Trigger trigger = newTrigger()
                .withIdentity(jobKey.getName() + "-trigger", UNIFIED_MONITORING_JOB_GROUP_NAME)
                .withSchedule(scheduleBuilder)
                .startAt(startAt)
                .build();
        scheduler.scheduleJob(job, trigger);
        // Fires the job once right away, in addition to the trigger, so the first computation does
        // not wait a full period.
        scheduler.triggerJob(job.getKey(), job.getJobDataMap());
        logger.info("Scheduled task successfully added : " + job.getKey().toString());
    }

    // Reschedules a job whose name is given as a parameter! Beware.
    private void reschedule(String jobName, int frequency, IntervalUnit intervalUnit) throws SchedulerException {
        // Only checked when assertions are enabled; getTrigger throws anyway for any unit other
        // than MINUTE or SECOND.
        assert intervalUnit == IntervalUnit.MINUTE || intervalUnit == IntervalUnit.SECOND : String.format("Unsupported interval unit %s", intervalUnit);
        // Used for the log only; e.g. MINUTE gives "minutes".
        String intervalUnitString = String.format("%ss", intervalUnit.toString().toLowerCase());
        logger.infoV("Rescheduling job %s with %s %s frequency", jobName, frequency, intervalUnitString);
        TriggerKey triggerKey = getTriggerKey(jobName);
        Trigger newTrigger = getTrigger(triggerKey, frequency, intervalUnit);
        scheduler.rescheduleJob(triggerKey, newTrigger);
    }

    /**
     * Must produce the same name and group as the trigger created in addScheduledTask, or
     * rescheduleJob will not find the existing trigger.
     */
    private TriggerKey getTriggerKey(String jobName) {
        return new TriggerKey(jobName + "-trigger", UNIFIED_MONITORING_JOB_GROUP_NAME);
    }

    /**
     * Only MINUTE and SECOND map to a repeat-forever schedule; any other unit throws before a
     * trigger is built.
     */
    private Trigger getTrigger(TriggerKey triggerKey, int frequency, IntervalUnit intervalUnit) {
        SimpleScheduleBuilder scheduleBuilder;
        switch (intervalUnit) {
            case MINUTE:
                scheduleBuilder = repeatMinutelyForever(frequency);
                break;
            case SECOND:
                scheduleBuilder = repeatSecondlyForever(frequency);
                break;
            default:
                throw ErrorContext.iaef("Unsupported interval unit %s", intervalUnit);
        }
        return newTrigger()
                .withIdentity(triggerKey)
                .withSchedule(scheduleBuilder)
                .build();
    }

    /**
     * Deleting the job also removes its triggers in Quartz; the infrastructure leaves the list
     * afterwards, so frequency changes stop rescheduling it, but only if deleteJob did not throw.
     */
    private void deleteScheduledInfraApiEndpointSnapshotComputation(String infrastructureId) throws SchedulerException {
        logger.infoV("Deleting scheduled api endpoints computation for infra %s", infrastructureId);
        JobKey infraSnapshotComputationJobKey = getInfraSnapshotComputationJobKey(infrastructureId);
        scheduler.deleteJob(infraSnapshotComputationJobKey);
        infrastructuresScheduledToBeComputed.removeIf(i -> i.getId().equals(infrastructureId));
    }

    /**
     * System-metrics jobs are not tracked in a list of their own; they are reached through
     * infrastructuresScheduledToBeComputed and hasSystemMetrics.
     */
    private void deleteScheduledInfraApiEndpointSystemMetricsComputation(String infrastructureId) throws IOException, SchedulerException {
        logger.infoV("Deleting scheduled system metrics computation for infra %s", infrastructureId);
        JobKey infraSystemMetricsComputationJobKey = getInfraSystemMetricsComputationJobKey(infrastructureId);
        scheduler.deleteJob(infraSystemMetricsComputationJobKey);
    }

    /**
     * A running scope job is first asked to stop; an interrupt failure is only logged and deletion
     * goes ahead. The scope leaves the list only if deleteJob succeeds.
     */
    private void deleteScheduledExternalEndpointsScopeComputation(String externalEndpointsScopeName) throws SchedulerException {
        logger.infoV("Deleting scheduled external endpoints computation for scope %s", externalEndpointsScopeName);
        JobKey jobKey = getExternalEndpointsScopeSnapshotComputationJobKey(externalEndpointsScopeName);
        try {
            if (scheduler.interrupt(jobKey)) {
                logger.infoV("Scheduled task %s was successfully interrupted.", jobKey.toString());
            }
        } catch (Exception e) {
            logger.warnV(e, "An error occurred during the interruption of %s", jobKey.toString());
        }
        scheduler.deleteJob(jobKey);
        externalEndpointsScopesToBeComputed.removeIf(s -> s.name.equals(externalEndpointsScopeName));
    }

    /**
     * E.g. infra id "infra1" gives "compute-managed-api-endpoint-snapshots-infra1" in the
     * unifiedmonitoring group.
     */
    private JobKey getInfraSnapshotComputationJobKey(String infrastructureId) {
        return new JobKey(COMPUTE_MANAGED_API_ENDPOINTS_SNAPSHOTS + "-" + infrastructureId, UNIFIED_MONITORING_JOB_GROUP_NAME);
    }

    /**
     * E.g. infra id "infra1" gives "compute-system-metrics-infra1".
     */
    private JobKey getInfraSystemMetricsComputationJobKey(String infrastructureId) {
        return new JobKey(String.format("%s-%s", COMPUTE_SYSTEM_METRICS, infrastructureId), UNIFIED_MONITORING_JOB_GROUP_NAME);
    }

    /**
     * E.g. scope "scopeA" gives "compute-external-api-endpoint-snapshots-scopeA".
     */
    private JobKey getExternalEndpointsScopeSnapshotComputationJobKey(String externalEndpointsScopeName) {
        return new JobKey(COMPUTE_EXTERNAL_ENDPOINTS_SNAPSHOTS + "-" + externalEndpointsScopeName, UNIFIED_MONITORING_JOB_GROUP_NAME);
    }

    private JobKey getDeployedProjectSnapshotComputationJobKey() {
        return new JobKey(COMPUTE_DEPLOYED_PROJECTS_SNAPSHOTS, UNIFIED_MONITORING_JOB_GROUP_NAME);
    }

    /**
     * Looks the new infrastructure up in a read transaction; an unknown id is logged and ignored,
     * and scheduler, IO or authorization failures propagate to the pub/sub caller.
     */
    private void handleAPIDeployerInfraCreated(APIDeployerInfraCreatedEvent event) throws SchedulerException, IOException, UnauthorizedException {
        AbstractInfraBasicInfo infra = getInfraBasicInfo(event.infrastructureId);
        if (infra == null) {
            logger.warnV("Could not find infrastructure %s", event.infrastructureId);
            return;
        }
        scheduleInfraComputations(infra);
    }


    /**
     * Same path as infra creation: re-enabling schedules the endpoint job and, where applicable,
     * the system-metrics job.
     */
    private void handleUnifiedMonitoringEndpointInfrastructureEnabled(UnifiedMonitoringEndpointInfrastructureEnabledEvent event) throws SchedulerException, IOException, UnauthorizedException {
        AbstractInfraBasicInfo infra = getInfraBasicInfo(event.infrastructureId);
        if (infra == null) {
            logger.warnV("Could not find infrastructure %s", event.infrastructureId);
            return;
        }
        scheduleInfraComputations(infra);
    }

    /**
     * The system-metrics check uses the infra type carried by the event rather than a lookup by
     * id. A failure to delete the snapshot job is logged and does not stop the system-metrics
     * deletion.
     */
    private void handleAPIDeployerInfraDeleted(APIDeployerInfraDeletedEvent event) {
        try {
            deleteScheduledInfraApiEndpointSnapshotComputation(event.infrastructureId);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to delete api endpoint snapshot monitoring for infra %s", event.infrastructureId);
        }
        if (!apiNodeInfrasService.hasSystemMetrics(event.infraType)) return;
        try {
            deleteScheduledInfraApiEndpointSystemMetricsComputation(event.infrastructureId);
        } catch (SchedulerException | IOException e) {
            logger.warnV(e, "Failed to delete api endpoint system metrics monitoring for infra %s", event.infrastructureId);
        }
    }

    /**
     * Unlike the deletion handler, the system-metrics check looks the infrastructure up by id with
     * the internal admin context.
     */
    private void handleUnifiedMonitoringEndpointInfrastructureDisabled(UnifiedMonitoringEndpointInfrastructureDisabledEvent event) {
        try {
            deleteScheduledInfraApiEndpointSnapshotComputation(event.infrastructureId);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to unschedule api endpoint snapshot monitoring for infra %s", event.infrastructureId);
        }
        if (!apiNodeInfrasService.hasSystemMetrics(DSSAuthCtx.internalAdminAuth(), event.infrastructureId)) return;
        try {
            deleteScheduledInfraApiEndpointSystemMetricsComputation(event.infrastructureId);
        } catch (SchedulerException | IOException e) {
            logger.warnV(e, "Failed to unschedule api endpoint system metrics monitoring for infra %s", event.infrastructureId);
        }
    }

    /**
     * A failure to delete snapshots is logged and the activity RRDs are still deleted afterwards.
     */
    private final Consumer<String> deleteActivityRrdsAndSnapshots = deploymentId -> {
        try {
            unifiedMonitoringDeployerCRUDService.deleteManagedApiEndpointSnapshots(deploymentId);
        } catch (IOException e) {
            logger.warnV(e, "Failed to delete activity snapshots for deployment %s", deploymentId);
        }
        apiEndpointActivityMonitoringService.deleteActivityRrds(deploymentId);
    };

    /**
     * Any exception from the RRD deletion is logged and swallowed, so the job is still re-fired by
     * interruptAndResumeJobForDataCleanup.
     */
    private final Consumer<String> deleteSystemMetricsRrds = deploymentId -> {
        try {
            apiDeploymentSystemMonitoringService.deleteSystemMetricsRrd(deploymentId);
        } catch (Exception e) {
            logger.warnV(e, "Failed to delete system metrics for deployment %s", deploymentId);
        }
    };

    /**
     * Cleans the deleted deployment's data while the infra's matching jobs are interrupted; system
     * metrics are handled only when the infrastructure has them.
     */
    private void handleAPIDeployerDeploymentDeleted(APIDeployerDeploymentDeletedEvent event) {
        logger.infoV("Handling deletion of api deployer deployment %s of infra %s", event.deploymentId, event.infrastructureId);

        // Delete activity RRDs & snapshots
        JobKey snapshotJobKey = getInfraSnapshotComputationJobKey(event.infrastructureId);
        // The snapshot job of the deployment's infrastructure is interrupted around the cleanup,
        // then fired again.
        interruptAndResumeJobForDataCleanup(snapshotJobKey, () -> deleteActivityRrdsAndSnapshots.accept(event.deploymentId));

        // Delete system metrics RRDs, if any
        if (!apiNodeInfrasService.hasSystemMetrics(DSSAuthCtx.internalAdminAuth(), event.infrastructureId)) return;
        JobKey systemMetricsJobKey = getInfraSystemMetricsComputationJobKey(event.infrastructureId);
        interruptAndResumeJobForDataCleanup(systemMetricsJobKey, () -> deleteSystemMetricsRrds.accept(event.deploymentId));
    }

    /**
     * Looks the infrastructure up to pass its type along; any failure, including in the lookup, is
     * logged and swallowed.
     */
    private final BiConsumer<String, String> updateDeploymentMonitoringData = (infrastructureId, deploymentId) -> {
        try {
            AbstractInfraBasicInfo infraBasicInfo = getInfraBasicInfo(infrastructureId);
            unifiedMonitoringDeployerService.updateDeploymentMonitoringData(deploymentId, infraBasicInfo.getInfraType());
        } catch (Exception e) {
            logger.warnV(e, "Failed to handle update of api deployer deployment %s of infra %s", deploymentId, infrastructureId);
        }
    };

    /**
     * Refreshes the updated deployment's monitoring data with its infrastructure's snapshot job
     * interrupted, then fires that job again.
     */
    private void handleAPIDeployerDeploymentUpdatedWithoutErrorsEvent(APIDeployerDeploymentUpdatedWithoutErrorsEvent event) {
        logger.infoV("Handling update of api deployer deployment %s of infra %s", event.deploymentId, event.infrastructureId);
        JobKey snapshotJobKey = getInfraSnapshotComputationJobKey(event.infrastructureId);
        interruptAndResumeJobForDataCleanup(snapshotJobKey, () -> updateDeploymentMonitoringData.accept(event.infrastructureId, event.deploymentId));
    }

    /**
     * The infrastructure id is used only in the log message; failures are logged and swallowed.
     */
    private final BiConsumer<String, String> deleteProjectSnapshot = (infrastructureId, deploymentId) -> {
        try {
            unifiedMonitoringDeployerCRUDService.deleteProjectSnapshot(deploymentId);
        } catch (Exception e) {
            logger.warnV("Failed to delete monitoring snapshot of project %s for infra %s", deploymentId, infrastructureId);
        }
    };

    /**
     * There is a single deployed-projects job, so the same key is interrupted for every project
     * deletion, whatever the infrastructure.
     */
    private void handleProjectDeployerDeploymentDeleted(ProjectDeployerDeploymentDeletedEvent event) {
        logger.infoV("Deleting monitoring snapshot of project %s for infra %s", event.deploymentId, event.infrastructureId);
        JobKey jobKey = getDeployedProjectSnapshotComputationJobKey();
        interruptAndResumeJobForDataCleanup(jobKey, () -> deleteProjectSnapshot.accept(event.infrastructureId, event.deploymentId));
    }

    /**
     * Reschedules every recorded infra and scope endpoint job when the default period changes; a
     * SchedulerException stops the loop and is logged.
     */
    private void handleUnifiedMonitoringEndpointsBatchFrequencyChanged(UnifiedMonitoringEndpointsBatchFrequencyChangedEvent event) {
        int settingsDefaultEndpointsBatchFrequency = event.endpointsBatchFrequencyInMinutes;
        if (settingsDefaultEndpointsBatchFrequency == schedulerDefaultEndpointsBatchFrequencyMinutes) return;
        try {
            // The field is set before the loops because getSchedulerEndpointsBatchFrequencyMinutes
            // reads it; e.g. default 5 to 10 moves non-Databricks jobs to 10, while Databricks
            // jobs are rescheduled at 1.
            schedulerDefaultEndpointsBatchFrequencyMinutes = settingsDefaultEndpointsBatchFrequency;
            logger.infoV("Unified monitoring : new endpoints batch frequency has been detected : %s", settingsDefaultEndpointsBatchFrequency);
            // Current infrastructure endpoints batch tasks
            for (AbstractInfraBasicInfo infrastructure : infrastructuresScheduledToBeComputed) {
                int frequency = getSchedulerEndpointsBatchFrequencyMinutes(infrastructure);
                rescheduleInfraApiEndpointsComputation(infrastructure.getId(), frequency);
            }
            // Current external scope endpoints batch tasks
            for (UnifiedMonitoringExternalEndpointsScope externalEndpointsScope : externalEndpointsScopesToBeComputed) {
                int frequency = getSchedulerEndpointsBatchFrequencyMinutes(externalEndpointsScope);
                rescheduleExternalEndpointsScopeComputation(externalEndpointsScope.name, frequency);
            }
            logger.infoV("The Unified Monitoring endpoints-related scheduled tasks will be now run every %s minutes", settingsDefaultEndpointsBatchFrequency);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to reschedule endpoints deployment snapshot monitoring after a change of frequency.");;
        }

    }

    /**
     * The new seconds value is stored first, so system-metrics jobs created later also use it;
     * then every recorded infra that has system metrics is rescheduled.
     */
    private void handleUnifiedMonitoringSystemMetricsBatchFrequencyChanged(UnifiedMonitoringSystemMetricsBatchFrequencyChangedEvent event) {
        int settingsBatchFrequencyInSeconds = event.systemMetricsBatchFrequencyInSeconds;
        if (settingsBatchFrequencyInSeconds == schedulerSystemMetricsBatchFrequencySeconds) return;
        try {
            schedulerSystemMetricsBatchFrequencySeconds = settingsBatchFrequencyInSeconds;
            logger.infoV("Unified monitoring : new system metrics batch frequency has been detected : %s", settingsBatchFrequencyInSeconds);
            // Current infrastructure system metrics batch tasks
            for (AbstractInfraBasicInfo infrastructure : infrastructuresScheduledToBeComputed) {
                if (!apiNodeInfrasService.hasSystemMetrics(infrastructure)) continue;
                rescheduleInfraSystemMetricsComputation(infrastructure.getId(), settingsBatchFrequencyInSeconds);
            }
            logger.infoV("The Unified Monitoring system metrics-related scheduled tasks will be now run every %s seconds", settingsBatchFrequencyInSeconds);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to reschedule system metric monitoring tasks after a change of frequency.");
        }
    }

    /**
     * Unlike the other frequency handlers, the field is updated only after the reschedule
     * succeeds, so a failure leaves the old value and a later event with the same value is acted
     * on.
     */
    private void handleUnifiedMonitoringProjectsBatchFrequencyChanged(UnifiedMonitoringProjectsBatchFrequencyChangedEvent event) {
        int settingsProjectsBatchFrequency = event.projectsBatchFrequencyInMinutes;
        if (settingsProjectsBatchFrequency == schedulerProjectsBatchFrequencyMinutes) return;
        try {
            logger.infoV("Unified monitoring : new projects batch frequency has been detected : %s", settingsProjectsBatchFrequency);
            rescheduleDeployedProjectComputation(settingsProjectsBatchFrequency);
            schedulerProjectsBatchFrequencyMinutes = settingsProjectsBatchFrequency;
            logger.infoV("The Unified Monitoring projects-related scheduled task will be now run every %s minutes", settingsProjectsBatchFrequency);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to reschedule projects deployment snapshot monitoring after a change of frequency.");
        }
    }

    /**
     * An unknown scope name yields null; the job is still scheduled with the default period but
     * the scope is not recorded, so endpoint frequency changes skip it.
     */
    private void handleUnifiedMonitoringExternalEndpointsScopeCreated(UnifiedMonitoringExternalEndpointsScopeCreatedEvent event) throws SchedulerException, IOException {
        UnifiedMonitoringExternalEndpointsScope scope = getScopeNamed_NT(event.externalEndpointsScopeName);
        scheduleExternalEndpointsScopeSnapshotComputation(event.externalEndpointsScopeName, scope);
    }

    /**
     * Same path as scope creation: the scope is read from settings again and its snapshot job is
     * scheduled.
     */
    private void handleUnifiedMonitoringExternalEndpointsScopeEnabled(UnifiedMonitoringExternalEndpointsScopeEnabledEvent event) throws SchedulerException, IOException {
        UnifiedMonitoringExternalEndpointsScope scope = getScopeNamed_NT(event.externalEndpointsScopeName);
        scheduleExternalEndpointsScopeSnapshotComputation(event.externalEndpointsScopeName, scope);
    }

    /**
     * The endpoint job is scheduled first, and a failure there throws before the system-metrics
     * job is considered.
     */
    private void scheduleInfraComputations(AbstractInfraBasicInfo infraBasicInfo) throws SchedulerException {
        scheduleInfraApiEndpointSnapshotComputation(infraBasicInfo.getId(), infraBasicInfo);
        if (apiNodeInfrasService.hasSystemMetrics(infraBasicInfo)) {
            scheduleInfraSystemMetricsComputation(infraBasicInfo.getId());
        }
    }

    /**
     * Reads settings in a read transaction and returns the first scope with that name, or null
     * when none matches.
     */
    private @Nullable UnifiedMonitoringExternalEndpointsScope getScopeNamed_NT(String scopeName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            UnifiedMonitoringSettings unifiedMonitoringSettings = unifiedMonitoringSettingsDAO.read();
            return unifiedMonitoringSettings.externalEndpointsScopes.stream().filter(s -> s.name.equals(scopeName)).findFirst().orElse(null);
        }
    }

    /**
     * The scope's data is deleted only after its job is unscheduled; if deleteJob throws, the data
     * deletion is skipped and only the warning is logged.
     */
    private void handleUnifiedMonitoringExternalEndpointsScopeDeleted(UnifiedMonitoringExternalEndpointsScopeDeletedEvent event) {
        try {
            logger.infoV("Deleting scheduled external endpoints computation for scope %s, cleaning up snapshots and rrd files", event.externalEndpointsScopeName);
            deleteScheduledExternalEndpointsScopeComputation(event.externalEndpointsScopeName);
            unifiedMonitoringDeployerService.deleteExternalEndpointScope(event.externalEndpointsScopeName);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to delete external endpoints snapshot monitoring for scope %s", event.externalEndpointsScopeName);
        }
    }

    /**
     * Disabling only removes the job and its list entry; snapshots and RRD files are left in
     * place.
     */
    private void handleUnifiedMonitoringExternalEndpointScopeDisabled(UnifiedMonitoringExternalEndpointsScopeDisabledEvent event) {
        try {
            deleteScheduledExternalEndpointsScopeComputation(event.externalEndpointsScopeName);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to unschedule external endpoints snapshot monitoring for scope %s", event.externalEndpointsScopeName);
        }
    }

    /**
     * Passes the job name, not the key, because reschedule rebuilds the trigger key from the name.
     */
    private void rescheduleDeployedProjectComputation(int batchFrequencyInMinutes) throws SchedulerException {
        logger.infoV("Rescheduling deployed project computation with %s minutes frequency", batchFrequencyInMinutes);
        JobKey jobKey = getDeployedProjectSnapshotComputationJobKey();
        reschedule(jobKey.getName(), batchFrequencyInMinutes, IntervalUnit.MINUTE);
    }

    /**
     * The period comes from the caller, which picks it per infrastructure type.
     */
    private void rescheduleInfraApiEndpointsComputation(String infrastructureId, int batchFrequencyInMinutes) throws SchedulerException {
        logger.infoV("Rescheduling api endpoints computation for infra %s computation with %s minutes frequency", infrastructureId, batchFrequencyInMinutes);
        JobKey jobKey = getInfraSnapshotComputationJobKey(infrastructureId);
        reschedule(jobKey.getName(), batchFrequencyInMinutes, IntervalUnit.MINUTE);
    }

    /**
     * System-metrics jobs use a seconds interval, unlike the other jobs.
     */
    private void rescheduleInfraSystemMetricsComputation(String infrastructureId, int batchFrequencyInSeconds) throws SchedulerException {
        logger.infoV("Rescheduling system metrics computation for infra %s with %s seconds frequency", infrastructureId, batchFrequencyInSeconds);
        JobKey jobKey = getInfraSystemMetricsComputationJobKey(infrastructureId);
        reschedule(jobKey.getName(), batchFrequencyInSeconds, IntervalUnit.SECOND);
    }

    private void rescheduleExternalEndpointsScopeComputation(String externalEndpointsScopeName, int batchFrequencyInMinutes) throws SchedulerException {
        logger.infoV("Rescheduling external endpoints computation for external endpoint scope %s computation with %s minutes frequency", externalEndpointsScopeName, batchFrequencyInMinutes);
        JobKey jobKey = getExternalEndpointsScopeSnapshotComputationJobKey(externalEndpointsScopeName);
        reschedule(jobKey.getName(), batchFrequencyInMinutes, IntervalUnit.MINUTE);
    }

    /**
     * The infrastructure is added to the list only after scheduling succeeds, so later frequency
     * changes reschedule only jobs that exist.
     */
    private void scheduleInfraApiEndpointSnapshotComputation(String infrastructureId, AbstractInfraBasicInfo infraBasicInfo) throws SchedulerException {
        int frequency = getSchedulerEndpointsBatchFrequencyMinutes(infraBasicInfo);
        logger.infoV("Scheduling api endpoints computation for infra %s with %s minutes frequency", infrastructureId, frequency);
        Map<String, String> jobData = new HashMap<>();
        jobData.put("infrastructureId", infrastructureId);
        addScheduledTaskMinutes(UnifiedMonitoringSnapshotComputationTask.ApiEndpointStatusesAndActivityMetrics.class, getInfraSnapshotComputationJobKey(infrastructureId), frequency, jobData);
        infrastructuresScheduledToBeComputed.add(infraBasicInfo);
    }

    /**
     * Uses the current seconds period; the job data carries the infra id as its only entry.
     */
    private void scheduleInfraSystemMetricsComputation(String infrastructureId) throws SchedulerException {
        logger.infoV("Scheduling system metrics computation for infra %s with %s seconds frequency", infrastructureId, schedulerSystemMetricsBatchFrequencySeconds);
        Map<String, String> jobData = new HashMap<>();
        jobData.put("infrastructureId", infrastructureId);
        addScheduledTaskSeconds(UnifiedMonitoringSnapshotComputationTask.ApiEndpointInfraSystemMetrics.class, getInfraSystemMetricsComputationJobKey(infrastructureId), schedulerSystemMetricsBatchFrequencySeconds, jobData);
    }

    /**
     * The job is keyed and parameterized by the scope name alone, so it can be scheduled even when
     * scope is null.
     */
    private void scheduleExternalEndpointsScopeSnapshotComputation(String externalEndpointsScopeName, UnifiedMonitoringExternalEndpointsScope scope) throws SchedulerException {
        int frequency = getSchedulerEndpointsBatchFrequencyMinutes(scope);
        logger.infoV("Scheduling unmanaged external endpoints computation for external endpoint scope %s with %s minutes frequency", externalEndpointsScopeName, frequency);
        Map<String, String> jobData = new HashMap<>();
        jobData.put("externalEndpointsScopeName", externalEndpointsScopeName);
        addScheduledTaskMinutes(UnifiedMonitoringSnapshotComputationTask.ExternalEndpointStatusesAndActivityMetrics.class, getExternalEndpointsScopeSnapshotComputationJobKey(externalEndpointsScopeName), frequency, jobData);
        if (scope != null) externalEndpointsScopesToBeComputed.add(scope);
    }

    /**
     * If the interrupt call throws, the cleanup is skipped entirely. Interrupting a job that is
     * not running does not throw, so the cleanup still runs. Afterwards the job is fired once more
     * if it still exists, with its stored job data.
     */
    private void interruptAndResumeJobForDataCleanup(JobKey jobKey, Runnable cleanupFunction) {
        try {
            scheduler.interrupt(jobKey);
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to interrupt job %s", jobKey);
            return;
        }
        cleanupFunction.run();
        try {
            JobDetail job = scheduler.getJobDetail(jobKey);
            if (job != null) scheduler.triggerJob(job.getKey(), job.getJobDataMap());
        } catch (SchedulerException e) {
            logger.warnV(e, "Failed to resume job %s", jobKey);
        }
    }

    /**
     * Reads the infrastructure's light status with the internal admin context inside a read
     * transaction and returns its basic info; the handlers that call this treat a null result as
     * an unknown infrastructure.
     */
    private AbstractInfraBasicInfo getInfraBasicInfo(String infraId) throws UnauthorizedException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            return apiNodeInfrasService
                    .getLightStatusUnsafe_Check(infraId, DSSAuthCtx.internalAdminAuth())
                    .getInfraBasicInfo();
        }
    }

}
