/*
 * Publishes project bundles (zip archives exported from a design node) as packages of a published
 * project, and serves bundle details, tags, origin info and governance status back to callers.
 * Publishing copies the uploaded stream to a temporary zip and reads the export manifest, project
 * params and original picture from it. It then hands the archive to the inherited publishing step
 * and, once the item exists, saves image settings, name and initial group permissions on the
 * published project. A per-bundle JSON sidecar records who published the bundle and the design
 * node it came from. Read-side methods first check read permission on the published project inside
 * a read transaction, then read the stored archive directly.
 */
package com.daltetra.dip.apideployer.published;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.BundleDetailsExtended;
import com.daltetra.dip.apideployer.datamodel.actual.FullImageInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedProjectBundleInfo;
import com.daltetra.dip.apideployer.datamodel.config.BasicImageInfo;
import com.daltetra.dip.apideployer.datamodel.config.BundleOriginInfo;
import com.daltetra.dip.apideployer.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.datamodel.config.PublishedProject;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.apideployer.deployments.PublishedProjectBundleInfoForGovernIdentification;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Specialises the generic published-item service for projects by supplying the DAO, deployments
 * and infra services, item factories, naming prefixes and the project-specific image and
 * bundle-origin handling.
 */
@Service
public class PublishedProjectsService
        extends AbstractPublishedItemsService<AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo> {

    /**
     * Backs both getPublishedItemsDAO and getType, so the base class and this class read and save
     * the same store.
     */
    @Autowired
    private PublishedProjectsDAO publishedProjectsDAO;
    @Autowired
    private AutomationNodeInfrasService automationNodeInfrasService;
    @Autowired
    private ProjectDeploymentsService projectDeploymentsService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GovernIntegrationService governIntegrationService;
    @Autowired
    private UsersService usersService;


    @Override
    protected ProjectDeploymentsService getDeploymentsService() {
        return projectDeploymentsService;
    }

    @Override
    protected FileBasedPublishedItemsDAO getPublishedItemsDAO() {
        return publishedProjectsDAO;
    }

    @Override
    protected AutomationNodeInfrasService getInfrasService() {
        return automationNodeInfrasService;
    }

    @Override
    public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfoList createItemBasicInfoList() {
        return new AbstractPublishedItemBasicInfo.PublishedProjectBasicInfoList();
    }

    /**
     * Builds the light status from the given lists and flags; the basic info comes from
     * basicInfoUnsafe, which opens a read transaction only if none is attached.
     */
    @Override
    protected AbstractPublishedItemLightStatus.PublishedProjectLightStatus createItemLightStatus(
        List<PublishedPackageInfo> packages,
        List<AbstractDeploymentBasicInfo> deployments,
        List<AbstractInfraBasicInfo> infras,
        PublishedItem item,
        boolean isProjectAdmin, boolean canDeploy, boolean canWrite) throws IOException {
        return new AbstractPublishedItemLightStatus.PublishedProjectLightStatus(
            packages,
            deployments,
            infras,
            basicInfoUnsafe(item),
            isProjectAdmin, canDeploy, canWrite
        );
    }

    @Override
    protected PublishedItem newPublishedItem() {
        return new PublishedProject();
    }


    /**
     * Builds the image description shown for a published project from the image service plus the
     * project's saved BasicImageInfo. When no BasicImageInfo is saved, only the hash, the uploaded
     * flag and the default colour are filled; imgColor, imgPattern and showInitials keep the
     * defaults of a new FullImageInfo.
     */
    private FullImageInfo getProjectImageInfo(PublishedProject publishedProject) throws IOException {
        final String projectKey = publishedProject.id;
        FullImageInfo fullInfo = new FullImageInfo();
        final BasicImageInfo basicImageInfo = publishedProject.basicImageInfo;

        // A hash of 0 from the image service means no image was uploaded. In that case a generated
        // hash replaces it, so objectImgHash is set in both cases while isUploadedImg keeps the
        // difference.
        fullInfo.objectImgHash = imageService.getOriginalImgHash(projectKey, "PUBLISHED_PROJECT", null);
        fullInfo.isUploadedImg = fullInfo.objectImgHash != 0;
        if(! fullInfo.isUploadedImg) {
            fullInfo.objectImgHash = imageService.generateNewImgHash(projectKey, "PUBLISHED_PROJECT", null);
        }
        fullInfo.defaultImgColor = imageService.generateProjectColorAsHex(projectKey);
        if(basicImageInfo != null){
            fullInfo.imgColor = basicImageInfo.imgColor;
            fullInfo.imgPattern = basicImageInfo.imgPattern != null ?
                basicImageInfo.imgPattern :
                // we return a default pattern even if the project has none
                imageService.generateProjectPattern(projectKey);
            fullInfo.showInitials = basicImageInfo.showInitials;
        }

        return fullInfo;
    }

    /**
     * Copies only the three display fields from the bundle's serialized project; the result
     * replaces the published project's basicImageInfo in writeProjectImageInfo.
     */
    private BasicImageInfo getBundleImageInfo(SerializedProject sp) {
        BasicImageInfo imageInfo = new BasicImageInfo();
        imageInfo.imgColor = sp.imgColor;
        imageInfo.imgPattern = sp.imgPattern;
        imageInfo.showInitials = sp.showInitials;
        return imageInfo;
    }


    /**
     * Publishes one bundle from a raw stream. If publishedProjectKey is blank, the manifest's
     * original project key becomes the target key. Image info and origin info are written only
     * after the archive has been published, because writeProjectImageInfo loads the published
     * project as mandatory. The result is read back through getPublishedPackageOrNull_Check_NT, so
     * it includes the origin info just written.
     */
    public PublishedPackageInfo publishBundleFromStream_NT_Check(AuthCtx authCtx, String publishedProjectKey, InputStream is) throws UnauthorizedException, IOException {
        String bundleId;
        SerializedProject sp;
        byte[] imageInBytes;
        DesignNodeInfo designNodeInfo = new DesignNodeInfo();
        boolean created;

        // The folder name gets a random 8-character suffix, so concurrent uploads of the same
        // package type do not share a folder. AutoDelete removes the folder when the block closes,
        // so every use of the temp archive must stay inside this block.
        try (AutoDelete contextDir = DSSTempUtils.getTempFolder(
            String.format("deployer-tmp-get-%s-id", getPackageType()),
            SecretKeyGenerator.generate(8))) {

            File temp = new File(contextDir, "package.zip");
            // The stream is saved to disk first because ZipFile reads from a file, not from a
            // stream.
            FileUtils.copyInputStreamToFile(is, temp);

            try (ZipFile zpfr = new ZipFile(temp)) {
                ZipEntry en = zpfr.getEntry("export-manifest.json");
                // An archive without export-manifest.json is rejected before anything is published
                // or written.
                if (en == null) throw ErrorContext.iae("Zip file is not a valid project bundle (missing export-manifest.json)");

                ExportedProject ep = JSON.parse(zpfr.getInputStream(en), ExportedProject.class);

                // Example: a bundle exported from project key SALES and uploaded with an empty key
                // is published under SALES. A non-blank key is kept even if it differs from the
                // original key.
                if (StringUtils.isBlank(publishedProjectKey)) {
                    publishedProjectKey = ep.originalProjectKey;
                }

                designNodeInfo.projectKey = ep.originalProjectKey;
                designNodeInfo.nodeId = ep.designNodeId;
                designNodeInfo.url = ep.designNodeUrl;
                bundleId = ep.bundleId;

                // Both entries are optional. A missing params.json leaves sp null, so the name,
                // image settings and permissions are not updated. A missing picture leaves
                // imageInBytes null, which later removes any stored image.
                en = zpfr.getEntry("project_config/params.json");
                sp = en == null ? null : JSON.parse(zpfr.getInputStream(en), SerializedProject.class);
                en = zpfr.getEntry("project_config/pictures/project-original.png");
                imageInBytes = en == null ? null : IOUtils.toByteArray(zpfr.getInputStream(en));
            }
            // Runs while the temp folder still exists. The returned flag tells whether the
            // published project was newly created, and it decides below whether initial
            // permissions are computed.
            created = publishPackageFromTempArchive_NT_Check(publishedProjectKey, bundleId, temp, authCtx);
        }

        writeProjectImageInfo(authCtx, publishedProjectKey, sp, imageInBytes, created);
        writeBundleOriginInfo(authCtx, publishedProjectKey, bundleId, designNodeInfo);

        return getPublishedPackageOrNull_Check_NT(publishedProjectKey, bundleId, authCtx);
    }

    /**
     * Maps the core project's group permissions onto published-project permissions. Example: write
     * only gives read and write; admin gives read, write, deploy and admin; read only gives read
     * alone. Entries with an empty group, or with none of the three flags set, produce nothing.
     * The result is an empty list when the input is null or empty.
     */
    private List<PublishedItem.PermissionItem> computeInitialPermissionsFromCoreGroupPermissions(
            List<SerializedProject.PermissionItem> corePermissions) {
        List<PublishedItem.PermissionItem> permissions = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(corePermissions)) {
            for (SerializedProject.PermissionItem corePermission : corePermissions) {
                // filter groups wih no real authorization
                if (!StringUtils.isEmpty(corePermission.group) && (corePermission.readProjectContent || corePermission.writeProjectContent || corePermission.admin)) {
                    try {
                        // A group that does not exist, or that cannot be fetched because of an
                        // IOException, is logged and skipped, so one bad entry never fails the
                        // whole publish.
                        if (null == usersService.getGroup(corePermission.group)) {
                            logger.warn("Group " + corePermission.group + " not found. Not considering permission " + JSON.json(corePermission) + ".");
                            continue;
                        }
                    } catch (IOException ioe) {
                        logger.error("Could not retrieve group " + corePermission.group + ". Not considering permission " + JSON.json(corePermission) + ".", ioe);
                        continue;
                    }

                    PublishedItem.PermissionItem newItem = new PublishedItem.PermissionItem();
                    newItem.group = corePermission.group;
                    newItem.read = corePermission.readProjectContent || corePermission.writeProjectContent || corePermission.admin;
                    newItem.write = corePermission.writeProjectContent || corePermission.admin;
                    newItem.deploy = corePermission.admin;
                    newItem.admin = corePermission.admin;
                    permissions.add(newItem);
                }
            }
        }

        return permissions;
    }

    /**
     * Applies the uploaded bundle's display data to the published project in up to two separate
     * write transactions. The first saves the image settings, the name and, for a new item only,
     * the permissions. The second always runs, even when sp is null: it either removes or replaces
     * the stored image, so the published image follows the latest bundle.
     */
    private void writeProjectImageInfo(AuthCtx authCtx, String publishedProjectKey, @Nullable SerializedProject sp, @Nullable byte[] imageInBytes, boolean created) throws IOException {
        // writing project image info related to the just uploaded bundle
        if (sp!=null) {
            BasicImageInfo basicImageInfo = getBundleImageInfo(sp);
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // getMandatoryUnsafe requires the item to exist already; this is why the publish
                // step must run first.
                PublishedProject publishedProject = (PublishedProject) getPublishedItemsDAO().getMandatoryUnsafe(publishedProjectKey);
                publishedProject.basicImageInfo = basicImageInfo;
                // Bumps the version tag with the current user's identifier so the change is
                // recorded against that user before saving.
                publishedProject.versionTag = VersionTag.increment(publishedProject.versionTag, t.getUser().getIdentifier());
                // update project name
                publishedProject.name = sp.name;
                // if this is a new project, create permissions from core group permissions
                if (created) {
                    publishedProject.permissions = computeInitialPermissionsFromCoreGroupPermissions(sp.permissions);
                }
                getPublishedItemsDAO().save(publishedProject);
                t.commit("Saving published project (updating image info) " + publishedProjectKey);
            }
        }

        // if the bundle has no project image then the image was removed previously,
        // so we delete it
        if (imageInBytes==null) {
            try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                imageService.removeImage(publishedProjectKey, "PUBLISHED_PROJECT", publishedProjectKey);
                t.commit("Removing previous project image for published project " + publishedProjectKey);
            }
        }
        // otherwise we copy the original image
        else {
            try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                imageService.setImage(publishedProjectKey, "PUBLISHED_PROJECT", publishedProjectKey, imageInBytes);
                t.commit("Adding project image to published project " + publishedProjectKey);
            }
        }
    }

    /**
     * Loads the item as mandatory inside a read transaction and fails when read access is denied.
     * With the prefix below, the error code becomes
     * projectdeployer-publishedproject-access-denied.
     */
    private void checkReadPermission(String publishedProjectKey, AuthCtx authCtx) throws IOException, UnauthorizedException {
        try (Transaction t = transactionService.beginRead()) {
            PublishedItem item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(publishedProjectKey);
            if (!hasReadPermission(item, authCtx)) {
                throw new UnauthorizedException(
                    "You cannot access this published " + getType(),
                    getExceptionTypePrefix() + "access-denied");
            }
        }
    }

    /**
     * Read access is checked before the package file is looked up as mandatory. The summary is
     * then parsed from the stored archive.
     */
    public CommonBundleUtils.BundleDetails getBundleDetails_NT(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        checkReadPermission(publishedProjectKey, authCtx);
        File file = getPublishedPackageFileMandatory(publishedProjectKey, bundleId);
        return getBundleSummary(file);
    }

    /**
     * Connections come from the values of the manifest's requiredConnections map, and code
     * environments from usedCodeEnvRefs. Both are copied into immutable lists. Project variables
     * and scenarios are read from the archive file itself rather than from the manifest.
     */
    public BundleDetailsExtended getBundleDetailsExtended_NT(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        checkReadPermission(publishedProjectKey, authCtx);
        File file = getPublishedPackageFileMandatory(publishedProjectKey, bundleId);
        ExportedProject exportedProject = getBundleSummary(file).exportManifest;

        BundleDetailsExtended bundleDetailsExtended = new BundleDetailsExtended();
        bundleDetailsExtended.usedConnections = ImmutableList.copyOf(exportedProject.requiredConnections.values());
        bundleDetailsExtended.usedCodeEnvs = ImmutableList.copyOf(exportedProject.usedCodeEnvRefs);
        bundleDetailsExtended.projectVariables = CommonBundleUtils.getProjectVariablesFromArchive(file);
        bundleDetailsExtended.scenarios = CommonBundleUtils.getScenariosFromArchive(file);

        return bundleDetailsExtended;
    }

    /**
     * A fresh CommonBundleUtils is created for each call; no parsing state is kept between
     * archives.
     */
    private CommonBundleUtils.BundleDetails getBundleSummary(File file) throws IOException {
        return new CommonBundleUtils().getDetailsFromArchive(file);
    }

    /**
     * Performs no permission check and does not fail on a missing bundle: an absent file gives an
     * empty set. Copying the tags into a HashSet drops duplicate tags.
     */
    public Set<String> getTagsFromBundle_NT(String publishedProjectKey, String bundleId) throws IOException {
        File file = publishedPackageFile(publishedProjectKey, bundleId);
        if (!file.exists()) {
            return Collections.emptySet();
        }
        return new HashSet<>(CommonBundleUtils.getProjectTagsFromArchive(file));
    }


    /**
     * Writes the sidecar that getBundleOriginInfo later reads. publishedBy is the identifier of
     * the uploading user's auth context, and an existing sidecar for the same bundle is
     * overwritten.
     */
    private void writeBundleOriginInfo(AuthCtx authCtx, String publishedProjectKey, String bundleId, DesignNodeInfo designNodeInfo) throws IOException {
        File bundleOriginInfoFile = bundleOriginInfoFile(publishedProjectKey, bundleId);
        BundleOriginInfo bundleOriginInfo = new BundleOriginInfo();
        bundleOriginInfo.bundleId = bundleId;
        bundleOriginInfo.publishedBy = authCtx.getIdentifier();
        bundleOriginInfo.designNodeInfo = designNodeInfo;

        JSON.prettyToFile(bundleOriginInfo, bundleOriginInfoFile);
    }

    /**
     * Example: bundle id v3 maps to bundle-v3-origin-info.json in the published project's packages
     * directory, next to the package archives.
     */
    private File bundleOriginInfoFile(String publishedProjectKey, String bundleId) {
        String bundleOriginFilename = "bundle-" + bundleId + "-origin-info.json";
        return ApplicationConfigurator.getFile(publishedPackagesDir(publishedProjectKey), bundleOriginFilename);
    }


    /**
     * Returns null, with a warning, when the sidecar file does not exist. Callers must handle that
     * case, as getPublishedPackageOrNull_Check_NT does by leaving publishedBy and designNodeInfo
     * unset.
     */
    public BundleOriginInfo getBundleOriginInfo(String publishedProjectKey, String bundleId) throws IOException {
        File bundleOriginInfoFile = bundleOriginInfoFile(publishedProjectKey, bundleId);

        if (bundleOriginInfoFile.exists()) {
            return JSON.parseFile(bundleOriginInfoFile, BundleOriginInfo.class);
        }

        logger.warnV("Unable to get the bundle origin info of bundle %s in project %s", bundleId, publishedProjectKey);
        return null;
    }

    /**
     * The base deletion runs first, including its permission check. If it throws, the sidecar is
     * left in place; otherwise the sidecar is removed when present.
     */
    @Override
    public void deletePackage_NT_Check(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        super.deletePackage_NT_Check(publishedProjectKey, bundleId, authCtx);

        File bundleOriginInfoFile = bundleOriginInfoFile(publishedProjectKey, bundleId);
        if(bundleOriginInfoFile.exists()) {
            DKUFileUtils.forceDelete(bundleOriginInfoFile);
        }
    }

    /**
     * Asks the governance integration for the status of exactly one bundle. The bundle is
     * identified from its manifest and wrapped in a one-element identifier list. Any reply other
     * than a single status, whether empty or with several entries, ends in an AssertionError.
     */
    public DSSItemGovernanceStatus getGovernanceStatusForSinglePublishedPackage_NT_Check(String publishedProjectKey, String bundleId, AuthCtx authCtx)
        throws UnauthorizedException, IOException, CodedException {
        checkReadPermission(publishedProjectKey, authCtx);
        PublishedProjectBundleInfoForGovernIdentification packageInfo = getPublishedPackageInfoForGovernIdentification_NT(publishedProjectKey, bundleId);

        DSSBundleIdentifier bundleIdentifier = GovernIntegrationService.buildDSSBundleIdentifier(packageInfo);
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        dssItemIdentifierList.dssItemItentifiers.add(bundleIdentifier);
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
        if(dssItemGovernanceStatusList.dssItemGovernanceStatuses.size() == 1) {
            return dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0);
        }
        throw new AssertionError("Unexpected error: cannot retrieve governance status for bundle:" + bundleId);
    }

    /**
     * Returns null when the inherited lookup finds no accessible package file. publishedOn is the
     * file's last-modified time, not a stored timestamp. publishedBy and designNodeInfo are filled
     * only if the origin sidecar exists.
     */
    @Override
    protected PublishedProjectBundleInfo getPublishedPackageOrNull_Check_NT(String publishedProjectKey, String bundleId, AuthCtx authCtx)
        throws UnauthorizedException, IOException {

        File bundleFile = getPublishedPackageFileOrNull_Check_NT(publishedProjectKey, bundleId, authCtx);
        if (bundleFile==null) {
            return null;
        }

        PublishedProjectBundleInfo ret = new PublishedProjectBundleInfo();
        ret.id = bundleId;
        ret.publishedOn = bundleFile.lastModified();

        BundleOriginInfo bundleOriginInfo = getBundleOriginInfo(publishedProjectKey, bundleId);
        if (bundleOriginInfo!=null) {
            ret.publishedBy = bundleOriginInfo.publishedBy;
            ret.designNodeInfo = bundleOriginInfo.designNodeInfo;
        }

        return ret;
    }

    /**
     * Needs a manifest with a non-blank design node id, original project key and bundle id; any
     * blank field raises ERR_GOVERN_BUNDLE_FILE_MISSING_INFO. No permission is checked here;
     * getGovernanceStatusForSinglePublishedPackage_NT_Check checks read access before calling it.
     */
    @Override
    public PublishedProjectBundleInfoForGovernIdentification getPublishedPackageInfoForGovernIdentification_NT(String publishedItemId, String packageId) throws CodedException, IOException {
    	File file = getPublishedPackageFileMandatory(publishedItemId, packageId);
    	CommonBundleUtils.BundleDetails details = getBundleSummary(file);
        if (details.exportManifest == null) throw ErrorContext.iae("Zip file is not a valid project bundle (missing export-manifest.json): " + publishedItemId + ", " + packageId);
        if(StringUtils.isBlank(details.exportManifest.designNodeId)
                || StringUtils.isBlank(details.exportManifest.originalProjectKey)
                || StringUtils.isBlank(details.exportManifest.bundleId)) {
        	throw new CodedException(DeployerCodes.ERR_GOVERN_BUNDLE_FILE_MISSING_INFO,
                "Bundle has missing info in order to be identified in Govern: the Design instance Node ID may not be set; "
                    + "Node ID, Project Key, or Bundle ID is missing, the bundle may be too old: "
                    + publishedItemId + ", " + packageId);
        }
        PublishedProjectBundleInfoForGovernIdentification publishedProjectBundleInfoForGovernIdentification = new PublishedProjectBundleInfoForGovernIdentification();
        publishedProjectBundleInfoForGovernIdentification.originalNodeId = details.exportManifest.designNodeId;
		publishedProjectBundleInfoForGovernIdentification.originalProjectKey = details.exportManifest.originalProjectKey;
    	publishedProjectBundleInfoForGovernIdentification.originalBundleId = details.exportManifest.bundleId;
    	return publishedProjectBundleInfoForGovernIdentification;
    }

    /**
     * Treats the auth context as a DSSAuthCtx and reads the create right from its permissions.
     */
    @Override
    protected boolean hasCreatePermission(AuthCtx authCtx) {
        return ((DSSAuthCtx) authCtx).getPermissions().mayCreatePublishedProjects();
    }

    /**
     * The image lookups run inside a transaction in both branches. An already attached transaction
     * is reused; otherwise a read transaction is opened just for this call and closed afterwards.
     * The item must be a PublishedProject, since it is cast to one.
     */
    @Override
    public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo basicInfoUnsafe(PublishedItem item) throws IOException {
        FullImageInfo imageInfo;
        if (TransactionContext.hasAttachedTransaction()) {
            imageInfo = getProjectImageInfo((PublishedProject)item);
        } else {
            try(Transaction t = transactionService.beginRead()) {
                imageInfo = getProjectImageInfo((PublishedProject)item);
            }
        }
        return new AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo(item, imageInfo);
    }


    /**
     * Start of the file names that the base class gives stored bundle archives.
     */
    @Override
    protected String packageFilenamePrefix() {
        return "dss-published-bundle-";
    }

    /**
     * Prepended to error-code suffixes such as access-denied in checkReadPermission.
     */
    @Override
    protected String getExceptionTypePrefix() {
        return "projectdeployer-publishedproject-";
    }

    @Override
    public String getType() {
        return publishedProjectsDAO.getType();
    }

    @Override
    public String getPackageType() {
        return "bundle";
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * A single static logger shared by this class and by the base class through getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.publishedprojects");
}
