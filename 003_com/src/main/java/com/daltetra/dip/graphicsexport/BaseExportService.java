/*
 * Runs graphics exports as background futures and later hands the produced file back to the user
 * who owned the export. checkAndEnrichExport validates a request (non-blank project key, project
 * permission, feature flag), resolves the internal root URL and the browser sandbox flag, and lets
 * a subclass build the enriched export. Subclasses create an ExportFutureThread in
 * newFutureThread, and export or exportAndWait run it. The thread makes a temporary API key, runs
 * the subclass script into a raw folder, post-processes into a final folder, and writes
 * export-desc.json with the file name and owner. getExportFile reads that descriptor to check
 * ownership and locate the file, and clean must come only after that read because it deletes the
 * whole per-export folder.
 */
package com.daltetra.dip.graphicsexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.hooks.FileExportPostprocessingHookHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Range;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseExportService<T extends BaseExport, U extends ExportFormat, S extends EnrichedExport> {


    /**
     * Each export gets its own temp folder named graphics-export/<projectKey> with the export id
     * beneath it; both directory helpers at the end build this same relative name.
     */
    private static final String TMP_EXPORT_DIRECTORY = "graphics-export";

    /**
     * The subclass script writes into raw, post-processing goes through post-process, and only
     * final survives doExport, holding the delivered file and its descriptor.
     */
    private static final String RAW_DIRECTORY = "raw";
    private static final String POST_PROCESS_DIRECTORY = "post-process";
    private static final String FINAL_DIRECTORY = "final";

    /**
     * doExport writes this descriptor last, so getExportFile treats its absence as "no finished
     * export" for that project and id.
     */
    private static final String EXPORT_DESC_JSON_FILE = "export-desc.json";

    private static final String SANDBOX_DIP_PROPERTY = "dku.exports.chrome.sandbox";

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    protected FutureService futureService;

    @Autowired
    private InternalAPIKeysService internalAPIKeysService;

    @Autowired
    protected GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    public static boolean isChromeSandboxingEnabled(){
        // Sandboxing stays on unless the property is "false" in any letter case; a missing
        // property defaults to "true", and any other value such as "no" also leaves it on.
        String useSandbox = ApplicationConfigurator.getProperty(SANDBOX_DIP_PROPERTY, "true");
        return !"false".equalsIgnoreCase(useSandbox);
    }

    public FutureResponse<ExportResult> export(AuthCtx user, T export) throws Exception {
        return futureService.safeRunFuture(newFutureThread(user, export), 0);
    }

    public ExportResult exportAndWait(AuthCtx user, T export) throws Exception {
        // Blocks until the future finishes; the anonymous TypeToken subclass keeps the generic
        // type FutureResponse<ExportResult>, which Java erasure would otherwise drop.
        return futureService.runAndWait(newFutureThread(user, export), new TypeToken<FutureResponse<ExportResult>>() {});
    }

    public File getExportFile(AuthCtx user, String projectKey, String exportId) throws IOException, DKUSecurityException {
        File finalExportDirectory = new File(getTmpExportDirectory(projectKey, exportId), FINAL_DIRECTORY);
        File exportDescFile = new File(finalExportDirectory, EXPORT_DESC_JSON_FILE);
        // Also reached after clean has removed the folder, so a second retrieval of the same
        // export fails here.
        if (!exportDescFile.exists()) {
            throw new IllegalArgumentException("No export data found for specified projectKey and exportId.");
        }
        ExportFileDesc exportFileDesc = JSON.parseFile(exportDescFile, ExportFileDesc.class);
        // Only the user whose identifier was stored when the export finished may fetch it;
        // Objects.equals makes a null stored owner match only a null identifier.
        if (!Objects.equals(exportFileDesc.owner, user.getAssociatedDSSUserOrIdentifier())) {
            throw new DKUSecurityException("You don't have the right retrieve the export for the specified projectKey and exportId.");
        }
        // The stored name goes through sanitizeFilename before being resolved in the final folder;
        // a descriptor whose data file is gone raises IllegalStateException rather than returning
        // a missing file.
        File exportFile = new File(finalExportDirectory, GraphicsExportUtils.sanitizeFilename(exportFileDesc.filename));
        if (!exportFile.exists()) {
            throw new IllegalStateException("Found export-desc.json file but associated export data file is missing.");
        }
        return exportFile;
    }

    /**
     * Clean up temporary export directory. The export must be read before calling this method.
     * @param projectKey is the project of the export
     * @param exportId is the unique id of the export
     * @throws IOException
     */
    public void clean(String projectKey, String exportId) throws IOException {
        // Deletes the raw, post-process and final folders together, so the file returned by
        // getExportFile is no longer readable afterwards.
        DKUFileUtils.deleteDirectory(getTmpExportDirectory(projectKey, exportId));
    }

    /**
     * Subclasses build the concrete thread, which decides the title, target count, script and
     * post-processing of the export.
     */
    protected abstract BaseExportService<T, U, S>.ExportFutureThread newFutureThread(AuthCtx user, T export) throws IOException, DKUSecurityException;

    @VisibleForTesting
    public S checkAndEnrichExport(AuthCtx user, T export, Privileges.ProjectLevelPrivilegeType expectedPrivilege) throws IOException, DKUSecurityException {
        // Checked before the read transaction opens, so a blank key fails with
        // IllegalArgumentException without touching permissions or settings.
        Preconditions.checkArgument(StringUtils.isNotBlank(export.projectKey), "Project Key not specified");
        // The permission check and the settings read share one read transaction, which closes
        // before the subclass overload returns its result.
        try (Transaction t = transactionService.beginRead()) {
            checkExportPermission(user, export, expectedPrivilege);

            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            if (!generalSettings.graphicsExportsEnabled) {
                throw new IllegalStateException("Graphics export feature is not enabled");
            }
            String rootUrl = UrlUtil.getDSSInternalRootUrl(generalSettings);
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            HrefContext hrefContext = new HrefContext(rootUrl);

            boolean browserSandBoxing = isChromeSandboxingEnabled();

            return checkAndEnrichExport(export, hrefContext, browserSandBoxing);
        }
    }

    /**
     * Protected so a subclass can replace the project-level permission check with its own rule.
     */
    protected void checkExportPermission(AuthCtx user, T export, Privileges.ProjectLevelPrivilegeType expectedPrivilege) throws DKUSecurityException {
        projectsService.checkPerm(user, export.projectKey, expectedPrivilege);
    }

    protected abstract S checkAndEnrichExport(T export, HrefContext hrefContext, boolean browserSandBoxing) throws IOException;

    @VisibleForTesting
    public U checkAndEnrichExportFormat(U format, Range<Integer> widthRange, Range<Integer> heightRange) {
        Preconditions.checkNotNull(format.paperSize, "Paper size must be specified (A4, US_LETTER, SCREEN_16_9, CUSTOM)");
        Preconditions.checkNotNull(format.fileType, "File type must specified (PDF, JPEG, PNG)");

        // A fresh subclass instance receives only paper size, file type, orientation, width and
        // height from the request, so any other field of the request is not carried over.
        U result = newExportFormat();
        result.paperSize = format.paperSize;
        result.fileType = format.fileType;

        // A non-null ratio means the size follows from one dimension; a null ratio means both
        // dimensions must be given explicitly.
        if (format.paperSize.ratio != null) {
            if (format.orientation == ExportFormat.Orientation.PORTRAIT) {
                result.orientation = ExportFormat.Orientation.PORTRAIT;
                if (format.width == null) {
                    Preconditions.checkArgument(format.height == null || widthRange.contains(format.height), "Specified height is out of range " + widthRange + ": " + format.height);
                    // With height and width both null and ratio 1.5, height defaults to 1920 and
                    // width becomes round(1920 / 1.5) = 1280.
                    result.height = format.height != null ? format.height : 1920;
                    // Using ratio to set width. paperSize.ratio is height/width
                    result.width = (int) Math.round(result.height / format.paperSize.ratio);
                } else {
                    Preconditions.checkArgument(heightRange.contains(format.width), "Specified width is out of range " + heightRange + ": " + format.width);
                    result.width = format.width;
                    // Using ratio to set height. paperSize.ratio is height/width
                    result.height = (int) Math.round(result.width * format.paperSize.ratio);
                }
            } else {
                // Any orientation other than PORTRAIT, including null, is normalized to LANDSCAPE.
                result.orientation = ExportFormat.Orientation.LANDSCAPE;
                if (format.height == null) {
                    Preconditions.checkArgument(format.width == null || widthRange.contains(format.width), "Specified width is out of range " + widthRange + ": " + format.width);
                    result.width = format.width != null ? format.width : 1920;
                    // Using ratio to set height
                    result.height = (int) Math.round(result.width / format.paperSize.ratio);
                } else {
                    Preconditions.checkArgument(heightRange.contains(format.height), "Specified height is out of range " + heightRange + ": " + format.height);
                    result.height = format.height;
                    // Using ratio to set width
                    result.width = (int) Math.round(result.height * format.paperSize.ratio);
                }
            }
        } else {
            // Custom sizes take both dimensions as given, each checked against its own range, and
            // carry no orientation.
            Preconditions.checkArgument(format.width != null, "Width must be specified with custom paperSize");
            Preconditions.checkArgument(format.height != null, "Height must be specified with custom paperSize");
            Preconditions.checkArgument(widthRange.contains(format.width), "Specified width is out of range: " + format.width + ". Acceptable range:" + widthRange);
            Preconditions.checkArgument(heightRange.contains(format.height), "Specified height is out of range: " + format.height + ". Acceptable range:" + heightRange);
            result.orientation = null;
            result.width = format.width;
            result.height = format.height;
        }

        return result;
    }

    /**
     * Lets the generic method return the subclass's concrete format type.
     */
    protected abstract U newExportFormat();

    /**
     * JSON shape of export-desc.json, written by doExport and read back by getExportFile.
     */
    private static class ExportFileDesc {
        public String filename;
        public String owner;

        public ExportFileDesc(String filename, String owner) {
            this.filename = filename;
            this.owner = owner;
        }
    }

    /**
     * Inner, non-static class, so each thread reaches the enclosing service's injected API key,
     * audit and helper members.
     */
    public abstract class ExportFutureThread extends SimpleFutureThread<ExportResult> {

        protected final EnrichedExport export;
        protected final FuturePayload futurePayload;

        public ExportFutureThread(AuthCtx user, EnrichedExport export) {
            super(user);
            this.export = export;
            // Built in the constructor after export is set, since the payload reads
            // export.projectKey; a subclass override runs here before that subclass's own field
            // initializers, so it can rely only on export.
            this.futurePayload = buildExportFuturePayload();
        }

        @Override
        public FuturePayload getPayload() {
            return this.futurePayload;
        }

        @Override
        public ExportResult compute() throws Exception {
            // The key is created before the progress state; the finally block deletes it whether
            // doExport returns or throws, including when pushing the progress state fails.
            InternalAPIKeysService.APIKey key = createAPIKey(export.projectKey);
            // The progress state uses the subclass title and target count and is closed when the
            // try block exits.
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(getTitle(), getExportTargetCount(), FutureProgressState.StateUnit.NONE)) {
                return doExport(key, fp);
            } finally {
                deleteAPIKey(key);
            }
        }

        protected abstract String getTitle();

        protected abstract int getExportTargetCount();

        protected abstract File postProcessGeneratedFiles(File rawDirectory, File postProcessDirectory, File finalDirectory) throws Exception;

        protected abstract void executeScript(InternalAPIKeysService.APIKey key, File rawDirectory, final FutureProgressState progressState) throws IOException, InterruptedException;

        protected abstract FuturePayload buildExportFuturePayload();

        /**
         * For exportType "dashboard", fileType "PDF" and project P this gives action
         * export_dashboard, one target (P, PDF) and display name "Export dashboard from P to PDF".
         */
        protected FuturePayload buildExportFuturePayload(String exportType, String fileType) {
            FuturePayload fp = new FuturePayload();
            fp.action = "export_" + exportType;
            fp.targets.add(new FuturePayload.FuturePayloadTarget(export.projectKey, fileType));
            fp.displayName = String.format("Export %s from %s to %s", exportType, export.projectKey, fileType);
            return fp;
        }

        private ExportResult doExport(InternalAPIKeysService.APIKey key, final FutureProgressState progressState) throws Exception {
            File tmpDirectory = getTmpExportDirectory(export.projectKey, export.exportId);
            // Folders are created in the order raw, post-process, final; a leftover folder from an
            // earlier run with the same id is reused rather than rejected.
            File rawExportDirectory = createIfMissing(new File(tmpDirectory, RAW_DIRECTORY));
            File postProcessDirectory = createIfMissing(new File(tmpDirectory, POST_PROCESS_DIRECTORY));
            File finalExportDirectory = createIfMissing(new File(tmpDirectory, FINAL_DIRECTORY));

            logger.info("Executing headless browser to export the DSS item");

            // The script writes into raw using the temporary API key and reports on the progress
            // state.
            executeScript(key, rawExportDirectory, progressState);

            logger.info("Post-processing export");
            File exportFile = postProcessGeneratedFiles(rawExportDirectory, postProcessDirectory, finalExportDirectory);
            logger.info("Finalizing export");

            ExportFileDesc exportDescFile = new ExportFileDesc(
                    GraphicsExportUtils.sanitizeFilename(exportFile.getName()),
                    owner.getAssociatedDSSUserOrIdentifier());
            // The descriptor is written only after post-processing returns the final file, so
            // getExportFile never sees a descriptor ahead of its data; the owner comes from the
            // thread's owning context.
            Files.write(JSON.json(exportDescFile), new File(finalExportDirectory, EXPORT_DESC_JSON_FILE), Charsets.UTF_8);

            // Clean up raw and postprocess directories
            DKUFileUtils.deleteDirectory(rawExportDirectory);
            DKUFileUtils.deleteDirectory(postProcessDirectory);

            // Runs after the intermediates are gone; if it throws, compute fails even though the
            // final file and descriptor are already on disk.
            FileExportPostprocessingHookHandler.onPostGraphicExport(getOwner(), exportFile, export);

            return new ExportResult(export.projectKey, export.exportId, exportFile);
        }

        private File createIfMissing(File directory) throws IOException {
            // The exists check comes first because mkdirs returns false for a directory that
            // already exists, which would otherwise be reported as a failure.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Unable to create directory " + directory);
            }
            return directory;
        }

        private InternalAPIKeysService.APIKey createAPIKey(String projectKey) {
            AuthCtx authCtx = getOwner();
            // The key's user is the associated DSS user or else the impersonated one; if neither
            // is set, the call fails before any key is created.
            String associatedUser = authCtx.getAssociatedDSSUser() != null ? authCtx.getAssociatedDSSUser() :
                    authCtx.getDSSUserForImpersonation();
            if (StringUtils.isBlank(associatedUser)) {
                throw new IllegalArgumentException("The provided API key does not impersonate a DSS user. Please use a personal API key or a global API key impersonating a DSS user.");
            }
            InternalAPIKeysService.APIKey apiKey = internalAPIKeysService.createTmpKey(authCtx);
            // Each creation emits an audit event with the project key; deletion below emits a
            // matching event that also records the export id.
            auditTrailService.generic("internal-api-key-creation")
                    .with("projectKey", projectKey)
                    .emit();

            return apiKey;
        }

        private void deleteAPIKey(InternalAPIKeysService.APIKey key) {
            internalAPIKeysService.deleteTmpKey(key);
            auditTrailService.generic("internal-api-key-deletion")
                    .with("projectKey", export.projectKey)
                    .with("exportId", export.exportId)
                    .emit();
        }

    }

    /**
     * Retrieve an export result directory at normal location for a specified projectKey and exportId. No file is created.
     * @param projectKey is the project of the export
     * @param exportId is the unique id of the export
     * @return a File object
     */
    public static File retrieveTmpExportDirectory(String projectKey, String exportId) {
        // Builds the same location as getTmpExportDirectory but, per its contract, creates
        // nothing.
        return DKUApp.getFile("tmp", TMP_EXPORT_DIRECTORY + "/" + projectKey, exportId);
    }

    /**
     * Retrieve an export result directory at normal location for a specified projectKey and exportId. Folder is created including parent folders.
     * @param projectKey is the project of the export
     * @param exportId is the unique id of the export
     * @return a File object
     */
    private static File getTmpExportDirectory(String projectKey, String exportId) throws IOException {
        // Used by getExportFile, clean and doExport, so all three resolve the same folder for a
        // given project and export id.
        return DSSTempUtils.getTempFolderWithSpecificName(TMP_EXPORT_DIRECTORY + "/" + projectKey, exportId);
    }

    /**
     * Shared by every export thread; doExport logs each stage, namely script, post-processing and
     * finalizing.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.export");
}
