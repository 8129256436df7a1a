/*
 * Manages published API services and their versioned package zips on the deployer, as a Spring
 * service that plugs its DAO, infrastructure and deployment services into the shared
 * published-items base through the overriding getters and factory methods. Package contents are
 * read entry by entry with ZipUtils: tag.json and config.json are required and become package
 * info, while test queries and endpoint code are optional reads. Publishing from a stream copies
 * the upload to a temporary archive and reads its metadata. It then hands the archive to the base
 * class, writes a separate origin-info file and, when a new version was created, copies design
 * permissions onto the service in a write transaction. Endpoint monitoring views are built from
 * the service's light status, and the paths of auth-ready package files are derived from
 * deployment hashes.
 */
package com.daltetra.dip.deployer.apideployer.published;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentMonitoringStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.PublishedAPIService;
import com.daltetra.dip.deployer.apideployer.datamodel.config.ServiceVersionOriginInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.deployments.EmbeddedModelVersionIdentifier;
import com.daltetra.dip.deployer.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.deployer.common.published.FileBasedPublishedItemsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaDesignPermissions;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublishedAPIServicesService extends AbstractPublishedItemsService<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo, AbstractAPIDeploymentInfra> {

    /**
     * Store for published API service items, returned to the base class as its DAO and also used
     * here directly for lookups, the item type, and the directory names of auth-ready packages.
     */
    @Autowired
    private PublishedAPIServicesDAO publishedAPIServicesDAO;

    @Autowired
    private ApiNodeInfrasService apiNodeInfrasService;

    @Autowired
    private APIServiceDeploymentsService apiServiceDeploymentsService;

    /**
     * Opens the read transaction in endpoint monitoring and the write transaction, run as the
     * logged-in user, in permission propagation.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * This getter and the two below expose the injected collaborators to the shared base class.
     */
    @Override
    public APIServiceDeploymentsService getDeploymentsService() {
        return apiServiceDeploymentsService;
    }

    @Override
    protected FileBasedPublishedItemsDAO getPublishedItemsDAO() {
        return publishedAPIServicesDAO;
    }

    @Override
    protected ApiNodeInfrasService getInfrasService() {
        return apiNodeInfrasService;
    }

    @Override
    public AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfoList createItemBasicInfoList() {
        return new AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfoList();
    }

    /**
     * The basic info is computed from the same package list that is passed in, so the basic info
     * and the package list in the status agree; the admin, deploy and write flags are passed
     * through unchanged.
     */
    @Override
    protected AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus createItemLightStatus(List<PublishedPackageInfo> packages, List<? extends AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, PublishedItem item, boolean isServiceAdmin, boolean canDeploy, boolean canWrite) {
        return new AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus(packages, deployments, infras, basicInfoUnsafe(item, packages), isServiceAdmin, canDeploy, canWrite);
    }

    /**
     * Factory the base class calls for a fresh item; it always returns the API service subtype.
     */
    @Override
    protected PublishedItem newPublishedItem() {
        return new PublishedAPIService();
    }

    /**
     * Reads one endpoint's test queries from the entry testqueries-<endpointId>.json of the
     * version's package zip. A missing package file raises NotFoundException, but any exception
     * while reading or parsing the entry is logged and turns into an empty list, so the caller
     * never gets a parse error.
     */
    public List<ApiEndpointQuery> readTestQueries_NT(String publishedItemId, String generationId, String endpointId) throws NotFoundException {
        File file = publishedPackageFile(publishedItemId, generationId);
        if (!file.exists()) {
            throw new NotFoundException("package not found");
        }

        try {
            // The anonymous TypeToken subclass keeps the generic element type
            // List<ApiEndpointQuery> available at runtime for the JSON reader.
            return ZipUtils.readFileContentJSON(file, "testqueries-" + endpointId + ".json", new TypeToken<List<ApiEndpointQuery>>() {});
        } catch (Exception e) {
            logger.warn("Could not read test queries from " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            return new ArrayList<>();
        }
    }

    /**
     * Returns an endpoint's source code from the entry endpoint-<id>/code.<extension>, the
     * extension coming from the endpoint config; an endpoint "predict" whose extension is "py" is
     * read from endpoint-predict/code.py. Only a missing package file throws; any read failure is
     * logged and gives null.
     */
    public String readCode_NT(String publishedItemId, String generationId, LambdaEndpointConfig lec) throws NotFoundException {
        File file = publishedPackageFile(publishedItemId, generationId);
        if (!file.exists()) {
            throw new NotFoundException("package not found");
        }

        try {
            return ZipUtils.readFileContentString(file, "endpoint-" + lec.id + "/code." + lec.getCodeFileExtension());
        } catch (Exception e) {
            logger.warn("Could not read code from " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }

    /**
     * Publishes an uploaded version zip into the given published service. The version id is not
     * passed in but is taken from tag.json, and the design node details recorded as the version's
     * origin also come from that tag.
     */
    public void publishVersionFromStream_NT_Check(String publishedApiServiceId, InputStream is, AuthCtx authCtx) throws UnauthorizedException, IOException {
        DesignNodeInfo designNodeInfo = new DesignNodeInfo();
        // The per-call temporary folder gets a random suffix so concurrent uploads do not share a
        // folder; it is held as an AutoDelete resource that is closed when the block exits,
        // normally or by exception. With the package type "version", the name pattern becomes
        // deployer-tmp-get-version-id.
        try (AutoDelete contextDir = DSSTempUtils.getTempFolder(String.format("deployer-tmp-get-%s-id", getPackageType()), SecretKeyGenerator.generate(8))) {
            File tempPackageArchive = new File(contextDir, "package.zip");
            FileUtils.copyInputStreamToFile(is, tempPackageArchive);


            // Both config.json and tag.json must read as non-null; otherwise the archive is
            // rejected before anything is published.
            LambdaServiceConfig lsc = ZipUtils.readFileContentJSON(tempPackageArchive, "config.json", LambdaServiceConfig.class);
            if (lsc == null) {
                throw ErrorContext.iae("Zip file is not a valid service version (missing config.json)");
            }
            LambdaServiceGenTag genTag = ZipUtils.readFileContentJSON(tempPackageArchive, "tag.json", LambdaServiceGenTag.class);
            if (genTag == null) {
                throw ErrorContext.iae("Zip file is not a valid service version (missing tag.json)");
            }
            // Design permissions are optional; when the entry is missing the service's existing
            // permissions are left untouched.
            @Nullable LambdaDesignPermissions permissions = ZipUtils.readFileContentJSON(tempPackageArchive, "design-permissions.json", LambdaDesignPermissions.class);

            String versionId = genTag.generationId;
            designNodeInfo.installId = genTag.createdWithInstallId;
            designNodeInfo.nodeId = genTag.createdOnNodeId;
            designNodeInfo.url = genTag.createdOnNodeUrl;
            designNodeInfo.projectKey = genTag.originalProjectKey;
            // The base class stores the archive under versionId and returns a flag; permissions
            // are propagated only when it returns true.
            boolean created = publishPackageFromTempArchive_NT_Check(publishedApiServiceId, versionId, tempPackageArchive, authCtx);
            // The origin info is written whether or not created is true, with the caller's
            // identifier as publisher.
            writePackageOriginInfo(authCtx, publishedApiServiceId, versionId, designNodeInfo);
            if (created && permissions != null) {
                propagatePermissions(authCtx, publishedApiServiceId, versionId, permissions);
            }
        }
    }

    /**
     * Replaces the service's permission list with one computed from the package's design group
     * permissions. The item is loaded, changed and saved inside one write transaction opened as
     * the logged-in user, and the commit carries a message naming the service.
     */
    private void propagatePermissions(AuthCtx authCtx, String publishedApiServiceId, String versionId, @NonNull LambdaDesignPermissions permissions) throws IOException {
        logger.infoV("Propagating all permissions from package version %s to published API service %s.", versionId, publishedApiServiceId);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            PublishedAPIService publishedAPIService = (PublishedAPIService) getPublishedItemsDAO().getMandatoryUnsafe(publishedApiServiceId);
            // Assignment rather than merge: whatever permissions the service had before are
            // discarded.
            publishedAPIService.permissions = computeInitialPermissionsFromCoreGroupPermissions(permissions.permissions);
            getPublishedItemsDAO().save(publishedAPIService);
            t.commit("Saving published API service (updating permissions) " + publishedApiServiceId);
        }
    }

    /**
     * Records who published a version and from which design node as pretty-printed JSON beside the
     * published packages. The file is separate from the package zip and is written without a
     * transaction.
     */
    private void writePackageOriginInfo(AuthCtx authCtx, String publishedApiServiceId, String packageId, DesignNodeInfo designNodeInfo) throws IOException {
        File packageOriginInfoFile = packageOriginInfoFile(publishedApiServiceId, packageId);
        ServiceVersionOriginInfo serviceVersionOriginInfo = new ServiceVersionOriginInfo();
        serviceVersionOriginInfo.packageId = packageId;
        serviceVersionOriginInfo.publishedBy = authCtx.getIdentifier();
        serviceVersionOriginInfo.designNodeInfo = designNodeInfo;
        JSON.prettyToFile(serviceVersionOriginInfo, packageOriginInfoFile);
    }

    /**
     * The origin file lives in the service's published packages directory; package id v3 gives
     * package-v3-origin-info.json.
     */
    private File packageOriginInfoFile(String publishedApiServiceId, String packageId) {
        String packageOriginFilename = "package-" + packageId + "-origin-info.json";
        return DKUApp.getFile(publishedPackagesDir(publishedApiServiceId), packageOriginFilename);
    }

    /**
     * The cast requires a DSSAuthCtx; any other AuthCtx implementation fails here with
     * ClassCastException.
     */
    @Override
    public boolean hasCreatePermission(AuthCtx authCtx) {
        return ((DSSAuthCtx) authCtx).getPermissions().mayCreatePublishedAPIServices();
    }

    /**
     * No access check is made here; the caller must already have checked access to the item.
     */
    @Override
    public AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo basicInfoUnsafe(PublishedItem item, List<PublishedPackageInfo> packageInfos) {
        return new AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo(item, packageInfos);
    }

    /**
     * Permission-checked variant: a null file from the checked base lookup returns null, and a
     * package whose zip cannot be turned into package info (CodedException) is logged and also
     * returns null. IOException and UnauthorizedException still propagate.
     */
    @Override
    public PublishedApiServicePackageInfo getPublishedPackageOrNull_Check_NT(String publishedServiceId, String generationId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        File packageFile = getPublishedPackageFileOrNull_Check_NT(publishedServiceId, generationId, authCtx);
        if (packageFile == null) {
            return null;
        }

        try {
            return buildPublishedApiServicePackageInfoMandatory(packageFile, publishedServiceId, generationId);
        } catch (CodedException e) {
            logger.warnV(e, "Cannot build published package info: %s", ExceptionUtils.getMessageWithCauses(e));
            return null;
        }
    }

    /**
     * Same result as the checked variant, but it takes no AuthCtx and uses the base lookup without
     * a check suffix.
     */
    public PublishedApiServicePackageInfo getPublishedPackageOrNull(String publishedServiceId, String generationId) throws IOException {
        File packageFile = getPublishedPackageFileOrNull(publishedServiceId, generationId);
        if (packageFile == null) {
            return null;
        }

        try {
            return buildPublishedApiServicePackageInfoMandatory(packageFile, publishedServiceId, generationId);
        } catch (CodedException e) {
            logger.warnV("Cannot build published package info: " + ExceptionUtils.getMessageWithCauses(e), e);
            return null;
        }
    }

    /**
     * Builds package info from the zip alone. tag.json supplies release notes, author and design
     * node details; config.json supplies endpoints, bundled models, auth method, type badges and
     * the OpenAPI flag; swagger.json gives the OpenAPI content. Missing tag.json or config.json
     * throws the error built by ErrorContext.iae, naming service and generation.
     */
    private PublishedApiServicePackageInfo buildPublishedApiServicePackageInfoMandatory(File packageFile, String publishedServiceId, String generationId) throws CodedException, IOException {
        LambdaServiceGenTag tag = ZipUtils.readFileContentJSON(packageFile, "tag.json", LambdaServiceGenTag.class);
        if (tag == null) {
            throw ErrorContext.iae("Zip file is not a valid service version (missing tag.json): " + publishedServiceId + ", " + generationId);
        }
        LambdaServiceConfig lsc = ZipUtils.readFileContentJSON(packageFile, "config.json", LambdaServiceConfig.class);
        if (lsc == null) {
            throw ErrorContext.iae("Zip file is not a valid service version (missing config.json): " + publishedServiceId + ", " + generationId);
        }
        // Unlike the two entries above, swagger.json is not required, so its absence does not
        // reject the package.
        String openAPIDocContent = ZipUtils.readFileContentString(packageFile, "swagger.json");
        PublishedApiServicePackageInfo ret = new PublishedApiServicePackageInfo();
        ret.endpoints = lsc.endpoints;
        ret.id = generationId;
        ret.releaseNotes = tag.releaseNotes;
        ret.stdModels = lsc.stdModels;
        // The publish time is the zip file's last-modified time in milliseconds, so anything that
        // rewrites or touches the file changes it.
        ret.publishedOn = packageFile.lastModified();
        ret.publishedBy = tag.createdBy;
        ret.authMethod = lsc.getAuthMethod();
        ret.designNodeInfo = new DesignNodeInfo();
        ret.designNodeInfo.installId = tag.createdWithInstallId;
        ret.designNodeInfo.nodeId = tag.createdOnNodeId;
        ret.designNodeInfo.url = tag.createdOnNodeUrl;
        ret.designNodeInfo.projectKey = tag.originalProjectKey;
        ret.hasOpenAPIDoc = lsc.hasOpenAPIDoc;
        ret.openAPIDocContent = openAPIDocContent;
        ret.typeBadges = lsc.typeBadges;

        // Only the API key and OAuth2 modes add auth details: keys copy each query key's key and
        // label into apiKeys, OAuth2 attaches its config, and every other mode adds nothing.
        switch (ret.authMethod) {
            case API_KEYS:
                // In API key mode, authRealm and its query key list are expected to be set in
                // config.json.
                for (APIKeyBase kb : lsc.authRealm.queryKeys) {
                    AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo akbi = new AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo();
                    akbi.key = kb.key;
                    akbi.label = kb.label;
                    ret.apiKeys.add(akbi);
                }
                break;
            case OAUTH2:
                ret.oauth2Config = lsc.oauth2Config;
                break;
            default:
        }

        return ret;
    }

    /**
     * Builds what is needed to identify a package for governance: the design node id plus one
     * identifier per embedded prediction or clustering model. The package file must exist, because
     * the mandatory lookup is used, and its info is built with the throwing variant rather than
     * the null-returning one.
     */
    @Override
    public PublishedApiServicePackageInfoForGovernIdentification getPublishedPackageInfoForGovernIdentification_NT(String publishedItemId, String packageId) throws IOException, CodedException {
        File packageFile = getPublishedPackageFileMandatory(publishedItemId, packageId);

        PublishedApiServicePackageInfo publishedPackageInfo = buildPublishedApiServicePackageInfoMandatory(packageFile, publishedItemId, packageId);

        // Without a design node id the package cannot be identified, so a coded missing-info error
        // is thrown instead of returning partial data.
        if (StringUtils.isBlank(publishedPackageInfo.designNodeInfo.nodeId)) {
            throw new CodedException(DeployerCodes.ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO,
                    "API Service package has missing info in order to be identified in Govern: the Design instance Node may not be set, the package may be too old: "
                            + publishedItemId + ", " + packageId);
        }

        PublishedApiServicePackageInfoForGovernIdentification publishedPackageInfoForGovernIdentification = new PublishedApiServicePackageInfoForGovernIdentification();
        publishedPackageInfoForGovernIdentification.originalNodeId = publishedPackageInfo.designNodeInfo.nodeId;

        // A package with no bundled models returns with only the node id set.
        if (publishedPackageInfo.stdModels == null) {
            return publishedPackageInfoForGovernIdentification;
        }
        for (BundledSMVersion bundledSMVersion : publishedPackageInfo.stdModels) {
            // Bundled models of any other type are skipped without error.
            if (bundledSMVersion.modelType == MLTask.MLTaskType.PREDICTION || bundledSMVersion.modelType == MLTask.MLTaskType.CLUSTERING) {
                // Core params are read from models/<projectKey>.<savedModelId>/core_params.json;
                // project P and model m1 give models/P.m1/core_params.json. Partitioned prediction
                // models are skipped, and this check comes before the blank-field check, so a
                // partitioned model with missing ids does not raise the error.
                ResolvedCoreParams coreParams = ZipUtils.readFileContentJSON(packageFile, "models/" + bundledSMVersion.originalProjectKey + "." + bundledSMVersion.originalSavedModelId + "/core_params.json", ResolvedCoreParams.class);
                if (coreParams instanceof ResolvedPredictionCoreParams && ((ResolvedPredictionCoreParams) coreParams).isPartitioned()) {
                    continue;
                }
                if (StringUtils.isBlank(bundledSMVersion.originalProjectKey)
                        || StringUtils.isBlank(bundledSMVersion.originalSavedModelId)
                        || StringUtils.isBlank(bundledSMVersion.originalSavedModelVersion)
                ) {
                    throw new CodedException(DeployerCodes.ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO,
                            "API Service package has missing info in order to be identified in Govern: Project Key, Saved Model ID, or Saved Model Version ID is missing, the package may be too old: "
                                    + publishedItemId + ", " + packageId);
                }

                // The full model id combines project, saved model and version; its string form is
                // stored alongside the three separate parts and the version name.
                String fmi = new FullModelId(bundledSMVersion.originalProjectKey, bundledSMVersion.originalSavedModelId, bundledSMVersion.originalSavedModelVersion).toString();

                EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier = new EmbeddedModelVersionIdentifier();
                embeddedModelVersionIdentifier.originalProjectKey = bundledSMVersion.originalProjectKey;
                embeddedModelVersionIdentifier.originalSavedModelId = bundledSMVersion.originalSavedModelId;
                embeddedModelVersionIdentifier.originalSavedModelVersion = bundledSMVersion.originalSavedModelVersion;
                embeddedModelVersionIdentifier.originalFullModelId = fmi;
                embeddedModelVersionIdentifier.originalSavedModelVersionName = bundledSMVersion.originalSavedModelVersionName;
                publishedPackageInfoForGovernIdentification.embeddedModelVersionIdentifiers.add(embeddedModelVersionIdentifier);
            }
        }
        return publishedPackageInfoForGovernIdentification;
    }

    /**
     * Monitor a given endpoint, list the service deployments aggregated with info,
     * filtering out those that don't have this endpoint
     */
    public APIServiceEndpointMonitoring getServiceEndpointMonitoring_NT(String apiServiceId, String endpointId, AuthCtx user) throws IOException, UnauthorizedException {
        // An unknown service gives an empty monitoring result instead of an error. The read
        // transaction is closed before the light status is fetched.
        try (Transaction t = transactionService.beginRead()) {
            PublishedItem publishedAPIService = publishedAPIServicesDAO.getOrNull(apiServiceId);
            if (publishedAPIService == null) {
                return new APIServiceEndpointMonitoring(apiServiceId, endpointId);
            }
        }
        // The light status is fetched with the caller's context and cast to the API service
        // subtype; its infras, packages and deployments feed the two maps and the stream below.
        AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus lightStatus = (AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus) getPublishedItemLightStatusUnsafe_NT_Check(apiServiceId, user);
        // Collectors.toMap throws IllegalStateException on a repeated key, so infrastructure ids
        // here and package ids below must be unique within the light status.
        Map<String, AbstractInfraBasicInfo> infrastructuresById = lightStatus.infras.stream()
            .collect(Collectors.toMap(AbstractInfraBasicInfo::getId, Function.identity()));
        // Keyed by package id, which is the same value a deployment's generation mapping entry
        // holds.
        Map<String, PublishedApiServicePackageInfo> packageByServiceId = lightStatus.packages
            // Cast to the API service package type
            .stream()
            .collect(Collectors.toMap(pkg -> pkg.id,
                abstractPkg -> (PublishedApiServicePackageInfo) abstractPkg));
        List<APIServiceDeploymentMonitoringStatus> deployments = lightStatus.deployments.stream()
            // Filter deployments with single generation and containing the specified endpoint
            .filter(abstractDeployment -> {
                AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo deployment = (AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo) abstractDeployment;
                // Only single-generation deployments are kept, and their first mapping entry is
                // taken as the version served. That version's package is expected to be in the
                // light status, because the lookup result is used directly.
                if (deployment.generationsMapping.getMode() != GenerationsMapping.GenerationsMappingMode.SINGLE_GENERATION) return false;
                PublishedApiServicePackageInfo pkg = packageByServiceId.get(deployment.generationsMapping.getEntries().get(0).generation);
                return pkg.endpoints.stream().anyMatch(endpointConfig -> endpointConfig.id.equals(endpointId));
            })
            // create and populate one result object per filtered deployment
            .map(abstractDeployment -> {
                AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo deployment = (AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo) abstractDeployment;
                APIServiceDeploymentMonitoringStatus deploymentMonitoring = new APIServiceDeploymentMonitoringStatus();
                deploymentMonitoring.id = deployment.id;
                deploymentMonitoring.publishedServiceId = deployment.publishedServiceId;
                deploymentMonitoring.publishedServiceVersion = deployment.generationsMapping.getEntries().get(0).generation;
                // Null when the deployment's infra id is not among the infrastructures in the
                // light status.
                deploymentMonitoring.infrastructure = infrastructuresById.get(deployment.infraId);
                deploymentMonitoring.enabled = deployment.enabled;
                PublishedApiServicePackageInfo pkg = packageByServiceId.get(deploymentMonitoring.publishedServiceVersion);
                LambdaEndpointConfig lambdaEndpointConfig = pkg.endpoints.stream()
                    .filter(endpointConfig -> endpointConfig.id.equals(endpointId))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Could not find endpoint %s in the service package", endpointId)));
                // Only standard prediction endpoints are supported; if a kept deployment's
                // endpoint has another type, the whole call fails with IllegalArgumentException
                // rather than skipping that deployment.
                if (!(lambdaEndpointConfig instanceof PredictionEndpointConfig)) {
                    throw new IllegalArgumentException("API Service endpoint monitoring is only implemented for endpoints of standard prediction");
                }
                deploymentMonitoring.endpointConfig = (PredictionEndpointConfig) lambdaEndpointConfig;
                // The model shown is the bundled model whose id equals the endpoint's modelId; if
                // none matches, the whole call fails as well.
                deploymentMonitoring.smv = pkg.stdModels
                    .stream()
                    .filter(smv -> smv.id.equals(deploymentMonitoring.endpointConfig.modelId))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Could not find smv %s in endpoint %s", deploymentMonitoring.endpointConfig.modelId, deploymentMonitoring.endpointConfig.id)));
                return deploymentMonitoring;
            }).collect(Collectors.toList());
        return new APIServiceEndpointMonitoring(apiServiceId, endpointId, deployments);
    }


    /**
     * Only derives a path; nothing is created or checked. The file is <deployer dir>/<type
     * subdir>/<item id>/auth-ready-packages/dss-authready-package-<generation>-<authHash>[-<md5 of
     * deployerKey>].zip; generation v2 with hash abc and no deployer key gives
     * dss-authready-package-v2-abc.zip. With a key, its MD5 hex digest is appended, so different
     * keys get different files and the raw key never appears in the name.
     */
    public File getAuthReadyPackageFile(String publishedItemId, String generationId, String deploymentAuthHash, @Nullable String deployerKey) {
        return ApplicationConfigurator.getFile(
                publishedAPIServicesDAO.getDeployerDirectoryString(),
                                                            publishedAPIServicesDAO.getTypeSubdirectoryString(),
                                                            publishedItemId,
                                                            "auth-ready-packages",
                                                            "dss-authready-package-" + generationId + "-" + deploymentAuthHash + (deployerKey != null ? "-" + DigestUtils.md5Hex(deployerKey) : "") + ".zip");
    }

    @Override
    protected String packageFilenamePrefix( ) {
        return "dss-published-package-";
    }

    @Override
    protected String getExceptionTypePrefix() {
        return "mad-publishedservice-";
    }

    @Override
    public String getType() {
        return publishedAPIServicesDAO.getType();
    }

    /**
     * Packages of this item type are called versions; the same value is used in the temporary
     * folder name made when publishing from a stream.
     */
    @Override
    public String getPackageType() {
        return "version";
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Single static logger for this service, also handed to the base class through getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.publishedapiservices");

}
