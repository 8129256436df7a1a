/*
 * Runs one export from an input to an output chosen by export method. doExport tags the params
 * with the user, makes an export id, and fills an ExportStatus and an API ticket on a
 * LocalExportJob. The export method then decides whether a registered custom exporter or an
 * ExportToFile builds the output. The job, holding input and output, is run through
 * LocalExportFutureThread.compute, and its post-run cleanup happens only in the backend process.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.output.ExportOutput;
import com.daltetra.dip.export.output.ExportToFile;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Core class that handles the export of an input to an output
 */
public class BasicExportHandler {
    
    private static final Logger logger = Logger.getLogger(BasicExportHandler.class);

    @Autowired private APITicketService apiTicketService;

    public BasicExportHandler() {
        // Asks Spring to inject apiTicketService, so instances can be made with new rather than
        // taken from the container; without this call the field stays null and ticket creation in
        // doExport fails.
        SpringUtils.getInstance().autowire(this);
    }
    
    /**
     * targetFile may be null, in which case the status records no target path; an export method
     * outside the three handled cases throws Error, not Exception.
     */
    public void doExport(AuthCtx user, ExportInput input, ExportParams params, File targetFile) throws Exception {
        
        // NOTE: no permission check is done here, callers are responsible for it.
        
        params.user = user;
        String exportId = ExportDAO.generateExportId(user.getIdentifier());

        logger.info("New export: " + input.describe().name + " -> " + params.destinationType + " [" + exportId + "]");
        
        final ExportOutput output;
        
        // Forced to YES on the caller's own params before they go to computeExportMethod and onto
        // the status, so both see this value whatever the caller set.
        params.temporaryFileBehavior = ExportParams.TemporaryFileBehavior.YES;
        final ExportStatus.ExportMethod exportMethod = ExportUtils.computeExportMethod(input, params);
        
        final ExportService.LocalExportJob job = new ExportService.LocalExportJob();
        job.status = new ExportStatus();
        
        job.status.userId = user.getIdentifier();
        job.status.exportId = exportId;
        job.status.params = params;
        job.status.targetFile = (targetFile != null ? targetFile.getAbsolutePath() : null);
        job.status.exportMethod = exportMethod;
        // The ticket is named after the export id, e.g. id "x1" gives "export-x1", and is kept on
        // the job next to the status.
        job.ticket = apiTicketService.createTicket(user, "export-" + exportId, null);

        switch(exportMethod) {
        // Both custom cases fetch the exporter by params.exporterType, so an unknown type throws
        // from the registry before any output exists; the assert checks the behaviour only when
        // assertions are enabled.
        case CUSTOM_MANAGED:
            {
                // Fetch as a CustomLoadedExporter here as it uses the behavior
                CustomLoadedExporter<?> exporter = CustomExportersRegistry.getExporter(params.exporterType);
                assert(exporter.getBehavior() == CustomExporterDesc.ExportBehavior.MANAGES_OUTPUT);
                output = exporter.create(user, job.status, params, null);
                // The engine type is recorded only inside a job context, as "custom_managed_"
                // followed by the exporter type.
                if (JobContext.getCurrentJobContext() != null) {
                    JobContext.getCurrentActivitySummary().engineType = "custom_managed_" + params.exporterType;
                }
            }
            break;
        case CUSTOM_TO_FILE:
            {
                // Fetch as a CustomLoadedExporter here as it uses the behavior
                CustomLoadedExporter<?> exporter = CustomExportersRegistry.getExporter(params.exporterType);
                assert(exporter.getBehavior() == CustomExporterDesc.ExportBehavior.OUTPUT_TO_FILE);
                output = exporter.create(user, job.status, params, null);
                if (JobContext.getCurrentJobContext() != null) {
                    JobContext.getCurrentActivitySummary().engineType = "custom_to_file_" + params.exporterType;
                }
            }
            break;
        case FORMATTER_TO_FILE:
            output = new ExportToFile(job.status, params);
            if (JobContext.getCurrentJobContext() != null) {
                // A missing format gives "formatter_to_file_null" rather than failing; a format of
                // type "csv" gives "formatter_to_file_csv".
                JobContext.getCurrentActivitySummary().engineType = "formatter_to_file_" + (params.format == null ? "null" : params.format.type);
            }
            break;
        default:
            throw new Error("Unhandled export method: "  + exportMethod);
        }
        

        job.input = input;
        job.output = output;
        LocalExportFutureThread exportThread = new LocalExportFutureThread(user, job);
        // compute is called directly on this object here, not by starting a thread.
        exportThread.compute();
        // Other process types skip the cleanup after the run.
        if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
            exportThread.postRunCleanup();
        }
    }
}
