/*
 * Builds the attachments of a scenario notification email. Each MailScenarioAttachment names a
 * type and carries untyped JSON params. add turns it into one MIME body part appended to the given
 * Multipart or, for inline dataset and notebook exports, into an HTML string stored as a variable
 * in the VariableLookup. Before dispatching to an overloaded handle method, add resolves the byte
 * limit from general settings and the export restrictions from application params, then parses the
 * params into the matching nested class. The handlers load the source object inside short read
 * transactions, produce the content through an export, report or folder service, usually via a
 * temporary file that is removed afterwards, and read the result into memory for the body part.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.BasicExportHandler;
import com.daltetra.dip.export.CustomExportersRegistry;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportUtils;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.html.HtmlFormat;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.FlowDocumentGenerationService;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.wikis.WikiExportService;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportType;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.notebooks.exports.JupyterExport;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.reports.RMarkdownReportRunner;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.JupyterExportService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.DatasetExploreSettingsDAO;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {


    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private ExportUtils exportUtils;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private ReportsService reportsService;

    @Autowired
    private JupyterExportService jupyterExportService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private DashboardsExportService dashboardsExportService;

    @Autowired
    private WikiExportService wikiExportService;

    @Autowired
    private ModelDocumentGenerationService modelDocumentGenerationService;

    @Autowired
    private FlowDocumentGenerationService flowDocumentGenerationService;

    @Autowired
    private ManagedFoldersService managedFoldersService;

    @Autowired
    private MLBaseService mlBaseService;

    @Autowired
    private DashboardsService dashboardsService;

    /**
     * Enumeration settings shared by every folder emptiness check; the folder handler uses them to
     * ask whether the folder holds at least one non-empty file.
     */
    private static final FSEnumerationSettings FIRST_NOT_EMPTY = FSEnumerationSettings.firstNotEmpty();
    /**
     * MessageFormat pattern whose {0} appears twice; formatting it with "dashboard" yields "No
     * dashboard selected in the attachment. Select a dashboard or remove the associated
     * attachment".
     */
    private static final String ERR_NO_ATTACHMENT = "No {0} selected in the attachment. Select a {0} or remove the associated attachment";

    /**
     * Marker type for the typed parameter classes that add parses out of
     * MailScenarioAttachment.params.
     */
    @UIModel
    public static interface AttachmentParams {}

    /**
     * Carries no fields; add handles LOG without parsing the params at all.
     */
    public static class ScenarioLogAttachment implements AttachmentParams {}


    public static class DatasetExportAttachment implements AttachmentParams {
        public String attachedDataset;
        /**
         * May contain ${...} placeholders resolved against the VariableLookup before being parsed
         * as a partition spec; blank means all partitions.
         */
        public String partitionId;
        /**
         * Mutated by the dataset handler (project key, partition selection, read cap, filename
         * base) before the export runs.
         */
        public ExportParams exportParams = new ExportParams();
        /**
         * Copied into the HTML formatter config when the dataset is rendered inline.
         */
        public boolean doNotEscapeHtml;
        /**
         * Name of the lookup variable that receives the inline HTML table; blank falls back to
         * "datasetHtml".
         */
        public String htmlVariable;
        /**
         * When true the dataset becomes an HTML variable for the message body instead of an
         * attached file.
         */
        public boolean isInline;

    }

    public static class DashboardExportAttachment implements AttachmentParams {
        public ExportFormat exportFormat;
        /**
         * When true, paper size and pixel dimensions come from the dashboard's page section
         * settings, and only fileType is taken from exportFormat, which must then be non-null.
         */
        public boolean shouldUseDashboardFormatSettings;
        public String dashboardId;
        /**
         * Passed unchanged into the DashboardExport target.
         */
        public List<String> filtersBySlide;
    }

    public static class FolderAttachment implements AttachmentParams {
        public String attachedFolderId;
    }

    public static class FolderItemAttachment implements AttachmentParams {
        public String folderId;
        /**
         * May contain ${...} placeholders; an empty result after substitution is rejected.
         */
        public String attachedItemPath;
        /**
         * Any non-blank value marks the part inline with this Content-ID, and it is required when
         * isInline is true.
         */
        public String contentId;
        public boolean isInline;
    }

    public static class NotebookExportAttachment implements AttachmentParams {
        public String htmlVariable;
        public String attachedNotebookId;
        /**
         * CREATE_NEW runs a fresh export; USE_LATEST reuses the last stored one and ignores
         * execute.
         */
        public NotebookExportAttachmentExportMode mode = NotebookExportAttachmentExportMode.USE_LATEST;
        public boolean execute = true;
        public boolean isInline;

        public enum NotebookExportAttachmentExportMode {
            CREATE_NEW,
            USE_LATEST
        }
    }

    public static class RMarkdownReportAttachment implements AttachmentParams {
        /**
         * Forwarded to the report download, which decides whether an existing snapshot can be
         * reused for the requested format.
         */
        public boolean useLatestSnapshotIfItContainsFormat = true;
        public String attachedReportId;
        public Report.ReportOutputFormat rmdOutputFormat = Report.ReportOutputFormat.PDF_DOCUMENT;
    }

    public static class WikiExportAttachment implements AttachmentParams {
        public WikiExportType exportType;
        /**
         * Required unless exportType is WHOLE_WIKI, in which case it is ignored.
         */
        public String articleId;
        public ExportFormat exportFormat;
        public boolean exportAttachments;
    }

    public static class ModelDocumentationExportAttachment implements AttachmentParams {
        /**
         * Either a concrete model id or a constant that the two subclass handlers replace with a
         * concrete id before delegating.
         */
        public String fullModelId;
        public boolean defaultTemplate;
        public String sourceFolderId;
        public String templatePath;
    }

    public static class SavedModelDocumentationExportAttachment extends ModelDocumentationExportAttachment {
        public String modelId;
    }

    public static class AnalysisModelDocumentationExportAttachment extends ModelDocumentationExportAttachment {
        public String analysisId;
        public String mlTaskId;
    }

    public static class FlowDocumentationExportAttachment implements AttachmentParams {
        public boolean defaultTemplate;
        public String sourceFolderId;
        public String templatePath;
    }

    /**
     * Every value except LOG selects a params class in add; LOG reads the run log file from the
     * lookup instead.
     */
    public enum AttachmentType {
        LOG,
        DATASET,
        FOLDER,
        FOLDER_ITEM,
        NOTEBOOK_EXPORT,
        RMARKDOWN_REPORT,
        DASHBOARD_EXPORT,
        WIKI_EXPORT,
        ANALYSIS_MODEL_DOCUMENTATION_EXPORT,
        SAVED_MODEL_DOCUMENTATION_EXPORT,
        FLOW_DOCUMENTATION_EXPORT
    }

    /**
     * Wire form of one attachment; params stays raw JSON until add converts it into the class
     * chosen by type.
     */
    public static class MailScenarioAttachment {
        public AttachmentType type;
        public JsonObject params = new JsonObject();
    }
    /**
     * In-memory sink that refuses any write pushing its total past maxSize, so a large output
     * fails with an IOException instead of growing without bound.
     */
    public static class LimitedByteArrayOutputStream extends OutputStream {


        private final long maxSize;
        private final ByteArrayOutputStream backingStream = new ByteArrayOutputStream();


        public LimitedByteArrayOutputStream(long maxSize) {
            this.maxSize = maxSize;
        }


        /**
         * The check runs before the bytes are copied, so a rejected write leaves the buffer
         * unchanged. Example: maxSize 10, 8 bytes held, a write of 3 gives 11 > 10 and throws.
         */
        private void ensureLimit(int written) throws IOException {
            if (backingStream.size() + written > maxSize) {
                throw new IOException("Buffer size exceeded");
            }
        }


        public byte[] toByteArray() {
            return backingStream.toByteArray();
        }


        public int size() {
            return backingStream.size();
        }


        /**
         * Every write path ends here or in the single-byte write below, so the limit applies to
         * all of them.
         */
        @Override public void write(byte[] b, int off, int len) throws IOException {ensureLimit(len); backingStream.write(b, off, len);}
        @Override public void write(int b) throws IOException {ensureLimit(1);backingStream.write(b);}
        /**
         * Closing a ByteArrayOutputStream has no effect, so toByteArray still works after close.
         */
        @Override public void close() throws IOException {backingStream.close();}
        @Override public void flush() throws IOException {backingStream.flush();}
        /**
         * Delegates to the ranged write so whole-array writes are also counted against the limit.
         */
        @Override public void write(byte[] b) throws IOException {write(b, 0, b.length);}
    }

    /**
     * Entry point for one attachment; parameters the handlers receive are the same multipart, auth
     * context, project and lookup, so inline handlers communicate with the email body only through
     * lookup variables.
     */
    public void add(MailScenarioAttachment attachment, Multipart multipart, AuthCtx authCtx, String projectKey, VariableLookup lookup) throws Exception {
        if (attachment.type == null) {
            logger.warn("Attachment of unspecified type, skipping");
            return;
        }

        logger.info("Process attachment of type " + attachment.type);
        // Default limit of 20 MiB, used unless general settings define a hard attachment limit.
        int maxAttachmentSize = 20 * 1024 * 1024;
        // The read transaction covers only the settings read and closes before any export work
        // starts.
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            // A hard value of -1 or lower keeps the default; larger values are clamped to int
            // range, e.g. 3,000,000,000 becomes 2,147,483,647, while 5,000,000 is used as is.
            if (generalSettings.limits.attachmentBytes.hard > -1) {
                maxAttachmentSize = (int)Math.min(generalSettings.limits.attachmentBytes.hard, Integer.MAX_VALUE);
            }
        }

        // The flags cascade: disabling all exports also disables data exports, which also disables
        // dataset exports, so the earlier throw covers the strongest case.
        ExportRestrictions exportRestrictions = new ExportRestrictions(ApplicationConfigurator.getParams());
        if (exportRestrictions.disableAll) {
            throw new UnauthorizedException("Exports and attachments have been forbidden by your administrator", "export-forbidden");
        }

        // Dataset, folder and folder item cases check their narrower restriction flag before
        // parsing; the other types are gated only by the global flag above.
        switch (attachment.type) {
            case LOG:
                handle(multipart, lookup, maxAttachmentSize);
                break;
            case DATASET:
                if (exportRestrictions.disableAllDataset) {
                    throw new UnauthorizedException("Dataset exports have been forbidden by your administrator", "dataset-export-forbidden");
                }
                // Round-trips the raw JsonObject through JSON text to bind it to the typed params
                // class.
                DatasetExportAttachment attachmentParams = JSON.parse(JSON.json(attachment.params), DatasetExportAttachment.class);
                handle(attachmentParams, multipart, authCtx,  projectKey, lookup, maxAttachmentSize);
                break;
            case DASHBOARD_EXPORT:
                DashboardExportAttachment attachmentParams1 = JSON.parse(JSON.json(attachment.params), DashboardExportAttachment.class);
                handle(attachmentParams1, multipart, authCtx, projectKey);
                break;
            case FOLDER:
                if (exportRestrictions.disableAllData) {
                    throw new UnauthorizedException("Data exports have been forbidden by your administrator", "data-export-forbidden");
                }
                FolderAttachment attachmentParams2 = JSON.parse(JSON.json(attachment.params), FolderAttachment.class);
                handle(attachmentParams2, multipart, projectKey,  maxAttachmentSize, authCtx);
                break;
            case FOLDER_ITEM:
                if (exportRestrictions.disableAllData) {
                    throw new UnauthorizedException("Data exports have been forbidden by your administrator", "data-export-forbidden");
                }
                FolderItemAttachment attachmentParams3 = JSON.parse(JSON.json(attachment.params), FolderItemAttachment.class);
                handle(attachmentParams3, multipart, projectKey,  lookup, maxAttachmentSize, authCtx);
                break;
            case NOTEBOOK_EXPORT:
                NotebookExportAttachment attachmentParams4 = JSON.parse(JSON.json(attachment.params), NotebookExportAttachment.class);
                handle(attachmentParams4, multipart, authCtx, projectKey, lookup);
                break;
            case RMARKDOWN_REPORT:
                RMarkdownReportAttachment attachmentParams5 = JSON.parse(JSON.json(attachment.params), RMarkdownReportAttachment.class);
                handle(attachmentParams5, multipart, authCtx, projectKey);
                break;
            case WIKI_EXPORT:
                WikiExportAttachment attachmentParams6 = JSON.parse(JSON.json(attachment.params), WikiExportAttachment.class);
                handle(attachmentParams6, multipart, authCtx, projectKey);
                break;
            case SAVED_MODEL_DOCUMENTATION_EXPORT:
                SavedModelDocumentationExportAttachment attachmentParams7 = JSON.parse(JSON.json(attachment.params), SavedModelDocumentationExportAttachment.class);
                handle(attachmentParams7, multipart, authCtx, projectKey);
                break;
            case ANALYSIS_MODEL_DOCUMENTATION_EXPORT:
                AnalysisModelDocumentationExportAttachment attachmentParams8 = JSON.parse(JSON.json(attachment.params), AnalysisModelDocumentationExportAttachment.class);
                handle(attachmentParams8, multipart, authCtx, projectKey);
                break;
            case FLOW_DOCUMENTATION_EXPORT:
                FlowDocumentationExportAttachment attachmentParams9 = JSON.parse(JSON.json(attachment.params), FlowDocumentationExportAttachment.class);
                handle(attachmentParams9, multipart, authCtx, projectKey);
                break;
            default:
                break;
        }
    }

    /**
     * Requires either the default template or both a source folder and a template path; the
     * template stream is closed before the generated file is attached, and the generated file is
     * cleaned even if attaching fails.
     */
    private void handle(FlowDocumentationExportAttachment attachmentParams, Multipart multipart, AuthCtx authCtx,
                        String projectKey) throws Exception {
        if (!attachmentParams.defaultTemplate && (attachmentParams.sourceFolderId == null || attachmentParams.templatePath == null)) {
            throw new IllegalArgumentException("No custom template selected. Select a custom template or use default template.");
        }
        File templateFile = flowDocumentGenerationService.getTemplate(attachmentParams.defaultTemplate, projectKey, attachmentParams.sourceFolderId, attachmentParams.templatePath, authCtx);
        File outputFile;
        try (FileInputStream templateStream = new FileInputStream(templateFile)) {
            outputFile = flowDocumentGenerationService.generateDocumentAndWaitFile((DSSAuthCtx) authCtx, projectKey, templateStream);
        }
        try {
            attachFileToEmail(multipart, outputFile);
        } finally {
            flowDocumentGenerationService.clean(outputFile);
        }
    }

    /**
     * When fullModelId holds a documentation constant rather than a concrete id, resolves it to an
     * actual version of the saved model and overwrites the field. The cast on the delegating call
     * selects the shared overload; without it overload resolution would pick this method again and
     * recurse.
     */
    private void handle(SavedModelDocumentationExportAttachment attachmentParams, Multipart multipart, AuthCtx authCtx,
                        String projectKey) throws Exception {
        if (attachmentParams.modelId == null) {
            throw new IllegalArgumentException("No saved model selected in the attachment. Select a saved model or remove the associated attachment.");
        }
        if (attachmentParams.fullModelId == null) {
            throw new IllegalArgumentException("No model selected in the attachment. Select a model or remove the associated attachment.");
        }
        if (ModelDocumentGenerationService.isModelDocumentationConstant(attachmentParams.fullModelId)) {
            FullModelId fmi = modelDocumentGenerationService.getSavedModelFMI_NT(projectKey, attachmentParams.modelId, attachmentParams.fullModelId);
            if (fmi == null) {
                throw new IllegalArgumentException(String.format("Failed to get model version typed %s of %s", attachmentParams.fullModelId, attachmentParams.modelId));
            }
            attachmentParams.fullModelId = fmi.toString();
        }
        handle((ModelDocumentationExportAttachment)attachmentParams, multipart, authCtx, projectKey);
    }

    /**
     * Resolves a documentation constant to the latest model id of the analysis ML task;
     * Objects.toString with a null default turns a missing id into null so the check below rejects
     * it. The cast again routes to the shared overload.
     */
    private void handle(AnalysisModelDocumentationExportAttachment attachmentParams, Multipart multipart, AuthCtx authCtx,
                        String projectKey) throws Exception {
        if (attachmentParams.analysisId == null) {
            throw new IllegalArgumentException("No analysis selected in the attachment. Select an analysis or remove the associated attachment.");
        }
        if (attachmentParams.fullModelId == null) {
            throw new IllegalArgumentException("No model selected in the attachment. Select a model or remove the associated attachment.");
        }
        if (ModelDocumentGenerationService.isModelDocumentationConstant(attachmentParams.fullModelId)) {
            MLTaskLoc loc = new MLTaskLoc(projectKey, attachmentParams.analysisId, attachmentParams.mlTaskId);
            String fullModelId = Objects.toString(mlBaseService.getLatestModelId(loc), null);
            if (fullModelId == null) {
                throw new IllegalArgumentException("Failed to get model version typed " + attachmentParams.fullModelId + " of " + attachmentParams.analysisId);
            }
            attachmentParams.fullModelId = fullModelId;
        }
        handle((ModelDocumentationExportAttachment)attachmentParams, multipart, authCtx, projectKey);
    }

    /**
     * The model's own project key, parsed from fullModelId, is where the document is generated,
     * while the template is looked up relative to the scenario's project. A failure to clean the
     * generated output is only logged, so a successfully attached document is not lost.
     */
    private void handle(ModelDocumentationExportAttachment attachmentParams, Multipart multipart, AuthCtx authCtx,
                        String projectKey) throws Exception {
        if (!attachmentParams.defaultTemplate && (attachmentParams.sourceFolderId == null || attachmentParams.templatePath == null)) {
            throw new IllegalArgumentException("No custom template selected. Select a custom template or use default template.");
        }
        FullModelId fmi = FullModelId.parse(attachmentParams.fullModelId);
        String modelProjectKey = fmi.getProjectKey();
        if (modelProjectKey == null) {
            throw new IllegalArgumentException("Unknown source project for selected model. Select a different model or remove this attachment.");
        }
        File templateFile = modelDocumentGenerationService.getTemplate(attachmentParams.defaultTemplate, attachmentParams.fullModelId, authCtx, projectKey, attachmentParams.sourceFolderId, attachmentParams.templatePath);
        File outputFile;
        try (FileInputStream templateStream = new FileInputStream(templateFile)) {
            outputFile = modelDocumentGenerationService.generateDocumentAndWaitFile((DSSAuthCtx) authCtx, modelProjectKey, templateStream, fmi);
        }
        try {
            attachFileToEmail(multipart, outputFile);
        } finally {
            try {
                modelDocumentGenerationService.clean(outputFile);
            } catch(IOException e) {
                logger.warn("Unable to delete temporary export directory.", e);
            }
        }

    }



    /**
     * resolveSmart interprets the notebook id relative to the scenario project, so the export runs
     * in the notebook's resolved project.
     */
    private void handle(NotebookExportAttachment attachment, Multipart multipart, AuthCtx authCtx, String projectKey, VariableLookup lookup) throws Exception {
        AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, attachment.attachedNotebookId);
        JupyterExport export = null;
        logger.infoV("Handling notebook attachment of notebook=%s mode=%s execute=%s", attachment.attachedNotebookId, attachment.mode, attachment.execute);
        switch (attachment.mode) {
            case CREATE_NEW:
                export = jupyterExportService.create_NT(authCtx, loc.getProjectKey(), loc.getId(), attachment.execute);
                break;
            case USE_LATEST:
                export = jupyterExportService.getLast_NT(loc.getProjectKey(), loc.getId());
                break;
            default:
                throw new IllegalArgumentException("Unsupported attachment mode " + attachment.mode);
        }
        // Inline mode stores the notebook HTML as a template variable, defaulting the variable
        // name to "notebookHtml"; otherwise the HTML is attached as notebook.html encoded in
        // UTF-8.
        if (attachment.isInline) {
            if (StringUtils.isBlank(attachment.htmlVariable)) {
                logger.info("Variable name for notebook as html not defined, using default : 'notebookHtml'");
                attachment.htmlVariable = "notebookHtml";
            }
            lookup.addVariable(attachment.htmlVariable, export.html);
        } else {
            MimeBodyPart fileBodyPart = new MimeBodyPart();
            ByteArrayDataSource source = new ByteArrayDataSource(export.html.getBytes(StandardCharsets.UTF_8), "text/html");
            fileBodyPart.setDataHandler(new DataHandler(source));
            fileBodyPart.setFileName("notebook.html");
            multipart.addBodyPart(fileBodyPart);
        }
    }


    /**
     * Loads the report and its script in a read transaction, then builds outside it, blocking
     * until the future reaches its final response before reading the output file.
     */
    private void handle(RMarkdownReportAttachment attachment, Multipart multipart, AuthCtx authCtx, String projectKey) throws Exception {

        Report report;
        String script;
        try (Transaction transaction = transactionService.beginRead()) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, attachment.attachedReportId);
            report = reportsService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            script = reportsService.getScript(loc.getProjectKey(), loc.getId());
        }

        // The temporary output file is deleted in the finally block whether the build, the read or
        // the attach step fails.
        File outputFile = reportsService.newReportDownloadTempFile(report, attachment.rmdOutputFormat);
        try {
            FutureResponse<RMarkdownReportRunner.ReportBuildResponse> fr = reportsService.startDownload_NT(authCtx, report, script, attachment.rmdOutputFormat, attachment.useLatestSnapshotIfItContainsFormat, outputFile);
            fr = futureService.waitForFinalResponse(fr);
            MimeBodyPart fileBodyPart = new MimeBodyPart();
            try(FileInputStream is = new FileInputStream(outputFile)) {
                ByteArrayDataSource source = new ByteArrayDataSource(is, attachment.rmdOutputFormat.getContentType());
                fileBodyPart.setDataHandler(new DataHandler(source));
                // Attachment name is the report display name plus the format extension, e.g. a PDF
                // output format gives "<display name>.pdf" if its extension is "pdf".
                fileBodyPart.setFileName(report.getDisplayName() + "." + attachment.rmdOutputFormat.getExtension());
                multipart.addBodyPart(fileBodyPart);
            }
        } finally {
            DKUFileUtils.forceDelete(outputFile);
        }
    }

    /**
     * Shared by dashboard and wiki exports: runs the export synchronously, attaches its file, then
     * asks the service to clean the export by id; a cleanup IOException is only logged so the
     * attachment stays in the multipart.
     */
    private <T extends BaseExport> void exportToMultipart(String projectKey, T export, BaseExportService<T, ?, ?> baseExportService,
                                                          Multipart multipart, AuthCtx authCtx) throws Exception{
        File file = baseExportService.exportAndWait(authCtx, export).exportFile;
        try {
            attachFileToEmail(multipart, file);
        } finally {
            try {
                baseExportService.clean(projectKey, export.exportId);
            } catch(IOException e) {
                logger.warn("Unable to delete temporary export directory.", e);
            }
        }
    }

    /**
     * dashboardId must be set. With shouldUseDashboardFormatSettings, a fresh ExportFormat is
     * filled from the dashboard inside a read transaction; the paper size is matched by enum name,
     * so the page section format name must also exist in ExportFormat.PaperSize.
     */
    private void handle(AttachmentService.DashboardExportAttachment attachment, Multipart multipart, AuthCtx authCtx, String projectKey) throws Exception {
        ErrorContext.checkNotNull(attachment.dashboardId, MessageFormat.format(ERR_NO_ATTACHMENT, "dashboard"));
        ExportFormat exportFormat = attachment.exportFormat;
        if (attachment.shouldUseDashboardFormatSettings) {
            try (Transaction t = transactionService.beginRead()) {
                Dashboard dashboard = dashboardsService.getOrNull(projectKey, attachment.dashboardId);
                ErrorContext.checkNotNull(dashboard, "Dashboard " + attachment.dashboardId + " not found");
                exportFormat = new ExportFormat();
                DashboardPageSectionSettings.PageSectionFormat pageSectionFormat = dashboard.pageSectionSettings.getPageSectionFormat();
                exportFormat.paperSize = ExportFormat.PaperSize.valueOf(pageSectionFormat.getFormatName().name());
                exportFormat.fileType = attachment.exportFormat.fileType;
                exportFormat.height = pageSectionFormat.getyInPx();
                exportFormat.width = pageSectionFormat.getxInPx();
            }
        }
        // Filters are passed per slide as given; the export format is either the one from the
        // params or the one rebuilt above.
        DashboardExport export = new DashboardExport(projectKey,
                new DashboardExport.Target(attachment.dashboardId, attachment.filtersBySlide, exportFormat));
        exportToMultipart(projectKey, export, dashboardsExportService, multipart, authCtx);
    }

    /**
     * WHOLE_WIKI exports every article; any other type needs articleId, and the child articles
     * flag is true only for ARTICLE_AND_CHILDREN.
     */
    private void handle(AttachmentService.WikiExportAttachment attachment, Multipart multipart, AuthCtx authCtx, String projectKey) throws Exception {
        ErrorContext.checkNotNull(attachment.exportType, "No export type defined for the wiki export attachment");

        WikiExport export;
        if (attachment.exportType == WikiExportType.WHOLE_WIKI) {
            export = new WikiExport(projectKey, attachment.exportFormat, attachment.exportAttachments);
        } else {
            ErrorContext.checkNotNull(attachment.articleId, MessageFormat.format(ERR_NO_ATTACHMENT, "wiki article"));
            export = new WikiExport(projectKey, attachment.exportFormat, attachment.articleId,
                    attachment.exportType == WikiExportType.ARTICLE_AND_CHILDREN, attachment.exportAttachments);
        }
        exportToMultipart(projectKey, export, wikiExportService, multipart, authCtx);
    }

    /**
     * Does nothing when the folder id or item path is blank. Example substitution:
     * "out/${name}.csv" with name set to "sales" in the lookup becomes "out/sales.csv".
     */
    private void handle(FolderItemAttachment attachment, Multipart multipart, String projectKey,
                        VariableLookup lookup, int maxAttachmentSize, AuthCtx authCtx) throws Exception {
        if (StringUtils.isNotBlank(attachment.folderId) && StringUtils.isNotBlank(attachment.attachedItemPath)) {
            StringSubstitutor substitutor = new StringSubstitutor(lookup);
            String attachedItemPath = substitutor.replace(attachment.attachedItemPath);
            if (StringUtils.isBlank(attachedItemPath)) {
                throw new IllegalArgumentException("Substitution in attached item path yielded an empty path");
            }
            if (attachment.isInline && StringUtils.isBlank(attachment.contentId)) {
                throw new IllegalArgumentException("inline folder items must have a valid contentId");
            }
            ManagedFolderHandler handler = null;
            ManagedFolder folder;
            // Only the folder definition is read inside the transaction; file access happens
            // afterwards through the handler.
            try (Transaction transaction  = transactionService.beginRead()) {
                AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, attachment.folderId);
                folder = managedFolderDAO.getMandatoryUnsafe(loc);
            }

            File localBasePath;
            EnrichedInputStream attachmentStream;
            try {
                handler = (ManagedFolderHandler) folder.buildHandler(authCtx);
                // A local base path is kept only for a local filesystem provider, so the content
                // type can later be probed on the real file; other providers fall back to guessing
                // from the extension.
                localBasePath = handler.getProvider() instanceof LocalFSProvider ? new File(handler.getResolvedPath()) : null;
                long fileSize = handler.getFileSize(attachedItemPath);
                // Size is checked before any bytes are read; the handler is closed first because
                // the exception leaves this method before the stream wrapper that would otherwise
                // own it exists.
                if (fileSize > maxAttachmentSize) {
                    try {
                        handler.close();
                    } catch (Exception e) {
                        logger.errorV(e, "Cannot close managed folder handler for %s", folder.getFullId());
                    }
                    throw new IllegalArgumentException("File produced for the attachment is too large (" + fileSize + " > " + maxAttachmentSize + ")");
                }

                attachmentStream = handler.getInputStream(attachedItemPath);
            } catch(IOException e) {
                if (handler != null) {
                    handler.close();
                }
                throw new IllegalArgumentException("File does not exist:" + attachedItemPath, e);
            }

            byte[] bytesContent;
            // The wrapper receives the handler along with the raw stream; try-with-resources
            // closes it after the whole item is read into memory.
            try (InputStream st = new ManagedFolderHandler.WrappedInputStream(handler, attachmentStream.rawStream())) {
                bytesContent = IOUtils.toByteArray(st);
            }

            // The attachment name is the last path segment, e.g. "out/sales.csv" gives
            // "sales.csv".
            String fileName = PathUtils.splitBasename(attachedItemPath).second;
            String fileContentType = localBasePath != null
                    ? DKUtils.probeContentTypeWithFallback(new File(localBasePath, attachedItemPath))
                    : DKUtils.guessMimeTypeFromExtension(fileName);

            MimeBodyPart fileBodyPart = new MimeBodyPart();
            ByteArrayDataSource source = new ByteArrayDataSource(bytesContent, fileContentType);

            fileBodyPart.setDataHandler(new DataHandler(source));
            fileBodyPart.setFileName(fileName);
            // The angle brackets form a MIME Content-ID header value, which HTML in the message
            // body can reference with a cid: URL carrying the same contentId.
            if (StringUtils.isNotBlank(attachment.contentId)) {
                fileBodyPart.setDisposition("inline");
                fileBodyPart.setContentID("<" + attachment.contentId + ">");
            }

            multipart.addBodyPart(fileBodyPart);
        }
    }

    /**
     * Zips a whole managed folder; does nothing when the folder id is blank.
     */
    private void handle(AttachmentService.FolderAttachment attachment, Multipart multipart, String projectKey, int maxAttachmentSize, AuthCtx authCtx) throws Exception {
        if (StringUtils.isNotBlank(attachment.attachedFolderId)) {
            ManagedFolder folder = null;
            String basePath = "/";
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, attachment.attachedFolderId);
            try (Transaction transaction  = transactionService.beginRead()) {
                folder = managedFolderDAO.getMandatoryUnsafe(loc);
            }
            // A first handler only checks that the folder has a non-empty file, so an empty folder
            // fails with a clear message before any temporary directory is made; it is closed
            // before a second handler is built for zipping.
            try (ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtx)) {
                handler.buildOneProvider();
                FSEnumerationResult result = handler.getProvider().enumerateRecursive("/", FIRST_NOT_EMPTY);
                if (!result.enumerationPrefixExists()) {
                    throw new IllegalArgumentException("The managed folder is empty or contains only empty files");
                }
            }

            // Temporary directory under tmp/ with an 8-character random suffix so concurrent
            // attachments do not collide; AutoDelete removes it with the archive when the block
            // exits.
            File attachmentExportTmpFolder = ApplicationConfigurator.getFile("tmp/attachment" + SecretKeyGenerator.generate(8));
            DKUFileUtils.mkdirs(attachmentExportTmpFolder);
            File targetArchive = DKUFileUtils.getWithin(attachmentExportTmpFolder, folder.name + ".zip");


            try (AutoDelete tmp = new AutoDelete(attachmentExportTmpFolder)) {
                logger.info("Zipping into " + attachmentExportTmpFolder.getAbsolutePath());
                try (ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtx);
                        FileOutputStream fos = new FileOutputStream(targetArchive)) {
                    handler.zipToStream(basePath, fos);
                }

                if (!targetArchive.exists()) {
                    throw new IllegalArgumentException("No file was produced for the attachment");
                }
                // The limit applies to the finished zip, so the whole folder is compressed before
                // an oversized result is rejected.
                if (targetArchive.length() > maxAttachmentSize) {
                    throw new IllegalArgumentException("File produced for the attachment is too large (" + targetArchive.length() + " > " + maxAttachmentSize + ")");
                }

                MimeBodyPart fileBodyPart = new MimeBodyPart();
                byte[] bytesContent;
                try (FileInputStream fis = new FileInputStream(targetArchive)) {
                    bytesContent = IOUtils.toByteArray(fis);
                }

                ByteArrayDataSource  source = new ByteArrayDataSource(bytesContent, "application/zip");
                fileBodyPart.setDataHandler(new DataHandler(source));
                fileBodyPart.setFileName(targetArchive.getName());

                multipart.addBodyPart(fileBodyPart);
            }
        }
    }

    /**
     * Gzips the run log file stored in the lookup under "scenarioRunLogFile" into a bounded
     * buffer, so the limit applies to compressed bytes and an oversized log fails with "Buffer
     * size exceeded" during copying or closing.
     */
    private void handle(Multipart multipart, VariableLookup lookup, int maxAttachmentSize) throws Exception {
        File logFile = (File)lookup.rawGet("scenarioRunLogFile");

        try (LimitedByteArrayOutputStream byteOutputStream = new LimitedByteArrayOutputStream(maxAttachmentSize)) {
            logger.info("Reading log for attachment from " + logFile);
            GZIPOutputStream gzipped = new GZIPOutputStream(byteOutputStream);
            try (FileInputStream fis = new FileInputStream(logFile)) {
                IOUtils.copy(fis, gzipped);
            }
            // Closing the gzip stream writes the trailer and must happen before toByteArray; it
            // also closes the limited stream, which keeps its bytes readable.
            gzipped.close();

            MimeBodyPart fileBodyPart = new MimeBodyPart();
            ByteArrayDataSource source = new ByteArrayDataSource(byteOutputStream.toByteArray(), "application/x-gzip");
            fileBodyPart.setDataHandler(new DataHandler(source));
            fileBodyPart.setFileName("run.log.gz");

            multipart.addBodyPart(fileBodyPart);
        }
    }

    /**
     * Logs a warning and attaches nothing when no dataset is named. The export params object from
     * the attachment is modified in place before it is used.
     */
    private void handle(DatasetExportAttachment attachment, Multipart multipart, AuthCtx authCtx, String projectKey, VariableLookup lookup, int maxAttachmentSize) throws Exception {
        if (StringUtils.isNotBlank(attachment.attachedDataset)) {
            Dataset dataset;
            try (Transaction transaction  = transactionService.beginRead()) {
                dataset = datasetAccessService.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, attachment.attachedDataset));
            }
            ExportParams ep = attachment.exportParams;

            ep.contextProjectKey = projectKey;
            // A fully custom destination writes no local file, so there would be nothing to
            // attach.
            if (ep.destinationType == ExportParams.ExportDestinationType.CUSTOM_MANAGED) {
                throw new IllegalArgumentException("Can't export to fully-custom, no file would be produced for the attachment");
            }

            // Partition selection is only touched for partitioned datasets. Example: partitionId
            // "${day}" with day set to a partition value in the lookup is substituted, parsed into
            // partitions, and their ids become the SELECTED list; a blank id selects ALL.
            if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
                if (StringUtils.isNotBlank(attachment.partitionId)) {
                    String partitionId = new StringSubstitutor(lookup).replace(attachment.partitionId);
                    logger.info("Using partitions : " + partitionId);
                    List<Partition> partitions = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), partitionId);
                    ep.selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
                    ep.selection.selectedPartitions = Lists.newArrayList();
                    for (Partition partition : partitions) {
                        ep.selection.selectedPartitions.add(partition.id());
                    }
                } else {
                    logger.info("No partition specified for attachment, taking ALL");
                    ep.selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
                }
            }

            // Inline rendering caps how many uncompressed bytes are read at the attachment limit,
            // since the HTML string is not size-checked afterwards.
            if (attachment.isInline) {
                if (StringUtils.isBlank(attachment.htmlVariable)) {
                    logger.info("Variable name for dataset as html not defined, using default : 'datasetHtml'");
                    attachment.htmlVariable = "datasetHtml";
                }
                ep.selection.maxReadUncompressedBytes = maxAttachmentSize;
                String tableAsHtml = getDatasetAsHtml(authCtx, dataset, ep, attachment.doNotEscapeHtml);
                lookup.addVariable(attachment.htmlVariable, tableAsHtml);
            } else {
                attachDataset(multipart, authCtx, maxAttachmentSize, dataset, ep);
            }
        } else {
            logger.warn("No dataset to export");
        }
    }

    /**
     * Reads the whole file into memory, names the part after the file and probes its content type;
     * no size check is applied here.
     */
    private void attachFileToEmail(Multipart multipart, File file) throws IOException, MessagingException {
        try (FileInputStream is = new FileInputStream(file)) {
            MimeBodyPart fileBodyPart = new MimeBodyPart();
            ByteArrayDataSource source = new ByteArrayDataSource(is, DKUtils.probeContentTypeWithFallback(file));
            fileBodyPart.setDataHandler(new DataHandler(source));
            fileBodyPart.setFileName(file.getName());
            multipart.addBodyPart(fileBodyPart);
        }
    }

    /**
     * Exports the dataset into a uniquely named temporary directory, rejects a missing or
     * oversized file, then reads it into memory; AutoDelete removes the directory on every exit
     * from the block.
     */
    private void attachDataset(Multipart multipart, AuthCtx authCtx, int maxAttachmentSize, Dataset dataset, ExportParams ep) throws Exception {
        File attachmentExportTmpFolder = ApplicationConfigurator.getFile("tmp/attachment" + SecretKeyGenerator.generate(8));
        DKUFileUtils.mkdirs(attachmentExportTmpFolder);

        ep.filenameBase = dataset.getName();

        // Custom exporters provide their own mime type
        MimeTypeUtils.MimeType mimeType = ep.exporterType == null
                ? exportUtils.computeMimeType(ep)
                : CustomExportersRegistry.getExporter(ep.exporterType).getMimeType(ep);
        // The extension string is appended directly to the dataset name, so it carries any
        // separator itself.
        File outputFile = new File(attachmentExportTmpFolder, dataset.getName() + mimeType.extension);

        // Coloring is null unless the export asks for it and explore settings hold a coloring
        // script.
        SerializedShakerScript.TableColoring coloring = retrieveTableColoring(ep, dataset.getProjectKey(), dataset.getName());

        try (AutoDelete tmp = new AutoDelete(attachmentExportTmpFolder)) {
            ExportInput ei = new ExportDataset(authCtx, dataset.serialize(), ExportUtils.convertColoring(coloring));
            BasicExportHandler exportHandler = new BasicExportHandler();
            exportHandler.doExport(authCtx, ei, ep, outputFile);

            if (!outputFile.exists()) {
                throw new IllegalArgumentException("No file was produced for the attachment");
            }
            if (outputFile.length() > maxAttachmentSize) {
                throw new IllegalArgumentException("File produced for the attachment is too large (" + outputFile.length() + " > " + maxAttachmentSize + ")");
            }

            MimeBodyPart fileBodyPart = new MimeBodyPart();
            byte[] bytesContent;
            try (FileInputStream fis = new FileInputStream(outputFile)) {
                bytesContent = IOUtils.toByteArray(fis);
            }
            ByteArrayDataSource source = new ByteArrayDataSource(bytesContent, mimeType.mimeType);

            fileBodyPart.setDataHandler(new DataHandler(source));
            fileBodyPart.setFileName(outputFile.getName());

            multipart.addBodyPart(fileBodyPart);
        }
    }







    /**
     * Renders the selected rows as an HTML table string: a header row, no border, empty text for
     * nulls and no indentation.
     */
    private String getDatasetAsHtml(AuthCtx authCtx, Dataset dataset, ExportParams ep, boolean doNotEscapeHtml) throws Exception {
        HtmlFormat.Config config = new HtmlFormat.Config();
        config.applyColoring = ep.applyColoring;
        config.cssClasses = "";
        config.header = true;
        config.border = 0;
        config.nullString = "";
        config.indentString = null;
        config.doNotEscapeHtml = doNotEscapeHtml;

        OutputFormatter formatter = FormatFactory.buildFormatter(authCtx, dataset.getProjectKey(), "html", config);
        SerializedShakerScript script = new SerializedShakerScript();
        script.coloring = retrieveTableColoring(ep, dataset.getProjectKey(), dataset.getName());
        // With a coloring script, the formatter gets the coloring and, when the data service
        // returns one, an in-memory table computed by running the script on the dataset.
        if (script.coloring != null) {
            script.contextProjectKey = script.getProjectKey(dataset);
            script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
            // The two generic schemes are replaced by the specific rules they were saved with:
            // non-empty coloring groups win, otherwise non-empty individual column rules,
            // otherwise the scheme stays as it is.
            if (script.coloring.scheme == ColoringDefinition.TableColoringScheme.ALL_COLUMNS_VALUES || script.coloring.scheme == ColoringDefinition.TableColoringScheme.MEANING_AND_STATUS) {
                if (script.coloring.coloringGroups != null && script.coloring.coloringGroups.size() > 0) {
                    script.coloring.scheme = ColoringDefinition.TableColoringScheme.COLORING_GROUPS;
                } else if (script.coloring.individualColumnsRules != null && script.coloring.individualColumnsRules.size() > 0) {
                    script.coloring.scheme = ColoringDefinition.TableColoringScheme.INDIVIDUAL_COLUMNS_RULES;
                }
            }
            TableColoring tableColoring = ExportUtils.convertColoring(script.coloring);
            formatter.setColoring(tableColoring);
            MemScriptRunner.TableWithReport tableWithReport = ((DataService) SpringUtils.getBean(DataService.class))
                    .get_NOTRANSACTION(dataset, script, null, null, true, authCtx);
            if (tableWithReport != null && tableWithReport.table != null) {
                formatter.setMemTable(tableWithReport.table);
            }
        }

        Schema datasetSchema = dataset.getSchema();
        formatter.setOutputSchema(datasetSchema);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();

        OutputWriter out = new StreamOutputWriter(baos, formatter);
        out.init(cf);
        // Pushes rows honoring ep.selection, including partitions and the uncompressed read cap
        // set by the caller; lastRowEmitted lets the writer finish its output before the buffer is
        // read.
        UniversalSingleThreadPusher.push(authCtx, dataset, ep.selection, out, cf, rf, new WarningsContext());
        out.lastRowEmitted();

        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return baos.toString();
    }

    /**
     * Export switches read from application params with false as default, each broader flag
     * forcing the narrower ones on.
     */
    private static class ExportRestrictions {
        public final boolean disableAll;
        public final boolean disableAllData;
        public final boolean disableAllDataset;
        public ExportRestrictions(Params params) {
            disableAll = params.getBoolParam("dku.exports.disableAllExports", false);
            disableAllData = disableAll || params.getBoolParam("dku.exports.disableAllDataExports", false);
            disableAllDataset = disableAllData || params.getBoolParam("dku.exports.disableAllDatasetExports", false);
        }

    }
    /**
     * Returns the coloring saved in the dataset's explore settings only when applyColoring is set;
     * any failure is logged and yields null so the export proceeds without coloring.
     */
    private SerializedShakerScript.TableColoring retrieveTableColoring(ExportParams exportParams, String projectKey, String datasetName) {
        try {
            if (exportParams.applyColoring) {
                DatasetExploreSettingsDAO exploreSettingsDAO = SpringUtils.getBean(DatasetExploreSettingsDAO.class);
                try (Transaction transaction = transactionService.beginRead()) {
                    DatasetExploreSettings exploreSettings = exploreSettingsDAO.getUnsafe(projectKey, datasetName);
                    if (exploreSettings != null && exploreSettings.script != null) {
                        return exploreSettings.script.coloring;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Unable to retrieve table coloring for dataset %s.%s",projectKey, datasetName), e);
        }
        return null;
    }
    /**
     * Static logger shared by all handlers of the service.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.attachements.service");

}
