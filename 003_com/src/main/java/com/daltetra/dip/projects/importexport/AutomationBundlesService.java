/*
 * Stores bundle archives for Automation projects and builds projects from them. Every import path
 * copies or moves the zip to
 * imported_bundles/<projectKey>/<bundleId>/dss-bundle-<projectKey>-<bundleId>.zip and writes
 * import-tag.json beside it. listImported, getBundleContainerSettingsExt and the preload thread
 * later read that same layout back. createProjectUsingInitialBundleArchive also creates a
 * bundle-container project from the bundle's own project settings and can carry over its
 * permissions. Preloading runs in a background future: it extracts the archive once into an
 * "extracted" folder and hands it to BundlePreloader.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.ImportedBundleState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.ManagedDatasetConnection;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are field-injected. The futureService and getBundleArchive
 * used below come from AbstractBundleService.
 */
@Service
public class AutomationBundlesService extends AbstractBundleService { 

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private LicenseEnforcementService licenseService;
    @Autowired
    private UsersService usersService;

    /**
     * Result of creating a project from an initial bundle. projectKey is the key actually used:
     * the caller's key, or the bundle's original key. messages gathers warnings, such as
     * permissions skipped for missing users or groups.
     */
    public static class ProjectCreationFromInitialBundleResult {
        public String projectKey;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }
    
    /**
     * Writes the upload to a temp zip, then delegates with copyInsteadOfMove=false so the archive
     * is moved into the bundle store. After a successful move the temp path is gone and
     * deleteQuietly does nothing. If an exception is thrown, deleteQuietly removes the leftover
     * temp file.
     */
    public ProjectCreationFromInitialBundleResult createProjectUsingInitialBundleZipStream(AuthCtx user, InputStream inputStream, String projectFolderId, String projectKey, AbstractProjectDeploymentInfra.PermissionsPropagationPolicy permissionsPropagationPolicy, boolean failOnMissingUsersOrGroups) throws Exception {
        File tmpArchiveLocation = DSSTempUtils.getTempFile("bundle-import", "archive", "zip");
        try {
            FileUtils.copyInputStreamToFile(inputStream, tmpArchiveLocation);
            return createProjectUsingInitialBundleArchive(user, tmpArchiveLocation, false, projectFolderId, projectKey, permissionsPropagationPolicy, failOnMissingUsersOrGroups);
        } finally {
            FileUtils.deleteQuietly(tmpArchiveLocation);
        }
    }
    
    /**
     * Runs its steps in order: license check, manifest checks, key choice, existence check,
     * archive storage and import tag, settings rebuild, then project creation in a write
     * transaction. Every check runs before the archive is copied or moved, so a rejected bundle
     * leaves the input file in place.
     */
    public ProjectCreationFromInitialBundleResult createProjectUsingInitialBundleArchive(AuthCtx user, File archive, boolean copyInsteadOfMove, String projectFolderId, String projectKey, AbstractProjectDeploymentInfra.PermissionsPropagationPolicy permissionsPropagationPolicy, boolean failOnMissingUsersOrGroups) throws Exception {
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features = licenseService.getFeaturesStatus();
        if (!features.bundlesAllowed) {
            throw new LicenseRestrictionException("Bundles are not enabled in your license");
        }
        
        // The manifest gives the bundle id, which names the storage folder, and the original
        // project key, which is the default key for the new project.
        ExportedProject ep = ZipUtils.readFileContentJSON(archive, "export-manifest.json", ExportedProject.class);
        if (ep == null) {
            throw ErrorContext.iae("Export manifest not found: is this a DSS bundle ? file= " + archive);
        }
        if (ep.bundleId == null) {
            throw ErrorContext.iae("Export has no bundleId: is this a DSS bundle ? file= " + archive);
        }

        if (ep.bundleId == null) {
            throw ErrorContext.iae("Bundle id not found: is this a DSS bundle (or a project export) ? file= " + archive);
        }
        // The bundle's project parameters are the template for the new project. The copy made
        // below is edited, so this object keeps the original permissions and owner for
        // propagatePermissions.
        SerializedProject bundleProjectSettings = ZipUtils.readFileContentJSON(archive, "project_config/params.json", SerializedProject.class);
        
        // A blank key falls back to the bundle's key. For example, "" or "  " gives
        // ep.originalProjectKey, while "SALES2" is kept as given.
        String newProjectKey = StringUtils.isBlank(projectKey) ? ep.originalProjectKey : projectKey;
        ProjectCreationFromInitialBundleResult result = new ProjectCreationFromInitialBundleResult();
        result.projectKey = newProjectKey;
        logger.info("Creating new project using initial bundle:" + archive + " key=" + newProjectKey);

        // This read transaction only checks whether projects/<key> exists. It is closed before any
        // file is written.
        try (Transaction t = transactionService.beginRead()) {
            if (t.exists(new RelFile("projects", newProjectKey))) {
                throw new IllegalArgumentException("Project key "+ newProjectKey+" is already used. Please check that you have not already imported this project.");
            }
        }

        // Stores the archive under imported_bundles/<newProjectKey>/<bundleId>/, replacing any
        // existing folder for that bundle id.
        File targetArchiveFile = copyOrMoveArchive(newProjectKey, ep.bundleId, archive, copyInsteadOfMove);
        ImportedBundleState ibs = new ImportedBundleState();
        ibs.importedBy = user.getIdentifier();
        ibs.importedOn = DKUDateUtils.isoFormatLocalNow();
        // listImported reads import-tag.json back as importState, and
        // getBundleContainerSettingsExt compares its importedOn to find the latest import.
        JSON.prettyToFile(ibs, new File(targetArchiveFile.getParent(), "import-tag.json"));
        
        // The deep copy keeps bundleProjectSettings unchanged while the new project's type, key
        // and container settings are overwritten.
        SerializedProject targetProjectSettings = (SerializedProject) JSON.deepCopy(bundleProjectSettings);
        targetProjectSettings.projectType = SerializedProject.ProjectType.BUNDLE_CONTAINER;
        targetProjectSettings.projectKey = newProjectKey;
        targetProjectSettings.bundleContainerSettings = new BundleContainerSettings();
        
        // The importing user becomes owner. The three request and visibility settings are reset to
        // inherit instead of keeping the bundle's values.
        targetProjectSettings.owner = user.getIdentifier();
        targetProjectSettings.settings.limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
        targetProjectSettings.settings.accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
        targetProjectSettings.settings.sharingRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
        // Cleanup permissions
        targetProjectSettings.permissions = new ArrayList<>();
        // With NONE the permission list stays empty. READ_ONLY and ALL share one path and differ
        // only in the readOnly flag.
        switch (permissionsPropagationPolicy) {
            case NONE:
                logger.infoV("Not propagating permissions from bundle to new project %s.", newProjectKey);
                break;

            case READ_ONLY:
            case ALL:
                boolean readOnly = permissionsPropagationPolicy == AbstractProjectDeploymentInfra.PermissionsPropagationPolicy.READ_ONLY;
                propagatePermissions(targetProjectSettings, bundleProjectSettings, readOnly, failOnMissingUsersOrGroups, result.messages);
                break;
        }

        ProjectsJGitService projectsGitService = SpringUtils.getBean(ProjectsJGitService.class);
        // Creation, removal of serialization noise and the commit all happen in one write
        // transaction opened as the importing user, so the project appears in a single commit.
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(user)) {
            projectsService.create(targetProjectSettings, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, projectFolderId);
            projectsGitService.checkIfHasUncommittedChangedAndRemoveNoiseFromSerialization(targetProjectSettings.projectKey);
            rwt.commit("Imported project "+ targetProjectSettings.projectKey+" from bundle");
        }
        // The import tag is added after the write transaction has closed, so it follows the commit
        // made just above.
        projectsGitService.addProjectTagOnProjectImport_NT(user, targetProjectSettings.projectKey);
        
        return result;
    }

    /**
     * Fills targetProjectSettings.permissions from the bundle's permission items, then adds an
     * entry for the bundle's owner. Missing users and groups either throw at once or are collected
     * into one warning. The owner entry does not set atLeastOneExplicitPermissionPropagated, so an
     * owner alone cannot prevent the final failure.
     */
    private void propagatePermissions(SerializedProject targetProjectSettings, SerializedProject bundleProjectSettings, boolean readOnly, boolean failOnMissingUsersOrGroups, InfoMessage.InfoMessages messages) throws IOException {
        logger.infoV("Propagating %s from bundle to new project %s.", readOnly ? "permissions as readonly" : "all permissions", targetProjectSettings.projectKey);
        
        // Check at least one explicit item can be propagated. Also, if not failing on missing, collect missing groups and users
        // for official warning message
        boolean atLeastOneExplicitPermissionPropagated = false;
        // The sets drop repeated names and keep first-seen order for the message. For example,
        // users u1, u2, u1 give "u1, u2".
        LinkedHashSet<String> missingGroups = new LinkedHashSet<>();
        LinkedHashSet<String> missingUsers = new LinkedHashSet<>();
        
        // One read transaction covers all the user and group lookups.
        try (Transaction __t = transactionService.beginRead()) {
            for (SerializedProject.PermissionItem permissionItem: bundleProjectSettings.permissions) {
                if (permissionItem == null) continue;
                SerializedProject.PermissionItem automationPermission;
                // In read-only mode each item goes through toReadOnly(). A null result means there
                // is no read-only equivalent, and the item is dropped without counting as missing.
                if (readOnly) {
                    automationPermission = permissionItem.toReadOnly();
                    if (automationPermission == null) {
                        logger.debugV("Not propagating permission %s as it has no read only equivalent.", JSON.log(permissionItem));
                        continue;
                    }
                } else {
                    automationPermission = permissionItem;
                }
                // A group name takes precedence: an item with both group and user set is checked
                // and added only as a group permission.
                if (StringUtils.isNotEmpty(permissionItem.group)) {
                    if (usersService.getGroup(permissionItem.group) == null) {
                        if (failOnMissingUsersOrGroups) {
                            throw new NotFoundException("Group "+permissionItem.group+" not found");
                        }
                        missingGroups.add(permissionItem.group);
                        continue;
                    }
                    logger.debugV("Propagating group permission %s%s.", JSON.log(permissionItem), readOnly ? " as read only " + JSON.log(automationPermission) : "");
                    targetProjectSettings.permissions.add(automationPermission);
                    atLeastOneExplicitPermissionPropagated = true;
                }
                else if (StringUtils.isNotEmpty(permissionItem.user)) {
                    // With failOnMissingUsersOrGroups false, an unknown user is recorded and
                    // skipped, and the loop continues with the next item.
                    if (usersService.getUserOrNull_NoLeak(permissionItem.user) == null) {
                        if (failOnMissingUsersOrGroups) {
                            throw new NotFoundException("User "+permissionItem.user+" not found");
                        }
                        missingUsers.add(permissionItem.user);
                        continue;
                    }
                    logger.debugV("Propagating user permission %s%s.", JSON.log(permissionItem), readOnly ? " as read only " + JSON.log(automationPermission) : "");
                    targetProjectSettings.permissions.add(automationPermission);
                    atLeastOneExplicitPermissionPropagated = true;
                }
                else if (StringUtils.isNotEmpty(permissionItem.pendingUserEmail)) {
                    logger.debugV("Not propagating pending permission %s.", JSON.log(permissionItem));
                }
            }
            
            // Setup owner permission anyway, as originally in project settings
            if (StringUtils.isNotEmpty(bundleProjectSettings.owner)) {
                if (usersService.getUserOrNull_NoLeak(bundleProjectSettings.owner) == null) {
                    logger.debugV("Owner %s defined in bundle not found. Not adding %s permission.", bundleProjectSettings.owner, readOnly ? "read only" : "admin");
                }
                else {
                    SerializedProject.PermissionItem piOwner = new SerializedProject.PermissionItem();
                    piOwner.user = bundleProjectSettings.owner;
                    piOwner.setAdminPermissions();
                    if (readOnly) {
                        piOwner = piOwner.toReadOnly();
                    }

                    logger.debugV("Ensuring owner of design project has %s permission %s.", readOnly ? "read only" : "admin", JSON.log(piOwner));
                    
                    targetProjectSettings.permissions.add(piOwner);
                }
           }

        }

        // Manage missing groups and users (fail or warn)
        if (!missingGroups.isEmpty() || !missingUsers.isEmpty()) {
            // Builds the missing-principals text. For example, users {a, b} and groups {g} give
            // "users: a, b; groups: g", and missingPrincipalsKind becomes "users and groups".
            List<String> missingPrincipalsMessageParts = new ArrayList<>();
            if (!missingUsers.isEmpty()) {
                missingPrincipalsMessageParts.add("users: " + String.join(", ", missingUsers));
            }
            if (!missingGroups.isEmpty()) {
                missingPrincipalsMessageParts.add("groups: " + String.join(", ", missingGroups));
            }
            String missingPrincipals = String.join("; ", missingPrincipalsMessageParts);
            
            String missingPrincipalsKind;
            if (!missingUsers.isEmpty()) {
                if (!missingGroups.isEmpty()) {
                    missingPrincipalsKind = "users and groups";
                }
                else {
                    missingPrincipalsKind = "users";
                }
            }
            else {
                missingPrincipalsKind = "groups";
            }
            // When nothing explicit was added but something was missing, this throws even though
            // failOnMissingUsersOrGroups is false. When nothing is missing, zero explicit
            // permissions is accepted.
            if (!atLeastOneExplicitPermissionPropagated) {
                throw new NotFoundException("No explicit user or group permission could be propagated because the referenced "+missingPrincipalsKind+" are missing on the Automation node: " + missingPrincipals);
            }
            String warningMessage = "Some permissions were skipped because the referenced "+missingPrincipalsKind+" are missing on the Automation node: " + missingPrincipals;
            logger.warn(warningMessage);
            // The warning goes into the caller's result.messages object, which the creation result
            // returns.
            messages.withWarning(DeployerCodes.WARN_PROJECT_DEPLOYER_AUTOMATION_NODE_MISSING_USERS_OR_GROUPS, warningMessage);
        }
        
        logger.infoV("Propagated permissions to %s: %s.", targetProjectSettings.projectKey, JSON.log(targetProjectSettings.permissions));
    }

    /**
     * Uses the same temp-file pattern as the project-creation stream import. It moves the upload
     * into the store and returns the imported bundle id.
     */
    public String importBundleZipStream(AuthCtx authCtx, String projectKey, InputStream inputStream, boolean allowProjectKeyMismatch) throws IOException {
        File tmpArchiveLocation = DSSTempUtils.getTempFile("bundle-import", "archive", "zip");
        try {
            FileUtils.copyInputStreamToFile(inputStream, tmpArchiveLocation);
            return importBundleArchive(authCtx, projectKey, tmpArchiveLocation, false, allowProjectKeyMismatch);
        } finally {
            FileUtils.deleteQuietly(tmpArchiveLocation);
        }
    }

    /**
     * Adds a bundle to an existing project. projectKey must be non-null because equals is called
     * on it. A bundle exported from project A can be imported into project B only when
     * allowProjectKeyMismatch is set. It is then stored and named under B, for example
     * imported_bundles/B/<id>/dss-bundle-B-<id>.zip. Importing the same bundle id again replaces
     * its folder.
     */
    public String importBundleArchive(AuthCtx authCtx, String projectKey, File archive, boolean copyInsteadOfMove, boolean allowProjectKeyMismatch) throws IOException {
        ExportedProject ep = ZipUtils.readFileContentJSON(archive, "export-manifest.json", ExportedProject.class);
        logger.info("Importing new bundle from archive=" + archive + " project="+projectKey);
        if (!projectKey.equals(ep.originalProjectKey)) {
            if (!allowProjectKeyMismatch) {
                throw ErrorContext.iaef("Invalid bundle bundleProjectKey=%s projectKey=%s", ep.originalProjectKey, projectKey);
            } else {
                logger.infoV("Bundle project key (%s) and project key (%s) mismatch allowed", ep.originalProjectKey, projectKey);
            }
        }
        
        // The project must already exist. Unlike initial creation, this method does no license
        // check.
        try (Transaction t = transactionService.beginRead()) {
            if (!t.exists(new RelFile("projects", projectKey))) {
                throw new NotFoundException("Project key "+ projectKey+" does not exist");
            }
        }

        File targetArchiveFile = copyOrMoveArchive(projectKey, ep.bundleId, archive, copyInsteadOfMove);
        ImportedBundleState ibs = new ImportedBundleState();
        ibs.importedBy = authCtx.getIdentifier();
        ibs.importedOn = DKUDateUtils.isoFormatLocalNow();
        JSON.prettyToFile(ibs, new File(targetArchiveFile.getParent(), "import-tag.json"));

        return ep.bundleId;
    }

    /**
     * Turns the imported bundles into DTOs. The cast is valid because listImported adds only
     * ImportedBundle instances. A bundle is flagged active only when its id equals activeBundleId,
     * so a null activeBundleId flags none.
     */
    public List<TestBundleInfoDTO> listTestBundleInfoDTO(String projectKey, String activeBundleId) throws IOException {
        CommonBundleUtils.BundleInfoList infoList = listImported(projectKey);

        List<TestBundleInfoDTO> testBundleInfoDTOList = new ArrayList<>();
        for (CommonBundleUtils.BundleInfoBase infoBase : infoList.bundles) {
            CommonBundleUtils.ImportedBundle importedInfoBase = (CommonBundleUtils.ImportedBundle) infoBase;
            // A bundle without an import tag is still listed, with no import date.
            testBundleInfoDTOList.add(new TestBundleInfoDTO(importedInfoBase.bundleId, projectKey,
                                    importedInfoBase.importState == null ? null : importedInfoBase.importState.importedOn,
                                    importedInfoBase.exportManifest.exportUserInfo.exportedOn,
                                    importedInfoBase.bundleId.equals(activeBundleId)));
        }
        return testBundleInfoDTOList;
    }

    /**
     * Each subfolder of imported_bundles/<projectKey> is a candidate bundle id. It is listed only
     * if it holds dss-bundle-<projectKey>-<folderName>.zip, and other folders are skipped. When
     * the project folder is missing, an empty list is returned. Results follow listFiles order and
     * are not sorted.
     */
    public CommonBundleUtils.BundleInfoList listImported(String projectKey) throws IOException {
        CommonBundleUtils.BundleInfoList ret = new CommonBundleUtils.BundleInfoList();

        File bundlesFolder = ApplicationConfigurator.getFile("imported_bundles",  projectKey);
        if (!bundlesFolder.isDirectory()) {
            return ret;
        }

        // The active state is read once, before the loop, and attached only to the bundle whose
        // bundleId, read from its archive, matches.
        ActiveBundleState activeBundleState =  CommonBundleUtils.hasActiveBundle(projectKey) ?
                                                    CommonBundleUtils.getActiveBundleState(projectKey) : null;

        for (File candidate : bundlesFolder.listFiles()) {
            if (candidate.isDirectory()) {
                File bundleFile = DKUFileUtils.getWithin(candidate, "dss-bundle-"+projectKey+"-"+candidate.getName()+".zip");
                if (bundleFile.isFile()) {
                    CommonBundleUtils.ImportedBundle ib = new CommonBundleUtils.ImportedBundle();

                    // summarizeFromArchive fills ib, including the bundleId compared just below,
                    // from the zip's contents.
                    new CommonBundleUtils().summarizeFromArchive(bundleFile, ib);

                    if (activeBundleState != null && StringUtils.equals(activeBundleState.bundleId, ib.bundleId)) {
                        ib.activeState = activeBundleState;
                    }

                    File importTagFile = new File(bundleFile.getParent(), "import-tag.json");
                    // A bundle without import-tag.json keeps a null importState. Callers check for
                    // that null before using the import date.
                    if (importTagFile.isFile()) {
                        ib.importState = JSON.parseFile(importTagFile, ImportedBundleState.class);
                    }

                    ret.bundles.add(ib);
                }
            }
        }

        return ret;
    }

    /**
     * The archive location comes from getBundleArchive in the base class, and the details are read
     * from that zip.
     */
    public CommonBundleUtils.BundleDetails getBundleDetails(String projectKey, String bundleId) throws IOException {
        return CommonBundleUtils.getDetailsFromArchive(getBundleArchive(projectKey, bundleId));
    }

    /**
     * Builds the storage path for a bundle, replacing any existing folder first. For example, key
     * "P" and bundle "v1" give imported_bundles/P/v1/dss-bundle-P-v1.zip. The forced delete also
     * removes a previous extracted folder, so the next preload unzips the new archive.
     */
    private File copyOrMoveArchive(String projectKey, String bundleId, File archive, boolean copyInsteadOfMove) throws IOException {
        String filename = "dss-bundle-"+projectKey+"-"+bundleId+".zip";
        File importedBundlesFolder = ApplicationConfigurator.getFile("imported_bundles");
        File targetBundlePath = resolveChildFolder(resolveChildFolder(importedBundlesFolder, projectKey), bundleId);
        if (targetBundlePath.isDirectory()) {
            logger.warn("Bundle path already existed, removing: "+targetBundlePath);
            DKUFileUtils.forceDelete(targetBundlePath);
        }
        DKUFileUtils.mkdirs(targetBundlePath);
        File targetFile = new File(targetBundlePath, filename);
        if (copyInsteadOfMove) {
            FileUtils.copyFile(archive, targetFile);
        } else {
            FileUtils.moveFile(archive, targetFile);
        }

        return targetFile;
    }

    /**
     * Accepts a name only if the canonical parent of base/name is base itself. For example, "v1"
     * passes. "a/b" fails because its parent is base/a, and ".." fails because it resolves above
     * base. A blank name is rejected first.
     */
    private static File resolveChildFolder(File base, String name) throws IOException {
        if (StringUtils.isBlank(name)) {
            throw ErrorContext.iae("Invalid empty name in bundle");
        }
        File child = new File(base, name);
        File canonicalParent = child.getCanonicalFile().getParentFile();
        if (canonicalParent == null || !canonicalParent.equals(base.getCanonicalFile())) {
            throw ErrorContext.iae("Invalid name in bundle: " + name);
        }
        return child;
    }

    /**
     * Never returns null. A project without container settings gets a fresh default object, which
     * is not saved.
     */
    public BundleContainerSettings getBundleContainerSettings(String projectKey) throws IOException {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        if (sp.bundleContainerSettings == null) {
            return new BundleContainerSettings();
        }

        return sp.bundleContainerSettings;
    }

    /**
     * Response object filled by getBundleContainerSettingsExt. Its lists start empty and stay
     * empty when nothing applies.
     */
    public static class BundleContainerSettingsExtended {
        BundleContainerSettings settings;
        List<ManagedDatasetConnection> availableConnections = new ArrayList<>();
        List<DatasetConnectionUtils.UsedConnection> usedByLastBundle = new ArrayList<>();
        List<ContainerExecRuntimeConfig> availableContainerExecConfs= new ArrayList<>();
        List<UsedContainerExec> containerExecConfsUsedByLastBundle = new ArrayList<>();
    }

    /**
     * Combines the saved settings with what the current user may pick: connections and global
     * container execution configurations, each filtered by isFreelyUsableBy. It also adds the
     * connections and container configurations required by the most recently imported bundle.
     */
    public BundleContainerSettingsExtended getBundleContainerSettingsExt(AuthCtx authCtx, String projectKey) throws Exception {
        BundleContainerSettingsExtended ret = new BundleContainerSettingsExtended();
        ret.settings = getBundleContainerSettings(projectKey);

        for (DSSConnection c : connectionsDAO.list().values()) {
            if (!c.isFreelyUsableBy(authCtx)) continue;

            ManagedDatasetConnection mdc = new ManagedDatasetConnection();
            mdc.name = c.name;
            mdc.description= c.description;
            mdc.type = c.getType();
            mdc.sql = c.isProperSQL();
            ret.availableConnections .add(mdc);
        }

        for (ContainerExecRuntimeConfig c : new ClusterSelector().selectGlobal(authCtx).getContainerSettings().executionConfigs) {
            if (!c.isFreelyUsableBy(authCtx)) continue;
            ret.availableContainerExecConfs.add(c);
        }

        List<CommonBundleUtils.BundleInfoBase> bundles = this.listImported(projectKey).bundles;

        CommonBundleUtils.ImportedBundle lastBundle = null;
        // importedOn is parsed with a strict UTC pattern. A value that does not match makes parse
        // throw, and that exception leaves this method.
        SimpleDateFormat sdf = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        for (CommonBundleUtils.BundleInfoBase bundle : bundles) {
            CommonBundleUtils.ImportedBundle importedBundle = (CommonBundleUtils.ImportedBundle) bundle;
            if (importedBundle.importState == null) continue;

            // Bundles without an import tag are skipped. The test keeps the earlier candidate on
            // equal timestamps, so the first of several equal imports in listing order wins.
            if (lastBundle == null || sdf.parse(importedBundle.importState.importedOn).after(sdf.parse(lastBundle.importState.importedOn))) {
                lastBundle = importedBundle;
            }
        }

        if (lastBundle != null) {
            // The requirements come from the latest bundle's export manifest. When no bundle has
            // an import tag, both lists stay empty.
            CommonBundleUtils.BundleDetails bundleDetails = this.getBundleDetails(projectKey, lastBundle.bundleId);
            ret.usedByLastBundle = Lists.newArrayList(bundleDetails.exportManifest.requiredConnections.values());
            ret.containerExecConfsUsedByLastBundle = Lists.newArrayList(bundleDetails.exportManifest.usedContainerExecConfs);
        }

        return ret;
    }

    /**
     * Replaces the project's whole container settings object and saves it as a local-settings-only
     * edit.
     */
    public void saveBundleContainerSettings(String projectKey, BundleContainerSettings settings) throws Exception {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        sp.bundleContainerSettings = settings;
        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
    }

    /**
     * Removes every stored bundle of the project, including extracted folders and import tags.
     * Does nothing when the folder is absent.
     */
    public void deleteAllForProject(String projectKey) throws IOException {
        File f = ApplicationConfigurator.getFile("imported_bundles", projectKey);
        if (f.isDirectory()) {
            DKUFileUtils.forceDelete(f);
        }
    }

    @Override
    public File getBundleDirectory(String projectKey, String bundleId) {
        // Points to the same imported_bundles/<projectKey>/<bundleId> folder that
        // copyOrMoveArchive writes to.
        return ApplicationConfigurator.getFile("imported_bundles", projectKey, bundleId);
    }

    /**
     * Starts the preload as a future and returns its response handle. The type token keeps the
     * generic report type for the response.
     */
    public FutureResponse<BundlePreloader.BundlePreloadingReport> startPreloadBundle_NT(AuthCtx user, String projectKey, String bundleId) throws Exception {
        BundlePreloadingFutureThread baft = new BundlePreloadingFutureThread(user, projectKey, bundleId);
        return futureService.runFuture(baft, 0l, new TypeToken<FutureResponse<BundlePreloader.BundlePreloadingReport>>() {});
    }

    /**
     * An inner class, so compute can use the service's transactionService, projectsService and
     * base-class archive lookup. The log tail builder is passed to BundlePreloader, which lets
     * getLog show what the preloader writes.
     */
    public class BundlePreloadingFutureThread extends SimpleFutureThread<BundlePreloader.BundlePreloadingReport> {
        private final String projectKey;
        private final String bundleId;
        private final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        public BundlePreloadingFutureThread(AuthCtx user, String projectKey, String bundleId) {
            super(user);
            this.projectKey = projectKey;
            this.bundleId = bundleId;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "preload_bundle";
            // The future targets the project and the bundle id, with the taggable type PROJECT.
            fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, bundleId, ITaggingService.TaggableType.PROJECT.name(), null));

            fp.displayName = "Preload bundle "+this.projectKey;
            return fp;
        }

        @Override
        public SmartLogTail getLog() {
            return this.logTailBuilder.get();
        }

        @Override
        public BundlePreloader.BundlePreloadingReport compute() throws Exception {
            // The progress state is popped when the try block closes, whether compute returns or
            // throws.
            try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Preloading bundle")) {
                BundleContainerSettings containerSettings = null;
                // The read transaction is held only while the container settings are read, not
                // during extraction or preloading.
                try (Transaction t = transactionService.beginRead()) {
                    containerSettings = projectsService.getOrNullUnsafe(this.projectKey).bundleContainerSettings;
                }
                File bundleArchive = getBundleArchive(this.projectKey, this.bundleId);
                File bundlePath = getBundleDirectory(this.projectKey, this.bundleId);
                File unzippedBundlePath = new File(bundlePath, "extracted");

                // Extraction happens only when the extracted folder is missing, so later preloads
                // of the same bundle reuse it.
                if (!unzippedBundlePath.isDirectory()) {
                    DKUFileUtils.mkdirs(unzippedBundlePath);
                    ZipUnzipDir.extractFolder(bundleArchive, unzippedBundlePath, false);
                }

                // The preloader gets owner from SimpleFutureThread, the project's container
                // settings, the extracted folder and the shared log tail builder.
                BundlePreloader preloader = new BundlePreloader(owner, containerSettings, unzippedBundlePath, this.projectKey, this.logTailBuilder);
                return preloader.run();
            }
        }
    }

    /**
     * Static logger shared by the service methods and the inner future thread.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projects.import");
}
