/*
 * Runs a scenario step that generates flow documentation for the scenario's project and stores the
 * resulting file in a managed folder. run validates the params and resolves the target folder and
 * a template, which is either the service default or a file in another managed folder. It then
 * asks FlowDocumentGenerationService to generate the document as the run-as user. The generated
 * file is optionally renamed with a timestamp, uploaded to the target folder and cleaned up. The
 * outcome (success, warning with the generator's report, or failure) goes on a report item, which
 * is registered as an event on the target folder once generation has started.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.graphicsexport.FlowDocumentGenerationService;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class CreateFlowDocumentationExportStepRunner implements StepRunner {

    /**
     * The fields are private and have no setters here; this class reads them only in run and
     * getFDGTemplate. sourceFolderId and templatePath are required only when defaultTemplate is
     * false.
     */
    public static class CreateFlowDocumentationExportStepParams extends NonFatalStepParams implements StepParams {
        private boolean withTimestamp;
        private String targetFolderId;
        private boolean defaultTemplate;

        private String sourceFolderId;
        private String templatePath;
    }

    /**
     * Name and id are fixed strings, so every step of this type gets the same id whatever its
     * settings.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CreateFlowDocumentationExportStepParams.class;
        }

        @Override
        public String getType() {
            return "create_flow_documentation_export";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CreateFlowDocumentationExportStepRunner(scenario, step,
                step.getParamsAs(CreateFlowDocumentationExportStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "export flow documentation";
        }

        @Override
        public String buildId(Step step) {
            return "create_flow_documentation_export";
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey,
                                                                       Step step,
                                                                       PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }

    };

    private final CreateFlowDocumentationExportStepParams params;
    private final Scenario scenario;
    private final Step step;

    /**
     * Injected by Spring rather than by the constructor, and all five must be set before run is
     * called.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private ManagedFoldersService managedFoldersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired
    private FlowDocumentGenerationService flowDocumentGenerationService;

    public CreateFlowDocumentationExportStepRunner(Scenario scenario, Step step, CreateFlowDocumentationExportStepParams params) {
        this.params = params;
        this.scenario = scenario;
        this.step = step;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        String projectKey = scenario.getProjectKey();
        // The run-as user is used to read the template folder, to generate the document and to
        // upload the result.
        DSSAuthCtx user = stepRun.getScenarioRun().getRunAsUser();

        if (params.targetFolderId == null) {
            throw new IllegalArgumentException("No target managed folder selected. Select a target managed folder to "
                + "store the result of the export or remove this step.");
        }

        // A custom template needs both its folder and its path; with the default template, both
        // are ignored.
        if (!params.defaultTemplate && (params.sourceFolderId == null || params.templatePath == null)) {
            throw new IllegalArgumentException("No custom template selected. Select a custom template or use default "
                + "template.");
        }

        // The folder and the template are resolved before the report item exists. A failure here
        // leaves run by exception, with no report item and no registered event.
        ManagedFolder targetMF = getManagedFolder(projectKey, params.targetFolderId);

        logger.info("Get FDG template");
        File templateFile = getFDGTemplate(user, projectKey);

        ReportTargetItem.FlowDocumentationExportItem target = new ReportTargetItem.FlowDocumentationExportItem(
            projectKey, params.targetFolderId, targetMF.name);
        ReportItem reportItem = new ReportItem.CreatedFlowDocumentExport(target).withStart(System.currentTimeMillis());

        try {
            logger.info("Start FDG");
            DocumentGenerationResponse fdgResponse;
            // The template stream is closed as soon as generation returns, before the output file
            // is fetched.
            try (FileInputStream templateStream = new FileInputStream(templateFile)) {
                fdgResponse = flowDocumentGenerationService
                    .getFdgResponse(user, projectKey, templateStream);
            }

            File outputFile = flowDocumentGenerationService.getFdgFile(fdgResponse.exportId);

            // Thrown inside the try, so a missing output is recorded as a FAILED outcome instead
            // of escaping run.
            if (outputFile == null) {
                throw new FileNotFoundException("Generated file not found");
            }

            // Renaming moves the file on disk, so the upload and the cleanup below both use the
            // stamped file.
            if (params.withTimestamp) {
                outputFile = appendFileTimestamp(outputFile);
            }

            logger.info("Transfer file to managed folder");
            try (FileInputStream exportFileStream = new FileInputStream(outputFile)) {
                // The file is uploaded under its own name at the folder root. The finally cleans
                // up the generated file even when the upload throws.
                kernelsManagedFolderService.handleUploadRequest_NT(
                    projectKey,
                    targetMF.id,
                    exportFileStream,
                    File.separator + outputFile.getName(),
                    true,
                    user
                );
            } finally {
                flowDocumentGenerationService.clean(outputFile);
            }

            logger.info("Flow documentation successfully exported");
            reportItem.withEnd(DateTime.now().getMillis());
            // A warning from the generator still counts as exported, but it is reported as WARNING
            // with the generator's report as the log tail.
            if (fdgResponse.data.warning) {
                SmartLogTail logTail = new SmartLogTail();
                logTail.appendLine(fdgResponse.data.report());
                reportItem.withOutcome(ReportItem.Outcome.WARNING)
                    .withLogTail(logTail);
            } else {
                reportItem.withOutcome(ReportItem.Outcome.SUCCESS);
            }

        } catch (InterruptedException iex) {
            // Interruption is rethrown without being recorded, so cancelling the scenario stops
            // it. The finally still registers the event, but the outcome copy below is skipped.
            throw iex;
        } catch (Exception ex) {
            logger.error("Failed to create flow doc", ex);
            reportItem.withEnd(DateTime.now().getMillis())
                .withOutcome(ReportItem.Outcome.FAILED);
            // The exception goes on the step's report item, while the FAILED outcome goes on
            // reportItem and reaches the step through the copy below.
            stepReportItem.withThrown(ex);
        } finally {
            // Registered on the target folder's location whatever the outcome, with the report
            // item as it stands.
            jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, targetMF.id), null, null,
                stepRun.getScenarioRun(), stepRun, reportItem);
        }

        stepReportItem.outcome = reportItem.getOutcome();
        logger.info("Done step " + step.name);
    }

    /**
     * In default mode, returns the service's template. Otherwise, the source folder is looked up
     * inside a read transaction, and a handler built for the user resolves templatePath to an
     * absolute file. The handler is closed before the File is returned; that File is only a path,
     * which run opens later.
     */
    private File getFDGTemplate(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException,
        CodedException {
        if (params.defaultTemplate) {
            return flowDocumentGenerationService.getDefaultTemplate();
        }

        ManagedFolder source;
        try (Transaction ignored = transactionService.beginRead()) {
            source = managedFoldersService.getMandatory(projectKey, params.sourceFolderId);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) source.buildHandler(authCtx)) {
            return new File(handler.getAbsolutePath(params.templatePath));
        }
    }

    /**
     * Looks up the folder inside a read transaction that is closed on return.
     */
    private ManagedFolder getManagedFolder(String projectKey, String folderId) throws IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            return managedFoldersService.getMandatory(projectKey, folderId);
        }
    }

    /**
     * Strips every .docx occurrence from the name and appends a local-time stamp, so flow.docx
     * becomes flow - yyyyMMdd-HHmm.docx with the current date and time filled in. Files.move
     * throws if a file of that name already exists in the same directory.
     */
    private File appendFileTimestamp(File f) throws IOException {
        String newFilename = f.getName().replace(".docx", "");
        newFilename += new SimpleDateFormat("' - 'yyyyMMdd'-'HHmm'.docx'").format(new Date());
        File outputFileStamped = new File(f.getParent(), newFilename);
        Files.move(f.toPath(), outputFileStamped.toPath());
        return outputFileStamped;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.FDGExportStepRunner");
}
