/*
 * Keeps the Quartz jobs in the "mira" group in step with stored infrastructure definitions and
 * MIRA settings, and runs queued alert evaluations on one background worker thread. Per-infra jobs
 * (scan, agent telemetry fetch, uptime test queries, agent reviews and, for OpenTelemetry
 * receivers, dataset builds) are rebuilt from InfraScheduledJobSpec lists by deleting and then
 * re-creating them. The three global jobs (alert evaluation, AI facts, AI alerts) are created or
 * rescheduled in place from settings. Schedule changes and the pending-evaluation map are guarded
 * by this service's own monitor, and a null scheduler after a failed init turns refreshes into
 * no-ops. The Quartz Job classes at the end autowire themselves and call other services with the
 * infra name stored in their job data; the alert evaluation job calls back into
 * enqueueAlertEvaluation with no requester, so scheduled runs join the same deduplicated queue as
 * manual ones.
 */
package com.daltetra.dip.mira;

import com.cronutils.mapper.CronMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.mira.alerting.AlertEvaluationRunner;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.ai.AIAlertingService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.facts.AIFactsService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.operations.DamAlertEvaluationOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class MiraSchedulerService {
    /**
     * All jobs and triggers live in this one Quartz group, so refreshInfraSchedules can sweep it
     * and getTriggerKey can derive trigger keys in the same group.
     */
    private static final String MIRA_JOB_GROUP_NAME = "mira";
    /**
     * Per-infra job names are a prefix, a hyphen and the infra name, e.g. "scan-infra-prod" for
     * infra "prod". These four prefixes plus the dataset-build name in
     * getScheduledDatasetBuildJobKey make up the keys returned by getScheduledJobKeys.
     */
    private static final String INFRA_SCAN_JOB_PREFIX = "scan-infra";
    private static final String SCHEDULED_AGENT_FETCH_JOB_PREFIX = "scheduled-agent-fetch";
    private static final String SCHEDULED_AGENT_REVIEWS_JOB_PREFIX = "scheduled-agent-reviews";
    private static final String SCHEDULED_CANARY_QUERIES_JOB_PREFIX = "scheduled-canary-queries";

    /**
     * Carried in the request and part of the deduplication key, so the same filter requested in
     * two modes queues two operations. Scheduled runs use DUE, set by AlertEvaluationTask.
     */
    @UIModel
    @PartOfPublicAPI
    public enum AlertEvaluationMode {
        DUE,
        FORCE_LATEST,
        FORCE_CATCH_UP
    }

    /**
     * operationId is null only when a manual request matched no agents and nothing was queued. On
     * reattachment the count comes from the pending operation's selectedAgentCount, not from the
     * new request's agent list.
     */
    @UIModel
    @PartOfPublicAPI
    public record AlertEvaluationResponse(int queuedAgentCount, @UINullable @Nullable String operationId) {}

    /**
     * Both fields are required: enqueueAlertEvaluation rejects a null mode or a null agent filter
     * with IllegalArgumentException.
     */
    @UIModel
    public static class AlertEvaluationRequest {
        public AlertEvaluationMode mode;
        public PublicMiraAgentSearchService.AgentFilter agentFilter;

        public AlertEvaluationRequest(AlertEvaluationMode mode, PublicMiraAgentSearchService.AgentFilter agentFilter) {
            this.mode = mode;
            this.agentFilter = agentFilter;
        }
    }

    /**
     * Identity of a pending evaluation in pendingAlertEvaluations. agentFilter holds the canonical
     * JSON text built in enqueueAlertEvaluation, so filters that differ only in value order,
     * duplicates or text case map to the same key.
     */
    private record AlertEvaluationKey(
            AlertLifecycleActor requester,
            AlertEvaluationMode mode,
            String agentFilter) {
    }

    /**
     * These three global job keys are seeded into the expected set in refreshInfraSchedules, so
     * the group sweep never deletes them.
     */
    private static final JobKey AI_FACTS_JOB_KEY = new JobKey("ai-facts-evaluation", MIRA_JOB_GROUP_NAME);
    private static final JobKey AI_ALERT_JOB_KEY = new JobKey("ai-alert-evaluation", MIRA_JOB_GROUP_NAME);
    private static final JobKey ALERT_EVALUATION_JOB_KEY = new JobKey("time-bucketed-alert-evaluation", MIRA_JOB_GROUP_NAME);
    /**
     * Job data entry under which scheduleInfraJobIfEnabled stores the infra name, and from which
     * each periodic Job class reads it back.
     */
    private static final String INFRA_NAME_JOB_DATA_KEY = "infraName";
    /**
     * Stored cron expressions are parsed with the five-field Unix definition and then translated
     * by the mapper below, because Quartz uses its own cron dialect with a leading seconds field.
     */
    private static final CronDefinition UNIX_CRON_DEFINITION = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
    private static final CronMapper UNIX_TO_QUARTZ_CRON_MAPPER = CronMapper.fromUnixToQuartz();

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraLogsService miraLogsService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    /**
     * Injected lazily, like alertEvaluationRunner below, so Spring resolves the bean on first use.
     * It is only used while resolving scope display names for an evaluation.
     */
    @Autowired @Lazy private MiraAgentScopesService scopesService;
    @Autowired private MiraSettingsService miraSettingsService;
    @Autowired @Lazy private AlertEvaluationRunner alertEvaluationRunner;

    /**
     * Null until init succeeds, and it stays null if Quartz fails to start. Every method that uses
     * it checks for null first, while holding the monitor.
     */
    private Scheduler scheduler;
    /**
     * A single worker thread means evaluations run one at a time, in queue order. The queue holds
     * at most "dku.mira.alerting.queue.max" waiting tasks (default 1000). Beyond that, AbortPolicy
     * makes execute throw RejectedExecutionException, which enqueueAlertEvaluation turns into a
     * failed operation. Daemon threads keep the worker from holding the JVM open.
     */
    private final ExecutorService alertEvaluationExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(DKUApp.getParams().getIntParam("dku.mira.alerting.queue.max", 1000)),
            new ThreadFactoryBuilder()
                    .setNameFormat("mira-alert-evaluation-%d")
                    .setDaemon(true)
                    .build(),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Guarded by this service's monitor. An entry exists from the moment an operation is queued
     * until the worker's finally block, or a rejected submission, removes it; matching requests in
     * between reattach to that operation instead of queuing again.
     */
    private final Map<AlertEvaluationKey, DamAlertEvaluationOperation> pendingAlertEvaluations = new HashMap<>();

    /**
     * Each stage sits in its own try, so a failure is logged without stopping the next stage. A
     * Quartz start failure returns early and leaves scheduler null. Within the last block, a
     * failure in refreshAutomaticAlertsSchedule skips the two AI schedule refreshes that follow
     * it.
     */
    @PostConstruct
    public void init() {
        try {
            // getDefaultScheduler returns the process-wide default Quartz scheduler; start lets
            // its triggers begin firing.
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();
        } catch (Exception e) {
            logger.error("Failed to initialize MIRA scheduler", e);
            return;
        }

        try {
            refreshInfraSchedules();
        } catch (Exception e) {
            logger.error("Failed to initialize MIRA infrastructure schedules", e);
        }

        try {
            refreshAutomaticAlertsSchedule();
            refreshAIAlertsSchedule();
            refreshAIFactsSchedule();
        } catch (Exception e) {
            logger.error("Failed to initialize automatic MIRA alert evaluation schedule", e);
        }
    }

    @PreDestroy
    void shutdown() {
        // shutdownNow interrupts the worker thread. A running evaluation notices this through its
        // isInterrupted checks and records an aborted operation.
        alertEvaluationExecutor.shutdownNow();
    }

    public void refreshInfraSchedules() throws Exception {
        // Infras and settings are read in a fresh read transaction below, so the caller must not
        // already have one attached to its thread. Most public methods here assert the same
        // precondition.
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            if (scheduler == null) {
                return;
            }

            final List<AbstractMiraInfra> infras;
            final TimeZone timeZone;
            // Both reads share one transaction. The time zone from settings must be a valid
            // ZoneId, or ZoneId.of throws and the whole refresh fails.
            try (Transaction ignored = transactionService.beginRead()) {
                infras = infrasDAO.listUnsafe();
                timeZone = TimeZone.getTimeZone(ZoneId.of(miraSettingsService.getTimezone_AutoTXN()));
            }

            // The three global jobs are seeded first because they are managed by their own refresh
            // methods and must survive the sweep.
            Set<JobKey> expectedJobKeys = new HashSet<>();
            expectedJobKeys.add(ALERT_EVALUATION_JOB_KEY);
            expectedJobKeys.add(AI_FACTS_JOB_KEY);
            expectedJobKeys.add(AI_ALERT_JOB_KEY);
            for (AbstractMiraInfra infra : infras) {
                // The callee takes the monitor again, which works because Java monitors are
                // reentrant.
                refreshInfraSchedule(infra, timeZone);
                // Only keys that exist after the refresh are recorded. For example, a disabled
                // fetch for infra "prod" leaves "scheduled-agent-fetch-prod" absent, so it needs
                // no protection.
                for (JobKey jobKey : getScheduledJobKeys(infra.name)) {
                    if (scheduler.checkExists(jobKey)) {
                        expectedJobKeys.add(jobKey);
                    }
                }
            }

            // Sweeps the whole "mira" group. Any job whose key was not collected above is deleted,
            // which removes jobs of infras that are no longer listed. Only
            // ALERT_EVALUATION_JOB_KEY, AI_FACTS_JOB_KEY and AI_ALERT_JOB_KEY are exempted by name.
            for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(MIRA_JOB_GROUP_NAME))) {
                if (!expectedJobKeys.contains(jobKey)) {
                    scheduler.deleteJob(jobKey);
                }
            }
        }
    }

    /**
     * Rebuilds one infra's jobs using the current MIRA time zone. Unlike refreshInfraSchedules, it
     * never deletes jobs that belong to other infras.
     */
    public void refreshInfraSchedule(@NonNull AbstractMiraInfra infra) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        TimeZone timeZone = TimeZone.getTimeZone(ZoneId.of(miraSettingsService.getTimezone_AutoTXN()));
        refreshInfraSchedule(infra, timeZone);
    }

    /**
     * Deletes every job the spec list knows about, then creates only the enabled ones. Deleting
     * first is needed because Quartz scheduleJob rejects a key that already exists. It also clears
     * jobs whose feature was disabled since the last refresh. Deleting a Quartz job removes its
     * triggers too.
     */
    private void refreshInfraSchedule(@NonNull AbstractMiraInfra infra, @NonNull TimeZone timeZone) throws SchedulerException {
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            if (scheduler == null) {
                return;
            }

            // Scheduling messages logged inside this block go to the infra's log context. Closing
            // it through try-with-resources detaches the context even if scheduling throws.
            try (MiraLogsService.AttachedLogContext ignored = miraLogsService.appendCurrentThreadLogs(infra.name)) {
                List<InfraScheduledJobSpec> jobSpecs = getScheduledJobSpecs(infra);
                for (InfraScheduledJobSpec jobSpec : jobSpecs) {
                    deleteJobIfExists(jobSpec.jobKey());
                }
                for (InfraScheduledJobSpec jobSpec : jobSpecs) {
                    scheduleInfraJobIfEnabled(infra, jobSpec, timeZone);
                }
            }
        }
    }

    /**
     * Refresh the schedule of an infrastructure or unschedule it. If schedule needs to be modified, use {@link #refreshInfraSchedule(AbstractMiraInfra)}
     *
     * @param infraName The infra's name to load and refresh the job
     * @throws Exception if updating the scheduled task fails
     */
    public void refreshInfraSchedule(@NonNull String infraName) throws Exception {
        // For callers that only have a name. A missing infra (for example after deletion) has its
        // jobs removed; otherwise the stored definition is reloaded and rescheduled. Reading
        // inside the monitor keeps a concurrent refresh from interleaving between the read and the
        // scheduling.
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            AbstractMiraInfra infra;
            try (Transaction ignored = transactionService.beginRead()) {
                infra = infrasDAO.getOrNullUnsafe(infraName);
            }
            if (infra == null) {
                unscheduleInfra(infraName);
            } else {
                refreshInfraSchedule(infra);
            }
        }
    }

    /**
     * Builds a daily trigger at the top of settings.aiFactsHourOfDay, in the settings time zone.
     * With hour 3 the Quartz expression is "0 0 3 * * ?": second 0, minute 0, hour 3, any day of
     * month, any month, no specific weekday. An existing job is rescheduled in place and keeps its
     * JobDetail; otherwise the job is created together with its trigger.
     */
    public void refreshAIFactsSchedule() throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            if (scheduler == null) {
                return;
            }

            MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
            Trigger trigger = buildQuartzCronTrigger(
                    AI_FACTS_JOB_KEY,
                    "0 0 " + settings.aiFactsHourOfDay + " * * ?",
                    TimeZone.getTimeZone(ZoneId.of(settings.timezone)));

            if (scheduler.checkExists(AI_FACTS_JOB_KEY)) {
                scheduler.rescheduleJob(getTriggerKey(AI_FACTS_JOB_KEY), trigger);
            } else {
                scheduler.scheduleJob(
                        JobBuilder.newJob(AIFactsEvaluationTask.class)
                                .withIdentity(AI_FACTS_JOB_KEY)
                                .build(),
                        trigger);
            }
        }
    }

    public void triggerAIFacts() throws Exception {
        refreshAIFactsSchedule();

        synchronized (this) {
            if (scheduler == null) {
                throw new IllegalStateException("Mira scheduler is unavailable");
            }
            if (scheduler.getCurrentlyExecutingJobs().stream().anyMatch(job -> job.getJobDetail().getKey().equals(AI_FACTS_JOB_KEY))) {
                throw new IllegalStateException("An AI facts run is already in progress");
            }
            scheduler.triggerJob(AI_FACTS_JOB_KEY);
        }
    }

    /**
     * Same daily pattern as refreshAIFactsSchedule, at settings.aiAlertHourOfDay. The alerting log
     * context wraps the whole method, including the wait for the monitor.
     */
    public void refreshAIAlertsSchedule() throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            synchronized (this) {
                if (scheduler == null) {
                    return;
                }

                MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
                Trigger trigger = buildQuartzCronTrigger(
                        AI_ALERT_JOB_KEY,
                        "0 0 " + settings.aiAlertHourOfDay + " * * ?",
                        TimeZone.getTimeZone(ZoneId.of(settings.timezone)));

                if (scheduler.checkExists(AI_ALERT_JOB_KEY)) {
                    scheduler.rescheduleJob(getTriggerKey(AI_ALERT_JOB_KEY), trigger);
                } else {
                    scheduler.scheduleJob(
                            JobBuilder.newJob(AIAlertEvaluationTask.class)
                                    .withIdentity(AI_ALERT_JOB_KEY)
                                    .build(),
                            trigger);
                }
            }
        }
    }

    /**
     * Mirrors triggerAIFacts for the AI alert job: refresh so the job exists, refuse while a run
     * is executing, then fire it once outside its schedule. Output goes to the alerting log.
     */
    public void triggerAIAlerts() throws Exception {
        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            refreshAIAlertsSchedule();

            synchronized (this) {
                if (scheduler == null) {
                    throw new IllegalStateException("Mira scheduler is unavailable");
                }
                if (scheduler.getCurrentlyExecutingJobs().stream()
                        .anyMatch(job -> job.getJobDetail().getKey().equals(AI_ALERT_JOB_KEY))) {
                    throw new IllegalStateException("An AI alert run is already in progress");
                }
                scheduler.triggerJob(AI_ALERT_JOB_KEY);
            }
        }
    }

    /**
     * Refresh the automatic alert evaluation job from MIRA settings.
     */
    public void refreshAutomaticAlertsSchedule() throws Exception {
        // Checks run in this order: disabled, minimum bucket age, catch-up depth, then the
        // mode-specific checks. The first failure deletes any existing job through
        // skipInvalidAutomaticAlertsSchedule and stops, so an invalid setting never leaves an
        // older schedule running. The ranges quoted in the messages come from the MiraSettings
        // checks.
        TransactionContext.assertNoAttachedTransaction();

        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            synchronized (this) {
                if (scheduler == null) {
                    return;
                }

                MiraSettings settings = miraSettingsService.getSettingsUnsafe_AutoTXN();
                if (!settings.alertEvaluationEnabled) {
                    deleteJobIfExists(ALERT_EVALUATION_JOB_KEY);
                    logger.info("Automatic MIRA alert evaluation is disabled");
                    return;
                }

                Integer configuredMinBucketAgeForEvaluationMinutes = settings.minBucketAgeForEvaluationMinutes;
                if (configuredMinBucketAgeForEvaluationMinutes == null
                        || MiraSettings.isInvalidMinBucketAgeForEvaluationMinutes(
                        configuredMinBucketAgeForEvaluationMinutes)) {
                    skipInvalidAutomaticAlertsSchedule(
                            settings.alertEvaluationScheduleMode,
                            "the minimum bucket age for alert evaluation "
                                    + configuredMinBucketAgeForEvaluationMinutes
                                    + " must be between 0 and 10080 minutes (seven days)");
                    return;
                }
                Integer configuredCatchUpDepth = settings.alertEvaluationCatchUpDepth;
                if (configuredCatchUpDepth == null
                        || MiraSettings.isInvalidAlertEvaluationCatchUpDepth(configuredCatchUpDepth)) {
                    skipInvalidAutomaticAlertsSchedule(
                            settings.alertEvaluationScheduleMode,
                            "the catch-up depth " + configuredCatchUpDepth + " must be between 1 and 30 buckets");
                    return;
                }

                final Trigger trigger;
                final String scheduleLogParameters;
                // CRON mode converts the stored Unix expression to Quartz form and applies it in
                // the settings time zone. Any RuntimeException while building the trigger, whether
                // from ZoneId.of, cron parsing or validation, or Quartz's own parsing, ends in the
                // same invalid-cron skip.
                if (settings.alertEvaluationScheduleMode == MiraSettings.AlertEvaluationScheduleMode.CRON) {
                    String cronExpression = settings.alertEvaluationCronExpression;
                    try {
                        TimeZone timeZone = TimeZone.getTimeZone(ZoneId.of(settings.timezone));
                        trigger = buildQuartzCronTrigger(
                                ALERT_EVALUATION_JOB_KEY,
                                toQuartzCronExpression(cronExpression),
                                timeZone);
                        scheduleLogParameters = "scheduleMode="
                                + settings.alertEvaluationScheduleMode
                                + ", cronExpression="
                                + cronExpression
                                + ", timeZone="
                                + timeZone.getID();
                    } catch (RuntimeException e) {
                        skipInvalidAutomaticAlertsSchedule(
                                settings.alertEvaluationScheduleMode,
                                "the cron expression '" + cronExpression + "' is invalid");
                        return;
                    }
                } else if (settings.alertEvaluationScheduleMode == MiraSettings.AlertEvaluationScheduleMode.MINUTES) {
                    Integer configuredFrequencyMinutes = settings.alertEvaluationFrequencyMinutes;
                    if (configuredFrequencyMinutes == null
                            || MiraSettings.isInvalidAlertEvaluationFrequencyMinutes(
                            configuredFrequencyMinutes)) {
                        skipInvalidAutomaticAlertsSchedule(
                                settings.alertEvaluationScheduleMode,
                                "the evaluation frequency " + configuredFrequencyMinutes
                                        + " must be between 1 and 60 minutes");
                        return;
                    }
                    int frequencyMinutes = configuredFrequencyMinutes;
                    trigger = buildMinuteIntervalTrigger(ALERT_EVALUATION_JOB_KEY, frequencyMinutes);
                    scheduleLogParameters = "scheduleMode="
                            + settings.alertEvaluationScheduleMode
                            + ", frequencyMinutes="
                            + frequencyMinutes;
                } else {
                    // Any other mode value, including null, is treated as invalid and removes the
                    // job.
                    skipInvalidAutomaticAlertsSchedule(
                            settings.alertEvaluationScheduleMode,
                            "the schedule mode is invalid");
                    return;
                }

                // Rescheduling keeps the existing JobDetail and swaps only the trigger, whose key
                // getTriggerKey derives from the job key.
                if (scheduler.checkExists(ALERT_EVALUATION_JOB_KEY)) {
                    scheduler.rescheduleJob(getTriggerKey(ALERT_EVALUATION_JOB_KEY), trigger);
                } else {
                    JobDetail job = JobBuilder.newJob(AlertEvaluationTask.class)
                            .withIdentity(ALERT_EVALUATION_JOB_KEY)
                            .build();
                    scheduler.scheduleJob(job, trigger);
                }
                logger.infoV("Automatic MIRA alert evaluation is scheduled with %s", scheduleLogParameters);
            }
        }
    }

    /**
     * Returns false instead of throwing when the scheduler is unavailable or the job is not
     * currently scheduled (disabled or invalid settings). Callers can then report that nothing was
     * started.
     */
    public boolean triggerAutomaticAlertsEvaluation() throws SchedulerException {
        TransactionContext.assertNoAttachedTransaction();

        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            synchronized (this) {
                if (scheduler == null || !scheduler.checkExists(ALERT_EVALUATION_JOB_KEY)) {
                    return false;
                }
                scheduler.triggerJob(ALERT_EVALUATION_JOB_KEY);
                return true;
            }
        }
    }

    /**
     * A null requester marks a scheduled run from AlertEvaluationTask, attributed to the scheduler
     * actor; any other requester runs as that authenticated user over the given agents. The work
     * has three phases: build the deduplication key, load display names in a read transaction
     * before taking the monitor, and then, under the monitor, either reattach to a pending
     * operation or register a new one and hand it to the worker thread. The call returns once the
     * task is queued.
     */
    public AlertEvaluationResponse enqueueAlertEvaluation(
            @Nullable AuthCtx requester,
            List<AgentRef> agents,
            AlertEvaluationRequest request) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        try (MiraLogsService.AttachedLogContext alertingLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            if (request.mode == null) {
                throw new IllegalArgumentException("An alert evaluation mode is required");
            }
            if (request.agentFilter == null) {
                throw new IllegalArgumentException("An agent filter is required");
            }
            boolean scheduled = requester == null;
            AlertLifecycleActor actor = scheduled
                    ? AlertLifecycleActor.scheduler("mira-alert-evaluator")
                    : AlertLifecycleActor.authenticatedRequester(requester);

            // Deduplication works on a canonical form of the filter: null entries and empty arrays are
            // dropped, array values are sorted, and the text filter is trimmed and lower-cased.
            JsonObject filterKey = JSON.parse(JSON.json(request.agentFilter), JsonObject.class);
            // Loops over a copy of the key set because entries are removed or replaced during the
            // loop. For example, {"platformName":["b","a"],"agentId":[]} becomes
            // {"platformName":["a","b"]}.
            for (String name : new ArrayList<>(filterKey.keySet())) {
                JsonElement value = filterKey.get(name);
                if (value.isJsonNull()) {
                    filterKey.remove(name);
                } else if (value.isJsonArray()) {
                    // TreeSet both sorts the values and drops duplicates, so ["x","x","a"] becomes
                    // ["a","x"].
                    Set<String> values = new TreeSet<>();
                    for (JsonElement entry : value.getAsJsonArray()) {
                        values.add(entry.getAsString());
                    }
                    if (values.isEmpty()) {
                        filterKey.remove(name);
                    } else {
                        JsonArray ordered = new JsonArray();
                        values.forEach(ordered::add);
                        filterKey.add(name, ordered);
                    }
                }
            }
            // For example, "  Slow Agent " becomes "slow agent". A blank text filter is removed,
            // so it keys the same as having no text filter.
            if (filterKey.has("textFilter")) {
                String text = filterKey.get("textFilter").getAsString().trim()
                        .toLowerCase(Locale.ROOT);
                if (text.isEmpty()) {
                    filterKey.remove("textFilter");
                } else {
                    filterKey.addProperty("textFilter", text);
                }
            }
            // The key combines actor, mode and canonical filter text. The agent list passed in is
            // not part of it.
            AlertEvaluationKey key = new AlertEvaluationKey(actor, request.mode, JSON.json(filterKey));

            // The prepared operation carries display names for the request's scopes, infras and
            // agents. It is filled outside the monitor so these lookups do not block schedule
            // changes, and it only becomes a registered operation if no pending duplicate is
            // found.
            DamAlertEvaluationOperation preparedOperation = new DamAlertEvaluationOperation();
            preparedOperation.request = request;
            preparedOperation.scopeNames = new LinkedHashMap<>();
            preparedOperation.infraNames = new LinkedHashMap<>();
            preparedOperation.agentNames = new ArrayList<>();
            // Infra names come from the filter's platformName entries plus the infra of each
            // requested agent, in insertion order. For example, platformName ["a"] plus agentId
            // ["x"], with x found on infra "b", gives {"a","b"}.
            Set<String> infraNames = new LinkedHashSet<>();
            if (request.agentFilter.platformName != null) {
                infraNames.addAll(request.agentFilter.platformName);
            }
            final Set<String> agentIds = request.agentFilter.agentId == null
                    ? Set.of()
                    : new HashSet<>(request.agentFilter.agentId);
            // Only agents that were passed in and are also named in the filter's agentId get
            // display names. With no agentId filter this list is empty, even if agents were
            // passed.
            final List<AgentRef> requestedAgents = agentIds.isEmpty()
                    ? List.of()
                    : agents.stream()
                    .filter(candidate -> agentIds.contains(candidate.agentId()))
                    .toList();
            for (AgentRef agent : requestedAgents) {
                infraNames.add(agent.infraName());
            }
            // The read transaction opens only when there is at least one infra name or non-empty
            // scope id list to resolve.
            if (!infraNames.isEmpty() || (request.agentFilter.scopeId != null && !request.agentFilter.scopeId.isEmpty())) {
                try (Transaction ignored = transactionService.beginRead()) {
                    if (request.agentFilter.scopeId != null) {
                        for (String scopeId : request.agentFilter.scopeId) {
                            preparedOperation.scopeNames.put(scopeId, scopesService.getUnsafe(scopeId).name);
                        }
                    }
                    for (String infraName : infraNames) {
                        final AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                        // Unknown infras and agents are skipped instead of failing the request, so
                        // the prepared names may cover fewer entries than the filter lists.
                        if (infra != null) {
                            preparedOperation.infraNames.put(infraName, infra.getDisplayName());
                        }
                    }
                    for (AgentRef ref : requestedAgents) {
                        final KnownAgent agent = agentsDAO.getOrNullUnsafe(ref.infraName(), ref.agentId());
                        if (agent == null) {
                            continue;
                        }
                        final DamAlertEvaluationOperation.AgentName name = new DamAlertEvaluationOperation.AgentName();
                        name.infrastructureName = ref.infraName();
                        name.id = ref.agentId();
                        // Falls back to the agent id when the display name is null, empty or
                        // whitespace.
                        name.displayName = StringUtils.defaultIfBlank(agent.displayName, agent.id);
                        preparedOperation.agentNames.add(name);
                    }
                }
            }

            synchronized (this) {
                // Reattaching returns the pending operation's id so the caller follows the run
                // already queued. The new request's agents are not added to that run.
                final DamAlertEvaluationOperation pending = pendingAlertEvaluations.get(key);
                if (pending != null) {
                    logger.infoV("Reattaching to MIRA alert evaluation operation=%s request=%s",
                            pending.operationId, JSON.log(request));
                    return new AlertEvaluationResponse(pending.selectedAgentCount, pending.operationId);
                }

                final int queuedAgentCount = agents.size();
                // A manual request with no agents returns without creating an operation. A
                // scheduled run is always queued: its agent list is always empty, and the
                // scheduled path below does not use it.
                if (!scheduled && queuedAgentCount == 0) {
                    return new AlertEvaluationResponse(0, null);
                }

                DamAlertEvaluationOperation operation = operationsRegistry.createQueuedAlertEvaluationOperation(
                        requester, agents, preparedOperation);
                // Registering before execute means a duplicate that arrives while the task waits
                // in the queue reattaches to it.
                pendingAlertEvaluations.put(key, operation);
                logger.infoV("Queued MIRA alert evaluation operation=%s requester=%s request=%s",
                        operation.operationId, actor.id(), JSON.log(request));
                // Carry the caller's audit context over to the worker thread.
                final AuditContextBase.AuditContextData auditContext = AuditContextBase.getContextData();
                try {
                    // The synchronized (this) inside this lambda locks the service itself, because
                    // a lambda shares its enclosing instance.
                    alertEvaluationExecutor.execute(() -> {
                        // Pool threads are reused, so the worker's previous audit context is saved
                        // here and restored in finally. This keeps one operation's context from
                        // carrying over to the next.
                        final var previousAuditContext = AuditContextBase.getContextData();
                        DKULogger.startCurrentCall();
                        AuditContextBase.setContextData(auditContext);
                        try (MiraLogsService.AttachedLogContext evaluationLogs =
                                     MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
                            try {
                                // If the worker was interrupted, for example by shutdownNow,
                                // before or during the evaluation, the operation is recorded as
                                // aborted instead of finished.
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException("Alert evaluation was interrupted");
                                }
                                operationsRegistry.markOperationRunning(operation);
                                logger.infoV("Running MIRA alert evaluation operation=%s requester=%s request=%s",
                                        operation.operationId, actor.id(), JSON.log(request));
                                // Scheduled runs pass only the operation. Manual runs pass the
                                // agents, the actor, a refreshed requester context and the chosen
                                // mode.
                                if (scheduled) {
                                    alertEvaluationRunner.evaluateScheduledAlerts(operation);
                                } else {
                                    alertEvaluationRunner.evaluateAlerts(
                                            agents, actor, requester.refresh(), request.mode, operation);
                                }
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException("Alert evaluation was interrupted");
                                }
                                logger.infoV(
                                        "Completed MIRA alert evaluation operation=%s selectedAgents=%d "
                                                + "agentsWithAppliedResults=%d failures=%d",
                                        operation.operationId,
                                        operation.selectedAgentCount,
                                        operation.evaluatedAgentCount,
                                        operation.failureCount);
                                operationsRegistry.finishAlertEvaluationOperation(operation);
                            } catch (InterruptedException interrupted) {
                                logger.warn("MIRA alert evaluation was interrupted", interrupted);
                                operationsRegistry.abortOperation(
                                        operation, "Alert evaluation was interrupted");
                                // Re-sets the thread's interrupt status so the executor can still
                                // observe it after this task ends.
                                Thread.currentThread().interrupt();
                            } catch (Throwable failure) {
                                logger.errorV(
                                        failure, "MIRA alert evaluation failed operation=%s request=%s",
                                        operation.operationId, JSON.log(request));
                                // Ensures at least one failure is recorded even when the error
                                // came before any per-agent failure was counted. A higher existing
                                // count is kept.
                                operation.failureCount = Math.max(1, operation.failureCount);
                                operationsRegistry.failOperation(
                                        operation, ExceptionUtils.getMessageWithCauses(failure));
                            } finally {
                                // Removing the key before completeOperation means a request
                                // arriving after completion starts a new run instead of
                                // reattaching to a finished one.
                                synchronized (this) {
                                    pendingAlertEvaluations.remove(key);
                                }
                                operationsRegistry.completeOperation(operation);
                                AuditContextBase.setContextData(previousAuditContext);
                                DKULogger.endCurrentCall();
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    pendingAlertEvaluations.remove(key);
                    logger.errorV(e, "Could not queue MIRA alert evaluation operation=%s request=%s",
                            operation.operationId, JSON.log(request));
                    operationsRegistry.failOperation(operation, ExceptionUtils.getMessageWithCauses(e));
                    operationsRegistry.completeOperation(operation);
                    throw e;
                }

                return new AlertEvaluationResponse(queuedAgentCount, operation.operationId);
            }
        }
    }

    /**
     * Deletes all five possible per-infra job keys, including the dataset-build key, whatever the
     * infra type; keys with no job are skipped.
     */
    public void unscheduleInfra(@NonNull String infraName) throws SchedulerException {
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            if (scheduler == null) {
                return;
            }

            for (JobKey jobKey : getScheduledJobKeys(infraName)) {
                deleteJobIfExists(jobKey);
            }
        }
    }

    /**
     * Each field is the next fire time in epoch milliseconds, or null when the job has no trigger
     * or its trigger will not fire again. All fields are null when the scheduler never started.
     * Dataset build runs are not reported.
     */
    public NextScheduledRuns getNextScheduledRuns(@NonNull String infraName) throws SchedulerException {
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            if (scheduler == null) {
                return new NextScheduledRuns(null, null, null, null);
            }
            return new NextScheduledRuns(
                    getNextFireTimestamp(getInfraScanJobKey(infraName)),
                    getNextFireTimestamp(getScheduledAgentFetchJobKey(infraName)),
                    getNextFireTimestamp(getScheduledCanaryQueriesJobKey(infraName)),
                    getNextFireTimestamp(new JobKey(SCHEDULED_AGENT_REVIEWS_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME)));
        }
    }

    /**
     * Run the given operation while holding the same monitor that guards schedule changes.
     */
    public <T> T doSynchronizedOperation(Callable<T> admission) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        synchronized (this) {
            return admission.call();
        }
    }

    /**
     * True only while the calling thread is inside one of this service's synchronized blocks,
     * including doSynchronizedOperation.
     */
    boolean isMonitorHeldByCurrentThread() {
        return Thread.holdsLock(this);
    }

    /**
     * Applies the same conditions scheduleInfraJobIfEnabled needs for the scan job, without
     * touching Quartz. Scans must be possible; then non-CRON modes need a frequency, and CRON mode
     * needs an expression that parses and validates as Unix cron.
     */
    public boolean isInfraScanScheduleConfigured(@NonNull AbstractMiraInfra infra) {
        if (!infra.canRunPeriodicScans()) {
            return false;
        }
        if (infra.getPeriodicInfraScanScheduleMode()
                != AbstractMiraInfra.PeriodicInfraScheduleMode.CRON) {
            return infra.getPeriodicInfraScanFrequencyMinutesOrNull() != null;
        }
        String cronExpression = infra.getPeriodicInfraScanCronExpressionOrNull();
        return cronExpression != null && isValidUnixCronExpression(cronExpression);
    }

    /**
     * Any exception from parsing or validation counts as invalid, so callers get a boolean and
     * never an exception.
     */
    public static boolean isValidUnixCronExpression(@NonNull String cronExpression) {
        try {
            parseUnixCronExpression(cronExpression);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Times are epoch milliseconds; each is null when no future firing is known.
     */
    public record NextScheduledRuns(
            Long nextScanTimestamp,
            Long nextFetchTimestamp,
            Long nextCanaryTimestamp,
            Long nextAgentReviewTimestamp
    ) {}

    private JobKey getInfraScanJobKey(@NonNull String infraName) {
        return new JobKey(INFRA_SCAN_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    /**
     * getTrigger returns null for an unknown key, such as a disabled job, so this yields null
     * instead of failing.
     */
    private Long getNextFireTimestamp(@NonNull JobKey jobKey) throws SchedulerException {
        Trigger trigger = scheduler.getTrigger(getTriggerKey(jobKey));
        Date nextFireTime = trigger == null ? null : trigger.getNextFireTime();
        return nextFireTime == null ? null : nextFireTime.getTime();
    }

    private JobKey getScheduledAgentFetchJobKey(@NonNull String infraName) {
        return new JobKey(SCHEDULED_AGENT_FETCH_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    private JobKey getScheduledCanaryQueriesJobKey(@NonNull String infraName) {
        return new JobKey(SCHEDULED_CANARY_QUERIES_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    private JobKey getScheduledDatasetBuildJobKey(@NonNull String infraName) {
        return new JobKey("scheduled-dataset-build-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    /**
     * For example, job "scan-infra-prod" gets trigger "scan-infra-prod-trigger" in the "mira"
     * group. rescheduleJob and getNextFireTimestamp depend on this mapping to find the trigger
     * that was created for a job.
     */
    private TriggerKey getTriggerKey(@NonNull JobKey jobKey) {
        return new TriggerKey(jobKey.getName() + "-trigger", MIRA_JOB_GROUP_NAME);
    }

    /**
     * The full set of keys an infra can own. It is used to unschedule the infra and to protect its
     * existing jobs from the group sweep.
     */
    private List<JobKey> getScheduledJobKeys(@NonNull String infraName) {
        return List.of(
                getScheduledDatasetBuildJobKey(infraName),
                getInfraScanJobKey(infraName),
                getScheduledAgentFetchJobKey(infraName),
                getScheduledCanaryQueriesJobKey(infraName),
                new JobKey(SCHEDULED_AGENT_REVIEWS_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME));
    }

    /**
     * Each spec pairs a job key and Job class with an enabled flag and schedule settings. Disabled
     * specs are still listed so refreshInfraSchedule deletes their jobs. Agent reviews count
     * frequency in hours, and a null or non-positive value becomes null so no interval trigger is
     * built. Blank cron strings become null through trimToNull.
     */
    private List<InfraScheduledJobSpec> getScheduledJobSpecs(@NonNull AbstractMiraInfra infra) {
        List<InfraScheduledJobSpec> specs = new ArrayList<>(List.of(
                new InfraScheduledJobSpec(
                        getInfraScanJobKey(infra.name),
                        PeriodicInfraScanTask.class,
                        infra.canRunPeriodicScans(),
                        "Automatic MIRA infra scan",
                        "periodic MIRA infra scan",
                        infra.getPeriodicInfraScanScheduleMode(),
                        infra.getPeriodicInfraScanFrequencyMinutesOrNull(),
                        infra.getPeriodicInfraScanCronExpressionOrNull()),
                new InfraScheduledJobSpec(
                        getScheduledAgentFetchJobKey(infra.name),
                        PeriodicAgentFetchTask.class,
                        (infra.periodicFetchEnabled && infra.canRunPeriodicFetches()),
                        "Automatic MIRA agent telemetry",
                        "periodic MIRA agent telemetry",
                        infra.getPeriodicFetchScheduleMode(),
                        infra.getPeriodicFetchFrequencyMinutesOrNull(),
                        infra.getPeriodicFetchCronExpressionOrNull()),
                new InfraScheduledJobSpec(
                        getScheduledCanaryQueriesJobKey(infra.name),
                        PeriodicCanaryQueriesTask.class,
                        infra.canRunScheduledCanaryQueries(),
                        "Automatic MIRA uptime test queries",
                        "periodic MIRA uptime test queries",
                        infra.getPeriodicCanaryQueriesScheduleMode(),
                        infra.getPeriodicCanaryQueriesFrequencyMinutesOrNull(),
                        infra.getPeriodicCanaryQueriesCronExpressionOrNull()),
                new InfraScheduledJobSpec(
                        new JobKey(SCHEDULED_AGENT_REVIEWS_JOB_PREFIX + "-" + infra.name, MIRA_JOB_GROUP_NAME),
                        PeriodicAgentReviewsTask.class,
                        (infra.scheduledAgentReviewsEnabled && infra.supportsAgentReviews()),
                        "Automatic MIRA agent reviews",
                        "periodic MIRA agent reviews",
                        infra.periodicAgentReviewsScheduleMode,
                        (infra.periodicAgentReviewsFrequencyHours != null && infra.periodicAgentReviewsFrequencyHours > 0)
                                ? infra.periodicAgentReviewsFrequencyHours : null,
                        StringUtils.trimToNull(infra.periodicAgentReviewsCronExpression))));
        // Dataset builds exist only for OpenTelemetry receiver infras and are always cron-driven,
        // with no frequency.
        if (infra instanceof OpenTelemetryReceiverMiraInfra openTelemetryInfra) {
            specs.add(new InfraScheduledJobSpec(getScheduledDatasetBuildJobKey(infra.name),
                    PeriodicDatasetBuildTask.class,
                    openTelemetryInfra.periodicDatasetBuildEnabled,
                    "Automatic MIRA conversation and conversation traits dataset build",
                    "periodic MIRA conversation and conversation traits dataset build",
                    AbstractMiraInfra.PeriodicInfraScheduleMode.CRON,
                    null,
                    StringUtils.trimToNull(openTelemetryInfra.periodicDatasetBuildCronExpression)));
        }
        return specs;
    }

    private void deleteJobIfExists(@NonNull JobKey jobKey) throws SchedulerException {
        if (scheduler.checkExists(jobKey)) {
            scheduler.deleteJob(jobKey);
        }
    }

    /**
     * Deletes the current automatic alert job before warning, so the scheduler does not keep
     * firing on an older schedule after the settings became invalid.
     */
    private void skipInvalidAutomaticAlertsSchedule(
            MiraSettings.AlertEvaluationScheduleMode scheduleMode,
            @NonNull String reason) throws SchedulerException {
        deleteJobIfExists(ALERT_EVALUATION_JOB_KEY);
        logger.warnV("Automatic MIRA alert evaluation is not scheduled because %s (scheduleMode=%s)",
                reason,
                scheduleMode);
    }

    /**
     * Returns without scheduling when the spec is disabled, when a CRON spec has no expression or
     * an unparsable one, or when a non-CRON spec has no frequency. Only the bad-expression case
     * logs a warning. The JobDetail stores the infra name so the Job class knows which infra to
     * run.
     */
    private void scheduleInfraJobIfEnabled(@NonNull AbstractMiraInfra infra, @NonNull InfraScheduledJobSpec jobSpec, @NonNull TimeZone timeZone) throws SchedulerException {
        if (!jobSpec.enabled()) {
            return;
        }

        JobDetail job = JobBuilder.newJob(jobSpec.jobClass())
                .withIdentity(jobSpec.jobKey())
                .usingJobData(INFRA_NAME_JOB_DATA_KEY, infra.name)
                .build();

        final Trigger trigger;
        final String scheduleLogParameters;
        if (jobSpec.scheduleMode()
                == AbstractMiraInfra.PeriodicInfraScheduleMode.CRON) {
            String cronExpression = jobSpec.cronExpression();
            if (cronExpression == null) {
                return;
            }
            try {
                String quartzCronExpression = toQuartzCronExpression(cronExpression);
                trigger = buildQuartzCronTrigger(jobSpec.jobKey(), quartzCronExpression, timeZone);
                scheduleLogParameters = "scheduleMode="
                        + jobSpec.scheduleMode()
                        + ", cronExpression="
                        + cronExpression
                        + ", quartzCronExpression="
                        + quartzCronExpression
                        + ", timezone="
                        + timeZone.getID();
            } catch (Exception e) {
                logger.warn(
                        "Skipping " + jobSpec.errorLabel()
                                + " scheduling for infra " + infra.name
                                + " because cron expression '" + cronExpression + "' is invalid",
                        e);
                return;
            }
        } else {
            Integer frequency = jobSpec.frequency();
            if (frequency == null) {
                return;
            }
            // HOURS mode repeats every N hours, with the first firing N hours out; any other
            // non-CRON mode is treated as minutes. For example, frequency 6 with a refresh at
            // 08:00 first fires at 14:00.
            if (jobSpec.scheduleMode()
                    == AbstractMiraInfra.PeriodicInfraScheduleMode.HOURS) {
                trigger = TriggerBuilder.newTrigger()
                        .withIdentity(getTriggerKey(jobSpec.jobKey()))
                        .forJob(jobSpec.jobKey())
                        .withSchedule(SimpleScheduleBuilder.repeatHourlyForever(frequency)
                                .withMisfireHandlingInstructionFireNow())
                        .startAt(DateBuilder.futureDate(frequency, DateBuilder.IntervalUnit.HOUR))
                        .build();
                scheduleLogParameters = "scheduleMode="
                        + jobSpec.scheduleMode()
                        + ", frequencyHours="
                        + frequency;
            } else {
                trigger = buildMinuteIntervalTrigger(jobSpec.jobKey(), frequency);
                scheduleLogParameters = "scheduleMode="
                        + jobSpec.scheduleMode()
                        + ", frequencyMinutes="
                        + frequency;
            }
        }

        // scheduleJob stores the job and its trigger together. The key is free because
        // refreshInfraSchedule deleted it beforehand.
        scheduler.scheduleJob(job, trigger);
        logger.infoV(
                "%s is scheduled for infra %s with %s",
                jobSpec.logLabel(),
                infra.name,
                scheduleLogParameters);
    }

    /**
     * Cron triggers take effect from now. Under fire-and-proceed misfire handling, after missed
     * firings (for example while the scheduler was down) Quartz fires once and then follows the
     * normal schedule.
     */
    private Trigger buildQuartzCronTrigger(
            @NonNull JobKey jobKey,
            @NonNull String quartzCronExpression,
            @NonNull TimeZone timeZone) {
        return TriggerBuilder.newTrigger()
                .withIdentity(getTriggerKey(jobKey))
                .forJob(jobKey)
                .withSchedule(CronScheduleBuilder.cronSchedule(quartzCronExpression)
                        .inTimeZone(timeZone)
                        .withMisfireHandlingInstructionFireAndProceed())
                .startNow()
                .build();
    }

    /**
     * Interval triggers start one full interval later, so a refresh never causes an immediate run.
     * Under fire-now misfire handling, a missed firing runs as soon as the scheduler can.
     */
    private Trigger buildMinuteIntervalTrigger(
            @NonNull JobKey jobKey, int frequencyMinutes) {
        return TriggerBuilder.newTrigger()
                .withIdentity(getTriggerKey(jobKey))
                .forJob(jobKey)
                .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(frequencyMinutes)
                        .withMisfireHandlingInstructionFireNow())
                .startAt(DateBuilder.futureDate(
                        frequencyMinutes, DateBuilder.IntervalUnit.MINUTE))
                .build();
    }

    /**
     * Parses and validates as Unix cron first, so invalid input fails here with an exception
     * before Quartz sees it.
     */
    private static String toQuartzCronExpression(@NonNull String cronExpression) {
        return UNIX_TO_QUARTZ_CRON_MAPPER.map(parseUnixCronExpression(cronExpression)).asString();
    }

    private static Cron parseUnixCronExpression(@NonNull String cronExpression) {
        // validate is called explicitly after parsing, and its exception propagates just like a
        // parse failure.
        Cron cron = new CronParser(UNIX_CRON_DEFINITION).parse(cronExpression);
        cron.validate();
        return cron;
    }

    /**
     * logLabel starts the success message and errorLabel goes into the skip warning. The unit of
     * frequency depends on scheduleMode: hours for HOURS, minutes otherwise.
     */
    private record InfraScheduledJobSpec(
            JobKey jobKey,
            Class<? extends Job> jobClass,
            boolean enabled,
            String logLabel,
            String errorLabel,
            AbstractMiraInfra.PeriodicInfraScheduleMode scheduleMode,
            Integer frequency,
            String cronExpression
    ) {
    }

    @DisallowConcurrentExecution
    public static class PeriodicInfraScanTask implements Job {
        @Autowired private InfraScanService infraScanService;

        public PeriodicInfraScanTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            // Reads the infra name stored by scheduleInfraJobIfEnabled. getMergedJobDataMap merges
            // job and trigger data, and here only the job data holds the name.
            String infraName = jec.getMergedJobDataMap().getString(INFRA_NAME_JOB_DATA_KEY);
            // startCurrentCall and endCurrentCall bracket the run, and the finally keeps them
            // paired on failure. A failure is wrapped in JobExecutionException, which Quartz
            // reports without unscheduling the job.
            DKULogger.startCurrentCall();
            try {
                infraScanService.startAutomaticScan(infraName);
            } catch (Exception e) {
                throw new JobExecutionException("Periodic MIRA infra scan failed for " + infraName, e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Same pattern as PeriodicInfraScanTask; delegates to the scheduled agent fetches of the infra
     * named in the job data.
     */
    @DisallowConcurrentExecution
    public static class PeriodicAgentFetchTask implements Job {
        @Autowired private ScheduledAgentFetchService scheduledAgentFetchService;

        public PeriodicAgentFetchTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            String infraName = jec.getMergedJobDataMap().getString(INFRA_NAME_JOB_DATA_KEY);
            DKULogger.startCurrentCall();
            try {
                scheduledAgentFetchService.triggerScheduledFetches(infraName);
            } catch (Exception e) {
                throw new JobExecutionException("Periodic MIRA scheduled agent fetch failed for " + infraName, e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Only scheduled for OpenTelemetry receiver infras, and only by cron.
     */
    @DisallowConcurrentExecution
    public static class PeriodicDatasetBuildTask implements Job {

        @Autowired
        private AgentFetchPostActionsService agentFetchPostActionsService;

        public PeriodicDatasetBuildTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            var infraName = jec.getMergedJobDataMap().getString(INFRA_NAME_JOB_DATA_KEY);
            DKULogger.startCurrentCall();
            try {
                agentFetchPostActionsService.runScheduledOpenTelemetryDatasetsBuild(infraName);
            } catch (Exception e) {
                throw new JobExecutionException("Periodic MIRA dataset build failed for " + infraName, e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Same pattern as PeriodicInfraScanTask; starts an automatic uptime test query run for the
     * infra.
     */
    @DisallowConcurrentExecution
    public static class PeriodicCanaryQueriesTask implements Job {
        @Autowired private CanaryRunService canaryRunService;

        public PeriodicCanaryQueriesTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            String infraName = jec.getMergedJobDataMap().getString(INFRA_NAME_JOB_DATA_KEY);
            DKULogger.startCurrentCall();
            try {
                canaryRunService.startAutomaticCanaryRun(infraName);
            } catch (Exception e) {
                throw new JobExecutionException("Periodic MIRA uptime test queries failed for " + infraName, e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Same pattern as PeriodicInfraScanTask; runs the scheduled agent reviews for the infra.
     */
    @DisallowConcurrentExecution
    public static class PeriodicAgentReviewsTask implements Job {
        @Autowired private MiraAgentReviewService agentReviewService;

        public PeriodicAgentReviewsTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            String infraName = context.getMergedJobDataMap().getString(INFRA_NAME_JOB_DATA_KEY);
            DKULogger.startCurrentCall();
            try {
                agentReviewService.runScheduled_NT(infraName);
            } catch (Exception e) {
                throw new JobExecutionException("Periodic MIRA agent reviews failed for " + infraName, e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Runs one AI analysis as a future registered with FutureService, on its own thread and under
     * the internal admin auth context, while the Quartz thread waits for it.
     */
    private static class AIAnalysisThread extends SimpleFutureThread<Void> {
        private final String action;
        private final String displayName;
        private final Callable<Void> analysis;

        AIAnalysisThread(String action, String displayName, Callable<Void> analysis) {
            super(DSSAuthCtx.internalAdminAuth());
            this.action = action;
            this.displayName = displayName;
            this.analysis = analysis;
        }

        @Override
        public FuturePayload getPayload() {
            // Action and display name become the future's payload, e.g. action "mira_ai_facts"
            // with display name "AI facts".
            return FuturePayload.newSimple(action, displayName);
        }

        protected String getNameForThreadNameAndMetrics() {
            // Any action other than "mira_ai_alerts" is named "MiraAIFacts".
            return action.equals("mira_ai_alerts") ? "MiraAIAlerts" : "MiraAIFacts";
        }

        @Override
        protected Void compute() throws Exception {
            return analysis.call();
        }
    }

    /**
     * Blocks the calling Quartz thread until the analysis ends. If the wait is interrupted, the
     * analysis is aborted, the interrupt flag is restored and the exception is rethrown, but only
     * after the finally block has waited for the thread to stop. After a normal finish,
     * throwExceptionIfAny rethrows any failure from compute so the job reports it.
     */
    private static void runAIAnalysisAndWait(FutureService futures, AIAnalysisThread thread) throws Exception {
        futures.registerAndStartNoWait(thread);
        try {
            thread.join();
        } catch (InterruptedException e) {
            thread.abort();
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            // Never return while the analysis thread may still be running.
            Uninterruptibles.joinUninterruptibly(thread);
        }
        thread.throwExceptionIfAny();
    }

    @DisallowConcurrentExecution
    public static class AIFactsEvaluationTask implements Job {
        @Autowired private AIFactsService facts;
        @Autowired private FutureService futures;

        public AIFactsEvaluationTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            DKULogger.startCurrentCall();
            try {
                runAIAnalysisAndWait(futures, new AIAnalysisThread("mira_ai_facts", "AI facts", () -> {
                    facts.run();
                    return null;
                }));
            } catch (Exception e) {
                throw new JobExecutionException("Scheduled AI facts failed", e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Same waiting pattern as AIFactsEvaluationTask, for the AI alert run that triggerAIAlerts
     * checks for.
     */
    @DisallowConcurrentExecution
    public static class AIAlertEvaluationTask implements Job {
        @Autowired private AIAlertingService aiAlertingService;
        @Autowired private FutureService futures;

        public AIAlertEvaluationTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            DKULogger.startCurrentCall();
            try {
                runAIAnalysisAndWait(futures, new AIAnalysisThread("mira_ai_alerts", "AI alerts", () -> {
                    aiAlertingService.run();
                    return null;
                }));
            } catch (Exception e) {
                throw new JobExecutionException("Scheduled AI alert evaluation failed", e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Each firing calls enqueueAlertEvaluation with a null requester, an empty agent list and an
     * empty filter in DUE mode, which is the scheduled path. The call returns once the work is
     * queued. If an earlier scheduled run is still pending, it reattaches instead of queuing a
     * second one.
     */
    @DisallowConcurrentExecution
    public static class AlertEvaluationTask implements Job {
        @Autowired private MiraSchedulerService schedulerService;

        public AlertEvaluationTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            DKULogger.startCurrentCall();
            try {
                // Any exception here, including a rejected submission when the queue is full,
                // becomes a JobExecutionException.
                schedulerService.enqueueAlertEvaluation(
                        null,
                        List.of(),
                        new AlertEvaluationRequest(
                                AlertEvaluationMode.DUE,
                                new PublicMiraAgentSearchService.AgentFilter()));
            } catch (Exception e) {
                throw new JobExecutionException("Scheduled MIRA alert evaluation failed", e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Declared last but static, so it is initialized when the class loads, before any instance
     * method logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduler");
}
