/*
 * Manages published API services in the deployer by binding this service's DAO, infrastructure
 * service and deployment service into the generic published-items base class, which calls these
 * hooks back. Each service version is a zip package holding a config.json and a tag.json. Uploaded
 * packages are copied to a temporary archive, checked for both entries and published under the
 * generation id read from tag.json. The same two entries feed the package summaries, the model
 * identifiers sent to Govern and the endpoint monitoring view. Endpoint monitoring also joins the
 * item's packages, infrastructures and deployments from its light status.
 */
package com.daltetra.dip.apideployer.published;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentMonitoringStatus;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.apideployer.datamodel.config.PublishedAPIService;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.deployments.EmbeddedModelVersionIdentifier;
import com.daltetra.dip.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that supplies the API-service-specific pieces the base class needs: the DAO, the
 * infrastructure and deployment services, the factories for item and status objects, and the
 * naming prefixes.
 */
@Service
public class PublishedAPIServicesService
        extends AbstractPublishedItemsService<AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo> {
    /**
     * Storage for published API service items; also supplies the deployer and type directories
     * used to build package paths.
     */
    @Autowired
    private PublishedAPIServicesDAO publishedAPIServicesDAO;
    @Autowired
    private ApiNodeInfrasService apiNodeInfrasService;
    @Autowired
    private APIServiceDeploymentsService apiServiceDeploymentsService;
    /**
     * Used only to open the read transaction in the endpoint monitoring lookup.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Hands the base class the API service deployment service, so shared deployment logic works on
     * API service deployments.
     */
    @Override
    protected APIServiceDeploymentsService getDeploymentsService() {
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
     * Wraps the item's basic info, built by basicInfoUnsafe, together with the packages,
     * deployments, infrastructures and permission flags the caller has already gathered.
     */
    @Override
    protected AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus createItemLightStatus(
            List<PublishedPackageInfo> packages, List<AbstractDeploymentBasicInfo> deployments,
            List<AbstractInfraBasicInfo> infras, PublishedItem item, boolean isServiceAdmin, boolean canDeploy,
            boolean canWrite) {
        return new AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus(packages, deployments, infras,
                basicInfoUnsafe(item), isServiceAdmin, canDeploy, canWrite);
    }

    @Override
    protected PublishedItem newPublishedItem() {
        return new PublishedAPIService();
    }

    /**
     * Looks up the package file for the generation and reads the endpoint's test queries from it;
     * for endpoint "e1" the zip entry read is "testqueries-e1.json". A missing package file throws
     * NotFoundException. A missing entry, which reads as null, gives an empty list. Any read or
     * parse error is logged as a warning and also gives an empty list, so callers never receive
     * null.
     */
    public List<TestQuery> readTestQueries_NT(String publishedItemId, String generationId, String endpointId)
            throws NotFoundException {
        File file = publishedPackageFile(publishedItemId, generationId);
        if (!file.exists()) {
            throw new NotFoundException("package not found");
        }
        try {
            List<TestQuery> testQueries = ZipUtils.readFileContentJSON(file, "testqueries-" + endpointId + ".json",
                    new TypeToken<List<TestQuery>>() {
                    });
            return testQueries != null ? testQueries : new ArrayList<>();
        } catch (Exception e) {
            logger.warn("Could not read test queries from " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            return new ArrayList<>();
        }
    }

    /**
     * The stream is copied into package.zip inside a temporary folder whose name includes the
     * package type ("version") and a generated suffix. The try-with-resources closes that folder
     * when publishing finishes or fails.
     */
    public void publishVersionFromStream_NT_Check(String publishedApiServiceId, InputStream is, AuthCtx authCtx)
            throws UnauthorizedException, IOException {
        try (AutoDelete contextDir = DSSTempUtils.getTempFolder(
                String.format("deployer-tmp-get-%s-id", getPackageType()), SecretKeyGenerator.generate(8))) {
            File tempPackageArchive = new File(contextDir, "package.zip");
            FileUtils.copyInputStreamToFile(is, tempPackageArchive);

            // config.json is read here only to reject archives that lack it; its content is not
            // used further in this method.
            LambdaServiceConfig lsc = ZipUtils.readFileContentJSON(tempPackageArchive, "config.json",
                    LambdaServiceConfig.class);
            if (lsc == null) {
                throw ErrorContext.iae("Zip file is not a valid service version (missing config.json)");
            }

            LambdaServiceGenTag genTag = ZipUtils.readFileContentJSON(tempPackageArchive, "tag.json",
                    LambdaServiceGenTag.class);
            if (genTag == null) {
                throw ErrorContext.iae("Zip file is not a valid service version (missing tag.json)");
            }

            // The generation id stored in tag.json becomes the version id under which the archive
            // is published, so the id never comes from the caller.
            String versionId = genTag.generationId;
            publishPackageFromTempArchive_NT_Check(publishedApiServiceId, versionId, tempPackageArchive, authCtx);
        }
    }

    /**
     * Casts the context to DSSAuthCtx, so any other AuthCtx implementation fails with a
     * ClassCastException instead of returning false.
     */
    @Override
    protected boolean hasCreatePermission(AuthCtx authCtx) {
        return ((DSSAuthCtx) (authCtx)).getPermissions().mayCreatePublishedAPIServices();
    }

    @Override
    public AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo basicInfoUnsafe(PublishedItem item) {
        return new AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo(item);
    }

    /**
     * Also returned by getLogger, so the base class writes to the same logger category.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.publishedapiservices");

    /**
     * Returns null in two cases: the base lookup finds no package file, or the package info cannot
     * be built and a CodedException is thrown. That second failure is logged. An IOException still
     * propagates to the caller.
     */
    @Override
    protected PublishedApiServicePackageInfo getPublishedPackageOrNull_Check_NT(String publishedServiceId,
            String generationId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        File packageFile = getPublishedPackageFileOrNull_Check_NT(publishedServiceId, generationId, authCtx);
        if (packageFile == null)
            return null;

        try {
            return buildPublishedApiServicePackageInfoMandatory_Uncheck(packageFile, publishedServiceId, generationId);
        } catch (CodedException e) {
            logger.warnV("Cannot build published package info: " + ExceptionUtils.getMessageWithCauses(e), e);
            return null;
        }
    }

    /**
     * Builds the package summary from the two zip entries: endpoints, bundled models and auth
     * method come from config.json; author and design node details come from tag.json. tag.json is
     * checked before config.json, so an archive missing both reports tag.json.
     */
    private PublishedApiServicePackageInfo buildPublishedApiServicePackageInfoMandatory_Uncheck(File packageFile,
            String publishedServiceId, String generationId) throws CodedException, IOException {
        LambdaServiceGenTag tag = ZipUtils.readFileContentJSON(packageFile, "tag.json", LambdaServiceGenTag.class);
        if (tag == null) {
            throw ErrorContext.iae(
                    "Zip file is not a valid service version (missing tag.json): " + publishedServiceId + ", " + generationId);
        }

        LambdaServiceConfig lsc = ZipUtils.readFileContentJSON(packageFile, "config.json", LambdaServiceConfig.class);
        if (lsc == null) {
            throw ErrorContext.iae("Zip file is not a valid service version (missing config.json): " + publishedServiceId
                    + ", " + generationId);
        }

        PublishedApiServicePackageInfo ret = new PublishedApiServicePackageInfo();
        ret.endpoints = lsc.endpoints;
        ret.id = generationId;
        ret.stdModels = lsc.stdModels;
        // The publish time is the package file's modification time on disk, not a value stored in
        // the package.
        ret.publishedOn = packageFile.lastModified();
        ret.publishedBy = tag.createdBy;

        ret.authMethod = lsc.getAuthMethod();
        ret.designNodeInfo = new DesignNodeInfo();
        ret.designNodeInfo.nodeId = tag.createdOnNodeId;
        ret.designNodeInfo.url = tag.createdOnNodeUrl;
        ret.designNodeInfo.projectKey = tag.originalProjectKey;

        // Only two auth methods add data: API_KEYS copies the key and label of each query key, and
        // OAUTH2 copies the OAuth2 configuration. Every other method leaves both empty.
        switch (ret.authMethod) {
        case API_KEYS:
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
            break;
        }

        return ret;
    }

    /**
     * Builds what Govern needs to identify a package: the design node id and one identifier per
     * embedded prediction model. A blank node id throws
     * ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO. Null stdModels returns a result that holds only
     * the node id.
     */
    @Override
    public PublishedApiServicePackageInfoForGovernIdentification getPublishedPackageInfoForGovernIdentification_NT(
            String publishedItemId, String packageId) throws IOException, CodedException {
        File packageFile = getPublishedPackageFileMandatory(publishedItemId, packageId);
        PublishedApiServicePackageInfo publishedPackageInfo = buildPublishedApiServicePackageInfoMandatory_Uncheck(
                packageFile, publishedItemId, packageId);
        if (StringUtils.isBlank(publishedPackageInfo.designNodeInfo.nodeId)) {
            throw new CodedException(DeployerCodes.ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO,
                    "API Service package has missing info in order to be identified in Govern: the Design instance Node may not be set, the package may be too old: "
                            + publishedItemId + ", " + packageId);
        }

        PublishedApiServicePackageInfoForGovernIdentification publishedPackageInfoForGovernIdentification = new PublishedApiServicePackageInfoForGovernIdentification();
        publishedPackageInfoForGovernIdentification.originalNodeId = publishedPackageInfo.designNodeInfo.nodeId;

        if (publishedPackageInfo.stdModels == null) {
            return publishedPackageInfoForGovernIdentification;
        }
        for (BundledSMVersion bundledSMVersion : publishedPackageInfo.stdModels) {
            if (bundledSMVersion.modelType != MLTask.MLTaskType.PREDICTION) {
                // as of now we only support prediction endpoints
                continue;
            }
            // Core params are read from the package at a path built from the model's ids. For
            // project "P" and saved model "m1" it is "models/P.m1/core_params.json".
            ResolvedCoreParams coreParams = ZipUtils.readFileContentJSON(packageFile,
                    "models/" + bundledSMVersion.originalProjectKey + "." + bundledSMVersion.originalSavedModelId
                            + "/core_params.json",
                    ResolvedCoreParams.class);
            // A null result, or params of a non-prediction type, fail this instanceof test, so
            // only models known to be partitioned are skipped here.
            if (coreParams instanceof ResolvedPredictionCoreParams) {
                ResolvedPredictionCoreParams predictionCoreParams = (ResolvedPredictionCoreParams) coreParams;
                if (predictionCoreParams.isPartitioned()) {
                    // partitioned saved model versions are skipped
                    continue;
                }
            }
            // Runs after the type and partition filters, so missing ids throw only for
            // non-partitioned prediction models.
            if (StringUtils.isBlank(bundledSMVersion.originalProjectKey)
                    || StringUtils.isBlank(bundledSMVersion.originalSavedModelId)
                    || StringUtils.isBlank(bundledSMVersion.originalSavedModelVersion)) {
                throw new CodedException(DeployerCodes.ERR_GOVERN_API_SERVICE_PACKAGE_MISSING_INFO,
                        "API Service package has missing info in order to be identified in Govern: Project Key, Saved Model ID, or Saved Model Version ID is missing, the package may be too old: "
                                + publishedItemId + ", " + packageId);
            }
            // The full model id string is derived from the project key, saved model id and
            // version, and stored next to those three values.
            String fmi = new FullModelId(bundledSMVersion.originalProjectKey, bundledSMVersion.originalSavedModelId,
                    bundledSMVersion.originalSavedModelVersion).toString();
            EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier = new EmbeddedModelVersionIdentifier();
            embeddedModelVersionIdentifier.originalProjectKey = bundledSMVersion.originalProjectKey;
            embeddedModelVersionIdentifier.originalSavedModelId = bundledSMVersion.originalSavedModelId;
            embeddedModelVersionIdentifier.originalSavedModelVersion = bundledSMVersion.originalSavedModelVersion;
            embeddedModelVersionIdentifier.originalFullModelId = fmi;
            embeddedModelVersionIdentifier.originalSavedModelVersionName = bundledSMVersion.originalSavedModelVersionName;
            publishedPackageInfoForGovernIdentification.embeddedModelVersionIdentifiers.add(embeddedModelVersionIdentifier);
        }
        return publishedPackageInfoForGovernIdentification;
    }

    /**
     * Lists the deployments of the service that can be monitored at the level of one endpoint,
     * each with its infrastructure, endpoint config and bundled model. An unknown service id
     * returns a monitoring object built from only the two ids.
     */
    public APIServiceEndpointMonitoring getServiceEndpointMonitoring_NT(String apiServiceId, String endpointId,
            AuthCtx user) throws IOException, UnauthorizedException {

        // The read transaction covers only the existence check and is closed before the light
        // status is fetched.
        try (Transaction t = transactionService.beginRead()) {
            PublishedItem publishedAPIService = publishedAPIServicesDAO.getOrNull(apiServiceId);
            if (publishedAPIService == null) {
                return new APIServiceEndpointMonitoring(apiServiceId, endpointId);
            }
        }
        AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus lightStatus = (AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus) getPublishedItemLightStatusUnsafe_NT_Check(
                apiServiceId, user);
        // Collectors.toMap throws IllegalStateException if two infrastructures share an id; the
        // same holds for packages below.
        Map<String, AbstractInfraBasicInfo>
        infrastructuresById = lightStatus.infras.stream()
                .collect(Collectors.toMap(AbstractInfraBasicInfo::getId, Function.identity()));
        // Packages are keyed by id, which for these packages is the generation id (see the package
        // info builder), so deployments can look up their generation directly.
        Map<String, PublishedApiServicePackageInfo> packageByServiceId = lightStatus.packages.stream()
                .collect(Collectors.toMap(PublishedPackageInfo::getId, abstractPkg -> {
                    PublishedApiServicePackageInfo publishedApiServicePkgInfo = (PublishedApiServicePackageInfo) abstractPkg;
                    return publishedApiServicePkgInfo;
                }));
        List<APIServiceDeploymentMonitoringStatus> deployments = lightStatus.deployments.stream()
                // Only deployments with a single generation whose package contains the endpoint
                // can be endpoint-level monitored
                .filter(abstractDeployment -> {
                    AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo deployment = (AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo) abstractDeployment;
                    // Deployments mapping traffic to more than one generation are dropped, because
                    // no single package defines their endpoints.
                    if (deployment.generationsMapping.getMode() != GenerationsMapping.GenerationsMappingMode.SINGLE_GENERATION) {
                        return false;
                    }
                    // With a single-generation mapping, the first entry is the only generation
                    // served.
                    PublishedApiServicePackageInfo pkg = packageByServiceId
                            .get(deployment.generationsMapping.getEntries().get(0).generation);
                    return pkg.endpoints.stream().anyMatch(endpointConfig -> endpointConfig.id.equals(endpointId));
                })
                .map(abstractDeployment -> {
                    AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo deployment = (AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo) abstractDeployment;
                    APIServiceDeploymentMonitoringStatus deploymentMonitoring = new APIServiceDeploymentMonitoringStatus();
                    deploymentMonitoring.id = deployment.id;
                    deploymentMonitoring.publishedServiceId = deployment.publishedServiceId;
                    // The same single generation links this deployment to its package in the
                    // lookup below.
                    deploymentMonitoring.publishedServiceVersion = deployment.generationsMapping.getEntries().get(0).generation;
                    deploymentMonitoring.infrastructure = infrastructuresById.get(deployment.infraId);
                    deploymentMonitoring.enabled = deployment.enabled;
                    PublishedApiServicePackageInfo pkg = packageByServiceId.get(deploymentMonitoring.publishedServiceVersion);
                    // The filter above already ensured the endpoint exists in this package, so
                    // this orElseThrow only guards that check.
                    LambdaEndpointConfig lambdaEndpointConfig = pkg.endpoints.stream()
                            .filter(endpointConfig -> endpointConfig.id.equals(endpointId)).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(String.format(
                                    "Could not find endpoint %s in the service package", endpointId)));
                    // Only standard prediction endpoints are supported; any other endpoint type
                    // that passed the filter fails the whole request with
                    // IllegalArgumentException.
                    if (lambdaEndpointConfig instanceof PredictionEndpointConfig) {
                        deploymentMonitoring.endpointConfig = (PredictionEndpointConfig) lambdaEndpointConfig;
                    } else {
                        throw new IllegalArgumentException(
                                "API Service endpoint monitoring is only implemented for endpoints of standard prediction");
                    }
                    // The bundled model is found by matching its id against the endpoint's
                    // modelId; no match throws IllegalArgumentException.
                    deploymentMonitoring.smv = pkg.stdModels.stream()
                            .filter(smv -> smv.id.equals(deploymentMonitoring.endpointConfig.modelId)).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(String.format("Could find smv %s in endpoint %s",
                                    deploymentMonitoring.endpointConfig.modelId, deploymentMonitoring.endpointConfig.id)));
                    return deploymentMonitoring;
                }).collect(Collectors.toList());
        return new APIServiceEndpointMonitoring(apiServiceId, endpointId, deployments);
    }

    /**
     * Builds the path of an auth-ready package under the item's folder in the deployer directory.
     * For generation "v3" and hash "ab12" the file is
     * auth-ready-packages/dss-authready-package-v3-ab12.zip. Only the path is built; the file is
     * not checked or created.
     */
    public File getAuthReadyPackageFile(String publishedItemId, String generationId, String deploymentAuthHash) {
        return ApplicationConfigurator.getFile(publishedAPIServicesDAO.getDeployerDirectoryString(),
                publishedAPIServicesDAO.getTypeSubdirectoryString(), publishedItemId, "auth-ready-packages",
                "dss-authready-package-" + generationId + "-" + deploymentAuthHash + ".zip");
    }

    /**
     * Prefix the base class uses for stored package file names.
     */
    @Override
    protected String packageFilenamePrefix() {
        return "dss-published-package-";
    }

    /**
     * Prefix the base class uses for exception types raised for published services.
     */
    @Override
    protected String getExceptionTypePrefix() {
        return "mad-publishedservice-";
    }

    /**
     * Delegates to the DAO so the service and its storage report the same item type.
     */
    @Override
    public String getType() {
        return publishedAPIServicesDAO.getType();
    }

    /**
     * Also appears in the temporary folder name used when publishing from a stream.
     */
    @Override
    public String getPackageType() {
        return "version";
    }

    /**
     * Gives the base class this service's logger.
     */
    @Override
    protected DKULogger getLogger() {
        return logger;
    }
}
