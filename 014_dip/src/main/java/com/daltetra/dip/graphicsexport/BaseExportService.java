/*
 * Runs graphics exports of project items as background futures and serves the resulting files
 * afterwards. A public entry point asks the subclass for an ExportFutureThread. That thread
 * creates a temporary key for the caller, has the subclass script write raw files, lets the
 * subclass turn them into one final file, and records a JSON descriptor naming that file and its
 * owner. The per-export temp directory, derived only from project key and export id, is the state
 * shared between the worker, getExportFile and clean. Callers are expected to validate requests
 * first through checkAndEnrichExport and checkAndEnrichExportFormat, which subclasses complete
 * through their abstract hooks.
 */
package com.daltetra.dip.graphicsexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.hooks.FileExportPostprocessingHookHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportFormat.Orientation;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.InternalAPIKeysService.APIKey;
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
     * Non-static inner class, so each thread reaches the enclosing service's injected services,
     * constants and logger. Subclasses supply the title, progress count, payload, script execution
     * and post-processing.
     */
    public abstract class ExportFutureThread extends SimpleFutureThread<ExportResult> {
        protected final EnrichedExport export;
        protected final FuturePayload futurePayload;

        /**
         * The export is assigned before the payload is built because the two-argument payload
         * helper reads export.projectKey. An overriding buildExportFuturePayload runs from this
         * constructor, before any field of the subclass itself is initialized.
         */
        public ExportFutureThread(AuthCtx user, EnrichedExport export) {
            super(user);
            this.export = export;
            this.futurePayload = buildExportFuturePayload();
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public ExportResult compute() throws Exception {
            // The key is created outside the try, so a failure in createAPIKey leaves nothing to
            // delete. Once it exists, the finally block deletes it whether doExport returns or
            // throws.
            APIKey key = createAPIKey(export.projectKey);
            // The progress state is closed by try-with-resources before the finally block deletes
            // the key. Its total is the subclass's target count, with no unit attached.
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(getTitle(), getExportTargetCount(), FutureProgressState.StateUnit.NONE)) {
                return doExport(key, fp);
            } finally {
                deleteAPIKey(key);
            }
        }

        protected abstract String getTitle();
        protected abstract int getExportTargetCount();
        protected abstract File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception;
        protected abstract void executeScript(APIKey key, File rawExportDirectory, final FutureProgressState progressState) throws Exception;
        protected abstract FuturePayload buildExportFuturePayload();

        /**
         * Helper for subclass payloads with one target, the project and file type. For example,
         * exportType "dashboard", project "P1" and fileType "PDF" give action "export_dashboard"
         * and display name "Export dashboard from P1 to PDF".
         */
        protected FuturePayload buildExportFuturePayload(String exportType, String fileType) {
            FuturePayload fp = new FuturePayload();
            fp.action = "export_" + exportType;
            fp.targets.add(new FuturePayloadTarget(export.projectKey, fileType));
            fp.displayName = String.format("Export %s from %s to %s", exportType, export.projectKey, fileType);
            return fp;
        }

        /**
         * Raw output, post-processing work and the final file live in three sibling directories
         * under the export's temp folder. Only the final directory survives a successful run.
         */
        private ExportResult doExport(APIKey key, final FutureProgressState progressState) throws Exception {
            // The same directory is resolved later by getExportFile and clean from the project key
            // and export id alone, so these two values must identify one export.
            File tmpDirectory = getTmpExportDirectory(export.projectKey, export.exportId);
            File rawExportDirectory = createIfMissing(new File(tmpDirectory, RAW_DIRECTORY));
            File postProcessDirectory = createIfMissing(new File(tmpDirectory, POST_PROCESS_DIRECTORY));
            File finalExportDirectory = createIfMissing(new File(tmpDirectory, FINAL_DIRECTORY));

            logger.info("Executing headless browser to export the DSS item");
            executeScript(key, rawExportDirectory, progressState);
            logger.info("Post-processing export");
            File exportFile = postProcessGeneratedFiles(rawExportDirectory, postProcessDirectory, finalExportDirectory);
            logger.info("Finalizing export");

            // The descriptor is written only after post-processing returns, so its presence marks
            // a finished export for getExportFile. It stores the sanitized file name, which
            // getExportFile sanitizes again before use, and the owner it will compare against the
            // caller.
            ExportFileDesc exportDescFile = new ExportFileDesc(GraphicsExportUtils.sanitizeFilename(exportFile.getName()), getOwner().getAssociatedDSSUserOrIdentifier());
            Files.write(JSON.json(exportDescFile), new File(finalExportDirectory, EXPORT_DESC_JSON_FILE), Charsets.UTF_8);

            // These deletions run only on success. If the script or post-processing throws, the
            // raw and post-process folders stay until clean removes the whole export directory.
            DKUFileUtils.deleteDirectory(rawExportDirectory);
            DKUFileUtils.deleteDirectory(postProcessDirectory);

            // The post-export hook receives the final file after the intermediate folders are gone
            // and before the result is returned.
            FileExportPostprocessingHookHandler.onPostGraphicExport(getOwner(), exportFile, export);

            return new ExportResult(export.projectKey, export.exportId, exportFile);
        }

        private File createIfMissing(File directory) throws IOException {
            // An existing directory is reused as is; mkdirs also creates missing parents. If
            // creation fails, the export stops with an IOException.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Unable to create directory " + directory);
            }
            return directory;
        }

        private APIKey createAPIKey(String projectKey) {
            AuthCtx authCtx = getOwner();
            // The associated user is preferred; the impersonation user is used only when no
            // associated user is set. A blank result rejects the request before any key is
            // created.
            String associatedUser = authCtx.getAssociatedDSSUser() != null ? authCtx.getAssociatedDSSUser() : authCtx.getDSSUserForImpersonation();
            if (StringUtils.isBlank(associatedUser)) {
                throw new IllegalArgumentException("The provided API key does not impersonate a DSS user. Please use a personal API key or a global API key impersonating a DSS user.");
            }
            APIKey apiKey = internalAPIKeysService.createTmpKey(authCtx);
            // Each temporary key creation is audited with the project key, and deleteAPIKey audits
            // the matching deletion with the export id too.
            auditTrailService.generic("internal-api-key-creation")
                    .with("projectKey", projectKey)
                    .emit();
            return apiKey;
        }

        private void deleteAPIKey(APIKey key) {
            internalAPIKeysService.deleteTmpKey(key);
            auditTrailService.generic("internal-api-key-deletion")
                    .with("projectKey", export.projectKey)
                    .with("exportId", export.exportId)
                    .emit();
        }
    }

    /**
     * Sandboxing stays on unless the property equals "false" in any letter case. A missing
     * property, "FALSE" or "no" give true, true and false is not reached except for
     * "false"/"FALSE", so "no" also keeps it enabled.
     */
    public static boolean isChromeSandboxingEnabled() {
        String useSandbox = ApplicationConfigurator.getProperty(SANDBOX_DIP_PROPERTY, "true");
        return !"false".equalsIgnoreCase(useSandbox);
    }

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

    private static final String TMP_EXPORT_DIRECTORY = "graphics-export";
    private static final String RAW_DIRECTORY = "raw";
    private static final String POST_PROCESS_DIRECTORY = "post-process";
    private static final String FINAL_DIRECTORY = "final";
    private static final String EXPORT_DESC_JSON_FILE = "export-desc.json";
    private static final String SANDBOX_DIP_PROPERTY = "dku.exports.chrome.sandbox";

    /**
     * Submits the export as a future and returns its response without waiting for the result.
     */
    public FutureResponse<ExportResult> export(AuthCtx user, T export) throws Exception {
        return futureService.safeRunFuture(this.newFutureThread(user, export), 0);
    }

    /**
     * Runs the same thread but blocks until it finishes, deserializing the future's response into
     * an ExportResult.
     */
    public ExportResult exportAndWait(AuthCtx user, T export) throws Exception {
        return futureService.runAndWait(this.newFutureThread(user, export), new TypeToken<FutureResponse<ExportResult>>(){});
    }

    /**
     * Reads a finished export back from disk. The descriptor must exist, its owner must match the
     * caller, and the file it names must still be present.
     */
    public File getExportFile(AuthCtx user, String projectKey, String exportId) throws IOException, DKUSecurityException {
        File finalExportDirectory = new File(getTmpExportDirectory(projectKey, exportId), FINAL_DIRECTORY);
        File exportDescFile = new File(finalExportDirectory, EXPORT_DESC_JSON_FILE);
        if (!exportDescFile.exists()) {
            throw new IllegalArgumentException("No export data found for specified projectKey and exportId.");
        }

        ExportFileDesc exportFileDesc = JSON.parseFile(exportDescFile, ExportFileDesc.class);
        // Objects.equals compares the stored owner with the caller's user or identifier, so a null
        // on one side only matches a null on the other.
        if (!Objects.equals(exportFileDesc.owner, user.getAssociatedDSSUserOrIdentifier())) {
            throw new DKUSecurityException("You don't have the right retrieve the export for the specified projectKey and exportId.");
        }

        File exportFile = new File(finalExportDirectory, GraphicsExportUtils.sanitizeFilename(exportFileDesc.filename));
        if (!exportFile.exists()) {
            throw new IllegalStateException("Found export-desc.json file but associated export data file is missing.");
        }

        return exportFile;
    }

    /**
     * Removes the whole export directory, including the final file and its descriptor. After this,
     * getExportFile fails for that export id.
     */
    public void clean(String projectKey, String exportId) throws IOException {
        DKUFileUtils.deleteDirectory(getTmpExportDirectory(projectKey, exportId));
    }

    protected abstract ExportFutureThread newFutureThread(AuthCtx user, T export) throws IOException, DKUSecurityException;

    @VisibleForTesting
    public S checkAndEnrichExport(AuthCtx user, T export, ProjectLevelPrivilegeType expectedPrivilege) throws IOException, DKUSecurityException {
        Preconditions.checkArgument(StringUtils.isNotBlank(export.projectKey), "Project Key not specified");

        try (Transaction t = transactionService.beginRead()) {
            checkExportPermission(user, export, expectedPrivilege);

            GeneralSettings generalSettings = generalSettingsDAO.read();
            if (!generalSettings.graphicsExportsEnabled) {
                throw new IllegalStateException("Graphics export feature is not enabled");
            }

            String rootUrl = UrlUtil.getDSSInternalRootUrl(generalSettings);
            // Exactly one trailing slash is removed, so a root URL ending in "/app/" becomes
            // "/app". Links built from the href context can then add their own leading slash.
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            HrefContext hrefContext = new HrefContext(rootUrl);

            boolean browserSandBoxing = isChromeSandboxingEnabled();

            return checkAndEnrichExport(export, hrefContext, browserSandBoxing);
        }
    }

    protected void checkExportPermission(AuthCtx user, T export, ProjectLevelPrivilegeType expectedPrivilege) throws DKUSecurityException {
        projectsService.checkPerm(user, export.projectKey, expectedPrivilege);
    }

    protected abstract S checkAndEnrichExport(T export, HrefContext hrefContext, boolean useSandbox) throws IOException;

    @VisibleForTesting
    public U checkAndEnrichExportFormat(U format, Range<Integer> widthRange, Range<Integer> heightRange) {
        Preconditions.checkNotNull(format.paperSize, "Paper size must be specified (A4, US_LETTER, SCREEN_16_9, CUSTOM)");
        Preconditions.checkNotNull(format.fileType, "File type must specified (PDF, JPEG, PNG)");

        U result = newExportFormat();
        result.paperSize = format.paperSize;
        result.fileType = format.fileType;

        // A paper size with a ratio fixes one side from the other. Any orientation other than
        // PORTRAIT, null included, is treated as landscape.
        if (format.paperSize.ratio != null) {
            if (format.orientation == Orientation.PORTRAIT) {
                result.orientation = Orientation.PORTRAIT;

                // In portrait the width wins when given: the height is then recomputed and any
                // supplied height is ignored. With no width, the height defaults to 1920; with
                // ratio 1.5 the width becomes round(1920 / 1.5) = 1280.
                if (format.width == null) {
                    Preconditions.checkArgument(format.height == null || widthRange.contains(format.height), "Specified height is out of range " + widthRange + ": " + format.height);
                    result.height = format.height != null ? format.height : 1920;
                    result.width = (int) Math.round(result.height / format.paperSize.ratio);
                } else {
                    Preconditions.checkArgument(heightRange.contains(format.width), "Specified width is out of range " + heightRange + ": " + format.width);
                    result.width = format.width;
                    result.height = (int) Math.round(result.width * format.paperSize.ratio);
                }

            } else {
                result.orientation = Orientation.LANDSCAPE;

                // In landscape the height wins when given, and any supplied width is ignored. With
                // no height, the width defaults to 1920; with ratio 1.5 the height becomes
                // round(1920 / 1.5) = 1280, and a given height of 1000 gives width 1500.
                if (format.height == null) {
                    Preconditions.checkArgument(format.width == null || widthRange.contains(format.width), "Specified width is out of range " + widthRange + ": " + format.width);
                    result.width = format.width != null ? format.width : 1920;
                    result.height = (int) Math.round(result.width / format.paperSize.ratio);
                } else {
                    Preconditions.checkArgument(heightRange.contains(format.height), "Specified height is out of range " + heightRange + ": " + format.height);
                    result.height = format.height;
                    result.width = (int) Math.round(result.height * format.paperSize.ratio);
                }
            }
        } else {
            // Without a ratio both sides are required and used unchanged, and the orientation is
            // left null.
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

    protected abstract U newExportFormat();

    /**
     * Builds the same "graphics-export/<projectKey>" plus export id path as getTmpExportDirectory,
     * but resolves it through the application file helper rather than the temp-folder utility.
     */
    public static File retrieveTmpExportDirectory(String projectKey, String exportId) {
        return DKUApp.getFile("tmp", TMP_EXPORT_DIRECTORY + "/" + projectKey, exportId);
    }

    private static File getTmpExportDirectory(String projectKey, String exportId) throws IOException {
        return DSSTempUtils.getTempFolderWithSpecificName(TMP_EXPORT_DIRECTORY + "/" + projectKey, exportId);
    }

    /**
     * Serialized as export-desc.json in the final directory. It links an export id to its file
     * name and to the user allowed to fetch it.
     */
    private static class ExportFileDesc {
        public String filename;
        public String owner;

        public ExportFileDesc(String filename, String owner) {
            this.filename = filename;
            this.owner = owner;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.export");

}
