/*
 * Manages API service deployments: it lists and describes them, computes their light and heavy
 * status, creates, copies, syncs and deletes them, queries their endpoints, and streams CarbonAPI
 * charts. Most public entry points read the deployment, its infrastructure and its published
 * service inside a read transaction and check permissions there. They then leave the transaction
 * before asking getManagerForInfraAndDeployment for a manager that does the remote work. For Azure
 * ML, SageMaker, Vertex AI and Databricks infrastructures, heavy status lists the remote endpoints
 * once per infrastructure and matches each deployment by the endpoint name or id kept in its
 * stored deployment info. Creation and copy share prepareCreation_Check, clear stale config and
 * deployment info, call finalizeCreation, and then publish an event that goes out after the
 * transaction.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDeploymentSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentLocalSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentLocalSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deploymentinfo.DeploymentInfoCRUDService;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.AbstractPublishedPackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentConfigChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.openapi.OpenAPIHelper;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.io.swagger.models.Operation;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointSummary;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.eclipse.jgit.api.errors.InvalidConfigurationException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;


/**
 * Spring service that binds AbstractDeploymentsService to API deployments, published API service
 * basic info and API infrastructures. The overridden getters and publish hooks below supply the
 * concrete DAOs, services and event types for those type arguments.
 */
@Service
public class APIServiceDeploymentsService extends AbstractDeploymentsService<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo, AbstractAPIDeploymentInfra> {

    /**
     * Store of deployment configurations. It is used both directly and through getDeploymentDAO,
     * which returns this same object, so the two access paths are interchangeable.
     */
    @Autowired
    private APIServiceDeploymentsDAO deploymentsDAO;
    /**
     * Infrastructure store returned by getInfrasDAO. Every infra lookup in this class goes through
     * that getter rather than through this field.
     */
    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private PublishedAPIServicesDAO publishedAPIServicesDAO;
    /**
     * Read only in prepareCreation_Check, where its feature status caps the total number of API
     * deployments that can exist.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    /**
     * Supplies the infrastructure light status whose basic info feeds governance checks before
     * syncs, and the basic info used when running endpoint queries.
     */
    @Autowired private ApiNodeInfrasService infrasService;
    /**
     * Event bus. Every publish call here uses publishAfterTransaction, so listeners see an event
     * only once the surrounding transaction is over.
     */
    @Autowired 	private PubSubService pubSub;
    /**
     * Per-(infra, deployment) record of what was last pushed to a fully managed platform. A stored
     * record is also what isDeployed treats as "deployed" for those deployments.
     * cleanPreexistingDeployment and the heavy status methods read or delete it by the same key
     * pair.
     */
    @Autowired
    private DeploymentInfoCRUDService deploymentInfoCRUDService;
    /**
     * Encrypts API keys when a deployment is saved (additionalSaveSteps) and turns stored keys
     * back into usable values when a light status is built.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Overrides that plug this service's injected DAOs and services into
     * AbstractDeploymentsService. Each returns the injected field unchanged.
     */
    @Override
    protected APIServiceDeploymentsDAO getDeploymentDAO() {
        return deploymentsDAO;
    }

    @Override
    protected DeploymentInfrasDAO<AbstractAPIDeploymentInfra> getInfrasDAO() {
        return apiNodeInfrasDAO;
    }

    @Override
    protected PublishedAPIServicesService getPublishedItemsService() {
        return this.publishedAPIServicesService;
    }

    @Override
    protected ApiNodeInfrasService getInfrasService() {
        return this.infrasService;
    }

    @Override
    public PublishedAPIServicesDAO getPublishedItemsDAO() {
        return publishedAPIServicesDAO;
    }

    @Override
    protected Set<String> getNeverEverDeployedSet() {
        // Non-fully-managed deployments have no deployment info record. Their "deployed" state
        // comes from this static set held on AbstractAPIServiceDeploymentManager, which isDeployed
        // checks by deployment id.
        return AbstractAPIServiceDeploymentManager.neverEverDeployed;
    }

    @Override
    protected void publishDeploymentConfigChangedEventAfterTransaction(String deploymentId, String infraId) {
        pubSub.publishAfterTransaction(new APIDeployerDeploymentConfigChangedEvent(deploymentId, infraId));
    }

    @Override
    protected void publishDeploymentDeletedEventAfterTransaction(String deploymentId, String infraId) {
        pubSub.publishAfterTransaction(new APIDeployerDeploymentDeletedEvent(deploymentId, infraId));
    }

    /**
     * A copy is announced with the same created event as a fresh creation, so listeners cannot
     * tell the two apart.
     */
    @Override
    protected void publishDeploymentCopiedEventAfterTransaction(String deploymentId) {
        pubSub.publishAfterTransaction(new APIDeployerDeploymentCreatedEvent(deploymentId));
    }

    @Override
    protected AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo getDeploymentBasicInfo(AbstractAPIServiceDeployment deployment) throws IOException {
        // Builds the basic info from the deployment, then enriches it. Author names are added, and
        // fully managed deployments also get their stored deployment info, which stays null when
        // nothing has been deployed yet. When the deployment tag has a non-blank last author who
        // resolves to a known user, the "deployed by" display name is filled in.
        AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo deploymentBasicInfo = deployment.basicInfoUnsafe();
        addAuthorsNames(deploymentBasicInfo);

        // Only the fully managed basic info type has a deploymentInfo slot. Other deployment kinds
        // skip this lookup entirely.
        if (deploymentBasicInfo instanceof AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo) {
            ((AbstractDeploymentBasicInfo.FullyManagedDeploymentBasicInfo) deploymentBasicInfo).deploymentInfo = deploymentInfoCRUDService.get(deploymentBasicInfo.infraId, deploymentBasicInfo.id);
        }

        // A missing tag, a blank last author or an unknown user (null from getPublicUser) all
        // leave deployedByDisplayName unset rather than failing.
        if (deploymentBasicInfo.deploymentTag != null && StringUtils.isNotBlank(deploymentBasicInfo.deploymentTag.getLastAuthor())) {
            PublicUser pu = usersService.getPublicUser(deploymentBasicInfo.deploymentTag.getLastAuthor());
            if (pu != null) {
                deploymentBasicInfo.deployedByDisplayName = pu.displayName;
            }
        }
        return deploymentBasicInfo;
    }

    @Override
    protected List<AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo> getDeploymentBasicInfoList(List<AbstractAPIServiceDeployment> deployments) throws IOException {
        // Converts deployments one at a time and keeps their input order. Each element costs one
        // deployment info lookup for fully managed deployments and one user lookup when a last
        // author is set.
        List<AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo> infos = new ArrayList<>();
        for (AbstractAPIServiceDeployment deployment : deployments) {
            infos.add(getDeploymentBasicInfo(deployment));
        }
        return infos;
    }

    @Override
    public List<AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
        // Lists every deployment the caller may see and converts each to basic info.
        List<AbstractAPIServiceDeployment> deployments = listDeploymentsUnsafe_Check(authCtx);
        return getDeploymentBasicInfoList(deployments);
    }

    @Override
    public List<AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo> listBasicInfoForInfraUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException {
        // Same as the unfiltered listing, but restricted to the deployments on one infrastructure.
        List<AbstractAPIServiceDeployment> deployments = listDeploymentsForInfraUnsafe_Check(infraId, authCtx);
        return getDeploymentBasicInfoList(deployments);
    }

    @Override
    public List<AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo> listBasicInfoForItemUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws IOException {
        // Unlike the other two listings, this one starts from the last successful deployments of a
        // published item rather than from the current configurations.
        List<AbstractAPIServiceDeployment> deployments = listLastSuccessfulDeploymentsForItemUnsafe_Check(publishedItemId, authCtx);
        return getDeploymentBasicInfoList(deployments);
    }

    private void checkGenerationsMappingCorrectlySet(GenerationsMapping gm) {
        // Used before a static sync. A null mapping and a mapping with zero entries are rejected
        // with different messages so the user knows which setting to edit.
        if (gm == null) throw ErrorContext.iae("generations mapping is not set, edit the deployment settings");
        if (gm.getEntries().isEmpty()) throw ErrorContext.iae("generations mapping is empty, edit the deployment settings");
    }

    private void checkStaticDeploymentServiceIdConflict(AbstractAPIServiceDeployment deployment) throws IOException, CodedException {
        // The effective service id is deployedServiceId when it is not blank, otherwise
        // publishedServiceId. For example, deployment A on infra X with a blank deployedServiceId
        // and publishedServiceId "churn" conflicts with deployment B on X whose deployedServiceId
        // is "churn". A deployment with the same id on another infra is ignored.
        String thisOneDeployedService = org.apache.commons.lang3.StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;
        Set<String> conflicting = new HashSet<>();
        // Scans every deployment in the store. Both callers run this inside a read transaction, so
        // the scan sees a consistent list.
        for (AbstractAPIServiceDeployment other : getDeploymentDAO().listUnsafe()) {
            // Skipping the deployment itself keeps a re-sync of an unchanged deployment from
            // conflicting with its own stored configuration.
            if (other.id.equals(deployment.id)) continue;
            if (!other.infraId.equals(deployment.infraId)) continue;
            String otherDeployedServiceId = org.apache.commons.lang3.StringUtils.isBlank(other.deployedServiceId) ? other.publishedServiceId : other.deployedServiceId;
            if (thisOneDeployedService.equals(otherDeployedServiceId)) conflicting.add(other.id);
        }
        // All conflicting ids are collected before throwing, so one error names every clashing
        // deployment (comma-joined) instead of just the first.
        if (!conflicting.isEmpty()) {
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_STATIC_CONFLICTING_SERVICE, "The following deployment(s) on the same infrastructure are deployed with the same service identifier (" + thisOneDeployedService + "): " + org.apache.commons.lang3.StringUtils.join(conflicting, ",") + ". Deployment cannot continue as this would lead to URL conflicts. Select a 'deployed service identifier' for this deployment or any of the above-mentioned deployments");
        }
    }

    @Override
    public AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus_NT(AbstractAPIServiceDeployment deployment, AbstractInfraBasicInfo infraBasicInfo, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo, List<PublishedPackageInfo> packageInfoList, boolean hasFullDeployPermissions, boolean isInfraAdmin) throws IOException {
        // Builds the light status inside its own read transaction. isDeployed, the basic info
        // lookups and the auth resolution below all run within it.
        try (Transaction t = transactionService.beginRead()) {
            // For fully managed deployments, neverEverDeployed is true when no deployment info is
            // stored. For others, it is true when the id is in the static never-deployed set (see
            // isDeployed).
            boolean neverEverDeployed = !isDeployed(deployment);
            AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus = new AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus(getDeploymentBasicInfo(deployment), infraBasicInfo, packageInfoList, neverEverDeployed, serviceBasicInfo, hasFullDeployPermissions, isInfraAdmin);

            // auth resolution

            final @Nullable PublishedApiServicePackageInfo packageInfo;
            // The last package in the status's package list supplies the development-side auth
            // settings. With an empty list there is no such package, which changes what
            // INHERIT_DEV resolves to below.
            if (!lightStatus.packages.isEmpty()) {
                packageInfo = (PublishedApiServicePackageInfo) lightStatus.packages.get(lightStatus.packages.size() - 1);
            } else {
                packageInfo = null;
            }

            // Resolves the auth method the deployment exposes. Explicit modes use the deployment's
            // own auth settings. INHERIT_DEV copies the package's method, keys and OAuth2 config,
            // or falls back to PUBLIC when no package exists.
            switch (deployment.auth.authMode) {
                case PUBLIC:
                    lightStatus.authMethod = LambdaAuthMethod.PUBLIC;
                    break;
                case API_KEYS:
                    // Each stored key goes through ensureDecryptedWithConfigKey before being
                    // placed in the status, while additionalSaveSteps encrypts keys on save. The
                    // status therefore carries usable key values together with their labels.
                    for (APIKeyBase kb : deployment.auth.apiKeys) {
                        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo akbi = new AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo();
                        akbi.key = passwordEncryptionService.ensureDecryptedWithConfigKey(kb.key);
                        akbi.label = kb.label;
                        lightStatus.apiKeys.add(akbi);
                    }
                    lightStatus.authMethod = LambdaAuthMethod.API_KEYS;
                    break;
                case OAUTH2:
                    lightStatus.oauth2Config = deployment.auth.oauth2Config;
                    lightStatus.authMethod = LambdaAuthMethod.OAUTH2;
                    break;
                case INHERIT_DEV:
                    // The package's own list and config objects are assigned here, not copies. Any
                    // change made to lightStatus.apiKeys in this mode also affects the package
                    // info object.
                    if (packageInfo != null) {
                        lightStatus.authMethod = packageInfo.authMethod;
                        lightStatus.apiKeys = packageInfo.apiKeys;
                        lightStatus.oauth2Config = packageInfo.oauth2Config;
                    } else {
                        lightStatus.authMethod = LambdaAuthMethod.PUBLIC;
                    }
                    break;
            }

            // The inherited block is set whatever the authMode. Its fields stay unset when there
            // is no package, so callers can always read it without a null check on the block
            // itself.
            lightStatus.authorizationInherited = new AbstractDeploymentLightStatus.APIServiceDeploymentLightStatusInherited();
            if (packageInfo != null) {
                lightStatus.authorizationInherited.authMethod = packageInfo.authMethod;
                lightStatus.authorizationInherited.apiKeys = packageInfo.apiKeys;
                lightStatus.authorizationInherited.oauth2Config = packageInfo.oauth2Config;
            }

            return lightStatus;
        }
    }

    public @Nullable String getDeploymentOpenAPIDocContentOrNull_Check_NT(AuthCtx authCtx, String deploymentId) throws UnauthorizedException, IOException {
        AbstractAPIServiceDeployment deployment;
        try (Transaction t = transactionService.beginRead()) {
            // Reads the deployment with the caller's permission check inside a read transaction.
            // The package lookup below then runs outside it.
            deployment = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
        }

        // Returns null early when the deployment does not use a generation for its OpenAPI
        // settings, so no package lookup is made.
        String version = deployment.getOpenAPISettingsGenerationIfIsUsedOrNull();
        if(version == null){
            return null;
        }

        //retrieve the package
        PublishedApiServicePackageInfo publishedPackageInfo = getPublishedItemsService().getPublishedPackageOrNull_Check_NT(deployment.getPublishedItemId(),
            version, authCtx);
        // A null result has two causes: the generation has no published package, or the package
        // has no OpenAPI document.
        if ((publishedPackageInfo != null) && (publishedPackageInfo.openAPIDocContent != null)) {
            // use the doc content provided by the user for the package if provided
            return publishedPackageInfo.openAPIDocContent;
        }

        //if no package is found or no doc provided for it, there is no doc content
        return null;

    }

    @Override
    public APIServiceDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx dssAuthCtx, String deploymentId) throws Exception {
        // Default heavy status entry point: it includes package extra info.
        return getHeavyStatus_Unsafe_NT_Check(dssAuthCtx, deploymentId, true);
    }

    public APIServiceDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx authCtx, String deploymentId, boolean withPackageExtraInfo) throws Exception {
        // Uses the same auth context both for permission checks and for connecting to the
        // infrastructure. It applies the default infra timeouts, no overriding connection name and
        // a read permission check.
        return getHeavyStatus_Unsafe_NT_Check(authCtx, authCtx, deploymentId, withPackageExtraInfo, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout(), null, true);
    }

    public APIServiceDeploymentHeavyStatus getHeavyStatusUnsafe_NT(AuthCtx dssAuthCtx, AuthCtx cnxAuthCtx, String deploymentId, boolean withPackageExtraInfo) throws Exception {
        // Takes a separate context for the connection and skips the read permission check, so the
        // caller must have authorised the request itself. runQueries uses it after doing its own
        // checks.
        return getHeavyStatus_Unsafe_NT_Check(dssAuthCtx, cnxAuthCtx, deploymentId, withPackageExtraInfo, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout(), null, false);
    }

    public APIServiceDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx dssAuthCtx, AuthCtx cnxAuthCtx, String deploymentId, boolean withPackageExtraInfo, int connectTimeout, int socketTimeout, @Nullable String overridingConnectionName, boolean checkReadPermissions) throws Exception {
        final AbstractAPIServiceDeployment deployment;
        AbstractAPIDeploymentInfra infra;

        try (Transaction t = transactionService.beginRead()) {
            // Loads the deployment, its infrastructure and its published item together in one read
            // transaction. The item is loaded even when checkReadPermissions is false, so a
            // deployment whose item is gone still fails here.
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());

            if (checkReadPermissions) {
                checkReadPermissions(infra, item, dssAuthCtx);
            }
        }

        // The manager is built after the transaction is closed. Any remote status call made by
        // getStatus_Unsafe_NT therefore runs without holding the read transaction.
        AbstractAPIServiceDeploymentManager manager = AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(cnxAuthCtx, infra, deployment, connectTimeout, socketTimeout);
        return manager.getStatus_Unsafe_NT(withPackageExtraInfo, overridingConnectionName);
    }

    private  List<APIServiceDeploymentHeavyStatus> listAzureMLInfraHeavyStatus_NT(AuthCtx authCtx, AzureMLAPIDeploymentInfra infra, List<AzureMLAPIDeployment> deployments, boolean withPackageExtraInfo) throws IOException, AzureMLUtils.AzureAuthenticationException, DKUSecurityException {
        List<APIServiceDeploymentHeavyStatus> ret = new ArrayList<>();

        // Lists the workspace's online endpoints with a single call and indexes them by name, so
        // each deployment below needs a map lookup rather than a remote call. Collectors.toMap
        // throws IllegalStateException if two endpoints share a name.
        Map<String, AzureMLOnlineEndpoint> onlineEndpoints = new HashMap<>();
        try (AzureMLHttpClient azureMLClient = AzureMLUtils.getAzureMLClient_NT(authCtx, infra.authConnection, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
            onlineEndpoints = azureMLClient.listOnlineEndpoints_NT(infra.azWorkspace, infra.azResourceGroup, infra.azSubscription).stream().collect(Collectors.toMap(e -> e.name, Function.identity()));
        } catch (AzureMLUtils.AzureAuthenticationException e) {
            getLogger().error(e);
            throw e;
        } catch (Exception e) {
            getLogger().error("Unable to retrieve deployment status.", e);
            throw e;
        }

        // Per deployment: list packages, summarise endpoints, then compare the locally expected
        // state with the remote endpoint found under the stored endpoint name.
        for (AzureMLAPIDeployment deployment : deployments) {
            AzureMLDeploymentHeavyStatus deploymentHeavyStatus = new AzureMLDeploymentHeavyStatus(deployment.id, deployment.infraId);
            deploymentHeavyStatus.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
            deploymentHeavyStatus.endpoints = deploymentHeavyStatus.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

            // When no deployment info is stored, a fresh one built from the infra and deployment
            // id stands in. The default object is constructed even when a stored one exists,
            // because defaultIfNull takes an already evaluated argument.
            AzureMLDeploymentInfo lastDeploymentInfo = ObjectUtils.defaultIfNull(deploymentInfoCRUDService.get(infra.id, deployment.id, AzureMLDeploymentInfo.class), new AzureMLDeploymentInfo(infra, deployment.id));
            String endpointName = lastDeploymentInfo.azOnlineEndpointName;

            AzureMLDeploymentManager deploymentManager = new AzureMLDeploymentManager(authCtx, deployment, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            // The stored summary is built from local config plus the manager's variables context,
            // so variable substitution matches what a deploy would use.
            AzureMLDeploymentSummary storedSummary = AzureMLDeploymentSummary.AzureMLDeploymentSummaryBuilder.buildFromLocalConfig(deployment, infra, deploymentManager.getVariablesContext(), lastDeploymentInfo);
            // The map lookup yields null when the endpoint no longer exists remotely.
            // checkEndpointHealth receives that null together with the enabled flag and decides
            // the health from it.
            deploymentHeavyStatus.checkEndpointHealth(storedSummary, onlineEndpoints.get(endpointName), deployment.enabled);
            ret.add(deploymentHeavyStatus);

        }
        return ret;
    }

    private List<APIServiceDeploymentHeavyStatus> listSageMakerInfraHeavyStatus_NT(AuthCtx authCtx, SageMakerAPIDeploymentInfra infra, List<SageMakerAPIDeployment> deployments, boolean withPackageExtraInfo) throws CodedException, IOException, DKUSecurityException {
        List<APIServiceDeploymentHeavyStatus> ret = new ArrayList<>();
        SageMakerClient sageMakerClient;
        try {
            // Logs in to AWS for the infrastructure's region before listing endpoints. A login SDK
            // failure is logged with its own message and rethrown, aborting the whole listing.
            sageMakerClient = SageMakerUtils.checkAndLoginSageMaker_NT(authCtx, infra.authConnection, infra.awsRegion, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        } catch (SdkException e) {
            getLogger().error("Error while trying to login into AWS.", e);
            throw e;
        }

        Map<String, EndpointSummary> endpointSummaries;
        try {
            // Lists the region's endpoints once and indexes them by endpoint name. A repeated name
            // would make Collectors.toMap throw IllegalStateException.
            endpointSummaries = SageMakerUtils.retrieveEndpointList_NT(sageMakerClient, null, true).stream().collect(Collectors.toMap(EndpointSummary::endpointName, Function.identity()));
        } catch (SdkException e) {
            getLogger().error("Unable to retrieve deployment status for infra" + infra.id, e);
            throw e;
        }

        for (SageMakerAPIDeployment deployment : deployments) {
            SageMakerDeploymentHeavyStatus deploymentHeavyStatus = new SageMakerDeploymentHeavyStatus(deployment.id, deployment.infraId);
            deploymentHeavyStatus.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);

            deploymentHeavyStatus.endpoints = deploymentHeavyStatus.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

            // Unlike the Azure ML, Vertex AI and Databricks paths, no default info is built here.
            // A missing record gives the empty string as lookup key, and the possibly null info is
            // passed on to checkEndpointHealth.
            SageMakerDeploymentInfo lastDeploymentInfo = deploymentInfoCRUDService.get(infra.id, deployment.id, SageMakerDeploymentInfo.class);

            String endpointName = Objects.isNull(lastDeploymentInfo) ? "" : lastDeploymentInfo.sageMakerEndpointName;
            deploymentHeavyStatus.checkEndpointHealth(endpointSummaries.get(endpointName), lastDeploymentInfo, deployment.enabled);
            ret.add(deploymentHeavyStatus);
        }
        return ret;
    }


    private List<APIServiceDeploymentHeavyStatus> listVertexAIInfraHeavyStatus_NT(AuthCtx authCtx, VertexAIAPIDeploymentInfra infra, List<VertexAIAPIDeployment> deployments, boolean withPackageExtraInfo) throws IOException, DKUSecurityException, URISyntaxException {
        List<APIServiceDeploymentHeavyStatus> ret = new ArrayList<>();

        // Gets and checks the named connection and casts it to the Vertex AI connection type.
        // Credentials come from that connection before any endpoint call is made.
        VertexAIModelDeploymentConnection connection =
            (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        Map<String, Endpoint> endpoints = new HashMap<>();

        GoogleCredentials credentials;
        try {
            credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, connection);
        } catch (Exception e) {
            getLogger().error("Error while trying to get Google credentials.", e);
            throw e;
        }

        try {
            // Endpoints are keyed by the id extracted from their resource name, because
            // deployments record vertexAIEndpointId rather than a display name. HashMap.put lets a
            // later endpoint with the same id replace an earlier one.
            VertexAIUtils.from(infra.gcpRegion, infra.gcpProjectId, credentials, connection).listEndpoints_NT(null).forEach(endpoint -> endpoints.put(VertexAIUtils.extractEndpointId(endpoint.getName()), endpoint));
        } catch (Exception e) {
            getLogger().error("Unable to retrieve deployment status for infra" + infra.id, e);
            throw e;
        }

        for (VertexAIAPIDeployment deployment : deployments) {
            VertexAIDeploymentHeavyStatus deploymentHeavyStatus = new VertexAIDeploymentHeavyStatus(deployment.id, deployment.infraId);
            deploymentHeavyStatus.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
            deploymentHeavyStatus.endpoints = deploymentHeavyStatus.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

            // Missing deployment info is replaced by a default built from the infra and
            // deployment. Its vertexAIEndpointId then drives the lookup in the endpoints map.
            VertexAIDeploymentInfo lastDeploymentInfo = ObjectUtils.defaultIfNull(deploymentInfoCRUDService.get(infra.id, deployment.id, VertexAIDeploymentInfo.class), new VertexAIDeploymentInfo(infra, deployment));
            String endpointId = lastDeploymentInfo.vertexAIEndpointId;

            VertexAIDeploymentManager deploymentManager = new VertexAIDeploymentManager(authCtx, deployment, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            VertexAIDeploymentLocalSummary localSummary = VertexAIDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, deploymentManager.getVariablesContext(), lastDeploymentInfo);

            deploymentHeavyStatus.checkEndpointHealth(localSummary, endpoints.get(endpointId), deployment.enabled);
            ret.add(deploymentHeavyStatus);
        }
        return ret;
    }

    private List<APIServiceDeploymentHeavyStatus> listDatabricksInfraHeavyStatus_NT(AuthCtx authCtx, DatabricksAPIDeploymentInfra infra, List<DatabricksAPIDeployment> deployments, boolean withPackageExtraInfo) throws InvalidConfigurationException, IOException, URISyntaxException, DKUSecurityException {
        // Fails fast if a transaction is attached to the current thread, since this method makes
        // remote Databricks calls.
        TransactionContext.assertNoAttachedTransaction();

        List<APIServiceDeploymentHeavyStatus> ret = new ArrayList<>();
        DatabricksModelDeploymentConnection connection = (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        Map<String, DatabricksServingEndpoint> endpoints = new HashMap<>();
        try {
            // A missing connection is raised inside the try block, so it is logged through the
            // same "unable to retrieve" path and rethrown like any listing failure.
            if (connection == null) throw new InvalidConfigurationException("no connection defined in infra " + infra.id);
            // Endpoints are keyed by name. A later endpoint with the same name replaces an earlier
            // one in the HashMap.
            DatabricksUtils.listEndpoints(authCtx, connection.name, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout()).forEach(endpoint -> endpoints.put(endpoint.name, endpoint));
        } catch (Exception e) {
            getLogger().error("Unable to retrieve deployment status for infra" + infra.id, e);
            throw e;
        }

        for (DatabricksAPIDeployment deployment : deployments) {
            DatabricksDeploymentHeavyStatus deploymentHeavyStatus = new DatabricksDeploymentHeavyStatus(deployment.id, deployment.infraId);
            deploymentHeavyStatus.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.publishedServiceId, authCtx);
            deploymentHeavyStatus.endpoints = deploymentHeavyStatus.summarizeEndpoints_NT(deployment, withPackageExtraInfo);

            DatabricksDeploymentInfo lastDeploymentInfo = deploymentInfoCRUDService.get(infra.id, deployment.id, DatabricksDeploymentInfo.class);
            // A missing record is replaced by a default built from infra and deployment, whose
            // dbxEndpointName becomes the lookup key below.
            lastDeploymentInfo = ObjectUtils.defaultIfNull(lastDeploymentInfo, new DatabricksDeploymentInfo(infra, deployment));
            String endpointName = Objects.isNull(lastDeploymentInfo) ? "" : lastDeploymentInfo.dbxEndpointName;

            DatabricksDeploymentManager deploymentManager = new DatabricksDeploymentManager(authCtx, deployment, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            DatabricksDeploymentLocalSummary localSummary = DatabricksDeploymentLocalSummary.buildFromLocalConfig(deployment, infra, deploymentManager.getVariablesContext(), lastDeploymentInfo);

            deploymentHeavyStatus.checkEndpointHealth(localSummary, endpoints.get(endpointName), deployment.enabled);
            ret.add(deploymentHeavyStatus);
        }
        return ret;
    }

    private List<APIServiceDeploymentHeavyStatus> listHeavyStatus_NT(AuthCtx authCtx, AbstractDeploymentInfra infra, List<AbstractAPIServiceDeployment> deployments, boolean withPackageExtraInfo) throws CodedException, IOException, DKUSecurityException, URISyntaxException, AzureMLUtils.AzureAuthenticationException, InvalidConfigurationException {
        // Dispatches on the infrastructure's runtime type. filterDeployments keeps only the
        // deployments of the matching class and drops others without error. Static, Kubernetes or
        // any other infrastructure types end in IllegalArgumentException.
        if (infra instanceof AzureMLAPIDeploymentInfra) {
            List<AzureMLAPIDeployment> azureMLAPIDeployments = filterDeployments(deployments, AzureMLAPIDeployment.class);
            return listAzureMLInfraHeavyStatus_NT(authCtx, (AzureMLAPIDeploymentInfra) infra, azureMLAPIDeployments, withPackageExtraInfo);
        }
        else if (infra instanceof SageMakerAPIDeploymentInfra) {
            List<SageMakerAPIDeployment> sageMakerAPIDeployments = filterDeployments(deployments, SageMakerAPIDeployment.class);
            return listSageMakerInfraHeavyStatus_NT(authCtx, (SageMakerAPIDeploymentInfra) infra, sageMakerAPIDeployments, withPackageExtraInfo);
        }
        else if (infra instanceof VertexAIAPIDeploymentInfra) {
            List<VertexAIAPIDeployment> vertexAIAPIDeployments = filterDeployments(deployments, VertexAIAPIDeployment.class);
            return listVertexAIInfraHeavyStatus_NT(authCtx, (VertexAIAPIDeploymentInfra) infra, vertexAIAPIDeployments, withPackageExtraInfo);
        }
        else if (infra instanceof DatabricksAPIDeploymentInfra) {
            List<DatabricksAPIDeployment> databricksAPIDeployments = filterDeployments(deployments, DatabricksAPIDeployment.class);
            return listDatabricksInfraHeavyStatus_NT(authCtx, (DatabricksAPIDeploymentInfra) infra, databricksAPIDeployments, withPackageExtraInfo);
        }
        else {
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }
    }

    public List<APIServiceDeploymentHeavyStatus> listHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String infraId, boolean withPackageExtraInfo) throws Exception {
        AbstractDeploymentInfra infra;
        List<AbstractAPIServiceDeployment> infraDeployments;
        // Loads the infra and the deployments visible to the caller in one read transaction. The
        // remote listing then happens after the transaction is closed.
        try (Transaction t = transactionService.beginRead()) {
            infra = getInfrasDAO().getMandatory(infraId);
            infraDeployments = listDeploymentsForInfraUnsafe_Check(infraId, authCtx);
        }
        return listHeavyStatus_NT(authCtx, infra, infraDeployments, withPackageExtraInfo);
    }

    // Public logic

    public DeploymentStatusReport getFullCheckReport_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        // Builds an out-of-sync report for a single deployment. After the read permission check in
        // a transaction, only fully managed deployments are accepted, and their manager computes
        // the report remotely. Any other kind raises IllegalArgumentException naming the infra
        // type.
        final AbstractAPIServiceDeployment deployment;
        AbstractAPIDeploymentInfra infra;

        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());

            checkReadPermissions(infra, item, authCtx);
        }

        if((deployment instanceof AbstractFullyManagedAPIDeployment)) {
            AbstractFullyManagedAPIServiceDeploymentManager manager = (AbstractFullyManagedAPIServiceDeploymentManager)AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            return manager.getFullCheckReport_NT();
        } else {
            throw new IllegalArgumentException("Out of sync report cannot be performed for the infra type: " + JSON.getType(infra));
        }
    }

    public @Nullable String getStorageUrl_NT_Check(@NonNull AuthCtx authCtx, @NonNull String infraId) throws Exception {
        AbstractAPIDeploymentInfra infra;

        try (Transaction t = transactionService.beginRead()) {
            infra = getInfrasDAO().getMandatory(infraId);

            // Read permission on the infrastructure is enough here. Deployment and service
            // permissions are not involved.
            if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) throw new UnauthorizedException("Permission denied: unable to view infrastructure", "infra-read-denied");
        }
        // Uses the infra's own node-logging fs-like settings as connection name, path and bucket.
        AbstractAPIDeploymentInfra.APINodeLogging.FsLikeSettings fsLikeSettings = infra.getNodeLogging().fsLikeSettings;

        return getStorageUrl_NT_Check(infra, fsLikeSettings.connectionName, fsLikeSettings.pathWithinConnection, fsLikeSettings.bucket);
    }

    public @Nullable String getStorageUrl_NT_Check(@NonNull AuthCtx authCtx, @NonNull String infraId, @Nullable String connectionName, @Nullable String pathWithinConnection, @Nullable String bucket) throws Exception {
        AbstractAPIDeploymentInfra infra;

        try (Transaction t = transactionService.beginRead()) {
            infra = getInfrasDAO().getMandatory(infraId);

            if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) throw new UnauthorizedException("Permission denied: unable to view infrastructure", "infra-read-denied");
        }
        // Same permission check as the other overload, but the connection, path and bucket are
        // supplied by the caller instead of taken from the infra's node-logging settings.
        return getStorageUrl_NT_Check(infra, connectionName, pathWithinConnection, bucket);
    }

    private @Nullable String getStorageUrl_NT_Check(@NonNull AbstractAPIDeploymentInfra infra, @Nullable String connectionName, @Nullable String pathWithinConnection, @Nullable String bucket) {
        // Docker-based infrastructures resolve the URL against their remapped connections. Static
        // infrastructures always yield null. Any other type, such as fully managed, raises
        // IllegalArgumentException.
        if (infra instanceof AbstractAPIDockerDeploymentInfra) {
            Map<String, DSSConnection> remappedConnections = ((AbstractAPIDockerDeploymentInfra) infra).remappedConnections;
            return AbstractAPIServiceDeploymentManager.computeUrlForStorageInfo(remappedConnections, connectionName, pathWithinConnection, bucket);
        } else if (infra instanceof StaticAPIDeploymentInfra) {
            return null;
        } else {
            throw new IllegalArgumentException("Audit log to fs-like info cannot be performed for the infra type: " + JSON.getType(infra));
        }
    }

    public FutureResponse<SingleStaticDeploymentManager.PrepareAndSyncReport> executeSyncStatic_NT_Check(@NonNull AuthCtx authCtx, String deploymentId, boolean forceRefresh, boolean withPrepare) throws Exception {
        final StaticDeployment deployment;
        final StaticAPIDeploymentInfra infra;
        final AbstractInfraBasicInfo infraBasicInfo;

        // Take lock and check permissions
        try (Transaction t = transactionService.beginRead()) {
            // The cast throws ClassCastException if the deployment is not static. The infra cast
            // likewise assumes a static infrastructure. The service-id conflict check runs inside
            // this transaction so it scans a consistent deployment list.
            deployment = (StaticDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            infra = (StaticAPIDeploymentInfra) getInfrasDAO().getMandatory(deployment.infraId);
            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            checkDeployPermissions(infra, svc, authCtx);
            checkStaticDeploymentServiceIdConflict(deployment);
        }

        // Validation happens outside the transaction and before the governance check. A missing or
        // empty mapping therefore fails before any governance call or manager creation.
        GenerationsMapping gm = deployment.generationsMapping;
        checkGenerationsMappingCorrectlySet(gm);

        doGovernanceCheck_NT(infraBasicInfo, deployment);

        // forceRefresh and withPrepare must be set on the manager before startUpdateDeployment_NT,
        // which returns a future for the asynchronous update.
        final SingleStaticDeploymentManager ssdm = new SingleStaticDeploymentManager(authCtx, deployment, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        ssdm.forceRefresh = forceRefresh;
        ssdm.withPrepare = withPrepare;

        // Start deployment
        return ssdm.startUpdateDeployment_NT();
    }

    public FutureResponse<AbstractAPIServiceDockerDeploymentManager.DockerBasedDeploymentReport> executeSyncDockerBased_NT_Check(@NonNull AuthCtx authCtx, String deploymentId, boolean rebuildCodeEnv) throws Exception {
        final AbstractAPIServiceDeployment deployment;
        final AbstractAPIDeploymentInfra infra;
        final AbstractInfraBasicInfo infraBasicInfo;

        // Take lock and check permissions
        try (Transaction t = transactionService.beginRead()) {
            // Same lock-and-check sequence as the static sync, without the service-id conflict
            // check.
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            checkDeployPermissions(infra, svc, authCtx);
        }

        doGovernanceCheck_NT(infraBasicInfo, deployment);

        // Only static and docker deployers for now
        AbstractAPIServiceDockerDeploymentManager manager = (AbstractAPIServiceDockerDeploymentManager) AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        // The cast on the line above throws ClassCastException for managers that are not
        // docker-based. The rebuild flag must be set before the update starts.
        manager.setRebuildCodeEnv(rebuildCodeEnv);

        // Start deployment
        return manager.startUpdateDeployment_NT();
    }

    public FutureResponse<? extends DeploymentReport> executeOneStepSync_NT_Check(@NonNull AuthCtx authCtx, String deploymentId, boolean isFullUpdate) throws Exception {
        // Maps the boolean to an update mode, FULL for true and LIGHT for false, and never
        // requests a code-env rebuild.
        return executeOneStepSync_NT_Check(authCtx, deploymentId, isFullUpdate ? SingleStaticDeploymentManager.StaticDeploymentUpdateMode.FULL : SingleStaticDeploymentManager.StaticDeploymentUpdateMode.LIGHT, false);
    }

    @Override
    protected DSSItemGovernanceStatusList getGovernanceStatus_NT(List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) throws IOException, CodedException {
        // Builds one identifier list from every package. An empty result returns an empty status
        // list without calling the governance integration.
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();

        for (AbstractPublishedPackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            // Any package of another type is an AssertionError, since only API service package
            // identifiers can be turned into saved-model-version identifiers here.
            if (!(publishedPackage instanceof PublishedApiServicePackageInfoForGovernIdentification publishedApiPackage))
                throw new AssertionError("Error: trying to publish something else than a "
                        + PublishedApiServicePackageInfoForGovernIdentification.class.getName()
                        + " with " + getClass().getName());
            dssItemIdentifierList.dssItemItentifiers.addAll(GovernIntegrationService.buildDSSSavedModelVersionIdentifierList(publishedApiPackage));
        }
        if (dssItemIdentifierList.dssItemItentifiers.isEmpty()) return new DSSItemGovernanceStatusList();
        return governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
    }

    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, AbstractAPIServiceDeployment deployment) throws IOException, CodedException {
        List<String> versionIds = new ArrayList<>();

        // A deployment with no generations mapping cannot be governance-checked and is rejected
        // outright.
        if (deployment.generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        // Collects the generation of each mapping entry in order, duplicates included, and checks
        // all of them against the published item.
        for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries() ) {
            versionIds.add(mappingEntry.generation);
        }

        doGovernanceCheck_NT(infraBasicInfo, deployment.getPublishedItemId(), versionIds);
    }

    public FutureResponse<? extends AbstractAPIServiceDeploymentManager.APIDeploymentReport> executeOneStepSync_NT_Check(@NonNull AuthCtx authCtx, String deploymentId, SingleStaticDeploymentManager.StaticDeploymentUpdateMode updateMode, boolean rebuildCodeEnv) throws Exception {
        final AbstractAPIServiceDeployment deployment;
        final AbstractAPIDeploymentInfra infra;
        final AbstractInfraBasicInfo infraBasicInfo;

        // Take lock and check permissions
        try (Transaction t = transactionService.beginRead()) {
            // Unlike executeSyncStatic_NT_Check and executeSyncDockerBased_NT_Check, this variant
            // checks the service and infra deploy permissions one by one. Each denial therefore
            // carries its own message.
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            if (!AbstractPublishedItemsService.hasDeployPermission(svc, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "deployment-action-denied");
            }
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            if (!AbstractInfrasService.hasDeployPermission(infra, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "deployment-action-denied");
            }
            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
        }

        doGovernanceCheck_NT(infraBasicInfo, deployment);

        // The manager is picked from the deployment and infra. Its runtime type decides between
        // the static path and the docker path below.
        final AbstractAPIServiceDeploymentManager deploymentManager = AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());

        // Static deployer
        if (deploymentManager instanceof SingleStaticDeploymentManager) {
            // The conflict check needs a consistent deployment list, so it reopens a read
            // transaction just for the scan.
            try (Transaction t = transactionService.beginRead()) {
                checkStaticDeploymentServiceIdConflict(deployment);
            }
            SingleStaticDeploymentManager ssdm = (SingleStaticDeploymentManager) deploymentManager;
            // Only FULL forces a refresh. withPrepare keeps the manager's default, and
            // rebuildCodeEnv is ignored on the static path.
            ssdm.forceRefresh = updateMode == SingleStaticDeploymentManager.StaticDeploymentUpdateMode.FULL;
            return ssdm.startUpdateDeployment_NT();
        }

        // Only static and docker deployers for now
        AbstractAPIServiceDockerDeploymentManager manager = (AbstractAPIServiceDockerDeploymentManager) deploymentManager;
        manager.setRebuildCodeEnv(rebuildCodeEnv);

        // Start deployment
        return manager.startUpdateDeployment_NT();
    }

    // Querying an endpoint

    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT_Check(String deploymentId, String endpointId, AuthCtx authCtx, List<ApiEndpointQuery> queries, Map<String, ApiEndpointQuery> additionalQueries, boolean forTest, boolean adaptQueryForInfraType) throws Exception {

        // Runs queries against one endpoint of a deployment. Permissions are checked in a read
        // transaction. Light and heavy status are built outside it, the endpoint is found in the
        // heavy status, queries may be adapted to the endpoint type, and the manager sends them to
        // the deployed service id.
        AbstractAPIServiceDeployment deployment;
        PublishedItem service;
        AbstractAPIDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            service = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            // Test queries need read permission on both the published service and the
            // infrastructure. Other queries instead need the deployment's own authorisation to be
            // queried through the deployer.
            if (forTest) {
                if (!AbstractPublishedItemsService.hasReadPermission(service, authCtx)) {
                    throw new UnauthorizedException("Permission denied: unable to access the published API service '%s'".formatted(service.id), "mad-deployment-action-denied");
                }
                if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                    throw new UnauthorizedException("Permission denied: unable to access the infrastructure '%s'".formatted(infra.id), "mad-deployment-action-denied");
                }
            } else if (!deployment.canQueryThroughDeployer(authCtx)) {
                throw new UnauthorizedException("Authorization denied: user can not query deployment '%s' through the deployer".formatted(deploymentId), "mad-deployment-action-denied");
            }

        }

        // Get data needed for deployment reporting
        AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo infraBasicInfo = infrasService.basicInfoUnsafe(infra);
        // Package list and service basic info feed the light status, which resolves the auth
        // method and keys that the manager uses when querying.
        List<PublishedPackageInfo> publishedPackageInfoList = getPublishedItemsService().listPublishedPackages_Check_Unsafe_NT(deployment.getPublishedItemId(), authCtx);
        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo publishedAPIServiceBasicInfo = getPublishedItemsService().basicInfoUnsafe(service, publishedPackageInfoList);
        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus = getDeploymentLightStatus_NT(deployment, infraBasicInfo, publishedAPIServiceBasicInfo, publishedPackageInfoList, hasFullDeployPermissions(infra, service, authCtx), AbstractInfrasService.hasAdminPermission(infra, authCtx));
        String deployedServiceId = lightStatus.deploymentBasicInfo.getDeployedItemId();

        // Uses the unchecked variant because permissions were already checked above. Package extra
        // info is requested so endpoint summaries are complete.
        APIServiceDeploymentHeavyStatus heavyStatus = getHeavyStatusUnsafe_NT(authCtx, authCtx, deploymentId, true);
        // The endpoint must appear in the heavy status by exact id. Otherwise an
        // IllegalArgumentException names both the endpoint and the deployment.
        APIServiceDeploymentHeavyStatus.EndpointSummary endpoint = heavyStatus.endpoints.stream()
                .filter(e -> e.id.equals(endpointId))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Endpoint " + endpointId + " not found in deployment " + deploymentId));
        // When requested, each query is rewritten by the heavy status for the endpoint's type
        // before being sent. Otherwise the queries are sent as given.
        if(adaptQueryForInfraType){
            queries = queries.stream().map(q -> heavyStatus.adaptQueryForInfraType(q, endpoint.type)).collect(Collectors.toList());
        }
        final AbstractAPIServiceDeploymentManager manager = AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return manager.runQueries_NT(deployedServiceId, endpointId, lightStatus, heavyStatus, queries, additionalQueries, forTest);

    }

    // Overrides

    @Override
    protected boolean isDeployed(AbstractAPIServiceDeployment deployment) throws IOException {
        // Fully managed deployments count as deployed when deployment info is stored for the infra
        // and deployment pair. All others count as deployed unless their id is in the
        // never-deployed set.
        if (deployment instanceof AbstractFullyManagedAPIDeployment) {
            return Objects.nonNull(deploymentInfoCRUDService.get(deployment.infraId, deployment.id));
        } else {
            return !getNeverEverDeployedSet().contains(deployment.id);
        }
    }

    @Override
    public void additionalSaveSteps(AbstractAPIServiceDeployment oldDeployment, AbstractAPIServiceDeployment newDeployment) throws IOException {
        // Runs on every save, and with a null old deployment on creation. It refreshes the OpenAPI
        // settings generation and encrypts API keys, and when a mapping exists it validates it and
        // copies type badges from the highest active generation's package.
        newDeployment.createOrUpdateOpenAPISettingsGenerationIfNeeded();

        if (newDeployment.auth.apiKeys != null) {
            newDeployment.auth.encryptKeysIfNotEncrypted(passwordEncryptionService);
        }

        if (newDeployment.generationsMapping == null) {
            return;
        }

        newDeployment.generationsMapping.validate();

        // Picks the highest generation name, by string order, among entries with a positive
        // probability. Example: v2 with 0.7, v10 with 0.3 and v3 with 0 leave v2 and v10, and "v2"
        // wins because '2' sorts after '1'. No positive entry makes orElseThrow throw
        // NoSuchElementException.
        String latestActiveVersion = newDeployment.generationsMapping.getEntries().stream()
            .filter(generationMapping -> generationMapping.proba > 0)
            .map(generationMapping -> generationMapping.generation)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElseThrow();

        PublishedApiServicePackageInfo publishedPackageInfo = publishedAPIServicesService.getPublishedPackageOrNull(newDeployment.publishedServiceId, latestActiveVersion);
        // If that generation has no published package, typeBadges keeps its previous value.
        if (publishedPackageInfo == null) {
            return;
        }

        newDeployment.typeBadges = publishedPackageInfo.typeBadges;
    }

    @Override
    protected String getPublishedItemType() {
        // Label used for published items of this deployer.
        return "model version";
    }

    // Deletion logic

    private AbstractAPIDeploymentInfra prepareCreation_Check(AuthCtx authCtx, String deploymentId, String publishedServiceId, String infraId) throws IOException, UnauthorizedException, LicenseRestrictionException {
        // A null or negative limit means no cap. Otherwise the count covers every existing API
        // deployment. Example: a limit of 3 with 3 deployments already stored refuses a fourth,
        // even if it would replace one of them.
        Integer maxApiDeploymentsAllowed = licenseEnforcementService.getFeaturesStatus().deployerMaxAPIDeployments;
        if (maxApiDeploymentsAllowed != null && maxApiDeploymentsAllowed >= 0 && deploymentsDAO.listUnsafe().size() >= maxApiDeploymentsAllowed) {
            throw new LicenseRestrictionException(String.format("Your license is limited to %d API deployment(s)", maxApiDeploymentsAllowed));
        }

        // After the license check, ids are validated and the published item and infra are loaded
        // before deploy permissions are checked. The infra is returned so callers can pick the
        // deployment type from it.
        checkIdValidity(deploymentId, publishedServiceId, infraId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(publishedServiceId);
        AbstractAPIDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);
        checkDeployPermissions(infra, item, authCtx);

        return infra;
    }

    @Override
    public void preDeleteActions_NT(AuthCtx authCtx, AbstractAPIDeploymentInfra infra, AbstractAPIServiceDeployment deployment) throws CodedException, IOException, SQLException, InterruptedException {
        // Only fully managed deployments own remote resources, and their manager deletes them.
        // Static and Kubernetes deployments do nothing here.
        if (deployment instanceof AbstractFullyManagedAPIDeployment) {
            AbstractFullyManagedAPIServiceDeploymentManager manager = (AbstractFullyManagedAPIServiceDeploymentManager)AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
            manager.deleteResources_NT();
        }
    }

    // Creation logic

    public String copy_Check(AuthCtx authCtx, String oldDeploymentId, String newDeploymentId, String newInfraId, @Nullable String endpointId, @Nullable PublishedApiServicePackageInfo publishedPackageInfo) throws UnauthorizedException, IOException, LicenseRestrictionException {
        // Copies a deployment onto another infra under a new id. The infra's type picks the copy
        // constructor. Fully managed infrastructures need package info for one generation, default
        // a blank endpoint id when the package has one endpoint, and always verify package
        // compatibility.
        final AbstractAPIServiceDeployment oldDeployment = getDeploymentDAO().getMandatoryUnsafe(oldDeploymentId);
        final AbstractAPIDeploymentInfra infra = prepareCreation_Check(authCtx, newDeploymentId, oldDeployment.getPublishedItemId(), newInfraId);
        final VersionTag creationTag = new VersionTag(authCtx.getIdentifier());
        AbstractAPIServiceDeployment deployment;
        if (infra instanceof StaticAPIDeploymentInfra) {
            deployment = new StaticDeployment(oldDeployment, newDeploymentId, newInfraId, true, creationTag);
        } else if (infra instanceof K8SAPIDeploymentInfra) {
            deployment = new K8SAPIServiceDeployment(oldDeployment, newDeploymentId, newInfraId, true, creationTag);
        } else if (infra instanceof AbstractFullyManagedAPIDeploymentInfra) {
            if (publishedPackageInfo == null) {
                throw ErrorContext.ice("On this Deploy Anywhere infrastructure, you can only copy services with a single generation.");
            }
            // Example: a package whose only endpoint is "predict" and a blank endpointId yields
            // "predict". With two or more endpoints the given value, possibly blank, is kept.
            if (org.apache.commons.lang3.StringUtils.isBlank(endpointId) && publishedPackageInfo.endpoints.size() == 1) {
                endpointId = publishedPackageInfo.endpoints.get(0).id;
            }

            AbstractFullyManagedAPIDeployment fullyManagedAPIDeployment = copyAbstractFullyManagedAPIDeployment(authCtx, oldDeployment, newDeploymentId, (AbstractFullyManagedAPIDeploymentInfra) infra, endpointId, creationTag);
            fullyManagedAPIDeployment.verifyPackageCompatibility(publishedPackageInfo);
            deployment = fullyManagedAPIDeployment;
        } else {
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }

        // Any stale config or deployment info stored under the new id is cleared before
        // finalizeCreation. The created event is published last, after the transaction.
        cleanPreexistingDeployment(deployment);
        finalizeCreation(deployment);
        publishDeploymentCopiedEventAfterTransaction(deployment.id);
        return deployment.id;
    }

    private @NonNull AbstractFullyManagedAPIDeployment copyAbstractFullyManagedAPIDeployment(AuthCtx authCtx, AbstractAPIServiceDeployment oldDeployment, String newDeploymentId, AbstractFullyManagedAPIDeploymentInfra infra, @Nullable String endpointId, VersionTag creationTag) throws IOException {
        // The copy gets every deployment already on the target infra, as visible to the caller,
        // along with the old deployment and the new id.
        List<AbstractAPIServiceDeployment> deploymentsOfTheSameInfra = listDeploymentsForInfraUnsafe_Check(infra.id, authCtx);
        return AbstractFullyManagedAPIDeployment.copyDeployment(oldDeployment, infra, newDeploymentId, deploymentsOfTheSameInfra, endpointId, true, creationTag);
    }

    private <T extends AbstractAPIServiceDeployment> List<T> filterDeployments(List<AbstractAPIServiceDeployment> deployments, Class<T> clazz) {
        // Keeps only elements of the given class, already cast, in their original order. An empty
        // result is possible and not an error.
        return deployments.stream()
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .collect(Collectors.toList());
    }

    public String create_Check(AuthCtx authCtx, String deploymentId, String publishedServiceId, String infraId, String version, @Nullable String endpointId, @Nullable PublishedApiServicePackageInfo publishedPackageInfo, boolean shouldVerify, List<AbstractAPIServiceDeployment.AuthorizationItem> authorizationsToQueryThroughDeployer, GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings settings) throws UnauthorizedException, IOException, LicenseRestrictionException {
        // Creates a deployment of the kind matching the infra type. Static and Kubernetes
        // deployments are built directly. Azure ML, Databricks, SageMaker, Snowpark and Vertex AI
        // require the package info of the chosen version, and any other infra type is rejected.
        AbstractAPIDeploymentInfra infra = prepareCreation_Check(authCtx, deploymentId, publishedServiceId, infraId);
        final VersionTag creationTag = new VersionTag(authCtx.getIdentifier());
        AbstractDeploymentInfra.InfraType infraType = infra.getInfraType();

        final AbstractAPIServiceDeployment deployment;
        if (AbstractDeploymentInfra.InfraType.STATIC.equals(infraType)) {
            deployment = new StaticDeployment(deploymentId, infra.id, publishedServiceId, version, true, creationTag, authorizationsToQueryThroughDeployer);
        } else if (AbstractDeploymentInfra.InfraType.K8S.equals(infraType)) {
            deployment = K8SAPIServiceDeployment.buildDefault(deploymentId, infra.id, publishedServiceId, version, true, creationTag, authorizationsToQueryThroughDeployer, settings);
        } else if (List.of(AbstractDeploymentInfra.InfraType.AZURE_ML
                , AbstractDeploymentInfra.InfraType.DATABRICKS
                , AbstractDeploymentInfra.InfraType.SAGEMAKER
                , AbstractDeploymentInfra.InfraType.SNOWPARK
                , AbstractDeploymentInfra.InfraType.VERTEX_AI).contains(infraType)) {
            // A null package info means the requested version does not exist in the service, and
            // that is reported as a NotFoundException naming the version.
            if (publishedPackageInfo == null) {
                throw new NotFoundException(String.format("No version named '%s' found in the service.", version));
            }
            // Example: with a blank endpointId and a package whose single endpoint is "predict",
            // "predict" is used. A package with several endpoints keeps the given value.
            if (org.apache.commons.lang3.StringUtils.isBlank(endpointId) && publishedPackageInfo.endpoints.size() == 1) {
                endpointId = publishedPackageInfo.endpoints.get(0).id;
            }
            AbstractFullyManagedAPIDeployment fullyManagedAPIDeployment = createAbstractFullyManagedAPIDeployment(deploymentId,(AbstractFullyManagedAPIDeploymentInfra)infra, publishedServiceId, version, endpointId, creationTag);
            // Compatibility is verified only when shouldVerify is true. Copies always verify.
            if (shouldVerify) {
                fullyManagedAPIDeployment.verifyPackageCompatibility(publishedPackageInfo);}
                deployment = fullyManagedAPIDeployment;
        } else {
        throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }

        // additionalSaveSteps with a null old deployment encrypts API keys and sets type badges,
        // the same as a normal save, before any stale data is cleared and the deployment is
        // stored.
        deployment.createOrUpdateOpenAPISettingsGenerationIfNeeded();
        additionalSaveSteps(null, deployment);
        cleanPreexistingDeployment(deployment);
        finalizeCreation(deployment);
        pubSub.publishAfterTransaction(new APIDeployerDeploymentCreatedEvent(deployment.id));
        return deployment.id;
    }

    private static @NonNull AbstractFullyManagedAPIDeployment createAbstractFullyManagedAPIDeployment(String deploymentId
    , AbstractFullyManagedAPIDeploymentInfra infra, String publishedServiceId, String version, String endpointId, VersionTag creationTag) {
        // Thin wrapper that passes the creation arguments to
        // AbstractFullyManagedAPIDeployment.createDeployment.
        return AbstractFullyManagedAPIDeployment.createDeployment(deploymentId, infra, publishedServiceId, version, endpointId, true, creationTag);
    }

    private void cleanPreexistingDeployment(AbstractAPIServiceDeployment deployment) {
        // Best-effort cleanup: a failed delete is only logged at debug level, so creation
        // continues even when stale config or deployment info could not be removed.
        try {
            if (getDeploymentDAO().exists(deployment.id)) {
                getLogger().debug("Deleting pre-existing configuration for API deployment " + deployment.id);
                getDeploymentDAO().delete(deployment.id);
            } else {
                getLogger().debug("No pre-existing configuration for API deployment " + deployment.id);
            }
        } catch (Exception e) {
            getLogger().debug("Error deleting pre-existing API deployment " + deployment.id, e);
        }
        // Clean preexisting DeploymentInfo
        if (deployment instanceof AbstractFullyManagedAPIDeployment) {
            try {
                if (deploymentInfoCRUDService.exists(deployment.infraId, deployment.id)) {
                    getLogger().debug("Deleting pre-existing info on API deployment " + deployment.id);
                    deploymentInfoCRUDService.delete(deployment.infraId, deployment.id);
                }
            } catch (Exception e) {
                getLogger().debug("Error deleting info on API deployment " + deployment.id, e);
            }
        }
    }

    // Carbon Stuff

    public enum CarbonAPIChartType {
        /**
         * Chart kinds. OVERALL_QPS_COMBINED sums the request rate of all endpoints,
         * ENDPOINT_QPS_COMBINED sums one endpoint's rate across nodes, and ENDPOINT_TIMING_SPLIT
         * gives one p95 processing-time series per node.
         */
        OVERALL_QPS_COMBINED, ENDPOINT_QPS_COMBINED, ENDPOINT_TIMING_SPLIT
    }

    public enum CarbonAPITimeRange {
        /**
         * Mapped to the CarbonAPI "from" parameter as -1h, -6h and -1d respectively.
         */
        ONE_HOUR, SIX_HOURS, ONE_DAY
    }

    public void streamChartData_NT_Check(HttpServletResponse resp, AuthCtx authCtx, String deploymentId, @Nullable String endpointId, CarbonAPITimeRange timeRange, CarbonAPIChartType chartType, String format) throws UnsupportedOperationException, IOException, UnauthorizedException, URISyntaxException {
        AbstractAPIServiceDeployment deployment;
        AbstractDeploymentInfra infra;
        // Read permissions on the infra and published item are checked in a read transaction. The
        // metric query is then built from the deployment kind and chart type, and the CarbonAPI
        // response is streamed to the servlet response.
        try (Transaction t = transactionService.beginRead()) {
            deployment = getDeploymentDAO().getMandatoryUnsafe(deploymentId);
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            checkReadPermissions(infra, item, authCtx);
        }

        String carbonAPIURL = null;
        String metricToQuery = null;
        // The metric path uses the deployed service id when it is not blank, and the published
        // service id otherwise.
        String actualDeployedItem = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;

        // Static infrastructures have one metric path per API node, built from each node's
        // graphitePrefix. Example: nodes n1 and n2, service svc and endpoint ep give
        // sum(n1.apinodeserver.dku.lambda.service.svc.ep.requests.m1_rate,n2.…) for
        // ENDPOINT_QPS_COMBINED.
        if (deployment instanceof StaticDeployment) {
            StaticAPIDeploymentInfra si = (StaticAPIDeploymentInfra) infra;
            carbonAPIURL = si.carbonAPISettings.carbonAPIURL;
            if (org.apache.commons.lang3.StringUtils.isBlank(carbonAPIURL)) {
                throw ErrorContext.iae("Charts engine not enabled for this deployment infrastructure. Please enter a CarbonAPI server address");
            }

            List<String> metrics = new ArrayList<>();
            switch (chartType) {
                case ENDPOINT_QPS_COMBINED:
                    for (StaticAPIDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                        metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId + ".requests.m1_rate");
                    }
                    metricToQuery = "sum(" + org.apache.commons.lang3.StringUtils.join(metrics, ",") + ")";
                    break;
                case ENDPOINT_TIMING_SPLIT:
                    for (StaticAPIDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                        metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId+ ".totalProcessing.p95");
                    }
                    // Graphite braces list alternatives in one target. Without a sum, each node's
                    // p95 comes back as its own series.
                    metricToQuery = "{" + org.apache.commons.lang3.StringUtils.join(metrics, ",") + "}";
                    break;
                case OVERALL_QPS_COMBINED:
                    for (StaticAPIDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                        metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." + actualDeployedItem + ".*.requests.m1_rate");
                    }
                    metricToQuery = "sum(" + org.apache.commons.lang3.StringUtils.join(metrics, ",") + ")";
                    break;
            }
        }

        // Kubernetes metrics live under the common prefix, "deployments" and the deployment id. A
        // wildcard segment covers every pod, so sum merges them and the timing split keeps them
        // apart.
        if (deployment instanceof K8SAPIServiceDeployment) {
            K8SAPIDeploymentInfra k8si = (K8SAPIDeploymentInfra) infra;
            carbonAPIURL = k8si.carbonAPISettings.carbonAPIURL;
            if (org.apache.commons.lang3.StringUtils.isBlank(carbonAPIURL)) {
                throw ErrorContext.iae("Charts engine not enabled for this deployment infrastructure. Please enter a CarbonAPI server address");
            }

            String graphiteBase = k8si.graphiteConfig.graphiteCarbonCommonPrefix + ".deployments." + deployment.id;
            switch (chartType) {
                case ENDPOINT_QPS_COMBINED:
                    metricToQuery = "sum(" + graphiteBase + ".*.apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId + ".requests.m1_rate)";
                    break;
                case ENDPOINT_TIMING_SPLIT:
                    metricToQuery = graphiteBase + ".*.apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId+ ".totalProcessing.p95";
                    break;
                case OVERALL_QPS_COMBINED:
                    metricToQuery = "sum(" + graphiteBase + ".*.apinodeserver.dku.lambda.service." + actualDeployedItem + ".*.requests.m1_rate)";
                    break;
            }
        }

        // The target is added as a query parameter by URIBuilder, which handles encoding of the
        // metric expression.
        URIBuilder builder = new URIBuilder(carbonAPIURL + "/render");
        builder.addParameter("target", metricToQuery);
        switch (timeRange) {
            case ONE_DAY:
                builder.addParameter("from", "-1d");
                break;
            case ONE_HOUR:
                builder.addParameter("from", "-1h");
                break;
            case SIX_HOURS:
                builder.addParameter("from", "-6h");
                break;
        }
        // PNG adds fixed rendering options: 800 pixels wide, no legend, filled areas at 0.3
        // opacity and a single colour. JSON only sets the format. Any other format fails before a
        // request is sent.
        if ("png".equals(format)) {
            builder.addParameter("format", "png");
            builder.addParameter("width", "800");
            builder.addParameter("hideLegend", "true");
            builder.addParameter("areaMode", "all");
            builder.addParameter("areaAlpha", "0.3");
            builder.addParameter("colorList", "2AB1AC");
        } else if ("json".equals(format)) {
            builder.addParameter("format", "json");
        } else {
            throw ErrorContext.iaef("Unknown chart format: %s", format);
        }

        getLogger().info("Query URL " + builder.build());
        HttpGet get = new HttpGet(builder.build());
        // Both timeouts default to 0 when the parameters are unset. In Apache HttpClient's
        // RequestConfig, 0 means no timeout.
        int carbonApiConnectTimeout = DKUApp.getParams().getIntParam("dku.deployer.carbonApiConnectTimeout", 0);
        int carbonApiSocketTimeout = DKUApp.getParams().getIntParam("dku.deployer.carbonApiSocketTimeout", 0);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(carbonApiConnectTimeout)
                .setSocketTimeout(carbonApiSocketTimeout)
                .build();

        // A dedicated client per call with the performance-marking interceptor. try-with-resources
        // closes the client after the body is copied.
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR)
                .build()) {
            CloseableHttpResponse httpResp = client.execute(get);

            // Any status other than 200 becomes an error that carries the status code. Nothing is
            // written to resp in that case.
            if (httpResp.getStatusLine().getStatusCode() != 200) {
                throw ErrorContext.iaef("HTTP RET %s", httpResp.getStatusLine().getStatusCode());
            }

            // Only PNG sets a content type here. JSON output is copied without one.
            if ("png".equals(format)) {
                resp.addHeader("Content-Type", "image/png");
            }

            // Streams the CarbonAPI body straight into the servlet output without buffering it in
            // memory.
            IOUtils.copyLarge(httpResp.getEntity().getContent(), resp.getOutputStream());
        }
    }

    // Diagnosis

    private AbstractAPIServiceDeploymentManager getDeploymentManagerAndCheck_NT(AuthCtx authCtx, String deploymentId) throws Exception {
        // Diagnosis requires deploy permissions, not just read. Unlike most methods here, the
        // manager is built inside the read transaction.
        try (Transaction t = transactionService.beginRead()) {
            AbstractAPIServiceDeployment deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            AbstractAPIDeploymentInfra infra = getInfrasDAO().getMandatory(deployment.infraId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            checkDeployPermissions(infra, svc, authCtx);
            return AbstractAPIServiceDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        }
    }

    public FutureResponse<String> startDiagnosis_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        // Starts a diagnosis through the checked manager and returns a future for its result.
        return getDeploymentManagerAndCheck_NT(authCtx, deploymentId).startDiagnosis();
    }

    public void getDiagnosis_NT_Check(AuthCtx authCtx, HttpServletResponse resp, String deploymentId, String diagnosticName) throws Exception {
        // Writes the named diagnosis into the servlet response through the checked manager.
        getDeploymentManagerAndCheck_NT(authCtx, deploymentId).getDiagnosis(resp, diagnosticName);
    }

    public Set<String> getConfiguredEndpointIds_NT(String deploymentId, AuthCtx user) throws UnauthorizedException, IOException {
        AbstractAPIServiceDeployment deployment;
        try (Transaction t = transactionService.beginRead()) {
            // Reads the deployment with the caller's permission check. Package listing then runs
            // outside the transaction.
            deployment = getSettingsMandatoryUnsafe_Check(deploymentId, user);
        }

        // A deployment saved without a generations mapping uses no package, so it has no endpoint.
        if (deployment.generationsMapping == null) {
            return new HashSet<>();
        }
        List<PublishedPackageInfo> packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(deployment.getPublishedItemId(), user);
        // Keeps packages whose id the mapping uses and collects their endpoint ids. The Set
        // removes ids shared by several generations, e.g. "predict" in v1 and v2 counts once.
        return packages.stream()
            .filter(p -> deployment.generationsMapping.isUsed(p.id))
            .flatMap(p -> ((PublishedApiServicePackageInfo)p).endpoints.stream())
            .map(e -> e.id)
            .collect(Collectors.toSet());
    }

    public QueryableEndpoint getEndpointQueryableThroughDeployer_Check(AuthCtx user, String deploymentId, String endpointId) throws IOException, DKUSecurityException {
        // retrieveOrBeginRead joins a transaction already open on the caller's side instead of
        // requiring a new one.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            AbstractAPIServiceDeployment deployment = getDeploymentDAO().getMandatory(deploymentId);
            if (!deployment.canQueryThroughDeployer(user)) {
                throw new UnauthorizedException("Authorization denied: user can not query deployment '%s' through the deployer".formatted(deploymentId), "mad-deployment-action-denied");
            }
            // Exactly one endpoint id is expected among the deployment's queryable endpoints. A
            // missing one raises IllegalArgumentException naming both ids.
            return getDeploymentQueryableEndpoints(deployment).stream()
                .filter(endpoint -> java.util.Objects.equals(endpoint.endpointId, endpointId))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Could not find endpoint %s of deployment %s".formatted(endpointId, deploymentId)));
        }
    }

    public List<QueryableEndpoint> listEndpointsQueryableThroughDeployer_Check(AuthCtx user) throws IOException, DKUSecurityException {
        List<QueryableEndpoint> ret = new ArrayList<>();
        List<AbstractAPIServiceDeployment> allDeployments;
        // Only the listing runs in the transaction. Per-deployment authorisation and package
        // lookups happen after it closes.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            allDeployments = getDeploymentDAO().listUnsafe();
        }
        for (AbstractAPIServiceDeployment deployment : allDeployments) {
            // Deployments the user may not query through the deployer, and deployments without a
            // generations mapping, contribute nothing. The result is empty when none qualify.
            if (!deployment.canQueryThroughDeployer(user) || deployment.generationsMapping == null) {
                continue;
            }
            ret.addAll(getDeploymentQueryableEndpoints(deployment));
        }
        return ret;
    }

    private List<QueryableEndpoint> getDeploymentQueryableEndpoints(AbstractAPIServiceDeployment deployment) throws IOException {
        List<QueryableEndpoint> ret = new ArrayList<>();
        // Only the first mapping entry's generation is considered. Other generations in a
        // multi-generation mapping do not add endpoints.
        String deployedGeneration = deployment.generationsMapping.getEntries().get(0).generation;
        @Nullable
        PublishedApiServicePackageInfo publishedPackageInfo = getPublishedItemsService().getPublishedPackageOrNull(deployment.getPublishedItemId(), deployedGeneration);
        // No published package for that generation means the deployment exposes no queryable
        // endpoint.
        if (publishedPackageInfo == null) {
            return new ArrayList<>();
        }
        for (LambdaEndpointConfig endpoint : publishedPackageInfo.endpoints) {
            // Fully managed deployments serve a single endpoint, so every other endpoint of the
            // package is skipped. Example: package endpoints a and b with endpointId b yields only
            // b.
            if (deployment instanceof AbstractFullyManagedAPIDeployment && !Objects.equals(endpoint.id, ((AbstractFullyManagedAPIDeployment) deployment).endpointId)) {
                continue;
            }
            QueryableEndpoint endpointConfig = new QueryableEndpoint();
            endpointConfig.type = endpoint.type;
            endpointConfig.deploymentId = deployment.id;
            endpointConfig.endpointId = endpoint.id;
            endpointConfig.infrastructureId = deployment.infraId;
            try {
                // Documentation fields are set only when the package has an OpenAPI document and
                // it defines an operation for this endpoint's id and type.
                if (publishedPackageInfo.hasOpenAPIDoc) {
                    Swagger swagger = OpenAPIHelper.getSwagger(publishedPackageInfo.openAPIDocContent);
                    Operation endpointOperation = OpenAPIHelper.getEndpointOperation(swagger, endpoint.id, endpoint.type);
                    if (endpointOperation != null) {
                        endpointConfig.hasOpenAPIDocumentation = true;
                        endpointConfig.description = endpointOperation.getDescription();
                        endpointConfig.deploymentOpenApiDocContent = publishedPackageInfo.openAPIDocContent;
                    }
                }
            } catch (Exception e) {
                // Parsing errors are logged and swallowed. The endpoint is still returned, just
                // without documentation.
                getLogger().info("Could not parse the openAPI documentation for endpoint %s of deployment %s, skipping".formatted(endpointConfig.endpointId, endpointConfig.deploymentId));
            }
            ret.add(endpointConfig);
        }
        return ret;
    }

    @Override
    protected DKULogger getLogger() {
        return DKULogger.getLogger("dku.api-deployments.service");
    }
}
