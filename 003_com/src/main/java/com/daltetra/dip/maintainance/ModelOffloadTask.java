/*
 * Runs a scheduled job, never concurrently with itself, that offloads models to remote storage and
 * then force-clears orphaned offload candidates. The public execute checks the modelOffload
 * feature flag, then reads the offload settings in a read transaction and passes them to the
 * private execute. The private execute runs the offload phase and then the orphan cleanup phase.
 * In the offload phase, OffloadCandidateFinder supplies candidates, OffloadService offloads their
 * ids under a two-hour limit, and each result is recorded in a task report; the cleanup phase
 * walks orphan candidates under its own two-hour limit. Both phases read time only through
 * nowSupplier, which the package-private constructor can replace.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.offload.ModelOffloadTaskReport;
import com.daltetra.dip.offload.ModelOffloadTaskReportService;
import com.daltetra.dip.offload.OffloadCandidateFinder;
import com.daltetra.dip.offload.OffloadService;
import com.daltetra.dip.offload.OffloadStatuses;
import com.daltetra.dip.offload.OrphanedOffloadCandidateFinder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cron job for model-offload to remote storage.
 */
@DisallowConcurrentExecution
public class ModelOffloadTask implements Job {
    /**
     * Time budget for the offload phase, counted from the first clock read in executeOffloadPhase;
     * it becomes the deadline inside the condition passed to offloadService.offload.
     */
    private static final long STOP_NEW_MODEL_OFFLOAD_AFTER_MILLIS = Duration.ofHours(2).toMillis();
    /**
     * Separate time budget for the orphan cleanup phase, counted from the start of that phase
     * rather than from the start of the job.
     */
    private static final long STOP_CLEAR_AFTER_MILLIS = Duration.ofHours(2).toMillis();

    @Autowired
    private OffloadCandidateFinder offloadCandidateFinder;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private OffloadService offloadService;

    @Autowired
    ModelOffloadTaskReportService taskReportService;

    @Autowired
    private OrphanedOffloadCandidateFinder orphanedOffloadCandidateFinder;

    /**
     * Clock in epoch milliseconds; every deadline and elapsed time in this class comes from it.
     */
    private LongSupplier nowSupplier = System::currentTimeMillis;

    public ModelOffloadTask() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Takes every collaborator and the clock directly, with no Spring lookup, so time and services
     * can be controlled from the same package.
     */
    ModelOffloadTask(TransactionService transactionService,
                     GeneralSettingsDAO generalSettingsDAO,
                     OffloadCandidateFinder offloadCandidateFinder,
                     OrphanedOffloadCandidateFinder orphanedOffloadCandidateFinder,
                     OffloadService offloadService,
                     ModelOffloadTaskReportService taskReportService,
                     LongSupplier nowSupplier) {
        this.transactionService = transactionService;
        this.generalSettingsDAO = generalSettingsDAO;
        this.offloadCandidateFinder = offloadCandidateFinder;
        this.orphanedOffloadCandidateFinder = orphanedOffloadCandidateFinder;
        this.offloadService = offloadService;
        this.taskReportService = taskReportService;
        this.nowSupplier = nowSupplier;
    }

    /**
     * Scheduler entry point. DKULogger call tracking starts here and is ended in finally on every
     * path, early returns included. Any exception from either phase reaches the scheduler wrapped
     * in a JobExecutionException.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            logger.info("Model offload cron triggered");
            if (!FeatureFlags.isEnabled("modelOffload")) {
                logger.info("Model offload cron skipped: reason=feature-disabled");
                return;
            }
            final GeneralSettingsDAO.OffloadSettings offloadSettings;
            // Only the OffloadSettings reference is kept; both phases run after this transaction
            // has closed.
            try(Transaction ignored = transactionService.retrieveOrBeginRead()) {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
                // A null settings object, null offloadSettings or offload turned off all end the
                // run here without error.
                if (generalSettings == null || generalSettings.offloadSettings == null || !generalSettings.offloadSettings.isOffloadEnabled()) {
                    logger.info("Model offload cron skipped: reason=offload-disabled");
                    return;
                }
                offloadSettings = generalSettings.offloadSettings;
            }
            execute(offloadSettings);
        } catch (Exception e) {
            throw new JobExecutionException("Model offload cron failed", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }

    /**
     * Runs both phases so that an offload failure does not prevent orphan cleanup. If offload
     * fails, its exception is thrown at the end, with any cleanup exception attached as
     * suppressed. If only cleanup fails, that exception is thrown directly. If neither fails, it
     * returns normally.
     */
    private void execute(GeneralSettingsDAO.OffloadSettings offloadSettings) throws Exception {
        Exception offloadFailure = null;
        try {
            executeOffloadPhase(offloadSettings);
        } catch (Exception e) {
            offloadFailure = e;
            logger.error("Model offload phase failed; continuing with orphan cleanup", e);
        }

        try {
            executeOrphanCleanupPhase();
        } catch (Exception e) {
            if (offloadFailure == null) {
                throw e;
            }
            offloadFailure.addSuppressed(e);
        }

        if (offloadFailure != null) {
            throw offloadFailure;
        }
    }

    /**
     * Starts a task report, finds candidates, offloads them in one batch call and turns each
     * result into report counters and log lines. It then completes the report with a status mapped
     * from the batch status. On any exception the report, if it was started, is marked failed and
     * the exception is rethrown.
     */
    private void executeOffloadPhase(GeneralSettingsDAO.OffloadSettings offloadSettings) throws Exception {
        ModelOffloadTaskReport taskReport = null;
        // Stays zero only if the clock read fails, and in that case taskReport is still null, so
        // logFinalReport never sees the zero.
        long startedAt = 0;
        CleanupStatistics cleanupStatistics = new CleanupStatistics();
        try {
            startedAt = nowSupplier.getAsLong();
            // Example: a start of 1,000,000 ms gives a deadline of 8,200,000 ms, two hours later.
            long deadline = startedAt + STOP_NEW_MODEL_OFFLOAD_AFTER_MILLIS;
            taskReport = taskReportService.start(ModelOffloadTaskReport.Operation.OFFLOAD);
            OffloadCandidateFinder.OffloadFindReport report = offloadCandidateFinder.findCandidates(offloadSettings);
            logger.info(describeScanCounters(report));
            logger.info(describeSkipCounters(report));

            List<FullModelId> fmis = new ArrayList<>();
            for (OffloadCandidateFinder.OffloadCandidate candidate : report.candidates) {
                fmis.add(candidate.fmi);
            }
            // The lambda reads the clock each time it is evaluated, so it becomes false once the
            // deadline passes; batchResult.status reports whether the batch stopped.
            OffloadStatuses.BatchOffloadResult batchResult = offloadService.offload(fmis, () -> nowSupplier.getAsLong() < deadline);
            // Process each result in order
            for (OffloadStatuses.OffloadResult result : batchResult.results) {
                // Cleaned bytes and files are summed for every result, incomplete ones included.
                cleanupStatistics.increment(result);
                taskReport.addProcessed(taskReport);
                // Incomplete results become report issues. They are logged at error level when a
                // failure exception is attached, and at warn level otherwise.
                if (result.isIncomplete()) {
                    taskReport.addIssue(taskReport, result.fmi, result.incompleteMessage(), result.actionOutcomes());
                    if (result.failure().isPresent()) {
                        logger.error(String.format("Offload candidate failed: %s", result.fmi), result.failure().orElseThrow());
                    } else {
                        logger.warn(String.format("Offload candidate completed with issues: %s uploadStatus=%s cleanStatus=%s", result.fmi, result.uploadStatus, result.cleanStatus));
                    }
                } else {
                    // A complete result counts as succeeded only for the three clean statuses
                    // accepted by isCleanedStatus; otherwise it is counted as processed only.
                    if (isCleanedStatus(result.cleanStatus)) {
                        taskReport.addSucceeded(taskReport);
                    }
                    logger.info(String.format("Completed processing of offload candidate: %s uploadStatus=%s cleanStatus=%s", result.fmi, result.uploadStatus, result.cleanStatus));
                }
            }
            // Any batch status other than STOPPED or SKIPPED_DISABLED completes the report as
            // COMPLETED.
            if (batchResult.status == OffloadStatuses.BatchOffloadStatus.STOPPED) {
                logger.warn("Model offload cron stopped gracefully after reaching max duration; process will resume and remaining models will be processed on the next cron trigger");
                taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.STOPPED);
            } else if (batchResult.status == OffloadStatuses.BatchOffloadStatus.SKIPPED_DISABLED) {
                taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.SKIPPED_DISABLED);
            } else {
                taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.COMPLETED);
            }
        } catch (Exception e) {
            logger.error("Model offload task failed", e);
            if (taskReport != null) {
                try {
                    // An IOException while recording the failure is attached to the original
                    // exception as suppressed, so the original exception is the one that
                    // propagates.
                    taskReportService.fail(taskReport, e);
                } catch (IOException reportWriteException) {
                    e.addSuppressed(reportWriteException);
                }
            }
            throw e;
        } finally {
            if (taskReport != null) {
                // Runs after complete or fail, so the summary shows the report's final state.
                logFinalReport(taskReport, cleanupStatistics, startedAt);
            }
        }
    }

    /**
     * Elapsed time comes from a fresh clock read: a start of 1,000,000 ms and a read of 1,450,000
     * ms log elapsedMs=450000.
     */
    private void logFinalReport(ModelOffloadTaskReport taskReport, CleanupStatistics cleanupStatistics, long startedAt) {
        logger.info(String.format("Model offload cron finished: %s cleanedFiles=%d cleanedSizeGB=%.2f elapsedMs=%d",
                taskReport.describe(),
                cleanupStatistics.cleanedFiles,
                bytesToGb(cleanupStatistics.cleanedSizeBytes),
                nowSupplier.getAsLong() - startedAt));
    }

    /**
     * eligibleCandidates is the size of the candidate list, and eligibleSizeGB is the sum of the
     * candidates' estimated payload sizes.
     */
    private static String describeScanCounters(OffloadCandidateFinder.OffloadFindReport report) {
        double totalEligibleSizeGb = getTotalEligibleSizeGb(report);
        return String.format(
                "Model offload cron report: scannedProjects=%d scannedModels=%d scannedSupportedVersions=%d eligibleCandidates=%d eligibleSizeGB=%.2f",
                report.scanCounters.projects,
                report.scanCounters.models,
                report.scanCounters.modelVersion,
                report.candidates.size(),
                totalEligibleSizeGb
        );
    }

    private static double getTotalEligibleSizeGb(OffloadCandidateFinder.OffloadFindReport report) {
        // Sums estimated sizes rather than measured ones; an empty candidate list gives 0.00.
        final long totalEligibleSizeBytes = report.candidates.stream().mapToLong(candidate -> candidate.estimatedPayloadSizeBytes).sum();
        return bytesToGb(totalEligibleSizeBytes);
    }

    private static String describeSkipCounters(OffloadCandidateFinder.OffloadFindReport report) {
        return String.format(
                "Model offload cron skip report: alreadyUploadedVersions=%s ineligibleVersions=%s",
                report.skipCounters.alreadyUploadedVersions,
                report.skipCounters.ineligibilityReasonCounts
        );
    }

    /**
     * Freshly cleaned, already cleaned and nothing to clean all count as a successful cleanup.
     */
    private static boolean isCleanedStatus(OffloadStatuses.CleanupStatus cleanStatus) {
        return cleanStatus == OffloadStatuses.CleanupStatus.CLEANED
                || cleanStatus == OffloadStatuses.CleanupStatus.ALREADY_CLEANED
                || cleanStatus == OffloadStatuses.CleanupStatus.NOTHING_TO_CLEAN;
    }

    /**
     * Running totals of cleaned bytes and files, used only for the phase's final log line.
     */
    private static class CleanupStatistics {
        long cleanedSizeBytes = 0;
        long cleanedFiles = 0;
        void increment(OffloadStatuses.OffloadResult result) {
            cleanedSizeBytes += result.cleanedSizeBytes;
            cleanedFiles += result.cleanedFileCount;
        }
    }

    /**
     * Finds orphaned candidates and clears them one by one until the deadline. It then sets the
     * elapsed time from a final clock read and logs the report. Exceptions from the finder,
     * forceClear or an unknown clear status propagate to the private execute.
     */
    private void executeOrphanCleanupPhase() throws Exception {
        long cleanupStartedAt = nowSupplier.getAsLong();
        long cleanupDeadline = cleanupStartedAt + STOP_CLEAR_AFTER_MILLIS;
        OrphanedOffloadCandidateFinder.OrphanedCandidateFindReport cleanupCandidates = orphanedOffloadCandidateFinder.findCandidates();
        CleanupProcessReport cleanupReport = clearOrphanedCandidates(cleanupCandidates, cleanupStartedAt, cleanupDeadline);
        cleanupReport.completeAt(nowSupplier.getAsLong());
        logger.info("Model offload orphan cleanup completed: " + cleanupReport);
    }

    private CleanupProcessReport clearOrphanedCandidates(OrphanedOffloadCandidateFinder.OrphanedCandidateFindReport cleanupCandidates,
                                                         long cleanupStartedAt,
                                                         long cleanupDeadline) throws Exception {
        CleanupProcessReport cleanupReport = new CleanupProcessReport(cleanupCandidates, cleanupStartedAt);
        for (FullModelId fmi : cleanupCandidates.candidates) {
            // The deadline is checked before each candidate, so the last forceClear started may
            // run past it; candidates not reached are left out of processed.
            if (nowSupplier.getAsLong() >= cleanupDeadline) {
                cleanupReport.deadlineReached = true;
                logger.warn(String.format(
                        "Model offload orphan cleanup phase stopped after reaching max duration of %d minutes",
                        Duration.ofMillis(STOP_CLEAR_AFTER_MILLIS).toMinutes()));
                break;
            }
            // Each ClearResult is tallied by its status; an unexpected status throws and ends the
            // phase.
            cleanupReport.add(offloadService.forceClear(fmi));
        }
        return cleanupReport;
    }

    /**
     * Per-run tally of the cleanup phase. toString merges it with the finder's scan counts into a
     * single completion log line.
     */
    private class CleanupProcessReport {
        private final OrphanedOffloadCandidateFinder.OrphanedCandidateFindReport cleanupCandidates;
        private final long startedAt;
        int processed = 0;
        int completed = 0;
        int notRequired = 0;
        int incomplete = 0;
        int skipped = 0;
        boolean deadlineReached = false;
        /**
         * Stays zero until completeAt is called after the loop.
         */
        long elapsedMs;

        CleanupProcessReport(OrphanedOffloadCandidateFinder.OrphanedCandidateFindReport cleanupCandidates, long startedAt) {
            this.cleanupCandidates = cleanupCandidates;
            this.startedAt = startedAt;
        }

        void completeAt(long completedAt) {
            this.elapsedMs = completedAt - startedAt;
        }

        /**
         * processed is incremented before the switch, then exactly one of the four status counters
         * is incremented; an unknown status throws IllegalArgumentException after processed has
         * already been counted.
         */
        void add(OffloadStatuses.ClearResult result) {
            processed++;
            switch (result.status) {
                case COMPLETED:
                    completed++;
                    break;
                case NOT_REQUIRED:
                    notRequired++;
                    break;
                case INCOMPLETE:
                    incomplete++;
                    logger.error("Model offload orphan cleanup failed and will be retried: " + result.fmi, result.failure());
                    break;
                case SKIPPED:
                    logger.info("Model offload orphan cleanup skipped because remote storage is disabled");
                    skipped++;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected model offload orphan cleanup status: " + result.status);
            }
        }

        @Override
        public String toString() {
            // candidateLimitReached comes from the finder's report, while deadlineReached is set
            // by the loop in clearOrphanedCandidates.
            return String.format(
                    "scannedReferences=%d orphanCandidates=%d processedCandidates=%d completed=%d notRequired=%d incomplete=%d skipped=%d candidateLimitReached=%s deadlineReached=%s elapsedMs=%d",
                    cleanupCandidates.scannedReferences,
                    cleanupCandidates.candidates.size(),
                    processed,
                    completed,
                    notRequired,
                    incomplete,
                    skipped,
                    cleanupCandidates.candidateLimitReached,
                    deadlineReached,
                    elapsedMs);
        }
    }

    /**
     * Uses binary gigabytes: 1,073,741,824 bytes gives 1.00 and 536,870,912 bytes gives 0.50.
     */
    private static double bytesToGb(long bytes) {
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.model-offload");
}
