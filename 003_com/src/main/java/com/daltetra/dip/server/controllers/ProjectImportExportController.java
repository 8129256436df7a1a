/*
 * Serves HTTP endpoints that move projects in and out as zip archives and copy one project into
 * another. An import has three steps: upload unzips the archive into a temp directory named by a
 * generated id, prepare reads that directory with the given settings, and start runs the import in
 * a background future. An export runs as a future that writes an archive, and a later download
 * streams that archive and then deletes it. A duplication exports to a temp archive and re-imports
 * it under the target key. It then applies git, sharing, renaming and webapp trust steps, and
 * deletes the new project if the import or the remapping fails.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projects.importexport.ProjectExporter;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.notifications.backend.ProjectLibsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.mail.internet.ContentDisposition;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Each endpoint resolves and checks the caller inside a short read transaction, then does its file
 * or future work after that transaction closes. The three future thread classes call back into
 * this controller's processImport, processDuplicate and audit service.
 */
@Controller
public class ProjectImportExportController extends DIPInternalControllerBase {

    /**
     * Static and shared by every instance; it logs import, export and duplication outcomes and
     * failed branch lookups.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projects.export.controller");

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TaggableObjectsDeletionService taggableObjectsDeletionService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private TimelinesInternalDB timelinesDAO;

    /**
     * Used for authenticated-remote checks and for listing, creating and checking out branches and
     * setting or removing git info on duplicated projects.
     */
    @Autowired
    private ProjectsJGitService projectsGitService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private TrustedCodeService trustedCodeService;

    /**
     * Answers project-level ADMIN checks and export/bundle rights checks for the endpoints and git
     * option checks.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * First import step. The caller needs project-creation permission. The uploaded archive is
     * unzipped into the directory importDir derives from a generated id, and that id is returned
     * as JSON for the prepare and start calls. Any exception, the permission refusal included, is
     * audited as a project-import-prepare failure and rethrown.
     */
    @RequestMapping(value = "/api/projects/import/upload", method = RequestMethod.POST)
    @AuditInline
    public void prepareImportProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam("file") MultipartFile filePart)
            throws Exception {
        try {
            DSSAuthCtx loggedInUser;
            // The read transaction covers only the user lookup and permission check; the unzip
            // runs after it has closed.
            try (Transaction t = transactionService.beginRead()) {
                loggedInUser = (DSSAuthCtx) authService.getMandatoryUser(req);
                if (!loggedInUser.getPermissions().mayCreateProjects()) {
                    throw new SecurityException("You may not create new projects");
                }
            }
            String importId = SecretKeyGenerator.generate(16);
            logger.info("Uploading archive " + filePart.getOriginalFilename());
            // The id goes through importDir's letters-and-digits check here, so an id that fails
            // it throws IllegalArgumentException before the stream is read.
            unzipImportUploadStream(importId, filePart.getInputStream());
            writeJSON(resp, new Id(importId));
            auditTrailService.generic("project-import-prepare").with("importId", importId).emit();
        } catch (Exception ex) {
            auditTrailService.failure("project-import-prepare", ex).emit();
            throw ex;
        }
    }

    /**
     * Streams the archive that exportFile resolves as a zip attachment whose filename is
     * projectKey plus ".zip", so a key of SALES downloads as SALES.zip. Content-Length is the
     * file's size on disk. Once the finally block has run, a second request for the same ids finds
     * no file and FileInputStream throws FileNotFoundException.
     */
    public static void sendExportDataAndDelete(HttpServletResponse resp, String projectKey, String exportId)
            throws IOException {
        // exportFile rejects a bad exportId before any status or header is written.
        File f = exportFile(projectKey, exportId);
        try {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/zip");
            ContentDisposition contentDisposition = new ContentDisposition();
            contentDisposition.setDisposition("attachment");
            contentDisposition.setParameter("filename", projectKey + ".zip");
            resp.setHeader("Content-Disposition", contentDisposition.toString());
            resp.setHeader("Content-Length", "" + f.length());

            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
                IOUtils.copy(bis, resp.getOutputStream());
            }
        } finally {
            // Runs whether or not copying succeeded, so a download that breaks partway still
            // removes the archive.
            DKUFileUtils.forceDelete(f);
        }
    }

    /**
     * Resolves the target directory first, so an invalid id throws before any byte of the stream
     * is consumed.
     */
    public static void unzipImportUploadStream(String importId, InputStream inputStream) throws IOException {
        File tmpDir = importDir(importId);
        DKUFileUtils.unzipInputStream(tmpDir, inputStream);
    }

    /**
     * Maps duplication options onto a fresh export options object for the duplicate-then-reimport
     * flow. Plugin info and foreign object references are always turned off here, and createBranch
     * decides whether the archive is built for a new branch.
     */
    private ProjectExportOptions prepareExportOptions(ProjectDuplicateOptions options) {
        ProjectExportOptions exportOptions = new ProjectExportOptions();
        exportOptions.exportAnalysisModels = options.exportAnalysisModels;
        exportOptions.exportSavedModels = options.exportSavedModels;
        exportOptions.exportModelEvaluationStores = options.exportModelEvaluationStores;
        exportOptions.exportProjectResources = options.exportProjectResources;
        exportOptions.exportLabelingTasks = options.exportLabelingTasks;
        // exportGitRepository is a nullable Boolean on the duplicate options; null counts as
        // false, so unboxing cannot throw here.
        exportOptions.exportGitRepository = options.exportGitRepository != null && options.exportGitRepository;
        exportOptions.exportInsightsData = options.exportInsightsData;
        exportOptions.exportAllInputDatasets = options.exportAllInputDatasets;
        exportOptions.exportAllDatasets = options.exportAllDatasets;
        exportOptions.exportAllInputManagedFolders = options.exportAllInputManagedFolders;
        exportOptions.exportManagedFolders = options.exportManagedFolders;
        exportOptions.exportUploads = options.exportUploads;
        exportOptions.exportManagedFS = options.exportManagedFS;
        exportOptions.exportNotebooksWithOutputs = options.exportNotebooksWithOutputs;
        exportOptions.exportPromptStudioHistories = options.exportPromptStudioHistories;
        exportOptions.useManualPluginsInfo = false;
        exportOptions.shareAllInputDatasets = options.shareAllInputDatasets;
        exportOptions.exportForeignObjectsReferences = false;
        exportOptions.exportForNewBranch = options.createBranch;
        return exportOptions;
    }

    /**
     * Rejects a target key or name that is null, empty or whitespace only. It then overwrites
     * seven data-copy flags on the caller's object from duplicationMode, so values the client sent
     * for those flags are discarded. The thread later reads this same mutated object. A null
     * duplicationMode makes the enum switch throw NullPointerException.
     */
    public void duplicationOptionsChecks(ProjectDuplicateOptions options) {
        if (StringUtils.isBlank(options.targetProjectKey)) {
            throw new IllegalArgumentException("Missing targetProjectKey");
        }
        if (StringUtils.isBlank(options.targetProjectName)) {
            throw new IllegalArgumentException("Missing targetProjectName");
        }
        switch (options.duplicationMode) {
        // Copies no data and shares nothing; only the project definition travels.
        case NONE:
            options.exportUploads = false;
            options.exportAllInputDatasets = false;
            options.exportAllInputManagedFolders = false;
            options.exportAllDatasets = false;
            options.exportManagedFolders = false;
            options.exportManagedFS = false;
            options.shareAllInputDatasets = false;
            break;
        // Same as NONE except that uploaded files are copied.
        case UPLOADS_ONLY:
            options.exportUploads = true;
            options.exportAllInputDatasets = false;
            options.exportAllInputManagedFolders = false;
            options.exportAllDatasets = false;
            options.exportManagedFolders = false;
            options.exportManagedFS = false;
            options.shareAllInputDatasets = false;
            break;
        // Copies every kind of data, yet still leaves shareAllInputDatasets false, so no input is
        // exposed across projects.
        case FULL:
            options.exportUploads = true;
            options.exportAllInputDatasets = true;
            options.exportAllInputManagedFolders = true;
            options.exportAllDatasets = true;
            options.exportManagedFolders = true;
            options.exportManagedFS = true;
            options.shareAllInputDatasets = false;
            break;
        // The only mode that sets shareAllInputDatasets, which makes processDuplicate expose and
        // remap input datasets instead of copying any data.
        case SHARING:
            options.exportUploads = false;
            options.exportAllInputDatasets = false;
            options.exportAllInputManagedFolders = false;
            options.exportAllDatasets = false;
            options.exportManagedFolders = false;
            options.exportManagedFS = false;
            options.shareAllInputDatasets = true;
            break;
        // Any other mode copies uploads and input datasets and folders, but not all datasets,
        // managed folders or managed filesystem content.
        default:
            options.exportUploads = true;
            options.exportAllInputDatasets = true;
            options.exportAllInputManagedFolders = true;
            options.exportAllDatasets = false;
            options.exportManagedFolders = false;
            options.exportManagedFS = false;
            options.shareAllInputDatasets = false;
            break;
        }
    }

    /**
     * Returns the English ordinal suffix for a day of month: 1 gives st, 2 nd, 3 rd, 4 th, 21 st,
     * 22 nd, 23 rd, 31 st.
     */
    private static String getDayOfMonthSuffix(final int n) {
        // Handles 11, 12 and 13 first; otherwise their last digits 1 to 3 would give 11st, 12nd
        // and 13rd.
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }

    /**
     * Refuses only a caller who lacks project ADMIN and whose project has a remote with
     * authentication. Admins pass, and so does anyone when the project has no authenticated
     * remote.
     */
    public void checkExportGitOption(AuthCtx authCtx, String projectKey) throws Exception {
        if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            if (projectsGitService.hasRemoteWithAuth(projectKey)) {
                throw new SecurityException("You are not allowed to export this project with the git repository content");
            }
        }
    }

    /**
     * Handles exportGitRepository as three states. When it is null, it becomes true if the project
     * has no authenticated remote or the caller is a project admin; a non-admin on a project with
     * such a remote gets false. When it is true, checkExportGitOption may throw SecurityException.
     * When it is false, it is left as is.
     */
    public void checkAndSetExportGitOption(AuthCtx authCtx, String projectKey, ProjectDuplicateOptions duplicateOptions)
            throws Exception {
        if (duplicateOptions.exportGitRepository == null) {
            duplicateOptions.exportGitRepository = !projectsGitService.hasRemoteWithAuth(projectKey)
                    || permissionsService.hasProjectPrivilege(authCtx,
                            projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        } else if (duplicateOptions.exportGitRepository) {
            checkExportGitOption(authCtx, projectKey);
        }
    }

    /**
     * Runs a whole duplication inside one progress state. It exports the source to a temp archive
     * and stops with a fatal result if the requested new branch already exists. It re-imports the
     * archive as the target project, or deletes the target and returns if the import was fatal.
     * Next come the branch steps and a write transaction for git info, sharing and renaming.
     * Outside any transaction it deletes exposed input objects, clears timelines, copies webapp
     * trust entries and publishes change events. Fatal outcomes are returned, while exceptions are
     * audited and rethrown.
     */
    public ProjectDuplicateResult processDuplicate(String projectKey, AuthCtx user, String duplicationId,
            ProjectDuplicateOptions options) throws Exception {
        ProjectDuplicateResult projectDuplicateResult = new ProjectDuplicateResult();
        // The try-with-resources closes this progress state on every exit, early returns and
        // exceptions included.
        try (FutureProgress.AutocloseableFutureProgressState fut = FutureProgress.pushAutoCloseableState("Building export", 21,
                FutureProgressState.StateUnit.NONE)) {
            // duplicateFile rejects a bad id; the parent directory must exist before the exporter
            // writes the archive.
            File f = duplicateFile(duplicationId);
            DKUFileUtils.mkdirsParent(f);
            ProjectExportOptions exportOptions = prepareExportOptions(options);
            // This passes false to export, where the export thread passes true; only the export
            // thread's archive is later downloaded.
            ProjectExportResult per = new ProjectExporter(user, exportOptions, projectKey, f).export(false);
            per.projectKey = projectKey;
            per.exportId = duplicationId;
            per.summarize();

            // This branch-name collision is checked only after the export has run. Returning here
            // deletes the freshly written archive and imports nothing.
            if (options.targetBranchName != null && options.createBranch
                    && projectsGitService.listBranches_NT(projectKey).local.contains(options.targetBranchName)) {
                projectDuplicateResult.fatal = true;
                projectDuplicateResult.withFatal(GitCodes.ERR_GIT_LOCAL_BRANCH_ALREADY_EXIST,
                        "A local branch named '" + options.targetBranchName + "' already exists");
                projectDuplicateResult.summarize();
                DKUFileUtils.forceDelete(f);
                return projectDuplicateResult;
            }

            auditTrailService.generic("project-export")
                    .with("exportId", duplicationId)
                    .with("projectKey", projectKey)
                    .emit();
            logger.infoV("Duplication done: %s", JSON.prettyLog(per));
            // The import settings carry just the target key, remapping, folder and branch flag
            // from the options, and are tagged DUPLICATED.
            ProjectImporter.ProjectImportSettings projectImportSettings = new ProjectImporter.ProjectImportSettings();
            projectImportSettings.targetProjectKey = options.targetProjectKey;
            projectImportSettings.importType = "DUPLICATED";
            projectImportSettings.remapping = options.remapping;
            projectImportSettings.targetProjectFolderId = options.targetProjectFolderId;
            projectImportSettings.createBranch = options.createBranch;
            logger.infoV("Starting import: %s", JSON.prettyLog(projectImportSettings));
            // Merging keeps the importer's messages in the duplication result, including the fatal
            // ones tested next.
            ProjectImporter.ProjectImportResult ret = processLocalImport(user, duplicationId, projectImportSettings);
            projectDuplicateResult.mergeFrom(ret);

            // A fatal import returns normally. Files are cleared first, then the half-created
            // target is deleted in a write transaction opened as DSS rather than as the caller.
            if (ret.anyFatal()) {
                // Import failed, cleaning up
                projectsService.clearProjectRelatedFiles_NT(options.targetProjectKey, false);
                try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                    projectsService.deleteProject(user, options.targetProjectKey);
                    t.commit("delete the failed project " + options.targetProjectKey,
                            60000L,
                            MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                }
                projectDuplicateResult.summarize();
                return projectDuplicateResult;
            } else {
                auditTrailService.generic("project-import")
                        .with("importId", duplicationId)
                        .with("projectKey", ret.usedProjectKey)
                        .emit();
            }

            FutureProgress.incrementState(1.0);

            // With createBranch, a branch is created in the target from the source at commitId.
            // Otherwise the target is reset and then the branch is checked out with one leading
            // origin/ removed, so origin/feature becomes feature and dev stays dev.
            if (options.targetBranchName != null) {
                if (options.createBranch) {
                    projectsGitService.createBranch_NT(user, options.targetProjectKey, projectKey, options.targetBranchName,
                            options.commitId);
                } else {
                    projectsGitService.resetToHead_NT(user, options.targetProjectKey);
                    projectsGitService.checkoutBranch_NT(user, options.targetProjectKey,
                            options.targetBranchName.replaceFirst("^origin/", ""));
                }
            }

            ProjectDuplicator projectDuplicator;

            // These fields are set only past both early returns, so a fatal result from those
            // paths carries no target key or folder.
            projectDuplicateResult.projectKey = projectKey;
            projectDuplicateResult.targetProjectKey = options.targetProjectKey;
            projectDuplicateResult.targetProjectFolderId = options.targetProjectFolderId;

            ProjectDuplicator.ExposedInputDatasets exposedInputDatasets = null;

            // Git info, sharing and renaming commit together as the caller; any exception inside
            // deletes the target project.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                // Without a target branch the copy loses its git link; with one it is tied to the
                // source project and that branch.
                if (options.targetBranchName == null) {
                    projectsGitService.removeGitInfo(options.targetProjectKey);
                } else {
                    projectsGitService.setupGitInfo(options.targetProjectKey, projectKey, options.targetBranchName);
                }
                projectDuplicator = new ProjectDuplicator(projectKey, options.targetProjectKey);
                projectDuplicator.shareForeignObjects();
                // exposedInputDatasets is read after the commit, when its deletion runs outside
                // this transaction.
                if (options.shareAllInputDatasets) {
                    exposedInputDatasets = projectDuplicator.shareAndRemapInputObjects();
                    // 'taggableObjectsDeletionService.delete_NT' is executed outside the project tx
                }
                // name is only changed when not creating a branch
                if (projectImportSettings.createBranch) {
                    t.commit("Share and remap foreign and input objects");
                } else {
                    // The target gets the requested name, and the source key, branch, user and
                    // date are appended to its short description.
                    SerializedProject sp = projectsService.getMandatory(options.targetProjectKey);
                    sp.name = options.targetProjectName;
                    sp.shortDesc = decorateShortDesc(sp.shortDesc, projectKey, options.targetProjectKey, user);
                    projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.DUPLICATION);
                    t.commit("Updated name of project " + projectKey);
                }
            } catch (
                Exception e) {
                    // Audits, clears the target's files, deletes the target as DSS, then rethrows;
                    // the outer catch audits the same exception again.
                    auditTrailService.failure("project-duplicate", e)
                                .with("duplicationId",
                                duplicationId)
                                .emit();
                    // Remapping (updating Git) could have failed, cleaning up
                    projectsService.clearProjectRelatedFiles_NT(options.targetProjectKey, false);
                    try (RWTransaction t1 = transactionService.beginWriteAsDSS()) {
                        projectsService.deleteProject(user, options.targetProjectKey);
                        t1.commit("delete the failed project " + options.targetProjectKey,
                                        60000L,
                                        MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                    }
                    throw e;
                }

            FutureProgress.incrementState(1.0);
            // exposedInputDatasets is set inside the transaction exactly when
            // shareAllInputDatasets holds, which the assert restates.
            if (options.shareAllInputDatasets) {
                assert (exposedInputDatasets != null);
                taggableObjectsDeletionService.delete_NT(
                        exposedInputDatasets.deletionRequestItems,
                        exposedInputDatasets.taggableObjectsMap,
                        options.targetProjectKey,
                        exposedInputDatasets.ignored,
                        user);
            }
            FutureProgress.incrementState(1.0);

            // Clear timelines that may have been imported
            timelinesDAO.clearForProject(projectImportSettings.targetProjectKey);
            // The webapp list comes from the target project; each id is used as both source and
            // target id, so trust moves between webapps that share an id.
            List<WebApp> copiedWebapps;
            try (Transaction t = transactionService.beginRead()) {
                copiedWebapps = webAppsService.listUnsafe(options.targetProjectKey);
            }
            for (WebApp webApp : copiedWebapps) {
                trustedCodeService.copyTrustEntriesForWebApp_NT(projectKey, webApp.id, options.targetProjectKey, webApp.id);
            }
            // Only reached when nothing was fatal; the success message names the new project key.
            projectDuplicateResult.withSuccess(GitCodes.INFO_GIT_DUPLICATE_PROJECT_OK,
                    "Duplicate project key '" + projectDuplicateResult.targetProjectKey + "'");
            // The transactions above have committed: both events are published at once.
            pubSub.publish(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectImportSettings.targetProjectKey, projectKey, user, TaggableObjectChangedEvent.ActionType.PROJECT_DUPLICATE));
            pubSub.publish(new ProjectLibsChangedEvent(projectImportSettings.targetProjectKey));
        } catch (
            Exception e) {
                // Catches any exception from the steps above, including ones already audited in
                // the inner catch, and records it under the duplication id.
                auditTrailService.failure("project-duplicate", e).with("duplicationId", duplicationId).emit();
                throw e;
            }
        // Only the success path reaches this; both fatal paths summarize and return earlier.
        projectDuplicateResult.summarize();
        return projectDuplicateResult;
    }

    /**
     * Imports from the directory importDir derives from importId. On success it publishes
     * project-create and libs-changed events for the key actually used, deletes the directory and
     * invalidates the flow graph cache. On failure it only logs, so the unzipped directory
     * remains. Either way the result is returned rather than thrown.
     */
    public ProjectImporter.ProjectImportResult processImport(AuthCtx authCtx, String importId, ProjectImporter.ProjectImportSettings settings)
            throws Exception {
        File tmpDir = importDir(importId);
        try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing project", 5,
                FutureProgressState.StateUnit.NONE)) {
            ProjectImporter pi = new ProjectImporter(authCtx, tmpDir, settings);
            ProjectImporter.ProjectImportResult result = pi.importProject(authCtx);
            if (!result.success) {
                logger.error("Project import failed: \n" + JSON.prettyLog(result));
            } else {
                logger.info("Project import success:\n" + JSON.prettyLog(result));
                pubSub.publish(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, result.usedProjectKey, result.usedProjectKey, authCtx, TaggableObjectChangedEvent.ActionType.PROJECT_CREATE));
                pubSub.publish(new ProjectLibsChangedEvent(result.usedProjectKey));
                DKUFileUtils.deleteDirectory(tmpDir);
                graphService.invalidateCache();
            }
            return result;
        }
    }

    /**
     * Re-imports a duplication archive from tmp/project-duplicate/<importId>.zip, passing the
     * importer a zip file instead of a directory. Only a successful import deletes the archive and
     * invalidates the graph cache. The result is summarized here so that processDuplicate can test
     * it for fatal messages.
     */
    private ProjectImporter.ProjectImportResult processLocalImport(AuthCtx authCtx, String importId, ProjectImporter.ProjectImportSettings settings)
            throws Exception {
        File tmpZip = ApplicationConfigurator.getFile("tmp", "project-duplicate", importId + ".zip");
        ProjectImporter pi = new ProjectImporter(authCtx, tmpZip, settings);
        ProjectImporter.ProjectImportResult result = pi.importProject(authCtx);
        result.summarize();
        if (!result.success) {
            logger.error("Project duplication failed on re-import: \n" + JSON.prettyLog(result));
        } else {
            logger.info("Project duplication success:\n" + JSON.prettyLog(result));
            DKUFileUtils.forceDelete(tmpZip);
            graphService.invalidateCache();
        }
        return result;
    }

    /**
     * Second import step. It needs project-creation permission and writes the importer's
     * prepareImport output as JSON. An empty importId gives the importer a null directory. If
     * importSettings is exactly the JSON text of an empty string, default settings are used
     * instead of parsing.
     */
    @AuditedCall({ "msgType", "project-import-prepare", "importId", "${importId}" })
    @RequestMapping(value = "/api/projects/import/prepare", method = RequestMethod.POST)
    public void prepareImportProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String importId, @RequestParam String importSettings)
            throws Exception {
        DSSAuthCtx loggedInUser;
        try (Transaction t = transactionService.beginRead()) {
            loggedInUser = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!loggedInUser.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
        }
        File tmpDir = "".equals(importId) ? null : importDir(importId);
        ProjectImporter.ProjectImportSettings pis = "\"\"".equals(importSettings) ? new ProjectImporter.ProjectImportSettings()
                : (ProjectImporter.ProjectImportSettings) JSON.parse(importSettings, ProjectImporter.ProjectImportSettings.class);
        writeJSON(resp, new ProjectImporter(
                loggedInUser,
                tmpDir,
                pis)
                        .prepareImport(loggedInUser));
    }

    /**
     * Permission is checked and the Callable is built inside the read transaction. The Callable
     * itself runs after that transaction closes. The exporter gets default options and a null
     * file, so no archive is written here.
     */
    @AuditedCall({ "msgType", "project-export-prepare", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/projects/export/prepare", method = RequestMethod.POST)
    @ResponseBody
    public ExportedProject prepareExportProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        Callable<ExportedProject> exportedProjectCallable;
            try (Transaction t = transactionService.beginRead()) {
                DSSAuthCtx loggedInUser = (DSSAuthCtx) authService.getMandatoryUser(req);
                permissionsService.checkCanExportAndManageBundles(loggedInUser, projectKey);
                ProjectExportOptions projectExportOptions = new ProjectExportOptions();
                ProjectExporter projectExporter = new ProjectExporter(loggedInUser, projectExportOptions, projectKey, null);
                exportedProjectCallable = projectExporter.prepareExport();
            }
        return exportedProjectCallable.call();
    }

    /**
     * Third import step. After the project-creation check, it parses the settings and hands the
     * import to a background future. The future response is written as JSON at once.
     */
    @RequestMapping(value = "/api/projects/import/start", method = RequestMethod.POST)
    @AuditNotNeeded
    public void startImportProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String importId, @RequestParam String importSettings)
            throws Exception {
        DSSAuthCtx loggedInUser;
        try (Transaction t = transactionService.beginRead()) {
            loggedInUser = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!loggedInUser.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
        }
        // importId is not checked in the request; importDir checks it inside the future, so a bad
        // id fails the future instead of this call.
        ProjectImporter.ProjectImportSettings pis = (ProjectImporter.ProjectImportSettings) JSON.parse(importSettings, ProjectImporter.ProjectImportSettings.class);
        ProjectImportFutureThread pift = new ProjectImportFutureThread(loggedInUser, importId, pis);
        writeJSON(resp, futureService.runFuture(pift, 0L, new TypeToken<FutureResponse<ProjectImporter.ProjectImportResult>>() {
        }));
    }

    /**
     * Builds the future payload, targeting the import's intended project key with the import id;
     * the display name shows the id, not the key.
     */
    private static FuturePayload buildImportFuturePayload(String projectKey, String importId) {
        FuturePayload fp = new FuturePayload();
        fp.action = "import_project";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, importId, ITaggingService.TaggableType.PROJECT.name(), null));
        fp.displayName = "Import project " + importId;
        return fp;
    }

    /**
     * The SimpleFutureThread for importing projects
     */
    private class ProjectImportFutureThread extends SimpleFutureThread<ProjectImporter.ProjectImportResult> {
        private String importId;
        private ProjectImporter.ProjectImportSettings settings;
        private final FuturePayload futurePayload;

        private ProjectImportFutureThread(AuthCtx user, String importId, ProjectImporter.ProjectImportSettings settings) {
            super(user);
            this.importId = importId;
            this.settings = settings;
            // The payload is built once, so every getPayload call returns the same object for the
            // life of the future.
            this.futurePayload = buildImportFuturePayload(settings.targetProjectKey, importId);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        /**
         * processImport returns a failed result instead of throwing, so an unsuccessful import
         * still emits the generic project-import event. Only exceptions are recorded as failures
         * and rethrown.
         */
        @Override
        public ProjectImporter.ProjectImportResult compute() throws Exception {
            try {
                ProjectImporter.ProjectImportResult ret = processImport(owner, importId, settings);
                auditTrailService.generic("project-import")
                        .with("importId", importId)
                        .with("projectKey", ret.usedProjectKey)
                        .emit();
                return ret;
            } catch (Exception e) {
                auditTrailService.failure("project-import", e).with("importId", importId).emit();
                throw e;
            }
        }
    }


    /**
     * Accepts only ASCII letters and digits in exportId, so ab12 passes and ../x or a-b throws.
     * The file is named projectKey-exportId.zip in the project-export temp area; projectKey is not
     * pattern-checked here.
     */
    public static File exportFile(String projectKey, String exportId) throws IOException {
        if (!Pattern.matches("^[A-Za-z0-9]*$", exportId)) {
            throw new IllegalArgumentException("Invalid export id");
        }
        return DSSTempUtils.getTempFileWithSpecificName("project-export", projectKey + "-" + exportId, "zip");

    }

    /**
     * Null and any id with characters other than ASCII letters and digits throw
     * IllegalArgumentException. A valid id maps to tmp/project-import/<id>.
     */
    private static File importDir(String importId) throws IOException {
        if (importId == null || !Pattern.matches("^[A-Za-z0-9]*$", importId)) {
            throw new IllegalArgumentException("Invalid import id");
        }
        return ApplicationConfigurator.getFile("tmp", "project-import", importId);
    }

    /**
     * Uses the same pattern as exportFile. The archive is named after the duplication id alone, in
     * the project-duplicate temp area.
     */
    private static File duplicateFile(String exportId) throws IOException {
        if (!Pattern.matches("^[A-Za-z0-9]*$", exportId)) {
            throw new IllegalArgumentException("Invalid export id");
        }
        return DSSTempUtils.getTempFileWithSpecificName("project-duplicate", exportId, "zip");
    }

    /**
     * Second export step, over GET. The user is resolved through the no-XSRF variant and export
     * rights are checked in a read transaction. The archive is then streamed and deleted.
     */
    @RequestMapping(value = "/api/projects/download-export", method = RequestMethod.GET)
    @AuditedCall({ "msgType", "project-export-download", "projectKey", "${projectKey}", "exportId", "${exportId}" })
    public void downloadPreparedExport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String exportId)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        sendExportDataAndDelete(resp, projectKey, exportId);
    }

    /**
     * First export step. A new export id is generated and the options are parsed before the caller
     * is checked. After the export-rights check, the git check runs only when the git repository
     * is requested. The future's result carries the exportId that a later download must send.
     */
    @RequestMapping(value = "/api/projects/start-export", method = RequestMethod.POST)
    @AuditNotNeeded // Future Thread
    public void startExportProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String exportOptions) throws Exception {

        String exportId = SecretKeyGenerator.generate(16);
        ProjectExportOptions options = (ProjectExportOptions) JSON.parse(exportOptions, ProjectExportOptions.class);
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            permissionsService.checkCanExportAndManageBundles(u, projectKey);
            if (options.exportGitRepository) {
                checkExportGitOption(u, projectKey);
            }
        }

        logger.infoV("Starting export of %s with options %s", projectKey, JSON.prettyLog(options));

        ProjectExportFutureThread peft = new ProjectExportFutureThread(u, projectKey, exportId, options);
        FutureResponse<?> fr = futureService.runFuture(peft, 0L, new TypeToken<FutureResponse<ProjectExportResult>>() {
        });
        writeJSON(resp, fr);
    }

    @RequestMapping(value = "/api/projects/duplicate", method = RequestMethod.POST)
    @AuditedCall({ "msgType", "project-duplicate", "projectKey", "${projectKey}" })
    @ResponseBody
    public FutureResponse<ProjectDuplicateResult> startDuplicateProject(HttpServletRequest req, @RequestParam String projectKey,
            @RequestParam ProjectDuplicateOptions duplicateOptions) throws Exception {
        // This id names the temp archive, which is written by the export and read back by the
        // local import.
        String duplicateId = SecretKeyGenerator.generate(16);
        DSSAuthCtx u;

        // if some export options are missing, set them up
        try (Transaction t = transactionService.beginRead()) {
            u = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!u.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }
            permissionsService.checkCanExportAndManageBundles(u, projectKey);
            // Resolves a missing git option here, inside the read transaction and before the
            // thread is built.
            checkAndSetExportGitOption(u, projectKey, duplicateOptions);
        }
        // Runs after the transaction closes and mutates duplicateOptions before the thread reads
        // it; blank target key or name fails the request itself.
        duplicationOptionsChecks(duplicateOptions);

        logger.infoV("Starting duplication of %s into %s with options %s", projectKey, duplicateOptions.targetProjectKey, JSON.prettyLog(duplicateOptions));

        ProjectDuplicateFutureThread pdft = new ProjectDuplicateFutureThread(u, projectKey, duplicateId, duplicateOptions);
        return futureService.runFuture(pdft, 0L, new TypeToken<FutureResponse<ProjectDuplicateResult>>() {
        });
    }

    /**
     * Export outcome messages plus the key and export id the client needs for the download call.
     */
    public static class ProjectExportResult extends InfoMessage.InfoMessages {
        public String projectKey;
        public String exportId;
    }

    /**
     * Duplication outcome messages; projectKey, targetProjectKey and targetProjectFolderId stay
     * null on early fatal returns.
     */
    public static class ProjectDuplicateResult extends InfoMessage.InfoMessages {
        public String projectKey;
        public String targetProjectKey;
        public String targetProjectFolderId;
    }

    /**
     * Builds the export future payload, whose target pairs the project key with the export id; the
     * display name shows both.
     */
    private static FuturePayload buildExportFuturePayload(String projectKey, String exportId) {
        FuturePayload fp = new FuturePayload();
        fp.action = "export_project";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, exportId, ITaggingService.TaggableType.PROJECT.name(), null));
        fp.displayName = "Export project " + projectKey + "/" + exportId;
        return fp;
    }

    /**
     * Builds the duplicate future payload, whose target pairs the source key with the new project
     * key instead of an id.
     */
    private static FuturePayload buildDuplicateFuturePayload(String projectKey, String newProjectKey) {
        FuturePayload fp = new FuturePayload();
        fp.action = "duplicate_project";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, newProjectKey, ITaggingService.TaggableType.PROJECT.name(), null));
        fp.displayName = "Duplicate project " + projectKey + " into " + newProjectKey;
        return fp;
    }

    /**
     * The SimpleFutureThread for duplicating projects
     */
    private class ProjectDuplicateFutureThread extends SimpleFutureThread<ProjectDuplicateResult> {
        private final FuturePayload futurePayload;
        private String projectKey;
        private String duplicateId;
        private ProjectDuplicateOptions options;
        private AuthCtx user;

        private ProjectDuplicateFutureThread(AuthCtx user, String projectKey, String duplicateId, ProjectDuplicateOptions options) {
            super(user);
            this.user = user;
            this.options = options;
            this.projectKey = projectKey;
            this.duplicateId = duplicateId;
            // targetProjectKey is read here, before duplicationOptionsChecks runs, only because
            // startDuplicateProject calls that check first.
            this.futurePayload = buildDuplicateFuturePayload(projectKey, options.targetProjectKey);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        /**
         * A fatal ProjectDuplicateResult is returned, not thrown, so it still emits the generic
         * project-duplicate event keyed by exportId. Exceptions are audited under projectKey and
         * rethrown.
         */
        @Override
        public ProjectDuplicateResult compute() throws Exception {
            try {
                ProjectDuplicateResult ret = processDuplicate(projectKey, user, duplicateId, options);
                auditTrailService.generic("project-duplicate")
                        .with("exportId", duplicateId)
                        .with("projectKey", projectKey)
                        .emit();
                return ret;
            } catch (Exception e) {
                auditTrailService.failure("project-duplicate", e).with("projectKey", projectKey).emit();
                throw e;
            }
        }
    }

    /**
     * The SimpleFutureThread for exporting projects
     */
    private class ProjectExportFutureThread extends SimpleFutureThread<ProjectExportResult> {
        private String projectKey;
        private String exportId;
        private ProjectExportOptions options;
        private final FuturePayload futurePayload;

        private ProjectExportFutureThread(AuthCtx user, String projectKey, String exportId, ProjectExportOptions options) {
            super(user);
            this.projectKey = projectKey;
            this.exportId = exportId;
            this.options = options;
            this.futurePayload = buildExportFuturePayload(projectKey, exportId);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        /**
         * Writes the archive at the path exportFile derives from projectKey and exportId, which
         * sendExportDataAndDelete later resolves again from the same pair. The progress state
         * closes on every exit, and exceptions are audited and rethrown.
         */
        @Override
        public ProjectExportResult compute() throws Exception {
            try (FutureProgress.AutocloseableFutureProgressState fut = FutureProgress.pushAutoCloseableState("Building export", 20,
                    FutureProgressState.StateUnit.NONE)) {
                File f = exportFile(projectKey, exportId);
                DKUFileUtils.mkdirsParent(f);

                ProjectExporter peo = new ProjectExporter(getOwner(), options, projectKey, f);

                // Passes true to export, where processDuplicate passes false.
                ProjectExportResult per = peo.export(true);
                per.projectKey = projectKey;
                per.exportId = exportId;
                per.summarize();

                auditTrailService.generic("project-export")
                        .with("exportId", exportId)
                        .with("projectKey", projectKey)
                        .emit();

                return per;
            } catch (Exception e) {
                auditTrailService.failure("project-export", e).with("projectKey", projectKey).emit();
                throw e;
            }
        }
    }

    /**
     * Builds a line such as: The project *B* was copied from *A* on *dev* branch by the user's
     * display name on the formatted date. The line becomes the whole description when the old one
     * is blank, or is appended after a newline otherwise.
     */
    private String decorateShortDesc(String shortDesc, String projectKey, String newProjectKey, AuthCtx user) throws IOException {
        String addendum = "The project *" + newProjectKey + "* was copied from *" + projectKey + "*"
                + getOriginalBranchDesc(projectKey) + " by "
                + usersService.getPublicUser(user.getAssociatedDSSUser()).displayName
                + " on " + getFormattedDateForToday();
        if (StringUtils.isBlank(shortDesc)) {
            return addendum;
        }
        return shortDesc + "\n" + addendum;
    }

    /**
     * Formats today as month abbreviation, two-digit day plus suffix, then year. The suffix is
     * quoted into the pattern as literal text, so day 2 renders as 02nd and day 21 as 21st.
     */
    private static String getFormattedDateForToday() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd'" + getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH)) + "' yyyy");
        return sdf.format(cal.getTime());
    }

    /**
     * Returns nothing for the master branch and otherwise names the branch. Any exception from the
     * git lookup is logged and yields an empty string, so the description is still written.
     */
    private String getOriginalBranchDesc(String projectKey) {
        try {
            String branch = projectsGitService.getCurrentBranch_NT(projectKey);
            if ("master".equals(branch)) {
                return "";
            }
            return " on *" + branch + "* branch";
        } catch (Exception e) {
            logger.error("Unable to retrieve current branch for project " + projectKey, e);
            return "";
        }
    }
}
