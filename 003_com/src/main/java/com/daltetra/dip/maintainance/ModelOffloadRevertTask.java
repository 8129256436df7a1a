/*
 * Quartz job that walks every model reference recorded by the offload local-reference accessor and
 * asks the offload service to revert each one, recording progress in a RESTORATION task report.
 * execute skips the run when revert mode is off; otherwise it sets a two-hour deadline and
 * revertCandidates iterates projects, then models, then full model ids. After each candidate the
 * report is counted and checkpointed, and the run ends early if a revert comes back SKIPPED or the
 * deadline has passed. A single candidate's OffloadException becomes an issue in the report and is
 * left for a later run; other errors fail the whole run.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.ModelOffloadTaskReport;
import com.daltetra.dip.offload.ModelOffloadTaskReportService;
import com.daltetra.dip.offload.OffloadException;
import com.daltetra.dip.offload.OffloadService;
import com.daltetra.dip.offload.OffloadStatuses;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.function.LongSupplier;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class ModelOffloadRevertTask implements Job {

    /**
     * The deadline only stops new candidates from starting: it is checked after each candidate
     * finishes, so a revert that begins just before it runs to the end.
     */
    private static final long STOP_NEW_MODEL_REVERT_AFTER_MILLIS =
            Duration.ofHours(2).toMillis();

    public ModelOffloadRevertTask() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Lets the collaborators and the clock be supplied directly, without Spring autowiring, so
     * time can be controlled.
     */
    ModelOffloadRevertTask(
            OffloadLocalReferenceAccessor offloadLocalReferenceAccessor,
            OffloadService offloadService,
            ModelOffloadTaskReportService taskReportService,
            LongSupplier nowSupplier
    ) {
        this.offloadLocalReferenceAccessor = offloadLocalReferenceAccessor;
        this.offloadService = offloadService;
        this.taskReportService = taskReportService;
        this.nowSupplier = nowSupplier;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        DKULogger.startCurrentCall();
        // Stays null if start throws; then the catch block skips recording the failure and the
        // finally block skips the summary log.
        ModelOffloadTaskReport taskReport = null;
        try {
            taskReport = taskReportService.start(ModelOffloadTaskReport.Operation.RESTORATION);
            if (!offloadService.isRevertModeActivated()) {
                logger.info("Model revert cron skipped because revert is disabled");
                taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.SKIPPED_DISABLED);
                return;
            }
            // For example, a clock reading of 1,000,000 ms gives a deadline of 8,200,000 ms, since
            // two hours adds 7,200,000 ms.
            long deadline = nowSupplier.getAsLong() + STOP_NEW_MODEL_REVERT_AFTER_MILLIS;
            revertCandidates(taskReport, deadline);
        } catch (Exception e) {
            if (taskReport != null) {
                // If recording the failure fails too, that error is attached as suppressed so the
                // original exception stays the primary cause.
                try {
                    taskReportService.fail(taskReport, e);
                } catch (Exception stateWriteException) {
                    logger.error("Could not record model revert cron failure", stateWriteException);
                    e.addSuppressed(stateWriteException);
                }
            }
            // This also covers IOException from listing references and any exception from
            // completing or checkpointing the report inside revertCandidates.
            throw new JobExecutionException("Model offload revert cron failed", e);
        } finally {
            if (taskReport != null) {
                logger.info("Model revert cron finished: " + taskReport.describe());
            }
            DKULogger.endCurrentCall();
        }
    }

    private void revertCandidates(
            ModelOffloadTaskReport taskReport,
            long deadline
    ) throws IOException {
        for (String projectKey : offloadLocalReferenceAccessor.listReferencedProjects()) {
            for (String modelId : offloadLocalReferenceAccessor.listReferencedModelsByProject(projectKey)) {
                for (FullModelId fmi : offloadLocalReferenceAccessor.listReferencedFmisByModel(projectKey, modelId)) {
                    // Stays null when revertCandidate throws, so the SKIPPED check below does not
                    // apply to that candidate.
                    OffloadStatuses.RevertResult result = null;
                    try {
                        result = revertCandidate(fmi);
                        // COMPLETED and NOT_REQUIRED both count as success; a status that is
                        // neither of these nor incomplete, such as SKIPPED, is recorded as neither
                        // a success nor an issue.
                        if (result.status == OffloadStatuses.OperationStatus.COMPLETED
                                || result.status == OffloadStatuses.OperationStatus.NOT_REQUIRED) {
                            taskReport.addSucceeded(taskReport);
                        } else if (result.isIncomplete()) {
                            String baseErrorMessage = "Model revert did not complete " + result.status
                                    + " and will be retried: " + fmi;
                            taskReport.addIssue(taskReport, fmi, result.incompleteMessage(), result.actionOutcomes());
                            logger.error(baseErrorMessage, result.failure());
                        }
                    } catch (OffloadException e) {
                        taskReport.addIssue(taskReport, fmi, e);
                        logger.error("Model revert candidate failed and will be retried: " + fmi, e);
                    }
                    taskReport.addProcessed(taskReport);
                    // Saving the report after every candidate keeps the progress so far even if
                    // the run stops or fails later.
                    taskReportService.checkpointReport(taskReport);
                    // A skipped revert means revert mode was turned off while the cron was running
                    if (result != null && result.status == OffloadStatuses.OperationStatus.SKIPPED) {
                        taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.SKIPPED_DISABLED);
                        logger.info("Model revert cron stopped because revert was disabled");
                        return;
                    }
                    if (nowSupplier.getAsLong() >= deadline) {
                        taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.STOPPED);
                        logger.warn("Model revert cron stopped after reaching its deadline");
                        return;
                    }
                }
            }
        }
        taskReportService.complete(taskReport, ModelOffloadTaskReport.TaskStatus.COMPLETED);
    }

    /**
     * A null result from the service is turned into an OffloadException, so the loop records it as
     * an issue instead of failing on a null.
     */
    private OffloadStatuses.RevertResult revertCandidate(FullModelId fmi) throws OffloadException, IOException {
        OffloadStatuses.RevertResult result = offloadService.revert(fmi);
        if (result == null) {
            throw OffloadException.failure(
                    OffloadException.Code.UNEXPECTED_FAILURE,
                    Optional.of(fmi),
                    "Model revert returned no result",
                    null);
        }
        return result;
    }

    @Autowired private OffloadService offloadService;
    @Autowired private OffloadLocalReferenceAccessor offloadLocalReferenceAccessor;
    @Autowired private ModelOffloadTaskReportService taskReportService;
    /**
     * Defaults to wall-clock milliseconds; the package-private constructor can replace it.
     */
    private LongSupplier nowSupplier = System::currentTimeMillis;

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.model-offload-revert");
}
