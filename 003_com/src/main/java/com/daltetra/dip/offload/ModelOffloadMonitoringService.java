/*
 * Builds the monitoring view for remote model storage and lets a user trigger the active storage
 * task immediately. Each entry point reads the general settings in a read transaction to find the
 * mode; a missing offload settings object or missing mode counts as DISABLED. When disabled, the
 * snapshot holds only the mode and the time. Otherwise it counts every saved model version folder
 * across valid projects by offload state, and adds the file connection name, the schedule of the
 * task matching the mode and that operation's stored report. OFFLOAD mode maps to the offload task
 * and report; every other enabled mode maps to restoration.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.maintainance.ScheduledTasksService;
import com.daltetra.dip.offload.storage.ModelOffloadTaskReportAccessor;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class ModelOffloadMonitoringService {
    /**
     * Scheduled task ids chosen by activeTaskId: OFFLOAD mode uses the first, any other mode the
     * second.
     */
    private static final String OFFLOAD_TASK_ID = "model-offload";
    private static final String RESTORATION_TASK_ID = "model-offload-revert";

    private final TransactionService transactionService;
    private final GeneralSettingsDAO generalSettingsDAO;
    private final ProjectsDAO projectsDAO;
    private final SavedModelsDAO savedModelsDAO;
    private final OffloadLocalReferenceAccessor localReferenceAccessor;
    private final ModelOffloadTaskReportAccessor taskReportAccessor;
    private final ScheduledTasksService scheduledTasksService;

    @Autowired
    ModelOffloadMonitoringService(
            TransactionService transactionService,
            GeneralSettingsDAO generalSettingsDAO,
            ProjectsDAO projectsDAO,
            SavedModelsDAO savedModelsDAO,
            OffloadLocalReferenceAccessor localReferenceAccessor,
            ModelOffloadTaskReportAccessor taskReportAccessor,
            ScheduledTasksService scheduledTasksService
    ) {
        this.transactionService = transactionService;
        this.generalSettingsDAO = generalSettingsDAO;
        this.projectsDAO = projectsDAO;
        this.savedModelsDAO = savedModelsDAO;
        this.localReferenceAccessor = localReferenceAccessor;
        this.taskReportAccessor = taskReportAccessor;
        this.scheduledTasksService = scheduledTasksService;
    }

    /**
     * Settings are read once and that transaction is closed before the rest of the work.
     * buildInsights opens its own read transaction, so the mode and the counts come from separate
     * reads.
     */
    public Snapshot getSnapshot() throws Exception {
        logger.debug("Generating remote model storage monitoring snapshot");
        GeneralSettingsDAO.GeneralSettings settings;
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            settings = generalSettingsDAO.getUnsafe();
        }
        var snapshot = new Snapshot();
        snapshot.mode = getMode(settings);
        snapshot.snapshotAt = System.currentTimeMillis();
        // On DISABLED, insights, connection name, schedule and task report stay null.
        if (snapshot.mode == GeneralSettingsDAO.RemoteModelStorageMode.DISABLED) {
            return snapshot;
        }
        snapshot.insights = buildInsights();
        // offloadSettings cannot be null here, because getMode returns DISABLED whenever it is.
        snapshot.fileConnectionName = settings.offloadSettings.connectionName;
        snapshot.schedule = activeSchedule(snapshot.mode);
        snapshot.taskReport = getTaskReport(snapshot.mode);
        logger.debug("Completed remote model storage monitoring snapshot");
        return snapshot;
    }

    public GeneralSettingsDAO.RemoteModelStorageMode getCurrentMode() throws Exception {
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            return getMode(generalSettingsDAO.getUnsafe());
        }
    }

    /**
     * Reads the mode in its own transaction, then fires the matching scheduled task. Throws
     * IllegalStateException when storage is disabled or when no task is scheduled under the
     * matching id.
     */
    public void runCurrentTask() throws Exception {
        var mode = getCurrentMode();
        if (mode == GeneralSettingsDAO.RemoteModelStorageMode.DISABLED) {
            throw new IllegalStateException("Remote ML model storage is disabled. Enable it in settings before running a task.");
        }
        var task = scheduledTasksService.getScheduledTask(activeTaskId(mode));
        if (task == null) {
            throw new IllegalStateException(
                    "The current remote ML model storage task is not scheduled. Refresh the page and check its schedule."
            );
        }
        // Fires by the looked-up task's job group and name rather than by the task id.
        scheduledTasksService.fireNow(task.jobGroup, task.jobName);
    }

    /**
     * Each version folder adds one to totalVersions and one to exactly one of the three buckets,
     * so the buckets sum to the total. Example: versions v1, v2 and v3, where summaries has v2
     * with 500 deleted bytes and v3 with none deleted, give total 3, one in each bucket, and
     * reclaimedLocalBytes 500.
     */
    private Insights buildInsights() throws Exception {
        logger.debug("Building insights");
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            var insights = new Insights();
            insights.versionDistribution = new VersionDistribution();
            for (String projectKey : projectsDAO.listValidProjectKeys()) {
                for (SavedModel savedModel : savedModelsDAO.listUnsafe(projectKey)) {
                    // Summaries are fetched once per saved model, keyed by version id, then looked
                    // up for each version folder.
                    var summaries = localReferenceAccessor.listReferenceSummariesForSavedModel(projectKey, savedModel.id);
                    for (var version : listExistingVersions(savedModel, projectKey)) {
                        insights.versionDistribution.totalVersions += 1L;
                        var summary = summaries.get(version.getSavedModelVersionID());
                        // A version with no summary has no local offload reference and counts as
                        // not offloaded.
                        if (summary == null) {
                            insights.versionDistribution.notOffloadedVersions += 1L;
                        } else if (summary.hasDeletedFiles()) {
                            insights.versionDistribution.offloadedSpaceReclaimedVersions += 1L;
                            insights.reclaimedLocalBytes += summary.deletedFileSizeBytes();
                        } else {
                            insights.versionDistribution.offloadedFilesAvailableLocallyVersions += 1L;
                        }
                    }
                }
            }
            return insights;
        }
    }

    /**
     * Version ids are the names of the version folders under the saved model, so only versions
     * with a folder on disk are counted.
     */
    private List<FullModelId> listExistingVersions(SavedModel savedModel, String projectKey) {
        return SMMgmtService.listVersionFolders(savedModel).stream()
                .map(File::getName)
                .map(versionId -> new FullModelId(projectKey, savedModel.id, versionId))
                .toList();
    }

    /**
     * taskGroup and nextRun stay null when nothing is scheduled under the task id.
     */
    private Schedule activeSchedule(GeneralSettingsDAO.RemoteModelStorageMode mode) throws Exception {
        logger.debug("Getting offload task schedule");
        var schedule = new Schedule();
        schedule.taskId = activeTaskId(mode);
        var task = scheduledTasksService.getScheduledTask(schedule.taskId);
        if (task != null) {
            schedule.taskGroup = task.jobGroup;
            schedule.nextRun = task.nextFire;
        }
        return schedule;
    }

    /**
     * Reads only the stored report of the operation matching the mode; the other operation's
     * report is not shown.
     */
    private ModelOffloadTaskReport getTaskReport(GeneralSettingsDAO.RemoteModelStorageMode mode) throws IOException {
        logger.debug("Getting offload task report");
        return taskReportAccessor.read(activeOperation(mode));
    }

    private static GeneralSettingsDAO.RemoteModelStorageMode getMode(GeneralSettingsDAO.GeneralSettings settings) {
        return settings.offloadSettings != null && settings.offloadSettings.mode != null
                ? settings.offloadSettings.mode
                : GeneralSettingsDAO.RemoteModelStorageMode.DISABLED;
    }

    /**
     * Any mode other than OFFLOAD, DISABLED included, maps to RESTORATION; callers reach this only
     * after returning early on DISABLED.
     */
    private static ModelOffloadTaskReport.Operation activeOperation(GeneralSettingsDAO.RemoteModelStorageMode mode) {
        return mode == GeneralSettingsDAO.RemoteModelStorageMode.OFFLOAD
                ? ModelOffloadTaskReport.Operation.OFFLOAD
                : ModelOffloadTaskReport.Operation.RESTORATION;
    }

    private static String activeTaskId(GeneralSettingsDAO.RemoteModelStorageMode mode) {
        return mode == GeneralSettingsDAO.RemoteModelStorageMode.OFFLOAD ? OFFLOAD_TASK_ID : RESTORATION_TASK_ID;
    }

    @UIModel
    public static final class Snapshot {
        public GeneralSettingsDAO.RemoteModelStorageMode mode;
        /**
         * Wall-clock milliseconds taken when the snapshot is built, after the settings read.
         */
        public long snapshotAt;
        public Insights insights;
        public String fileConnectionName;
        public Schedule schedule;
        public ModelOffloadTaskReport taskReport;
    }

    @UIModel
    public static final class Insights {
        public long reclaimedLocalBytes;
        public VersionDistribution versionDistribution;
    }

    @UIModel
    public static final class VersionDistribution {
        public long totalVersions;
        public long offloadedSpaceReclaimedVersions;
        public long offloadedFilesAvailableLocallyVersions;
        public long notOffloadedVersions;
    }

    @UIModel
    public static final class Schedule {
        public String taskId;
        public String taskGroup;
        /**
         * Copied as is from the scheduled task's nextFire.
         */
        public String nextRun;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.model-offload");
}
