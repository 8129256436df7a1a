/*
 * A run goes through start, any number of checkpointReport calls, then complete or fail. Each step
 * stamps updatedAt from the clock and writes the whole report through the accessor. Reports left
 * RUNNING are marked INTERRUPTED once per instance, either after bean construction or on the first
 * start, and only when the modelOffload feature flag is on. Starting an operation deletes the
 * stored report of the other operation.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.offload.storage.ModelOffloadTaskReportAccessor;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.function.LongSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts model offload task reports and checkpoints their whole-task progress
 * (status heartbeat and terminal status).
 */
@Service
public class ModelOffloadTaskReportService {
    @Autowired
    private ModelOffloadTaskReportAccessor taskReportAccessor;
    /**
     * The two-argument constructor lets callers supply their own accessor and clock.
     */
    private LongSupplier nowSupplier = System::currentTimeMillis;
    private boolean startupRecoveryCompleted;

    public ModelOffloadTaskReportService() {
    }

    public ModelOffloadTaskReportService(ModelOffloadTaskReportAccessor taskReportAccessor, LongSupplier nowSupplier) {
        this.taskReportAccessor = taskReportAccessor;
        this.nowSupplier = nowSupplier;
    }

    @PostConstruct
    synchronized void recoverInterruptedReports() {
        if (startupRecoveryCompleted) {
            return;
        }
        startupRecoveryCompleted = true;
        // The flag is read only on that first call. If it is off then, recovery stays skipped for
        // the life of this instance because the guard is already set.
        if (!FeatureFlags.isEnabled("modelOffload")) {
            return;
        }
        recoverInterruptedReport(ModelOffloadTaskReport.Operation.OFFLOAD);
        recoverInterruptedReport(ModelOffloadTaskReport.Operation.RESTORATION);
    }

    public ModelOffloadTaskReport start(ModelOffloadTaskReport.Operation operation) throws IOException {
        recoverInterruptedReports();
        // The opposite report is deleted before the new one is written. If deletion throws
        // IOException, no new report is written.
        taskReportAccessor.delete(oppositeOperation(operation));

        var report = new ModelOffloadTaskReport();
        report.operation = operation;
        report.status = ModelOffloadTaskReport.TaskStatus.RUNNING;
        report.startedAt = currentTimeMillis();
        checkpointReport(report);
        return report;
    }

    public void checkpointReport(ModelOffloadTaskReport report) throws IOException {
        report.updatedAt = currentTimeMillis();
        taskReportAccessor.write(report);
    }

    public void complete(ModelOffloadTaskReport report, ModelOffloadTaskReport.TaskStatus status) throws IOException {
        report.status = status;
        // finishedAt and updatedAt come from two separate clock reads, so updatedAt can be
        // slightly later than finishedAt.
        report.finishedAt = currentTimeMillis();
        checkpointReport(report);
    }

    /** Completes the report as failed and records why the task itself stopped. */
    public void fail(ModelOffloadTaskReport report, Throwable error) throws IOException {
        // The message is set before complete so it goes out in the same write as the FAILED
        // status.
        report.taskErrorMessage = OffloadStatuses.getErrorMessage(error);
        complete(report, ModelOffloadTaskReport.TaskStatus.FAILED);
    }

    private void recoverInterruptedReport(ModelOffloadTaskReport.Operation operation) {
        try {
            ModelOffloadTaskReport report = taskReportAccessor.read(operation);
            // A report still marked running was left behind by a task that never finished
            if (report != null && report.status == ModelOffloadTaskReport.TaskStatus.RUNNING) {
                report.status = ModelOffloadTaskReport.TaskStatus.INTERRUPTED;
                // Takes the last checkpoint time as the end time, since nothing later was recorded
                // for that run.
                report.finishedAt = report.updatedAt;
                taskReportAccessor.write(report);
            }
        } catch (IOException e) {
            // Errors are logged and swallowed, so a failure on one operation's report does not
            // stop recovery of the other or bean startup.
            logger.error("Failed to recover an interrupted " + operation.name().toLowerCase() + " model offload task report", e);
        }
    }

    private long currentTimeMillis() {
        return nowSupplier.getAsLong();
    }

    private static ModelOffloadTaskReport.Operation oppositeOperation(ModelOffloadTaskReport.Operation operation) {
        return operation == ModelOffloadTaskReport.Operation.OFFLOAD
                ? ModelOffloadTaskReport.Operation.RESTORATION
                : ModelOffloadTaskReport.Operation.OFFLOAD;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.model-offload");
}
