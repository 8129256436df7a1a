/*
 * Shared helper for export steps: it runs an export through a BaseExportService, uploads the
 * resulting file to a managed folder and records the outcome on a report item.
 * exportToManagedFolder registers a flow object event and cleans up the export whatever the
 * outcome, and getManagedFolder looks up the destination folder.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class CreateBaseExportStepRunner {
    @Autowired private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFoldersService managedFoldersService;


    /**
     * Failures are caught, logged and written to reportItem as FAILED but not rethrown, so the
     * caller continues; success sets SUCCESS. The export and the upload both run as the scenario's
     * run-as user.
     */
    void exportToManagedFolder(String projectKey, String id, String folderId, BaseExport export, BaseExportService baseExportService, StepRun stepRun,
                                            ReportItem reportItem) throws Exception {
        try{
            logger.info("Start Export");
            // exportAndWait blocks until the export has produced its file.
            File exportFile = baseExportService.exportAndWait(stepRun.getScenarioRun().getRunAsUser(), export).exportFile;

            logger.info("Transfer file to managed folder");
            // The file keeps its own name at the folder root, e.g. doc.pdf is uploaded to
            // /doc.pdf.
            String uploadPath = "/" + exportFile.getName();
            // try-with-resources closes the stream even if the upload throws.
            try (FileInputStream fileStream = new FileInputStream(exportFile)) {
                kernelsManagedFolderService.handleUploadRequest_NT(projectKey, folderId, fileStream, uploadPath, true, stepRun.getScenarioRun().getRunAsUser());
            }

            logger.info("File successfully exported");
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
        }catch (Exception e){
            logger.error("Failed to export wiki", e);
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(e);
        }
        finally{
            // The event is registered against the location (projectKey, id), not the folder, on
            // every path.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, id), null, null, stepRun.getScenarioRun(), stepRun, reportItem);
            // A cleanup failure only logs a warning, so it cannot replace the outcome already
            // recorded.
            try {
                baseExportService.clean(projectKey, export.exportId);
            } catch (IOException e){
                logger.warn("Unable to delete temporary export directory.", e);
            }
        }
    }

    /**
     * Returns null when either key is null or when getOrNull finds nothing; the lookup runs in its
     * own read transaction.
     */
    public ManagedFolder getManagedFolder(String projectKey, String folderId) throws IOException {
        if (projectKey != null && folderId != null) {
            try (Transaction t = transactionService.beginRead()) {
                return managedFoldersService.getOrNull(projectKey, folderId);
            }
        } else {
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.base.export");
}
