/*
 * Keeps a fixed catalogue of background maintenance and reporting jobs, decides from the general
 * settings which of them run and on which cron expression, and registers them with the inherited
 * Quartz-based scheduler. Each definition's settingsKey selects a per-task settings entry. A task
 * runs when that entry is absent or enabled and its extra condition holds, and it uses the custom
 * cron expression only in CUSTOM mode when that expression is not blank. initScheduledTasks
 * applies these rules, and a general-settings subscription resets the schedule when a relevant
 * setting changes. getUIState exposes the same decisions to the UI, and
 * validateScheduledMaintenanceTasks checks the custom cron expressions of a settings object.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.containers.images.ContainerExecImagesDeleterService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.RemoteModelStorageMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.ScheduledMaintenanceTaskSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.ScheduledMaintenanceTaskSettings.ScheduleMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.ScheduledMaintenanceTasksSettings;
import com.daltetra.dip.eda.compute.sampling.PurgeUnusedSamples;
import com.daltetra.dip.scheduler.runnables.StoppableWithTimeoutService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.quartz.Job;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduledTasksService extends DkuScheduledTasksService {
    /**
     * Default schedule of the compute-most-used-datasets task; in Quartz's seconds-first cron
     * format it fires daily at 04:24:20.
     */
    public static final String POPULAR_DATASETS_DEFAULT_EXPRESSION = "20 24 4 * * ?";

    /**
     * Extra gate evaluated on top of the per-task enabled flag; shouldSchedule runs a task only
     * when both pass, and isTaskVisible also uses it for the model offload tasks.
     */
    private interface SchedulingCondition {
        boolean shouldSchedule(GeneralSettings settings);
    }

    /**
     * Static description of one job. settingsKey selects its entry in the scheduled maintenance
     * settings through getTaskSettings, jobName is its id in TASK_DEFINITIONS_BY_ID and in the
     * public methods, and jobGroup with jobName identify the job to the scheduler.
     */
    private static class ScheduledTaskDefinition {
        final String settingsKey;
        final Class<? extends Job> jobClass;
        final String jobGroup;
        final String jobName;
        final String description;
        final String defaultCronExpression;
        final SchedulingCondition schedulingCondition;

        ScheduledTaskDefinition(String settingsKey, Class<? extends Job> jobClass, String jobGroup, String jobName,
                String description, String defaultCronExpression) {
            // With no condition given, the task depends only on its enabled flag and schedule
            // settings.
            this(settingsKey, jobClass, jobGroup, jobName, description, defaultCronExpression, (settings) -> true);
        }

        ScheduledTaskDefinition(String settingsKey, Class<? extends Job> jobClass, String jobGroup, String jobName,
                String description, String defaultCronExpression, SchedulingCondition schedulingCondition) {
            this.settingsKey = settingsKey;
            this.jobClass = jobClass;
            this.jobGroup = jobGroup;
            this.jobName = jobName;
            this.description = description;
            this.defaultCronExpression = defaultCronExpression;
            this.schedulingCondition = schedulingCondition;
        }
    }

    /**
     * Per-task view for the UI. enabled, schedule and customCronExpression reflect stored settings
     * with defaults filled in, while effectiveCronExpression and currentlyScheduled are what the
     * scheduling rules yield.
     */
    @UIModel
    public static class ConfigurableTask {
        /**
         * Holds the same value as jobName.
         */
        public String id;
        public String settingsKey;
        public String jobGroup;
        public String jobName;
        public String description;
        public boolean enabled;
        public ScheduleMode schedule;
        public String customCronExpression;
        public String defaultCronExpression;
        public String effectiveCronExpression;
        /**
         * Result of shouldSchedule, so false when the task is disabled or its condition fails.
         */
        public boolean currentlyScheduled;
    }

    /**
     * Adds the configurable task list to the scheduler's task and log state.
     */
    @UIModel
    public static class ScheduledTasksUIState extends SchedulerState {
        public List<ConfigurableTask> configurableTasks = new ArrayList<>();
    }

    /**
     * List order sets the order in which jobs are registered and listed in the UI. Every
     * settingsKey here needs a case in getTaskSettings, or any lookup for it throws
     * IllegalArgumentException. Arrays.asList gives a fixed-size list.
     */
    private static final List<ScheduledTaskDefinition> TASK_DEFINITIONS = Arrays.asList(
            new ScheduledTaskDefinition(
                    "killTimedoutTasks", StoppableWithTimeoutService.KillExpiredCallables.class,
                    "task-execution", "kill-timedout-tasks", "Kills timed out tasks executions", "0 */30 * * * ?"),
            new ScheduledTaskDefinition(
                    "sendUserOfflineQueues", SendUserOfflineQueuesTask.class,
                    "reporting", "send-user-offline-queues",
                    "Sends users reports about DSS activity while they are offline", "0 0 */2 * * ?"),
            new ScheduledTaskDefinition(
                    "reportOnKubernetesClustersUsage", ReportOnKubernetesClustersUsage.class,
                    "reporting", "report-on-kubernetes-clusters-usage",
                    "Reports Kubernetes clusters usage. Also requires periodic Kubernetes usage reporting to be enabled in general settings.",
                    "0 * * * * ?",
                    ScheduledTasksService::isPeriodicKubernetesUsageReportingEnabled),
            new ScheduledTaskDefinition(
                    "runSanityChecks", RunSanityChecksTask.class,
                    "maintenance", "run-sanity-checks",
                    "Runs instance sanity checks and stores the latest results", "0 5 3 ? * SUN"),
            new ScheduledTaskDefinition(
                    "gitGC", GitGCTask.class,
                    "maintenance", "git-gc",
                    "Performs garbage collection and optimization on the internal Git repository",
                    "0 5 5 * * ?"),
            new ScheduledTaskDefinition(
                    "gitCommitsAnalysis", GitCommitsAnalysisTask.class,
                    "reporting", "git-commits-analysis",
                    "Gathers statistics from latest Git commits", "1 1 * * * ?"),
            new ScheduledTaskDefinition(
                    "computeMostUsedDatasets", ComputeMostUsedDatasetTask.class,
                    "most-used-datasets", "compute-most-used-datasets",
                    "Compute most used datasets", POPULAR_DATASETS_DEFAULT_EXPRESSION),
            new ScheduledTaskDefinition(
                    "clearUploadBox", CleanTemporaryFilesTask.class,
                    "maintenance", "clear-upload-box",
                    "Clears temporary files left by processes such as file uploads or project imports",
                    "0 2 5 * * ?"),
            new ScheduledTaskDefinition(
                    "pnotificationsGC", GarbageCollectPersistentNotificationsTask.class,
                    "maintenance", "pnotifications-gc",
                    "Deletes old notifications", "0 10 5 * * ?"),
            new ScheduledTaskDefinition(
                    "userOfflineQueuesGC", GarbageCollectUserOfflineQueuesTask.class,
                    "maintenance", "user-offline-queues-gc",
                    "Deletes old offline queue notifications", "0 20 5 * * ?"),
            new ScheduledTaskDefinition(
                    "accessLogRotate", AccessLogRotation.class,
                    "maintenance", "access-log-rotate",
                    "Trigger nginx access log daily rotation", "0 30 5 * * ?"),
            new ScheduledTaskDefinition(
                    "purgeEDASamples", PurgeUnusedSamples.class,
                    "maintenance", "purge-eda-samples",
                    "Purge samples prepared for statistics and unused for too long", "0 40 5 * * ?"),
            new ScheduledTaskDefinition(
                    "dailyDigest", SendDailyDigestsTask.class,
                    "reporting", "daily-digest",
                    "Sends user daily digests e-mails", "0 6 6 * * ?"),
            new ScheduledTaskDefinition(
                    "cleanOldContainerExecImages", ContainerExecImagesDeleterService.ImagesDeleter.class,
                    "maintenance", "clean-old-container-exec-images", "Delete old container images",
                    "0 45 6 * * ?"),
            new ScheduledTaskDefinition(
                    "cleanDocextractionTmpDir", CleanDocExtractionTmpDir.class,
                    "maintenance", "clean-docextraction-tmp-dir",
                    "Cleans the /tmp/docextraction directory, removing files that were not modified for some time",
                    "0 00 7 * * ?"),
            new ScheduledTaskDefinition(
                    "cleanPerformanceProfiles", CleanPerformanceProfiles.class,
                    "maintenance", "clean-performance-profiles",
                    "Remove old performance profiles", "0 00 8 * * ?"),
            new ScheduledTaskDefinition(
                    "buildUsageSummaryReports", BuildGenericUsageSummaryReports.class,
                    "reporting", "build-usage-summary-reports", "Builds internal usage reports",
                    "3 3 4 ? * 2"),
            new ScheduledTaskDefinition(
                    "cleanTrustDB", CleanTrustedCodeDBTask.class,
                    "maintenance", "clean-trust-db",
                    "Delete old entries in the trust database", "3 3 4 ? * 3"),
            new ScheduledTaskDefinition(
                    "sendWelcomeEmails", SendWelcomeEmailsTask.class,
                    "maintenance", "send-welcome-emails",
                    "Sends welcome emails to users who haven't received them yet.", "0 30 9 * * ?"),
            // Offload and revert tasks share the same settings entry
            new ScheduledTaskDefinition(
                    "modelOffload", ModelOffloadTask.class,
                    "maintenance", "model-offload",
                    "Saves models to remote storage and cleans up local files.", "0 0 2 * * ?",
                    ScheduledTasksService::isOffloadEnabled),
            new ScheduledTaskDefinition(
                    "modelOffload", ModelOffloadRevertTask.class,
                    "maintenance", "model-offload-revert",
                    "Restores models from remote storage and removes their remote copies.", "0 0 2 * * ?",
                    ScheduledTasksService::isRevertEnabled));
    /**
     * Keyed by jobName in list order. jobNames must be distinct, because a duplicate would
     * overwrite the earlier entry here while both stay in TASK_DEFINITIONS.
     */
    private static final Map<String, ScheduledTaskDefinition> TASK_DEFINITIONS_BY_ID = new LinkedHashMap<>();

    static {
        for (ScheduledTaskDefinition taskDefinition : TASK_DEFINITIONS) {
            TASK_DEFINITIONS_BY_ID.put(taskDefinition.jobName, taskDefinition);
        }
    }

    /**
     * In this class, used only to report a failed reschedule.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.scheduler.backgroundtasks");

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Runs after field injection, so pubSubService is set; from then on each
     * "general-settings-changed" event goes to onGeneralSettingsChanged.
     */
    @PostConstruct
    public void subscribeToGeneralSettingsChanges() {
        pubSubService.subscribe("general-settings-changed", this::onGeneralSettingsChanged);
    }

    /**
     * Looks up by jobName only; jobGroup is ignored, and jobs outside the catalogue are described
     * as "-".
     */
    @Override
    protected String describe(String jobGroup, String jobName) {
        ScheduledTaskDefinition taskDefinition = TASK_DEFINITIONS_BY_ID.get(jobName);
        return taskDefinition != null ? taskDefinition.description : "-";
    }

    /**
     * Combines the inherited scheduler state with one ConfigurableTask per visible definition, all
     * computed from a single settings snapshot.
     */
    public ScheduledTasksUIState getUIState() throws IOException, SchedulerException {
        ScheduledTasksUIState state = new ScheduledTasksUIState();
        SchedulerState schedulerState = getSchedulerState();
        state.tasks.addAll(schedulerState.tasks);
        state.log = schedulerState.log;

        GeneralSettings generalSettings;
        // The read transaction closes right after the fetch, so the loop below works on this
        // snapshot without holding it.
        try (Transaction t = transactionService.beginRead()) {
            generalSettings = generalSettingsDAO.getUnsafe();
        }
        for (ScheduledTaskDefinition taskDefinition : TASK_DEFINITIONS) {
            // Only the model offload definitions can be hidden here.
            if (!isTaskVisible(taskDefinition, generalSettings)) {
                continue;
            }
            state.configurableTasks.add(toConfigurableTask(taskDefinition, generalSettings));
        }

        return state;
    }

    /**
     * Rejects settings in which any task is in CUSTOM mode with a blank or invalid Quartz cron
     * expression. Null settings, tasks with no entry and tasks in AUTO mode pass. Both model
     * offload definitions share one entry, so a bad expression there is reported under
     * model-offload, the first of them in the list.
     */
    public static void validateScheduledMaintenanceTasks(GeneralSettings settings) {
        if (settings == null) {
            return;
        }
        for (ScheduledTaskDefinition taskDefinition : TASK_DEFINITIONS) {
            ScheduledMaintenanceTaskSettings taskSettings = getTaskSettings(settings, taskDefinition.settingsKey);
            if (taskSettings == null) {
                continue;
            }
            // A missing schedule counts as AUTO, so only an explicit CUSTOM is checked.
            if (getScheduleMode(taskSettings) == ScheduleMode.CUSTOM) {
                if (StringUtils.isBlank(taskSettings.customCronExpression)) {
                    throw new IllegalArgumentException("Missing custom cron expression for scheduled task " + taskDefinition.jobName);
                }
                if (!CronExpression.isValidExpression(taskSettings.customCronExpression)) {
                    throw new IllegalArgumentException("Invalid custom cron expression for scheduled task " + taskDefinition.jobName);
                }
            }
        }
    }

    public static String getEffectiveCronExpression(GeneralSettings settings, String taskId) {
        ScheduledTaskDefinition taskDefinition = getMandatoryTaskDefinition(taskId);
        ScheduledMaintenanceTaskSettings taskSettings = getTaskSettings(settings, taskDefinition.settingsKey);
        if (taskSettings != null && getScheduleMode(taskSettings) == ScheduleMode.CUSTOM
                && StringUtils.isNotBlank(taskSettings.customCronExpression)) {
            return taskSettings.customCronExpression;
        }
        return taskDefinition.defaultCronExpression;
    }

    /**
     * For example, report-on-kubernetes-clusters-usage enabled in its own entry is still skipped
     * while periodic Kubernetes usage reporting is off in the general settings.
     */
    public static boolean shouldSchedule(GeneralSettings settings, String taskId) {
        ScheduledTaskDefinition taskDefinition = getMandatoryTaskDefinition(taskId);
        return isEnabled(settings, taskId) && taskDefinition.schedulingCondition.shouldSchedule(settings);
    }

    @Override
    protected void initScheduledTasks() throws IOException, SchedulerException {
        GeneralSettings generalSettings;
        try (Transaction t = transactionService.beginRead()) {
            generalSettings = generalSettingsDAO.getUnsafe();
        }
        for (ScheduledTaskDefinition taskDefinition : TASK_DEFINITIONS) {
            if (!shouldSchedule(generalSettings, taskDefinition.jobName)) {
                continue;
            }
            // Both model offload definitions share a settings entry, so they get the same
            // effective expression but register under different job names.
            addCron(taskDefinition.jobClass, taskDefinition.jobGroup, taskDefinition.jobName,
                    getEffectiveCronExpression(generalSettings, taskDefinition.jobName));
        }
    }

    /**
     * Resets the schedule only when an input of shouldSchedule or of the cron expressions changed:
     * the scheduled maintenance settings (compared as JSON), the periodic Kubernetes reporting
     * flag, or the offload mode. A change to an unrelated general setting leaves existing jobs
     * untouched.
     */
    private void onGeneralSettingsChanged(DSSEvent event) {
        // The cast assumes each event on this topic is a GeneralSettingsChangedEvent; any other
        // type throws ClassCastException.
        GeneralSettingsChangedEvent settingsChangedEvent = (GeneralSettingsChangedEvent) event;
        boolean scheduledTaskSettingsChanged = !JSON.jsonEquals(settingsChangedEvent.previousSettings.scheduledMaintenanceTasks,
                settingsChangedEvent.newSettings.scheduledMaintenanceTasks);
        boolean kubernetesUsageReportingChanged = isPeriodicKubernetesUsageReportingEnabled(settingsChangedEvent.previousSettings)
                != isPeriodicKubernetesUsageReportingEnabled(settingsChangedEvent.newSettings);
        // A missing offloadSettings counts as a null mode, so adding or removing offload settings
        // that carry a non-null mode counts as a change.
        RemoteModelStorageMode previousRemoteModelStorageMode = settingsChangedEvent.previousSettings.offloadSettings == null ? null
                : settingsChangedEvent.previousSettings.offloadSettings.mode;
        RemoteModelStorageMode newRemoteModelStorageMode = settingsChangedEvent.newSettings.offloadSettings == null ? null
                : settingsChangedEvent.newSettings.offloadSettings.mode;
        // Enum values, so identity comparison is enough.
        boolean remoteModelStorageModeChanged = previousRemoteModelStorageMode != newRemoteModelStorageMode;
        if (!scheduledTaskSettingsChanged && !kubernetesUsageReportingChanged && !remoteModelStorageModeChanged) {
            return;
        }
        // A failed reset is logged and not rethrown, so the handler returns normally.
        try {
            resetScheduledTasks();
        } catch (Exception e) {
            logger.error("Failed to reload scheduled tasks after a general settings update", e);
        }
    }

    /**
     * An unknown task id fails here with IllegalArgumentException instead of causing a
     * NullPointerException later.
     */
    private static ScheduledTaskDefinition getMandatoryTaskDefinition(String taskId) {
        ScheduledTaskDefinition taskDefinition = TASK_DEFINITIONS_BY_ID.get(taskId);
        if (taskDefinition == null) {
            throw new IllegalArgumentException("Unknown scheduled task " + taskId);
        }
        return taskDefinition;
    }

    /**
     * A missing entry, or missing settings, counts as enabled, so tasks are on by default.
     */
    private static boolean isEnabled(GeneralSettings settings, String taskId) {
        ScheduledTaskDefinition taskDefinition = getMandatoryTaskDefinition(taskId);
        ScheduledMaintenanceTaskSettings taskSettings = getTaskSettings(settings, taskDefinition.settingsKey);
        return taskSettings == null || taskSettings.enabled;
    }

    /**
     * Null settings give null, which callers treat as enabled with an AUTO schedule.
     */
    private static ScheduledMaintenanceTaskSettings getTaskSettings(GeneralSettings settings, String settingsKey) {
        if (settings == null) {
            return null;
        }
        return getTaskSettings(settings.scheduledMaintenanceTasks, settingsKey);
    }

    /**
     * Maps a settingsKey to its settings field; both model offload definitions resolve to
     * modelOffload. Unknown keys throw instead of returning null, so a mistyped key is not treated
     * as an absent entry.
     */
    private static ScheduledMaintenanceTaskSettings getTaskSettings(ScheduledMaintenanceTasksSettings settings,
                                                                    String settingsKey) {
        if (settings == null) {
            return null;
        }
        switch (settingsKey) {
            case "killTimedoutTasks":
                return settings.killTimedoutTasks;
            case "sendUserOfflineQueues":
                return settings.sendUserOfflineQueues;
            case "reportOnKubernetesClustersUsage":
                return settings.reportOnKubernetesClustersUsage;
            case "runSanityChecks":
                return settings.runSanityChecks;
            case "gitGC":
                return settings.gitGC;
            case "gitCommitsAnalysis":
                return settings.gitCommitsAnalysis;
            case "computeMostUsedDatasets":
                return settings.computeMostUsedDatasets;
            case "clearUploadBox":
                return settings.clearUploadBox;
            case "pnotificationsGC":
                return settings.pnotificationsGC;
            case "userOfflineQueuesGC":
                return settings.userOfflineQueuesGC;
            case "accessLogRotate":
                return settings.accessLogRotate;
            case "purgeEDASamples":
                return settings.purgeEDASamples;
            case "dailyDigest":
                return settings.dailyDigest;
            case "cleanOldContainerExecImages":
                return settings.cleanOldContainerExecImages;
            case "cleanDocextractionTmpDir":
                return settings.cleanDocextractionTmpDir;
            case "cleanPerformanceProfiles":
                return settings.cleanPerformanceProfiles;
            case "buildUsageSummaryReports":
                return settings.buildUsageSummaryReports;
            case "cleanTrustDB":
                return settings.cleanTrustDB;
            case "sendWelcomeEmails":
                return settings.sendWelcomeEmails;
            case "modelOffload":
                return settings.modelOffload;
            default:
                throw new IllegalArgumentException("Unknown scheduled task settings field " + settingsKey);
        }
    }

    private static ScheduleMode getScheduleMode(ScheduledMaintenanceTaskSettings taskSettings) {
        // Null entry or null schedule means AUTO.
        return taskSettings == null || taskSettings.schedule == null ? ScheduleMode.AUTO : taskSettings.schedule;
    }

    /**
     * Missing settings or missing reporting settings count as disabled.
     */
    private static boolean isPeriodicKubernetesUsageReportingEnabled(GeneralSettings settings) {
        return settings != null
                && settings.computeResourceUsageReportingSettings != null
                && settings.computeResourceUsageReportingSettings.periodicKubernetesUsageReporting;
    }

    /**
     * True only when offload settings exist and report offload as enabled; this condition does not
     * consult the modelOffload feature flag.
     */
    private static boolean isOffloadEnabled(GeneralSettings settings) {
        return settings != null
                && settings.offloadSettings != null
                && settings.offloadSettings.isOffloadEnabled();
    }

    /**
     * Requires both the modelOffload feature flag and revert mode in the offload settings.
     */
    private static boolean isRevertEnabled(GeneralSettings settings) {
        return FeatureFlags.isEnabled("modelOffload")
                && isRevertMode(settings);
    }

    private static boolean isRevertMode(GeneralSettings settings) {
        return settings != null
                && settings.offloadSettings != null
                && settings.offloadSettings.isRevertEnabled();
    }

    /**
     * Only the two model offload jobs can be hidden. Each is shown only with the modelOffload
     * feature flag on and its own condition true for the current settings.
     */
    private static boolean isTaskVisible(ScheduledTaskDefinition taskDefinition, GeneralSettings generalSettings) {
        if (!"model-offload".equals(taskDefinition.jobName) && !"model-offload-revert".equals(taskDefinition.jobName)) {
            return true;
        }
        return FeatureFlags.isEnabled("modelOffload")
                && taskDefinition.schedulingCondition.shouldSchedule(generalSettings);
    }

    /**
     * Builds the UI entry with the scheduler's rules: enabled defaults to true and schedule to
     * AUTO, while effectiveCronExpression and currentlyScheduled come from
     * getEffectiveCronExpression and shouldSchedule.
     */
    private static ConfigurableTask toConfigurableTask(ScheduledTaskDefinition taskDefinition, GeneralSettings settings) {
        ScheduledMaintenanceTaskSettings taskSettings = getTaskSettings(settings, taskDefinition.settingsKey);
        ConfigurableTask configurableTask = new ConfigurableTask();
        configurableTask.id = taskDefinition.jobName;
        configurableTask.settingsKey = taskDefinition.settingsKey;
        configurableTask.jobGroup = taskDefinition.jobGroup;
        configurableTask.jobName = taskDefinition.jobName;
        configurableTask.description = taskDefinition.description;
        configurableTask.enabled = taskSettings == null || taskSettings.enabled;
        configurableTask.schedule = getScheduleMode(taskSettings);
        // Returned as stored even in AUTO mode, where it has no effect.
        configurableTask.customCronExpression = taskSettings == null ? null : taskSettings.customCronExpression;
        configurableTask.defaultCronExpression = taskDefinition.defaultCronExpression;
        configurableTask.effectiveCronExpression = getEffectiveCronExpression(settings, taskDefinition.jobName);
        configurableTask.currentlyScheduled = shouldSchedule(settings, taskDefinition.jobName);
        return configurableTask;
    }
}
