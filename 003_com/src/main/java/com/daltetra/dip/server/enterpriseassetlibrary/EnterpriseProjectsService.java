/*
 * Installs projects from the enterprise asset library. createProject runs a background future
 * whose thread picks a project key not yet in use and fetches the stored archive for the given
 * collection, project and version. It then imports that archive with an importer that stamps the
 * creation origin into the project parameters and strips library metadata files. On success,
 * processImport renames the project, clears its tutorial flags, applies the sandbox status, then
 * saves and announces it in one write transaction before recording the usage. prepareProject
 * unpacks the same archive into a temporary folder to obtain the importer's pre-import report.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseProjectsService {
    @Autowired
    EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;


    /**
     * Background job behind createProject; it holds the request's identifiers and settings and
     * builds its progress payload once, at construction.
     */
    private class CreateEnterpriseProjectFutureThread extends SimpleFutureThread<ProjectImporter.ProjectImportResult> {
        private final String collectionId;
        private final String projectId;
        private final String projectVersion;
        private final FuturePayload futurePayload;
        private final ProjectImporter.ProjectImportSettings projectImportSettings;

        public CreateEnterpriseProjectFutureThread(String collectionId, String projectId, String projectVersion, ProjectImporter.ProjectImportSettings projectImportSettings, DSSAuthCtx authCtx) {
            super(authCtx);
            this.collectionId = collectionId;
            this.projectId = projectId;
            this.projectVersion = projectVersion;
            this.futurePayload = buildFuturePayload(projectId);
            this.projectImportSettings = projectImportSettings;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        protected ProjectImporter.ProjectImportResult compute() throws Exception {
            String projectKey;
            try {
                // Derive a project key that is not already in use
                StringTransmogrifier st = new StringTransmogrifier();
                // Every existing key is registered as taken, inside a read transaction, before a
                // key is derived from the requested one.
                try (Transaction t = transactionService.beginRead()) {
                    for (String s : projectsService.listProjectKeys()) {
                        st.addAlreadyTransmogrified(s);
                    }
                }
                projectKey = st.transmogrify(projectImportSettings.targetProjectKey);
                // Written back because the importer receives this same settings object, and
                // processImport loads the new project by this key.
                projectImportSettings.targetProjectKey = projectKey;
            } catch (Exception ex) {
                logger.error("Failed to setup the project's creation", ex);
                return null;
            }

            File archive;
            try {
                archive = getArchive();
            } catch (Exception ex) {
                logger.error("Failed to retrieve the project's archive", ex);
                return null;
            }

                // Anonymous importer that edits the unzipped project before it is imported; the
                // base fixup runs first.
                ProjectImporter pi = new ProjectImporter(owner, archive, projectImportSettings, true) {
                    @Override
                    protected void fixupUnzippedProject(
                        File importSourceDirectory
                    ) throws IOException {
                        super.fixupUnzippedProject(importSourceDirectory);

                        // Records in project_config/params.json that the project came from this
                        // collection, project id and version; the file is parsed as a JSON object,
                        // extended and written back pretty-printed.
                        File projectParamsFile = new File(new File(importSourceDirectory, "project_config"), "params.json");
                        JsonObject projectParams = (JsonObject) JSON.parseFile(projectParamsFile, JsonObject.class);
                        projectParams.add("creationOrigin",
                                JSON.toJsonElement(new SerializedProject.ProjectCreationOrigin(SerializedProject.ProjectCreationOriginType.ENTERPRISE_ASSET_LIBRARY_PROJECT,
                                        CreateEnterpriseProjectFutureThread.this.collectionId,
                                        CreateEnterpriseProjectFutureThread.this.projectId,
                                        CreateEnterpriseProjectFutureThread.this.projectVersion
                                ))
                        );
                        JSON.prettyToFile(projectParams, projectParamsFile);

                        // Removes the library's project.json and README.md, then the metadata
                        // folder only if nothing else is left in it, so any other files there are
                        // kept.
                        FileUtils.deleteQuietly(new File(importSourceDirectory, "project-resources/metadata/project.json"));
                        FileUtils.deleteQuietly(new File(importSourceDirectory, "project-resources/metadata/README.md"));
                        File metadataFolder = new File(importSourceDirectory, "project-resources/metadata");
                        if (DKUFileUtils.isDirectory(metadataFolder) && DKUFileUtils.listFiles(metadataFolder).isEmpty()) {
                            FileUtils.deleteQuietly(metadataFolder);
                        }
                    }
                };


                return processImport(pi, owner, projectKey, collectionId, projectId, projectImportSettings);
            }

        /**
         * A resolved path with no file behind it raises ERR_ENTERPRISE_PROJECT_NOT_INSTALLED with
         * the project id and path, which compute logs and turns into a null result.
         */
        private File getArchive() throws CodedException, LicenseRestrictionException {
            File f = enterpriseAssetLibraryService.getProjectArchiveFile(collectionId, owner, projectId, projectVersion);
            if (!f.exists()) {
                throw new CodedRuntimeException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_PROJECT_NOT_INSTALLED,
                    "Archive for " + projectId + " not found : " + f
                );
            }
            return f;
        }

    }

    ProjectImporter.ProjectImportResult processImport(ProjectImporter pi,
                                                      DSSAuthCtx owner,
                                                      String targetProjectKey,
                                                      String collectionId,
                                                      String projectId,
                                                      ProjectImporter.ProjectImportSettings projectImportSettings) throws Exception {
        // The progress state closes with this block. Only a successful import changes the new
        // project; a failed one is logged and its result is still returned.
        try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Creating project", 5., FutureProgressState.StateUnit.NONE)) {
            ProjectImporter.ProjectImportResult projectImportResult = pi.importProject(owner);
            if (projectImportResult.success) {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                    SerializedProject sp = projectsService.getMandatory(targetProjectKey);
                    // The project is renamed to the requested name and is no longer marked as a
                    // tutorial.
                    sp.name = projectImportSettings.targetProjectName;
                    sp.tutorialProject = false;
                    sp.tutorialId = null;
                    // The sandbox status is applied only when general settings define a status
                    // with that name; otherwise the status from the import stays.
                    GeneralSettingsDAO.ProjectStatus sandboxStatus = generalSettingsService.getProjectStatusWithName(GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.SANDBOX.projectStatus.name);
                    if (sandboxStatus != null) {
                        sp.projectStatus = sandboxStatus.name;
                    }
                    projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN);
                    flowGraphService.invalidateCache();
                    // The change event is handed to publishAfterTransaction inside the
                    // transaction, before the commit below.
                    pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, targetProjectKey, targetProjectKey, owner, TaggableObjectChangedEvent.ActionType.PROJECT_CREATE));
                    t.commit("Created from Enterprise project " + projectId);
                }
                // Usage is recorded after the write transaction closes, under the key the importer
                // reports it used; a database failure here is only logged and does not undo the
                // install.
                try {
                    enterpriseAssetLibraryUsageService.recordProjectUse(collectionId, projectId, projectImportResult.usedProjectKey, owner.getIdentifier());
                } catch (SQLException e) {
                    logger.error("Failed to record usage of Enterprise project " + projectId, e);
                }
            } else {
                logger.error("Failed to install the Enterprise project " + projectId);
            }
            return projectImportResult;
        }
    }

    public FutureResponse<ProjectImporter.ProjectImportResult> createProject(AuthCtx user, String collectionId, String projectId, String projectVersion, ProjectImporter.ProjectImportSettings projectImportSettings) throws Exception {
        // The user must be a DSSAuthCtx or this cast throws; the future runs the thread above, and
        // its response type is given by the TypeToken.
        CreateEnterpriseProjectFutureThread ft = new CreateEnterpriseProjectFutureThread(collectionId, projectId, projectVersion, projectImportSettings, (DSSAuthCtx) user);
        return futureService.runFuture(ft, 50L, new TypeToken<FutureResponse<ProjectImporter.ProjectImportResult>>() {});
    }

    /**
     * Progress payload under the create_project action, displayed as "Installing project", with
     * the project id as its single target.
     */
    private static FuturePayload buildFuturePayload(String projectId) {
        FuturePayload fp = new FuturePayload();
        fp.action = "create_project";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectId, projectId, projectId, "ENTERPRISE_PROJECT", "PROJECT"));
        fp.displayName = "Installing project";
        return fp;
    }

    public ProjectImporter.PrepareImportResponse prepareProject(AuthCtx authCtx, String collectionId, String originalProjectKey, String newProjectKey, String projectVersion) throws Exception {
        File projectArchiveFile = enterpriseAssetLibraryService.getProjectArchiveFile(collectionId, authCtx, originalProjectKey, projectVersion);
        ProjectImporter.ProjectImportSettings pis = new ProjectImporter.ProjectImportSettings();
        pis.targetProjectKey = newProjectKey;

        // The archive is unpacked into a temporary folder so the importer can inspect it without
        // installing anything.
        AutoDelete tempFolder = DSSTempUtils.getTempFolder("project-import", projectArchiveFile.getName());
        try {
            ZipUnzipDir.extractFolder(projectArchiveFile, tempFolder, false);

            ProjectImporter.PrepareImportResponse prepareImportResponse =
                    new ProjectImporter(authCtx, tempFolder, pis).prepareImport(authCtx);
            prepareImportResponse.originalProjectKey = newProjectKey;
            return prepareImportResponse;
        } finally {
            // The temporary folder is deleted whether preparation succeeds or throws.
            DKUFileUtils.deleteDirectory(tempFolder);
        }
    }

    /**
     * Shared by the service and its inner thread class.
     */
    private static final Logger logger = Logger.getLogger("dku.enterpriseassetlibrary");
}
