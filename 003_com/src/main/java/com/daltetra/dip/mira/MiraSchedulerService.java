/*
 * Keeps a Quartz scheduler in step with each MIRA infra's periodic settings and with the global
 * time-bucketed alert evaluation settings. At startup it obtains and starts the default scheduler,
 * then builds up to three jobs per infra (scan, agent fetch, uptime test queries) and one shared
 * alert evaluation job, all in one group and each with a single trigger keyed "<job
 * name>-trigger". Per-infra jobs are deleted and recreated from specs read off the infra, while
 * the alert job has its trigger replaced in place. Unix cron expressions are parsed, validated and
 * mapped to Quartz syntax, and minute modes use repeating simple triggers. The nested Job classes
 * inject their Spring services themselves and read the infra name from job data.
 */
package com.daltetra.dip.mira;

import com.cronutils.mapper.CronMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.daltetra.dip.mira.alerting.ScheduledTimeBucketedAlertEvaluationRunner;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.jspecify.annotations.NonNull;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraSchedulerService {
    /**
     * Group for every job and trigger built here; refreshInfraSchedules deletes any job in this
     * group that it does not expect, so a job put into this group by other code would be removed.
     */
    private static final String MIRA_JOB_GROUP_NAME = "mira";
    private static final String INFRA_SCAN_JOB_PREFIX = "scan-infra";
    private static final String SCHEDULED_AGENT_FETCH_JOB_PREFIX = "scheduled-agent-fetch";
    private static final String SCHEDULED_CANARY_QUERIES_JOB_PREFIX = "scheduled-canary-queries";
    /**
     * One key for the whole server rather than per infra; refreshInfraSchedules always counts it
     * as expected so infra cleanup never deletes it.
     */
    private static final JobKey TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY = new JobKey(
        "time-bucketed-alert-evaluation",
        MIRA_JOB_GROUP_NAME
    );
    /**
     * Job data entry written by scheduleInfraJobIfEnabled and read by each per-infra task to know
     * which infra to act on.
     */
    private static final String INFRA_NAME_JOB_DATA_KEY = "infraName";
    private static final CronDefinition UNIX_CRON_DEFINITION = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
    /**
     * Mapper used after parsing with the Unix definition, because Quartz cron syntax needs a
     * seconds field that Unix cron lacks.
     */
    private static final CronMapper UNIX_TO_QUARTZ_CRON_MAPPER = CronMapper.fromUnixToQuartz();

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraLogsService miraLogsService;

    @Autowired
    private MiraSettingsService miraSettingsService;

    /**
     * Stays null when getDefaultScheduler throws, and each public scheduling method then returns
     * without doing anything.
     */
    private Scheduler scheduler;

    @PostConstruct
    public void init() {
        // The scheduler must exist before the refreshes below; each refresh has its own try, so a
        // failure in infra schedules does not prevent the alert schedule from being set up.
        try {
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
        } catch (Exception e) {
            logger.error("Failed to initialize automatic MIRA alert evaluation schedule", e);
        }
    }

    /**
     * Reads all infras, rebuilds each infra's jobs, then deletes group jobs not in the expected
     * set; for example, jobs left by an infra no longer listed by the DAO are removed here.
     */
    public synchronized void refreshInfraSchedules() throws Exception {
        if (scheduler == null) {
            return;
        }

        List<AbstractMiraInfra> infras;
        // The read transaction only covers listing; it closes before any scheduler calls are made.
        try (Transaction ignored = transactionService.beginRead()) {
            infras = infrasDAO.listUnsafe();
        }

        Set<JobKey> expectedJobKeys = new HashSet<>();
        expectedJobKeys.add(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY);
        for (AbstractMiraInfra infra : infras) {
            refreshInfraSchedule(infra);
            for (JobKey jobKey : getScheduledJobKeys(infra.name)) {
                // Only keys that exist after the refresh are kept, so jobs for a disabled feature
                // are not expected.
                if (scheduler.checkExists(jobKey)) {
                    expectedJobKeys.add(jobKey);
                }
            }
        }

        // Remove leftover jobs in the MIRA group that no longer belong to any known infra
        for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(MIRA_JOB_GROUP_NAME))) {
            if (!expectedJobKeys.contains(jobKey)) {
                scheduler.deleteJob(jobKey);
            }
        }
    }

    /**
     * All three jobs are deleted before any is recreated, because Quartz refuses to schedule a job
     * under a key that already exists; log output during the refresh is attached to this infra's
     * logs.
     */
    public synchronized void refreshInfraSchedule(@NonNull AbstractMiraInfra infra) throws SchedulerException {
        if (scheduler == null) {
            return;
        }

        try (MiraLogsService.AttachedLogContext ignored = miraLogsService.appendCurrentThreadLogs(infra.name)) {
            List<InfraScheduledJobSpec> jobSpecs = getScheduledJobSpecs(infra);

            for (InfraScheduledJobSpec jobSpec : jobSpecs) {
                deleteJobIfExists(jobSpec.jobKey());
            }

            for (InfraScheduledJobSpec jobSpec : jobSpecs) {
                scheduleInfraJobIfEnabled(infra, jobSpec);
            }
        }
    }

    /**
     * Checks, in order, the enabled flag, the completed-bucket delay, the catch-up depth and then
     * the schedule mode; any invalid or null setting deletes the current job so an outdated
     * schedule does not keep firing.
     */
    public synchronized void refreshAutomaticAlertsSchedule() throws Exception {
        if (scheduler == null) {
            return;
        }

        MiraSettings settings = miraSettingsService.getSettings();
        if (!settings.timeBucketedAlertEvaluationEnabled) {
            deleteJobIfExists(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY);
            logger.info("Automatic MIRA time-bucketed alert evaluation is disabled");
            return;
        }

        // The delay and the depth are only validated here; neither value is passed into the
        // trigger.
        Double configuredSafetyDelayMinutes = settings.timeBucketedAlertEvaluationDelayMinutes;
        if (configuredSafetyDelayMinutes == null
            || MiraSettings.isInvalidTimeBucketedAlertEvaluationSafetyDelayMinutes(configuredSafetyDelayMinutes)) {
            skipInvalidAutomaticAlertsSchedule(
                settings.timeBucketedAlertEvaluationScheduleMode,
                "the completed-bucket evaluation delay "
                    + configuredSafetyDelayMinutes
                    + " must be between 0 and 10080 minutes (seven days)"
            );
            return;
        }

        Double configuredCatchUpDepth = settings.timeBucketedAlertEvaluationCatchUpDepth;
        if (configuredCatchUpDepth == null
            || MiraSettings.isInvalidTimeBucketedAlertEvaluationCatchUpDepth(configuredCatchUpDepth)) {
            skipInvalidAutomaticAlertsSchedule(
                settings.timeBucketedAlertEvaluationScheduleMode,
                "the catch-up depth "
                    + configuredCatchUpDepth
                    + " must be between 1 and 30 buckets"
            );
            return;
        }

        Trigger trigger;
        String scheduleLogParameters;
        if (settings.timeBucketedAlertEvaluationScheduleMode == MiraSettings.TimeBucketedAlertEvaluationScheduleMode.CRON) {
            String cronExpression = settings.timeBucketedAlertEvaluationCronExpression;
            try {
                // Cron mode uses the metrics computation time zone, whereas per-infra cron jobs
                // use the JVM default zone; an unknown zone id makes ZoneId.of throw a
                // RuntimeException that is caught below.
                TimeZone timeZone = TimeZone.getTimeZone(ZoneId.of(settings.metricsComputationTimezone));
                String quartzCronExpression = toQuartzCronExpression(cronExpression);
                trigger = buildQuartzCronTrigger(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY, quartzCronExpression, timeZone);
                scheduleLogParameters = "scheduleMode=" + settings.timeBucketedAlertEvaluationScheduleMode
                    + ", cronExpression=" + cronExpression
                    + ", timeZone=" + timeZone.getID();
            } catch (RuntimeException e) {
                skipInvalidAutomaticAlertsSchedule(
                    settings.timeBucketedAlertEvaluationScheduleMode,
                    "the cron expression '" + cronExpression + "' is invalid"
                );
                return;
            }
        } else if (settings.timeBucketedAlertEvaluationScheduleMode
            == MiraSettings.TimeBucketedAlertEvaluationScheduleMode.MINUTES) {
            Double configuredFrequencyMinutes = settings.timeBucketedAlertEvaluationFrequencyMinutes;
            if (configuredFrequencyMinutes == null
                || MiraSettings.isInvalidTimeBucketedAlertEvaluationFrequencyMinutes(configuredFrequencyMinutes)) {
                skipInvalidAutomaticAlertsSchedule(
                    settings.timeBucketedAlertEvaluationScheduleMode,
                    "the evaluation frequency "
                        + configuredFrequencyMinutes
                        + " must be between 1 and 60 minutes"
                );
                return;
            }
            // intValue drops any fraction, so a configured 2.5 schedules every 2 minutes.
            int frequencyMinutes = configuredFrequencyMinutes.intValue();
            trigger = buildMinuteIntervalTrigger(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY, frequencyMinutes);
            scheduleLogParameters = "scheduleMode=" + settings.timeBucketedAlertEvaluationScheduleMode
                + ", frequencyMinutes=" + frequencyMinutes;
        } else {
            // A null schedule mode also ends up here.
            skipInvalidAutomaticAlertsSchedule(settings.timeBucketedAlertEvaluationScheduleMode, "the schedule mode is invalid");
            return;
        }

        // rescheduleJob swaps the trigger stored under the same trigger key and keeps the existing
        // job detail; otherwise the job and its trigger are stored together.
        if (scheduler.checkExists(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY)) {
            scheduler.rescheduleJob(getTriggerKey(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY), trigger);
        } else {
            JobDetail job = JobBuilder.newJob(TimeBucketedAlertEvaluationTask.class)
                .withIdentity(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY)
                .build();
            scheduler.scheduleJob(job, trigger);
        }

        logger.infoV("Automatic MIRA time-bucketed alert evaluation is scheduled with %s", scheduleLogParameters);
    }

    /**
     * Deletes the infra's three possible jobs; keys that do not exist are skipped.
     */
    public synchronized void unscheduleInfra(@NonNull String infraName) throws SchedulerException {
        if (scheduler == null) {
            return;
        }
        for (JobKey jobKey : getScheduledJobKeys(infraName)) {
            deleteJobIfExists(jobKey);
        }
    }

    /**
     * Each field is null when its job has no trigger or the trigger has no further fire time; all
     * three are null when no scheduler exists.
     */
    public synchronized NextScheduledRuns getNextScheduledRuns(@NonNull String infraName) throws SchedulerException {
        if (scheduler == null) {
            return new NextScheduledRuns(null, null, null);
        }

        return new NextScheduledRuns(
            getNextFireTimestamp(getInfraScanJobKey(infraName)),
            getNextFireTimestamp(getScheduledAgentFetchJobKey(infraName)),
            getNextFireTimestamp(getScheduledCanaryQueriesJobKey(infraName))
        );
    }

    /**
     * Timestamps are epoch milliseconds taken from Date.getTime.
     */
    public record NextScheduledRuns(Long nextScanTimestamp, Long nextFetchTimestamp, Long nextCanaryTimestamp) {}

    /**
     * Follows the same checks scheduleInfraJobIfEnabled applies to scans: any mode other than CRON
     * needs only a non-null frequency, while CRON needs a non-null expression that parses.
     */
    public boolean isInfraScanScheduleConfigured(@NonNull AbstractMiraInfra infra) {
        if (!infra.canRunPeriodicScans()) {
            return false;
        }
        if (infra.getPeriodicInfraScanScheduleMode() != AbstractMiraInfra.PeriodicInfraScheduleMode.CRON) {
            return infra.getPeriodicInfraScanFrequencyMinutesOrNull() != null;
        }
        String cronExpression = infra.getPeriodicInfraScanCronExpressionOrNull();
        return cronExpression != null && isValidUnixCronExpression(cronExpression);
    }

    /**
     * Any exception from parsing or validation, not only a syntax error, makes this return false.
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
     * Job names join prefix and infra name with a dash, so infra "prod" gives "scan-infra-prod".
     */
    private JobKey getInfraScanJobKey(@NonNull String infraName) {
        return new JobKey(INFRA_SCAN_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    private JobKey getScheduledAgentFetchJobKey(@NonNull String infraName) {
        return new JobKey(SCHEDULED_AGENT_FETCH_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    private JobKey getScheduledCanaryQueriesJobKey(@NonNull String infraName) {
        return new JobKey(SCHEDULED_CANARY_QUERIES_JOB_PREFIX + "-" + infraName, MIRA_JOB_GROUP_NAME);
    }

    private Long getNextFireTimestamp(@NonNull JobKey jobKey) throws SchedulerException {
        Trigger trigger = scheduler.getTrigger(getTriggerKey(jobKey));
        Date nextFireTime = trigger == null ? null : trigger.getNextFireTime();
        return nextFireTime == null ? null : nextFireTime.getTime();
    }

    /**
     * For "scan-infra-prod" this gives "scan-infra-prod-trigger"; both trigger builders and
     * getNextFireTimestamp rely on this single trigger per job.
     */
    private TriggerKey getTriggerKey(@NonNull JobKey jobKey) {
        return new TriggerKey(jobKey.getName() + "-trigger", MIRA_JOB_GROUP_NAME);
    }

    /**
     * The full set of per-infra keys, used both to unschedule an infra and to mark existing jobs
     * as expected during cleanup.
     */
    private List<JobKey> getScheduledJobKeys(@NonNull String infraName) {
        return List.of(
            getInfraScanJobKey(infraName),
            getScheduledAgentFetchJobKey(infraName),
            getScheduledCanaryQueriesJobKey(infraName)
        );
    }

    /**
     * Agent fetch also requires the infra's periodicFetchEnabled flag, while scans and uptime test
     * queries depend only on the infra's can-run checks.
     */
    private List<InfraScheduledJobSpec> getScheduledJobSpecs(@NonNull AbstractMiraInfra infra) {
        return List.of(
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
                infra.periodicFetchEnabled && infra.canRunPeriodicFetches(),
                "Automatic MIRA scheduled agent fetch",
                "periodic MIRA scheduled agent fetch",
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
                infra.getPeriodicCanaryQueriesCronExpressionOrNull())
        );
    }

    /**
     * Checking first keeps deletion quiet for jobs that were never scheduled.
     */
    private void deleteJobIfExists(@NonNull JobKey jobKey) throws SchedulerException {
        if (scheduler.checkExists(jobKey)) {
            scheduler.deleteJob(jobKey);
        }
    }

    /**
     * Removes any existing alert job before logging why, so an invalid setting stops evaluation
     * instead of keeping the old trigger.
     */
    private void skipInvalidAutomaticAlertsSchedule(
        MiraSettings.TimeBucketedAlertEvaluationScheduleMode scheduleMode,
        @NonNull String reason
    ) throws SchedulerException {
        deleteJobIfExists(TIME_BUCKETED_ALERT_EVALUATION_JOB_KEY);
        logger.warnV(
            "Automatic MIRA time-bucketed alert evaluation is not scheduled because %s (scheduleMode=%s)",
            reason,
            scheduleMode
        );
    }

    /**
     * Disabled specs, a missing cron expression or a missing frequency return without logging;
     * since refreshInfraSchedule has already deleted the job, it stays absent.
     */
    private void scheduleInfraJobIfEnabled(
        @NonNull AbstractMiraInfra infra,
        @NonNull InfraScheduledJobSpec jobSpec
    ) throws SchedulerException {
        if (!jobSpec.enabled()) {
            return;
        }

        // The job detail is built up front but only stored together with its trigger at the end,
        // so an early return stores nothing.
        JobDetail job = JobBuilder.newJob(jobSpec.jobClass())
            .withIdentity(jobSpec.jobKey())
            .usingJobData(INFRA_NAME_JOB_DATA_KEY, infra.name)
            .build();

        Trigger trigger;
        String scheduleLogParameters;
        if (jobSpec.scheduleMode() == AbstractMiraInfra.PeriodicInfraScheduleMode.CRON) {
            String cronExpression = jobSpec.cronExpression();
            if (cronExpression == null) {
                return;
            }

            try {
                String quartzCronExpression = toQuartzCronExpression(cronExpression);
                // Per-infra cron expressions are read in the JVM default time zone.
                trigger = buildQuartzCronTrigger(jobSpec.jobKey(), quartzCronExpression, TimeZone.getDefault());
                scheduleLogParameters = "scheduleMode=" + jobSpec.scheduleMode()
                    + ", cronExpression=" + cronExpression
                    + ", quartzCronExpression=" + quartzCronExpression;
            } catch (Exception e) {
                logger.warn(
                    "Skipping " + jobSpec.errorLabel() + " scheduling for infra " + infra.name + " because cron expression '" + cronExpression + "' is invalid",
                    e
                );
                return;
            }
        } else {
            Integer frequencyInMinutes = jobSpec.frequencyInMinutes();
            if (frequencyInMinutes == null) {
                return;
            }

            trigger = buildMinuteIntervalTrigger(jobSpec.jobKey(), frequencyInMinutes);
            scheduleLogParameters = "scheduleMode=" + jobSpec.scheduleMode()
                + ", frequencyMinutes=" + frequencyInMinutes;
        }

        scheduler.scheduleJob(job, trigger);
        logger.infoV("%s is scheduled for infra %s with %s", jobSpec.logLabel(), infra.name, scheduleLogParameters);
    }

    /**
     * Fires from now on the cron schedule; with fire-and-proceed, missed fires are run once and
     * the trigger then continues on its normal schedule.
     */
    private Trigger buildQuartzCronTrigger(
        @NonNull JobKey jobKey,
        @NonNull String quartzCronExpression,
        @NonNull TimeZone timeZone
    ) {
        return TriggerBuilder.newTrigger()
            .withIdentity(getTriggerKey(jobKey))
            .forJob(jobKey)
            .withSchedule(
                CronScheduleBuilder.cronSchedule(quartzCronExpression)
                    .inTimeZone(timeZone)
                    .withMisfireHandlingInstructionFireAndProceed()
            )
            .startNow()
            .build();
    }

    /**
     * The first fire comes one interval after now, not at once; for 15 minutes the job first runs
     * 15 minutes after scheduling and then every 15 minutes, and a misfire fires as soon as
     * possible.
     */
    private Trigger buildMinuteIntervalTrigger(@NonNull JobKey jobKey, int frequencyMinutes) {
        return TriggerBuilder.newTrigger()
            .withIdentity(getTriggerKey(jobKey))
            .forJob(jobKey)
            .withSchedule(
                SimpleScheduleBuilder.repeatMinutelyForever(frequencyMinutes)
                    .withMisfireHandlingInstructionFireNow()
            )
            .startAt(DateBuilder.futureDate(frequencyMinutes, DateBuilder.IntervalUnit.MINUTE))
            .build();
    }

    /**
     * Parses and validates as Unix cron first, so invalid input throws before mapping.
     */
    private static String toQuartzCronExpression(@NonNull String cronExpression) {
        return UNIX_TO_QUARTZ_CRON_MAPPER.map(parseUnixCronExpression(cronExpression)).asString();
    }

    /**
     * validate throws when the parsed fields are not allowed by the Unix definition.
     */
    private static Cron parseUnixCronExpression(@NonNull String cronExpression) {
        Cron cron = new CronParser(UNIX_CRON_DEFINITION).parse(cronExpression);
        cron.validate();
        return cron;
    }

    /**
     * One per-infra job: logLabel starts the success log line and errorLabel is inserted in the
     * skip warning; the frequency is used only when scheduleMode is not CRON, the cron expression
     * only when it is.
     */
    private record InfraScheduledJobSpec(
        JobKey jobKey,
        Class<? extends Job> jobClass,
        boolean enabled,
        String logLabel,
        String errorLabel,
        AbstractMiraInfra.PeriodicInfraScheduleMode scheduleMode,
        Integer frequencyInMinutes,
        String cronExpression
    ) {}

    /**
     * Quartz does not run two instances of the same job key at once, so one infra's scans never
     * overlap, though scans of different infras can run together.
     */
    @DisallowConcurrentExecution
    public static class PeriodicInfraScanTask implements Job {
        @Autowired
        private InfraScanService infraScanService;

        /**
         * Quartz creates job instances with this no-arg constructor, so the Spring service is
         * injected here by hand.
         */
        public PeriodicInfraScanTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            // The infra name comes from the job data set when the job was built.
            String infraName = jec.getMergedJobDataMap().getString(INFRA_NAME_JOB_DATA_KEY);
            // Every run is bracketed by start and end call calls, with the end in finally so it
            // also runs on failure.
            DKULogger.startCurrentCall();
            try {
                infraScanService.startAutomaticScan(infraName);
            } catch (Exception e) {
                // Wrapping the failure reports it to Quartz without deleting the job or its
                // trigger.
                throw new JobExecutionException("Periodic MIRA infra scan failed for " + infraName, e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    @DisallowConcurrentExecution
    public static class PeriodicAgentFetchTask implements Job {
        @Autowired
        private ScheduledAgentFetchService scheduledAgentFetchService;

        public PeriodicAgentFetchTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            // Reads the infra name the same way as the scan task and passes it to the scheduled
            // fetch service.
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

    @DisallowConcurrentExecution
    public static class PeriodicCanaryQueriesTask implements Job {
        @Autowired
        private CanaryRunService canaryRunService;

        public PeriodicCanaryQueriesTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            // Same infra-name lookup as the other per-infra tasks, used to start an automatic
            // canary run.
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

    @DisallowConcurrentExecution
    public static class TimeBucketedAlertEvaluationTask implements Job {
        @Autowired
        private ScheduledTimeBucketedAlertEvaluationRunner scheduledAlertEvaluationRunner;

        public TimeBucketedAlertEvaluationTask() {
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            // This job carries no job data; the runner evaluates time-bucketed alerts for the
            // whole server.
            DKULogger.startCurrentCall();
            try {
                scheduledAlertEvaluationRunner.evaluateScheduledTimeBucketedAlerts();
            } catch (Exception e) {
                throw new JobExecutionException("Scheduled MIRA time-bucketed alert evaluation failed", e);
            } finally {
                DKULogger.endCurrentCall();
            }
        }
    }

    /**
     * Declared last, but static, so it is set when the class loads and before any instance method
     * logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scheduler");
}
