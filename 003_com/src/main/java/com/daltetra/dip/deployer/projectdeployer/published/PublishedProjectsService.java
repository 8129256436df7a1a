/*
 * Adapts the generic published-items service to project bundles by supplying the project DAO, the
 * deployments and automation-node infra services, and project-specific info objects. Publishing
 * streams an uploaded zip to a temporary folder and reads its export manifest, project params and
 * original image. It stores the archive through the inherited publish step, then uses separate
 * write transactions to update the published project's image settings, name and, on first
 * creation, permissions, and to replace its stored image. Finally it writes an origin-info JSON
 * next to the bundle. Read paths check read permission in a read transaction before reading the
 * archive through CommonBundleUtils, and deleting a package also removes its origin-info file.
 */
package com.daltetra.dip.deployer.projectdeployer.published;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.deployer.common.published.FileBasedPublishedItemsDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.BundleDetailsExtended;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.FullImageInfo;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.PublishedProjectBundleInfo;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.BasicImageInfo;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.BundleOriginInfo;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.PublishedProject;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.deployments.PublishedProjectBundleInfoForGovernIdentification;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReportSummary;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.TransactionService;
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
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublishedProjectsService extends AbstractPublishedItemsService<AbstractProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo, AbstractProjectDeploymentInfra> {

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.publishedprojects");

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

    /**
     * Used only to fetch the governance status of a single bundle.
     */
    @Autowired private GovernIntegrationService governIntegrationService;


    @Override
    public ProjectDeploymentsService getDeploymentsService() {
        return projectDeploymentsService;
    }

    @Override
    public FileBasedPublishedItemsDAO getPublishedItemsDAO() {
        return publishedProjectsDAO;
    }

    @Override
    protected AutomationNodeInfrasService getInfrasService() {
        return automationNodeInfrasService;
    }

    @Override
    public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfoList createItemBasicInfoList() { return new AbstractPublishedItemBasicInfo.PublishedProjectBasicInfoList(); }

    @Override
    protected AbstractPublishedItemLightStatus.PublishedProjectLightStatus createItemLightStatus(List<PublishedPackageInfo> packages,
                                                                   List<? extends AbstractDeploymentBasicInfo> deployments,
                                                                   List<AbstractInfraBasicInfo> infras,
                                                                   PublishedItem item,
                                                                   boolean isProjectAdmin,
                                                                   boolean canDeploy,
                                                                   boolean canWrite) throws IOException {
        // basicInfoUnsafe either reuses an attached transaction or opens a read transaction for
        // the image lookups.
        return new AbstractPublishedItemLightStatus.PublishedProjectLightStatus(packages,
                deployments,
                infras,
                basicInfoUnsafe(item, packages),
                isProjectAdmin,
                canDeploy,
                canWrite);
    }

    @Override
    protected PublishedItem newPublishedItem() { return new PublishedProject(); }

    /**
     * Builds the display image info for a published project. The hash of an uploaded image is used
     * if it is non-zero; otherwise a generated hash is used. The default colour is always derived
     * from the key. Colour, pattern and initials come from the stored basicImageInfo, with a
     * generated pattern when none is stored. When basicImageInfo is null, those three fields keep
     * FullImageInfo's defaults.
     */
    private FullImageInfo getProjectImageInfo(PublishedProject publishedProject) throws IOException {
        String projectKey = publishedProject.id;
        FullImageInfo fullInfo = new FullImageInfo();
        BasicImageInfo basicImageInfo = publishedProject.basicImageInfo;
        fullInfo.objectImgHash = imageService.getOriginalImgHash(projectKey, "PUBLISHED_PROJECT", null);
        // A zero hash from getOriginalImgHash is taken to mean that no image was uploaded for this
        // key.
        fullInfo.isUploadedImg = (fullInfo.objectImgHash != 0);
        if (!fullInfo.isUploadedImg) {
            fullInfo.objectImgHash = imageService.generateNewImgHash(projectKey, "PUBLISHED_PROJECT", null);
        }
        fullInfo.defaultImgColor = imageService.generateProjectColorAsHex(projectKey);
        if (basicImageInfo != null) {
            fullInfo.imgColor = basicImageInfo.imgColor;
            fullInfo.imgPattern = basicImageInfo.imgPattern != null ? basicImageInfo.imgPattern : imageService.generateProjectPattern(projectKey);
            fullInfo.showInitials = basicImageInfo.showInitials;
        }
        return fullInfo;
    }

    /**
     * Copies only the display settings (colour, pattern, initials) from the bundle's params.json
     * into the form stored on the published project.
     */
    private BasicImageInfo getBundleImageInfo(SerializedProject sp) {
        BasicImageInfo imageInfo = new BasicImageInfo();
        imageInfo.imgColor = sp.imgColor;
        imageInfo.imgPattern = sp.imgPattern;
        imageInfo.showInitials = sp.showInitials;
        return imageInfo;
    }

    /**
     * The order matters. The archive is parsed, then stored while the temporary folder still
     * exists, because AutoDelete removes it when the try block ends. Image info and origin info
     * are written only after the bundle is stored under the resolved key. The result is read back
     * through the permission-checked getter, so it can be null if the caller lacks read access.
     */
    public PublishedPackageInfo publishBundleFromStream_NT_Check(AuthCtx authCtx, String publishedProjectKey, InputStream is) throws UnauthorizedException, IOException {
        DesignNodeInfo designNodeInfo = new DesignNodeInfo();

        String bundleId;
        SerializedProject sp;
        byte[] imageInBytes;
        boolean created;


        // An 8-character random suffix lets concurrent uploads get distinct temporary folders. The
        // folder name includes the package type, which is "bundle" here.
        try (AutoDelete contextDir = DSSTempUtils.getTempFolder(String.format("deployer-tmp-get-%s-id", getPackageType()), SecretKeyGenerator.generate(8))) {
            File tempPackageArchive = new File(contextDir, "package.zip");
            FileUtils.copyInputStreamToFile(is, tempPackageArchive);

            // The ZipFile is closed before the archive is passed to
            // publishPackageFromTempArchive_NT_Check, so no open handle on the archive remains
            // during that step.
            try (ZipFile archive = new ZipFile(tempPackageArchive)) {

                // now extract info from export-manifest.json
                ZipEntry epEntry = archive.getEntry("export-manifest.json");
                if (epEntry == null) {
                    throw ErrorContext.iae("Zip file is not a valid project bundle (missing export-manifest.json)");
                }
                ExportedProject ep = JSON.parse(archive.getInputStream(epEntry), ExportedProject.class);

                // default to the original project key when none is given
                if (StringUtils.isBlank(publishedProjectKey)) {
                    publishedProjectKey = ep.originalProjectKey;
                }
                // The origin always records the project key from the manifest, even when the
                // bundle is published under a different key.
                designNodeInfo.projectKey = ep.originalProjectKey;
                designNodeInfo.installId = ep.designNodeInstallId;
                designNodeInfo.nodeId = ep.designNodeId;
                designNodeInfo.url = ep.designNodeUrl;
                bundleId = ep.bundleId;

                // Both params.json and the original image are optional. A missing params.json
                // skips the name and permission update. A missing image causes any previously
                // stored image to be removed.
                ZipEntry spEntry = archive.getEntry("project_config/params.json");
                sp = (spEntry == null) ? null : JSON.parse(archive.getInputStream(spEntry), SerializedProject.class);
                ZipEntry imageEntry = archive.getEntry("project_config/pictures/project-original.png");
                imageInBytes = (imageEntry == null) ? null : IOUtils.toByteArray(archive.getInputStream(imageEntry));
            }
            // The returned flag tells whether this publish created the published project; it
            // controls permission propagation in writeProjectImageInfo.
            created = publishPackageFromTempArchive_NT_Check(publishedProjectKey, bundleId, tempPackageArchive, authCtx);
        }

        // These writes happen outside the temporary folder scope because they only need the values
        // already extracted from the archive.
        writeProjectImageInfo(authCtx, publishedProjectKey, bundleId, sp, imageInBytes, created);
        writeBundleOriginInfo(authCtx, publishedProjectKey, bundleId, designNodeInfo);

        return getPublishedPackageOrNull_Check_NT(publishedProjectKey, bundleId, authCtx);
    }

    /**
     * Runs up to two separate write transactions, so the metadata update can be committed even if
     * the image step fails afterwards. When params.json is present, the published project gets the
     * bundle's image settings and name, and its version tag is incremented with the current user's
     * identifier. Permissions are copied from the bundle's project only when this publish created
     * the published project; on later uploads the stored permissions stay untouched.
     */
    private void writeProjectImageInfo(AuthCtx authCtx, String publishedProjectKey, String bundleId, @Nullable SerializedProject sp, byte @Nullable [] imageInBytes, boolean created) throws IOException {
        if (sp != null) {
            BasicImageInfo basicImageInfo = getBundleImageInfo(sp);
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                PublishedProject publishedProject = (PublishedProject) getPublishedItemsDAO().getMandatoryUnsafe(publishedProjectKey);
                publishedProject.basicImageInfo = basicImageInfo;
                publishedProject.versionTag = VersionTag.increment(publishedProject.versionTag, t.getUser().getIdentifier());

                publishedProject.name = sp.name;
                if (created) {
                    logger.infoV("Propagating all permissions from project in bundle %s to published project %s.", bundleId, publishedProjectKey);
                    publishedProject.permissions = computeInitialPermissionsFromCoreGroupPermissions(sp.permissions);
                }

                getPublishedItemsDAO().save(publishedProject);
                t.commit("Saving published project (updating image info) " + publishedProjectKey);
            }
        }

        // The stored image is kept in line with the latest bundle: if the bundle has no image, any
        // earlier image is removed rather than kept.
        if (imageInBytes == null) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                imageService.removeImage(publishedProjectKey, "PUBLISHED_PROJECT", publishedProjectKey);
                t.commit("Removing previous project image for published project " + publishedProjectKey);
            }
        } else {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                imageService.setImage(publishedProjectKey, "PUBLISHED_PROJECT", publishedProjectKey, imageInBytes);
                t.commit("Adding project image to published project " + publishedProjectKey);
            }
        }
    }

    /**
     * Loads the item with getMandatoryUnsafe inside a read transaction. A failed check throws an
     * UnauthorizedException whose code is the exception prefix plus "access-denied", which gives
     * "projectdeployer-publishedproject-access-denied".
     */
    private void checkReadPermission(String publishedProjectKey, AuthCtx authCtx) throws IOException, UnauthorizedException {
        try (Transaction t = transactionService.beginRead()) {
            PublishedItem item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(publishedProjectKey);
            if (!hasReadPermission(item, authCtx)) {
                throw new UnauthorizedException("You cannot access this published " + getType(), getExceptionTypePrefix() + "access-denied");
            }
        }
    }

    /**
     * Checks read access on the published project, then reads the summary straight from the stored
     * bundle archive.
     */
    public CommonBundleUtils.BundleDetails getBundleDetails_NT(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        checkReadPermission(publishedProjectKey, authCtx);
        File file = getPublishedPackageFileMandatory(publishedProjectKey, bundleId);
        return getBundleSummary(file);
    }

    /**
     * Combines manifest data (connections, code envs, container exec configs), copied into
     * immutable lists, with project variables and scenarios parsed directly from the archive file.
     */
    public BundleDetailsExtended getBundleDetailsExtended_NT(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        checkReadPermission(publishedProjectKey, authCtx);
        File file = getPublishedPackageFileMandatory(publishedProjectKey, bundleId);
        ExportedProject exportedProject = getBundleSummary(file).exportManifest;
        BundleDetailsExtended bundleDetailsExtended = new BundleDetailsExtended();
        bundleDetailsExtended.usedConnections = ImmutableList.copyOf(exportedProject.requiredConnections.values());
        bundleDetailsExtended.usedCodeEnvs = ImmutableList.copyOf(exportedProject.usedCodeEnvRefs);
        bundleDetailsExtended.usedContainerExecConfs = ImmutableList.copyOf(exportedProject.usedContainerExecConfs);
        bundleDetailsExtended.projectVariables = CommonBundleUtils.getProjectVariablesFromArchive(file);
        bundleDetailsExtended.scenarios = CommonBundleUtils.getScenariosFromArchive(file);
        return bundleDetailsExtended;
    }

    /**
     * Delegates to the automation node infra service without any check of its own before the call.
     */
    public List<String> listConnectionsNames_NT(String infraId, @Nullable String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException, URISyntaxException, CodedException {
        return getInfrasService().listConnectionsNames_Check_NT(authCtx, infraId, deploymentId);
    }

    /**
     * Delegates to the automation node infra service without any check of its own before the call.
     */
    public List<String> listContainerExecNames_NT(String infraId, @Nullable String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException, URISyntaxException, CodedException {
        return getInfrasService().listContainerExecNames_Check_NT(authCtx, infraId, deploymentId);
    }

    private CommonBundleUtils.BundleDetails getBundleSummary(File file) throws IOException {
        return CommonBundleUtils.getDetailsFromArchive(file);
    }

    /**
     * No permission check is made here. A missing bundle file gives an empty set, and the HashSet
     * drops duplicate tags.
     */
    public Set<String> getTagsFromBundle_NT(String publishedProjectKey, String bundleId) throws IOException {
        File file = publishedPackageFile(publishedProjectKey, bundleId);
        if (!file.exists()) return Collections.emptySet();
        return new HashSet<>(CommonBundleUtils.getProjectTagsFromArchive(file));
    }

    /**
     * Unlike the tag lookup, a missing bundle file gives null here rather than an empty list.
     */
    public List<TypeBadge> getTypeBadgesFromBundle_NT(String publishedProjectKey, String bundleId) throws IOException {
        File file = publishedPackageFile(publishedProjectKey, bundleId);
        if (!file.exists()) return null;
        return CommonBundleUtils.getTypeBadgesFromArchive(file);
    }

    /**
     * Records who published the bundle (the auth context identifier) and which design node it came
     * from. Any existing origin file for the same bundle id is overwritten.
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
     * The origin file sits in the published project's packages directory; for bundle id "v3" its
     * name is "bundle-v3-origin-info.json".
     */
    private File bundleOriginInfoFile(String publishedProjectKey, String bundleId) {
        String bundleOriginFilename = "bundle-" + bundleId + "-origin-info.json";
        return ApplicationConfigurator.getFile(publishedPackagesDir(publishedProjectKey), bundleOriginFilename);
    }

    /**
     * Returns null and logs a warning when no origin file exists; callers then leave the publisher
     * and origin fields empty.
     */
    public BundleOriginInfo getBundleOriginInfo(String publishedProjectKey, String bundleId) throws IOException {
        File bundleOriginInfoFile = bundleOriginInfoFile(publishedProjectKey, bundleId);
        if (bundleOriginInfoFile.exists()) {
            return JSON.parseFile(bundleOriginInfoFile, BundleOriginInfo.class);
        }
        logger.warnV(
                "Unable to get the bundle origin info of bundle %s in project %s",
                bundleId,
                publishedProjectKey
        );
        return null;
    }

    /**
     * The superclass deletion runs first. If it throws, the origin-info file is left in place; if
     * it succeeds, the origin file is removed only when present.
     */
    @Override
    public void deletePackage_NT_Check(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        super.deletePackage_NT_Check(publishedProjectKey, bundleId, authCtx);
        File bundleOriginInfoFile = bundleOriginInfoFile(publishedProjectKey, bundleId);
        if (bundleOriginInfoFile.exists()) {
            DKUFileUtils.forceDelete(bundleOriginInfoFile);
        }
    }
    /**
     * Checks read access, builds the Govern bundle identifier from the archive's manifest and
     * sends it as a one-element list. Any response size other than one is treated as an error.
     */
    public DSSItemGovernanceStatus getGovernanceStatusForSinglePublishedPackage_NT_Check(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException, CodedException {
        checkReadPermission(publishedProjectKey, authCtx);

        PublishedProjectBundleInfoForGovernIdentification packageInfo = getPublishedPackageInfoForGovernIdentification_NT(publishedProjectKey, bundleId);
        DSSBundleIdentifier bundleIdentifier = GovernIntegrationService.buildDSSBundleIdentifier(packageInfo);
        // The status is requested through a single-element identifier list
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        dssItemIdentifierList.dssItemItentifiers.add(bundleIdentifier);
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
        if (dssItemGovernanceStatusList.dssItemGovernanceStatuses.size() != 1) {
            throw new IllegalStateException(String.format("Unexpected error: cannot retrieve governance status for bundle: %s", bundleId));
        }
        return dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0);
    }

    /**
     * Returns null when the permission-checked file lookup yields no file. publishedOn is the
     * file's modification time. Publisher, design node info, export user info and type badges are
     * filled only when an origin-info file exists, while the standards report summary depends only
     * on the archive.
     */
    @Override
    public PublishedProjectBundleInfo getPublishedPackageOrNull_Check_NT(String publishedProjectKey, String bundleId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        File bundleFile = getPublishedPackageFileOrNull_Check_NT(publishedProjectKey, bundleId, authCtx);
        if (bundleFile == null) {
            return null;
        }

        PublishedProjectBundleInfo ret = new PublishedProjectBundleInfo();
        ret.id = bundleId;
        ret.publishedOn = bundleFile.lastModified();

        CommonBundleUtils.BundleDetails details = getBundleSummary(bundleFile);
        BundleOriginInfo bundleOriginInfo = getBundleOriginInfo(publishedProjectKey, bundleId);
        if (bundleOriginInfo != null) {
            ret.publishedBy = bundleOriginInfo.publishedBy;
            ret.designNodeInfo = bundleOriginInfo.designNodeInfo;
            ret.exportUserInfo = details.exportManifest.exportUserInfo;
            ret.typeBadges = CommonBundleUtils.getTypeBadgesFromArchive(bundleFile);
        }
        ret.projectStandardsRunReportSummary = details.projectStandardsRunReport != null ? new ProjectStandardsRunReportSummary(details.projectStandardsRunReport) : null;
        return ret;
    }

    /**
     * Makes no permission check; getGovernanceStatusForSinglePublishedPackage_NT_Check checks read
     * access before calling it. The manifest must exist and carry non-blank designNodeId,
     * originalProjectKey and bundleId; otherwise an IllegalArgumentException or a CodedException
     * is thrown.
     */
    @Override
    public PublishedProjectBundleInfoForGovernIdentification getPublishedPackageInfoForGovernIdentification_NT(String publishedItemId, String packageId) throws CodedException, IOException {

        File file = getPublishedPackageFileMandatory(publishedItemId, packageId);
        CommonBundleUtils.BundleDetails details = getBundleSummary(file);
        if (details.exportManifest == null) {
            throw ErrorContext.iae("Zip file is not a valid project bundle (missing export-manifest.json): " + publishedItemId + ", " + packageId);
        }


        // Check if everything is present to be able to send the info to Govern
        if (StringUtils.isBlank(details.exportManifest.designNodeId) || StringUtils.isBlank(details.exportManifest.originalProjectKey) || StringUtils.isBlank(details.exportManifest.bundleId)) {
            throw new CodedException(DeployerCodes.ERR_GOVERN_BUNDLE_FILE_MISSING_INFO, "Bundle has missing info in order to be identified in Govern: the Design instance Node ID may not be set; " +
                    "Node ID, Project Key, or Bundle ID is missing, the bundle may be too old: " +
                    publishedItemId + ", " + packageId);
        }

        PublishedProjectBundleInfoForGovernIdentification publishedProjectBundleInfoForGovernIdentification = new PublishedProjectBundleInfoForGovernIdentification();
        publishedProjectBundleInfoForGovernIdentification.originalNodeId = details.exportManifest.designNodeId;
        publishedProjectBundleInfoForGovernIdentification.originalProjectKey = details.exportManifest.originalProjectKey;
        publishedProjectBundleInfoForGovernIdentification.originalBundleId = details.exportManifest.bundleId;
        return publishedProjectBundleInfoForGovernIdentification;
    }

    /**
     * Create permission is read from the DSS permissions of the auth context through
     * mayCreatePublishedProjects.
     */
    @Override
    public boolean hasCreatePermission(AuthCtx authCtx) {
        return ((DSSAuthCtx)authCtx).getPermissions().mayCreatePublishedProjects();
    }

    /**
     * The image lookups reuse the caller's transaction when one is attached; otherwise they run in
     * a short read transaction of their own.
     */
    @Override
    public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo basicInfoUnsafe(PublishedItem item, List<PublishedPackageInfo> packageInfos) throws IOException {
        FullImageInfo imageInfo;

        if (TransactionContext.hasAttachedTransaction()) {
            imageInfo = getProjectImageInfo((PublishedProject) item);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                imageInfo = getProjectImageInfo((PublishedProject) item);
            }
        }

        return new AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo(item, imageInfo, packageInfos);
    }

    /**
     * Passes an empty package list, so the basic info carries no bundle entries.
     */
    public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo basicInfoWithoutBundleIdsUnsafe(PublishedItem item) throws IOException {
        return basicInfoUnsafe(item, List.of());
    }

    /**
     * Prefix of the stored bundle archive file names used by the inherited package handling.
     */
    @Override
    protected String packageFilenamePrefix() {
        return "dss-published-bundle-";
    }

    @Override
    protected String getExceptionTypePrefix() {
        return "projectdeployer-publishedproject-";
    }

    /**
     * Delegates to the DAO so the service and the DAO report the same type, "project".
     */
    @Override
    public String getType() { return publishedProjectsDAO.getType(); }

    @Override
    public String getPackageType() { return "bundle"; }

    @Override
    protected DKULogger getLogger() { return logger; }
}
