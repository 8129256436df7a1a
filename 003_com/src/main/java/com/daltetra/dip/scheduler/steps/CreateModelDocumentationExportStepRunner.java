/*
 * Runs a scenario step that generates a model documentation .docx file from a template and uploads
 * it into a managed folder. The nested params class carries the step settings, which its validate
 * method and run check. run first resolves the target folder and the concrete model version
 * through getFullModelId_NT. Any failure in that preparation marks the step FAILED and returns
 * early. It then fetches the template and has ModelDocumentGenerationService produce the file,
 * optionally renames it with a timestamp, uploads it, and deletes the local copy. The outcome is
 * recorded on a report item, and a flow-object event is registered whether or not generation
 * succeeds.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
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

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CreateModelDocumentationExportStepRunner implements StepRunner {
    
    /**
     * Step settings deserialized for this step type; each with* setter returns this so values can
     * be chained. fullModelId is public because the step META reads it to build names and ids.
     */
    public static class CreateModelDocumentationExportStepParams extends NonFatalStepParams implements StepParams {
        public String fullModelId;
        private boolean withTimestamp;
        private String targetFolderId;
        private boolean defaultTemplate;
        private String sourceFolderId;
        private String templatePath;
        private String analysisId;
        private String modelId;
        private String mlTaskId;
        private String mlTaskType;

        public CreateModelDocumentationExportStepParams() {
        }

        public CreateModelDocumentationExportStepParams withFullModelId(String fullModelId) {
            this.fullModelId = fullModelId;
            return this;
        }

        public CreateModelDocumentationExportStepParams withDefaultTemplate(boolean defaultTemplate) {
            this.defaultTemplate = defaultTemplate;
            return this;
        }

        public CreateModelDocumentationExportStepParams withSourceFolderId(String sourceFolderId) {
            this.sourceFolderId = sourceFolderId;
            return this;
        }

        public CreateModelDocumentationExportStepParams withTemplatePath(String templatePath) {
            this.templatePath = templatePath;
            return this;
        }

        public CreateModelDocumentationExportStepParams withAnalysisId(String analysisId) {
            this.analysisId = analysisId;
            return this;
        }

        public CreateModelDocumentationExportStepParams withModelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public CreateModelDocumentationExportStepParams withMlTaskId(String mlTaskId) {
            this.mlTaskId = mlTaskId;
            return this;
        }

        public CreateModelDocumentationExportStepParams withTimestamp(boolean withTimestamp) {
            this.withTimestamp = withTimestamp;
            return this;
        }

        public CreateModelDocumentationExportStepParams withTargetFolderId(String targetFolderId) {
            this.targetFolderId = targetFolderId;
            return this;
        }

        /**
         * Requires fullModelId and targetFolderId to be non-blank. A model-documentation constant
         * id needs a selector: modelId, or else both analysisId and mlTaskId. A custom template
         * (defaultTemplate false) needs both sourceFolderId and templatePath. Example: a constant
         * id with modelId blank, analysisId set and mlTaskId blank throws the selector error.
         */
        @Override
        public void validate() throws IllegalConfigurationException {
            if (StringUtils.isBlank(fullModelId)) {
                throw new IllegalConfigurationException("Missing value for fullModelId");
            }
            if (StringUtils.isBlank(targetFolderId)) {
                throw new IllegalConfigurationException("Missing value for targetFolderId");
            }
            if (ModelDocumentGenerationService.isModelDocumentationConstant(fullModelId) && StringUtils.isBlank(modelId)
                    && (StringUtils.isBlank(analysisId) || StringUtils.isBlank(mlTaskId))) {
                throw new IllegalConfigurationException(
                        "Missing model selector: set modelId, or both analysisId and mlTaskId");
            }
            if (!defaultTemplate && StringUtils.isBlank(sourceFolderId)) {
                throw new IllegalConfigurationException("Missing value for sourceFolderId when defaultTemplate is false");
            }
            if (!defaultTemplate && StringUtils.isBlank(templatePath)) {
                throw new IllegalConfigurationException("Missing value for templatePath when defaultTemplate is false");
            }
        }
    }

    
    public CreateModelDocumentationExportStepRunner(Scenario scenario, Step step, CreateModelDocumentationExportStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * Reports failures through stepReportItem rather than by throwing, except for exceptions from
     * getTemplate, which sits outside both try blocks and propagates out of run.
     */
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        final String projectKey = this.scenario.getProjectKey();
        // The run-as user is passed to template lookup, generation and upload, so each acts with
        // that user's identity.
        DSSAuthCtx user = stepRun.getScenarioRun().getRunAsUser(); 
        String fullModelId = this.params.fullModelId;
        ManagedFolder targetMF = null;
        FullModelId fmi = null;
        String modelProjectKey = null;

        // Preparation: an exception here, including one from the folder lookup or model
        // resolution, sets FAILED and returns before any report item or flow event is created.
        try {
            // Only null is rejected here; blank strings pass these checks and fail later in the
            // lookups.
            if (this.params.targetFolderId == null) {
                throw new IllegalArgumentException("No target managed folder selected. Select a target managed folder to store the result of the export or remove this step.");
            }

            if (!this.params.defaultTemplate) {
                if (this.params.sourceFolderId == null || this.params.templatePath == null) {
                    throw new IllegalArgumentException("No custom template selected. Select a custom template or use default template.");
                }
            }

            targetMF = getManagedFolder(projectKey, this.params.targetFolderId);

            if (fullModelId == null) {
                throw new IllegalArgumentException("No model selected. Select a model or remove this step.");
            }

            logger.info("Get full model version");
            // fullModelId is replaced by the resolved id's string form, so a constant selector
            // becomes a concrete model version for template lookup, the report target and the flow
            // event.
            fmi = getFullModelId_NT(projectKey, fullModelId);
            fullModelId = fmi.toString();
            modelProjectKey = fmi.getProjectKey();

            // The resolved id must name its own project because generation runs against
            // modelProjectKey, which may differ from the scenario's project.
            if (modelProjectKey == null) {
                throw new IllegalArgumentException("Unknown source project for selected model. Select a different model or remove this step.");
            }

        } catch (Exception ex) {
            logger.error("Failed to prepare model doc", ex);
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED).withThrown(ex);
            return;
        }


        logger.info("Get MDG template");

        File templateFile = this.modelDocumentGenerationService.getTemplate(this.params.defaultTemplate, fullModelId, user, 
            projectKey, this.params.sourceFolderId, this.params.templatePath);

        
        final ReportTargetItem.ModelDocumentationExportItem target = new ReportTargetItem.ModelDocumentationExportItem(
            projectKey, fullModelId, this.params.targetFolderId, targetMF.name, this.params.mlTaskType);

        DocumentGenerationResponse mdgResponse;
        // withStart returns the general ReportItem type, so the cast recovers the export subtype
        // that later calls set outcome and end time on.
        ReportItem item = new ReportItem.CreatedModelDocumentExport(target).withStart(System.currentTimeMillis());
        ReportItem.CreatedModelDocumentExport reportItem = (ReportItem.CreatedModelDocumentExport) item;
        
        File outputFile;
        
        try {

            logger.info("Start MDG");

            // try-with-resources closes the template stream as soon as generation returns or
            // throws.
            try (FileInputStream templateStream = new FileInputStream(templateFile)) {
                mdgResponse = this.modelDocumentGenerationService.getMdgResponse(user, modelProjectKey, 
                    templateStream, fmi);
            }
            outputFile = this.modelDocumentGenerationService.getMdgFile(mdgResponse);

            // A missing generated file is turned into an exception so the catch below records
            // FAILED instead of uploading nothing.
            if (outputFile == null) {
                throw new FileNotFoundException("Generated file not found");
            }

            // The rename happens before upload, so the stamped name is both the uploaded name and
            // the file later cleaned.
            if (this.params.withTimestamp) {
                outputFile = appendFileTimestamp(outputFile);
            }
            
            logger.info("Transfer file to managed folder");
            try {

                // The path is the separator plus the bare file name, which places the export at
                // the root of the target folder.
                final String exportPath = File.separator + outputFile.getName();
                try (FileInputStream exportFileStream = new FileInputStream(outputFile)) {
                    this.kernelsManagedFolderService.handleUploadRequest_NT(targetMF.projectKey, 
                        targetMF.id, exportFileStream, exportPath, true,
                        stepRun.getScenarioRun().getRunAsUser());
                }

            } finally {
                // Cleaning runs after the upload whether or not it succeeded, so the generated
                // file is not left behind on upload errors.
                this.modelDocumentGenerationService.clean(outputFile);
            }
            
            logger.info("Model documentation successfully exported");

            reportItem.withEnd(DateTime.now().getMillis());
            
            // A warning from generation gives a WARNING outcome with the generator's report text
            // as the log tail; otherwise the outcome is SUCCESS.
            if (mdgResponse.data.warning) {
                SmartLogTail logTail = new SmartLogTail();
                logTail.appendLine(mdgResponse.data.report());
                reportItem.withOutcome(ReportItem.Outcome.WARNING).withLogTail(logTail);
            } else {
                reportItem.withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } catch (Exception ex) {
            // The outcome goes on reportItem and the exception on stepReportItem; the step's
            // outcome is copied from reportItem afterwards.
            logger.error("Failed to create model doc", ex);
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            stepReportItem.withThrown(ex);
        } finally {
            // Registered on success and on generation failure alike, keyed by the scenario project
            // and the resolved model id.
            this.jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, fullModelId),
                null, null, stepRun.getScenarioRun(), stepRun, reportItem);
        }

        stepReportItem.outcome = reportItem.getOutcome();

        logger.info("Done step " + step.name);
    }
    /**
     * The read transaction stays open only for the folder lookup and is closed on return by
     * try-with-resources.
     */
    private ManagedFolder getManagedFolder(String projectKey, String folderId) throws IOException {
        try (Transaction t = this.transactionService.beginRead()) {
            return this.managedFoldersService.getMandatory(projectKey, folderId);
        }
    }

    /**
     * For a model-documentation constant, modelId takes priority and resolves through the saved
     * model. Otherwise analysisId with mlTaskId gives the latest model of that ML task. If neither
     * is set, fmi stays null. Any other id is parsed directly. Whatever is produced must exist, or
     * the method throws IllegalArgumentException.
     */
    private FullModelId getFullModelId_NT(String projectKey, String fullModelId) throws IOException {
        FullModelId fmi = null;
        if (ModelDocumentGenerationService.isModelDocumentationConstant(fullModelId)) {
            if (this.params.modelId != null) {
                fmi = this.modelDocumentGenerationService.getSavedModelFMI_NT(projectKey, this.params.modelId, fullModelId);
            } else if (this.params.analysisId != null) {
                MLTaskLoc loc = new MLTaskLoc(projectKey, this.params.analysisId, this.params.mlTaskId);
                fmi = this.mlBaseService.getLatestModelId(loc);
            }
        } else {
            fmi = FullModelId.parse(fullModelId);
        }

        if (fmi != null && fmi.exists()) {
            return fmi;
        }

        // invalid fullModelId
        throw new IllegalArgumentException("Unknown model version: " + projectKey + "." + fullModelId + " Select a different model or remove this step.");
    }

    /**
     * Removes every ".docx" in the name and appends " - yyyyMMdd-HHmm.docx" in local time, so
     * "doc.docx" becomes "doc - YYYYMMDD-HHMM.docx" in the same directory. Files.move without
     * REPLACE_EXISTING throws if a file with that name already exists.
     */
    private File appendFileTimestamp(File f) throws IOException {
        String newFilename = f.getName().replace(".docx", "");
        newFilename += new SimpleDateFormat("' - 'yyyyMMdd'-'HHmm'.docx'").format(new Date());
        File outputFileStamped = new File(f.getParent(), newFilename);
        Files.move(f.toPath(), outputFileStamped.toPath());
        return outputFileStamped;
    }
    
    private final Scenario scenario;
    private final CreateModelDocumentationExportStepParams params;
    private final Step step;
    
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private ManagedFoldersService managedFoldersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired
    private ModelDocumentGenerationService modelDocumentGenerationService;
    @Autowired
    private MLBaseService mlBaseService;
    
    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.MDGExportStepRunner");


}
