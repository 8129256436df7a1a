/*
 * Creates, reads and inspects API deployer infrastructures, building on the shared
 * AbstractInfrasService logic, which calls back into the DAO, deployments service, logger and
 * event hooks overridden here. New infras are built by type: static ones directly, Kubernetes ones
 * either with registry hosts taken from the default API deployer cluster or, in cloud mode, from
 * administrator cloud settings behind a feature flag, and fully managed ones from defaults plus
 * optional cloud builder defaults. Most per-infra queries first pass through
 * getApiNodeInfra_CheckRead, which loads the infra in a read transaction and then enforces read
 * permission. Only then do they ask the infra's manager or a cloud helper for status, instance
 * types or metrics.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkspaceDirectoryObject;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerInfraDeletedEvent;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.AcceleratorType;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApiNodeInfrasService extends AbstractInfrasService<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo, AbstractAPIDeploymentInfra> {

    /**
     * Name of the boolean platform parameter read by ensureCloudK8sDeploymentAllowed. When the
     * parameter is absent it counts as false, so cloud Kubernetes infra creation is refused unless
     * the flag is set explicitly.
     */
    private static final String CLOUD_K8S_FEATURE_FLAG = "dku.feature.cloudK8sDeployment.enabled";

    /**
     * DAO returned by getDeploymentInfrasDAO, which the base class and the list and read methods
     * here use to load stored infras.
     */
    @Autowired
    private ApiNodeInfrasDAO deploymentInfrasDAO;

    @Autowired
    private APIServiceDeploymentsService apiServiceDeploymentsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;

    /**
     * Decrypts the cloud activity monitoring API key and the event server authentication keys
     * before they are handed to callers.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Hook for the shared infra service logic so that its generic create, update and delete paths
     * work on API node infras.
     */
    @Override
    protected ApiNodeInfrasDAO getDeploymentInfrasDAO() {
        return deploymentInfrasDAO;
    }

    /**
     * Hook giving the base class access to the API service deployments, for example to relate
     * deployments to their infra.
     */
    @Override
    protected APIServiceDeploymentsService getDeploymentsService() {
        return apiServiceDeploymentsService;
    }

    /**
     * Builds a new, unsaved infra object for the requested type and does not persist it. STATIC is
     * constructed directly. K8S goes through createK8SDeploymentInfra, which may throw
     * UnauthorizedException in cloud mode. The five fully managed types share a builder and then
     * get cloud defaults. Any other type ends in the ErrorContext.iae error.
     */
    public AbstractAPIDeploymentInfra createDeploymentInfra_NT(AuthCtx authCtx, AbstractDeploymentInfra.InfraType type, String infraId, String stage, String userIdentifier, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) throws UnauthorizedException {
        if (AbstractDeploymentInfra.InfraType.STATIC.equals(type)) {
            return new StaticAPIDeploymentInfra(infraId, stage, userIdentifier, governCheckPolicy);
        } else if (AbstractDeploymentInfra.InfraType.K8S.equals(type)) {
            return createK8SDeploymentInfra(authCtx, infraId, stage, userIdentifier, governCheckPolicy);
        } else if (List.of(AbstractDeploymentInfra.InfraType.AZURE_ML, AbstractDeploymentInfra.InfraType.DATABRICKS, AbstractDeploymentInfra.InfraType.SAGEMAKER, AbstractDeploymentInfra.InfraType.SNOWPARK, AbstractDeploymentInfra.InfraType.VERTEX_AI).contains(type)) {
            // The shared builder picks the concrete fully managed subclass from the type and fills
            // in its default values.
            AbstractFullyManagedAPIDeploymentInfra infra = AbstractFullyManagedAPIDeploymentInfra.buildFullyManagedInfraWithDefaultValues_NT(type, infraId, stage, userIdentifier, governCheckPolicy);
            applyCloudBuilderDefaults(infra); // no-op unless cloud
            return infra;
        }
        throw ErrorContext.iae("Unsupported infra type: " + type);
    }

    /**
     * Overlays administrator cloud builder settings onto a freshly built fully managed infra. When
     * cloud behavior is off, or no cloud settings are configured, the infra keeps the builder
     * defaults unchanged.
     */
    private void applyCloudBuilderDefaults(AbstractFullyManagedAPIDeploymentInfra infra) {
        if (!DKUApp.isCloudBehaviorEnabled()) {
            return; // no-op unless cloud
        }
        // General settings are read inside a read transaction, which is closed by
        // try-with-resources even if applying the defaults throws.
        try (Transaction ignored = transactionService.beginRead()) {
            GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings cloudSettings = ApplicationConfigurator.getGeneralSettings().daltetraCloudK8SApiDeploymentSettings;
             if (cloudSettings != null) {
                 AbstractFullyManagedAPIDeploymentInfra.applyCloudBuilderDefaults(infra, cloudSettings);
             }
        }
    }

    /**
     * Two construction paths exist. Outside cloud mode the infra gets default values plus push and
     * pull registry hosts looked up from the default API deployer cluster, and each host becomes
     * an empty string when its lookup fails. In cloud mode the feature flag is checked first, so a
     * disabled flag fails with UnauthorizedException before any settings are read. The cloud
     * Kubernetes settings are then required; missing settings fail through ErrorContext.ice.
     */
    private @NonNull K8SAPIDeploymentInfra createK8SDeploymentInfra(AuthCtx authCtx, String infraId, String stage, String userIdentifier, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) throws UnauthorizedException {
        if (!DKUApp.isCloudBehaviorEnabled()) {
            // non-cloud build
            K8SAPIDeploymentInfra k8sInfra = K8SAPIDeploymentInfra.buildDefault_NT(infraId, stage, userIdentifier, governCheckPolicy);
            // Each registry host lookup selects the default cluster again, so a single creation
            // performs the cluster selection twice.
            k8sInfra.setRegistryHost(getDefaultRegistryHost(authCtx, k8sInfra));
            k8sInfra.setPullRegistryHost(getDefaultPullRegistryHost(authCtx, k8sInfra));
            return k8sInfra;
        }

        // cloud build
        ensureCloudK8sDeploymentAllowed();
        GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings cloudK8sSettings;
        // Only the settings read needs the transaction; building the infra afterwards works on the
        // object already obtained.
        try (Transaction ignored = transactionService.beginRead()) {
            cloudK8sSettings = ApplicationConfigurator.getGeneralSettings().daltetraCloudK8SApiDeploymentSettings;
        }
        if (cloudK8sSettings == null) {
            throw ErrorContext.ice("Default Kubernetes cluster infrastructure settings are not set. Contact your administrator.");
        }
        // Replaces the monitoring API key on the settings object with its decrypted value, so the
        // cloud builder receives the key in plain form.
        decryptApiKeyIfPresent(cloudK8sSettings);

        return K8SAPIDeploymentInfra.buildDefaultForCloud_NT(infraId, stage, userIdentifier, governCheckPolicy, cloudK8sSettings);
    }

    /**
     * Throws UnauthorizedException with code "denied" unless the cloud Kubernetes feature flag is
     * true. Returns normally otherwise.
     */
    private void ensureCloudK8sDeploymentAllowed() throws UnauthorizedException {
        boolean isCloudK8sInfraCreationEnabled = DKUApp.getParams().getBoolParam(CLOUD_K8S_FEATURE_FLAG, false);

        if (!isCloudK8sInfraCreationEnabled) {
            // Check 1: Have we toggled the feature on?
            throw new UnauthorizedException("Creation of Kubernetes cluster infrastructures is restricted. Contact your administrator if you need access.", "denied");
        }
    }

    /**
     * Does nothing when there are no activity monitoring settings or no API key. Otherwise it
     * overwrites the apiKey field in place with the result of ensureDecryptedWithConfigKey.
     */
    private void decryptApiKeyIfPresent(GeneralSettingsDAO.@NonNull DaltetraCloudK8SApiDeploymentSettings cloudK8sSettings) {
        if (cloudK8sSettings.activityMonitoringSettings == null || cloudK8sSettings.activityMonitoringSettings.apiKey == null) {
            return; // no API key to decrypt, we are done
        }
        cloudK8sSettings.activityMonitoringSettings.apiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(cloudK8sSettings.activityMonitoringSettings.apiKey);
    }

    // Default execution config of the default API deployer cluster, or null if it can't be retrieved
    private ContainerExecRuntimeConfig getDefaultContainerConfig(AuthCtx authCtx, K8SAPIDeploymentInfra k8sInfra) {
        // Any failure during cluster selection or the config lookup is logged as a warning and
        // turned into null. Callers therefore never see an exception here, only a missing config.
        // Null is also returned when the default execution config name matches no config.
        try {
            ClusterSelector clusterSelector = new ClusterSelector();
            ClusterSettings clusterSettings = clusterSelector.selectDefaultForAPIDeployer(authCtx, k8sInfra);
            return clusterSettings.getContainerSettings().getExecRuntimeConfigByNameOrNull(clusterSettings.getContainerSettings().defaultExecutionConfig);
        } catch (Exception e) {
            getLogger().warn("Could not retrieve the default container config", e);
            return null;
        }
    }

    /**
     * Resolves the default image build config in two steps: the default execution config of the
     * default API deployer cluster, then the image build config that execution config names. Null
     * results at either step, and any exception, make the method return null.
     */
    private ContainerExecImageBuildConfig getDefaultImageBuildConfig(AuthCtx authCtx, K8SAPIDeploymentInfra k8sInfra) {
        try {
            ClusterSelector clusterSelector = new ClusterSelector();
            ClusterSettings clusterSettings = clusterSelector.selectDefaultForAPIDeployer(authCtx, k8sInfra);
            ContainerSettings containerSettings = clusterSettings.getContainerSettings();
            ContainerExecRuntimeConfig configOverrides = containerSettings.getExecRuntimeConfigByNameOrNull(containerSettings.defaultExecutionConfig);
            if (configOverrides == null) {
                return null;
            }
            return containerSettings.getImageBuildConfigByNameOrNull(configOverrides.imageBuildConfig);
        } catch (Exception e) {
            getLogger().warn("Could not retrieve the default image build config", e);
            return null;
        }
    }

    /**
     * Push registry host for a new non-cloud Kubernetes infra: the first push repository URL of
     * the default image build config, or "" when no build config could be resolved.
     */
    private String getDefaultRegistryHost(AuthCtx authCtx, K8SAPIDeploymentInfra k8sInfra) {
        ContainerExecImageBuildConfig buildConfig = getDefaultImageBuildConfig(authCtx, k8sInfra);
        return buildConfig == null ? "" : buildConfig.getFirstPushConfigRepositoryURL();
    }

    /**
     * Pull registry host for a new non-cloud Kubernetes infra, taken from the Kubernetes runtime
     * section of the default execution config, or "" when that config is unavailable. The value is
     * returned as it is stored.
     */
    private String getDefaultPullRegistryHost(AuthCtx authCtx, K8SAPIDeploymentInfra k8sInfra) {
        ContainerExecRuntimeConfig configOverrides = getDefaultContainerConfig(authCtx, k8sInfra);
        return configOverrides == null ? "" : configOverrides.kubernetesRuntimeConfig.pullRepositoryURL;
    }

    /**
     * Lists Azure ML instance types for an infra. Each blank argument falls back to the value
     * stored on the infra, so callers can preview unsaved edits. If workspace, resource group or
     * subscription is still empty after the fallback, or the workspace is not found, an empty list
     * is returned without an error. Read permission is checked before the type check, so an
     * unreadable infra fails with UnauthorizedException even when it is not Azure ML.
     */
    public List<String> getAzureMLInstanceTypes_NT(AuthCtx authCtx, String authConnection, String infraId, String azWorkspace, String azResourceGroup, String azSubscription) throws IOException, InterruptedException, DKUSecurityException, AzureMLUtils.AzureAuthenticationException {
        AbstractAPIDeploymentInfra infra = getApiNodeInfra_CheckRead(authCtx, infraId);
        List<String> instanceTypes = new ArrayList<>();
        if (infra instanceof AzureMLAPIDeploymentInfra) {
            final String workspace = StringUtils.defaultIfBlank(azWorkspace, ((AzureMLAPIDeploymentInfra) infra).azWorkspace);
            final String resourceGroup = StringUtils.defaultIfBlank(azResourceGroup, ((AzureMLAPIDeploymentInfra) infra).azResourceGroup);
            final String subscription = StringUtils.defaultIfBlank(azSubscription, ((AzureMLAPIDeploymentInfra) infra).azSubscription);
            final String connection = StringUtils.defaultIfBlank(authConnection, ((AzureMLAPIDeploymentInfra) infra).authConnection);
            if (Strings.isNotEmpty(workspace) && Strings.isNotEmpty(resourceGroup) && Strings.isNotEmpty(subscription)) {

                // The Azure session is closed by try-with-resources after the workspace lookup and
                // the instance type query.
                try (AzureMLUtils.AzureSession session = AzureMLUtils.loginOrCheckAzure_NT(authCtx, connection)) {
                    Optional<AzureMLUtils.BasicWorkspace> basicWorkspace = AzureMLUtils.retrieveWorkspace_NT(session, workspace, resourceGroup, subscription);
                    if (basicWorkspace.isPresent()) {
                        // Instance types are requested for the location of the retrieved
                        // workspace, not for a location given by the caller.
                        instanceTypes = AzureMLUtils.getInstanceTypes_NT(session, basicWorkspace.get().location, subscription);
                    } else {
                        getLogger().debugV("Instance types not requested to AzureML since workspace %s does not exist.", workspace);
                    }
                }

            } else {
                getLogger().debugV("Instance types not requested to AzureML since workspace='%s' or resourceGroup='%s' or subscription='%s' are blank.", workspace, resourceGroup, subscription);
            }
            return instanceTypes;
        } else {
            throw ErrorContext.iae("The infra provided is not an AzureML infrastructure.");
        }
    }

    /**
     * Lists Vertex AI machine types for an infra. Blank project, region and connection arguments
     * fall back to the values stored on the infra. If project or region is still empty, a new
     * empty list is returned. Otherwise the named connection is checked and cast to a Vertex AI
     * connection, its Google credentials are obtained, and the machine types are returned sorted
     * with getMachineTypesComparator.
     */
    public List<String> getVertexAIInstanceTypes_NT(@NonNull AuthCtx authCtx, @Nullable String authConnection, @NonNull String infraId, @Nullable String gcpProject, @Nullable String gcpRegion) throws IOException, DKUSecurityException, URISyntaxException {
        AbstractAPIDeploymentInfra infra = getApiNodeInfra_CheckRead(authCtx, infraId);
        if (infra instanceof VertexAIAPIDeploymentInfra vertexInfra) {
            final String project = StringUtils.defaultIfBlank(gcpProject, vertexInfra.gcpProjectId);
            final String region = StringUtils.defaultIfBlank(gcpRegion, vertexInfra.gcpRegion);
            final String connection = StringUtils.defaultIfBlank(authConnection, vertexInfra.authConnection);
            if (Strings.isNotEmpty(project) && Strings.isNotEmpty(region)) {
                final VertexAIModelDeploymentConnection vertexConnection = (VertexAIModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connection);
                GoogleCredentials credentials = VertexAIUtils.getGoogleCredentials_NT(authCtx, vertexConnection);
                final Set<String> machineTypes = VertexAIUtils.from(region, project, credentials, vertexConnection).getMachineTypes_NT();
                // The set from the SDK helper has no defined order, so it is sorted into a fresh
                // list. For example, n2-standard-8 comes before n2-standard-16.
                return machineTypes.stream().sorted(getMachineTypesComparator()).collect(Collectors.toList());
            } else {
                getLogger().debugV("Instance types not requested to VertexAI since GCP project='%s' or region='%s' are blank.", project, region);
            }
            return Lists.newArrayList();
        } else {
            throw ErrorContext.iae("The infra provided is not an VertexAI infrastructure.");
        }
    }

    /**
     * Collects what an infra needs to reach this instance's local event server: whether it is
     * enabled, its guessed external URL, and decrypted authentication keys. When the server is
     * disabled, the URL stays "" and the key list stays empty. When the URL cannot be guessed, the
     * blank guess is returned with no keys.
     */
    public LocalEventServerExtUrlAndKeys getLocalEventServerExtUrlAndKeys(boolean forK8s, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        GeneralSettingsDAO.GeneralSettings generalSettings;
        GeneralSettingsService.AppConfig appConfig;
        // retrieveOrBeginRead reuses a transaction already open on this thread or starts a read
        // one. Both settings objects are captured inside it, and the rest of the method works on
        // those captured objects.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            generalSettings = ApplicationConfigurator.getGeneralSettings();
            appConfig = generalSettingsService.getConfigurationInternal(req, resp);
        }

        boolean eventServerEnabled = appConfig.eventServerEnabled;
        String eventServerUrl = "";
        List<EventServerSettings.EventServerAuthKey> authKeys = new ArrayList<>();
        if (eventServerEnabled) {
            // let's check some settings for Local Event Server
            eventServerUrl = RemoteRunNetworkingUtils.guessLocalEventServerExtUrl(forK8s);
            if (StringUtils.isNotBlank(eventServerUrl)) {
                // only the key-based authentication is handled here
                if (generalSettings.eventServerSettings != null) {
                    generalSettings.eventServerSettings.eventsAuthenticationKeys.forEach(key -> {
                        // create a copy for the decrypted fields
                        EventServerSettings.EventServerAuthKey copiedKey = new EventServerSettings.EventServerAuthKey(key.key);
                        // Decryption happens on the copy, so the key objects held in the general
                        // settings are left as they were.
                        copiedKey.decryptFields(passwordEncryptionService, "generalSettings.eventServerSettings.eventsAuthenticationKeys.key");
                        authKeys.add(copiedKey);
                    });
                }
            }
        }

        return new LocalEventServerExtUrlAndKeys(eventServerEnabled, eventServerUrl, authKeys);
    }

    /**
     * Plain value holder returned by getLocalEventServerExtUrlAndKeys. Its fields are
     * package-private and are set only by the constructor.
     */
    public static class LocalEventServerExtUrlAndKeys {
        String eventServerExtUrl;
        List<EventServerSettings.EventServerAuthKey> authKeys;
        boolean isLocalEventServerEnabled;

        public LocalEventServerExtUrlAndKeys(boolean isLocalEventServerEnabled, String eventServerExtUrl, List<EventServerSettings.EventServerAuthKey> authKeys) {
            this.isLocalEventServerEnabled = isLocalEventServerEnabled;
            this.eventServerExtUrl = eventServerExtUrl;
            this.authKeys = authKeys;
        }
    }

    /**
     * Orders GCP machine types by family and series, then by CPU count, then by full name. Names
     * with fewer than three dash-separated parts fall back to plain string order. For example,
     * e2-micro has two parts, so it is ordered lexicographically. For n2-standard-8 versus
     * n2-standard-16 the prefixes match, the counts 8 and 16 give -8, so 8 sorts first.
     */
    private static @NonNull Comparator<String> getMachineTypesComparator() {
        return (type1, type2) -> {
            // GCP MachineTypes have a special pattern depending on the family.
            // comparison is happening on the elements of the machine type split by '-'
            final String[] elems1 = type1.split("-");
            final String[] elems2 = type2.split("-");
            if (elems1.length < 3 || elems2.length < 3) {
                // if the machine type is unexpected in some ways, compare is lexicographically.
                return type1.compareTo(type2);
            }

            // First steps is the machine family and power compared lexicographically (e.g. first compares n2)
            final String prefixPower1 = elems1[0] + "-" + elems1[1];
            final String prefixPower2 = elems2[0] + "-" + elems2[1];
            if (!prefixPower1.equals(prefixPower2)) {
                return prefixPower1.compareTo(prefixPower2);
            }

            // Second step is the number of cpu compared in ascending or lexicographical order
            try {
                // Non-digits are stripped from the third part, so a2-highgpu-1g yields 1. The
                // result is never negative, so the subtraction below cannot overflow. A part with
                // no digits becomes an empty string, parseInt throws, and the catch falls back to
                // string order.
                final int number1 = Integer.parseInt((elems1[2]).replaceAll("\\D", ""));
                final int number2 = Integer.parseInt((elems2[2]).replaceAll("\\D", ""));
                if (number1 != number2) {
                    return number1 - number2;
                }
            } catch (NumberFormatException exception) {
                return type1.compareTo(type2);
            }
            // Third step if everything was equal then lexicographical compare.
            return type1.compareTo(type2);
        };
    }

    /**
     * Returns the connection name stored on a fully managed infra, or null for static and
     * Kubernetes infras. It fails first if the caller may not read the infra.
     */
    public String getInfraAuthConnection(AuthCtx authCtx, String infraId) throws UnauthorizedException, IOException {
        AbstractAPIDeploymentInfra infra = getApiNodeInfra_CheckRead(authCtx, infraId);
        if (infra instanceof AbstractFullyManagedAPIDeploymentInfra) {
            return ((AbstractFullyManagedAPIDeploymentInfra) infra).authConnection;
        }
        return null;
    }

    /**
     * The four lookups below return fixed option lists from the provider helpers. They need
     * neither an infra nor a permission check.
     */
    public List<String> getSageMakerInstanceTypes() {
        return SageMakerUtils.getInstanceTypes();
    }

    public List<AcceleratorType> getVertexAIAcceleratorTypes() {
        return VertexAIUtils.getAcceleratorTypes();
    }

    public List<String> getDatabricksWorkloadTypes() {
        return DatabricksUtils.getWorkloadTypes();
    }

    public List<String> getDatabricksWorkloadSizeTypes() {
        return DatabricksUtils.getWorkloadSizeTypes();
    }

    /**
     * Starts an asynchronous listing of Databricks experiment locations and returns the future at
     * once. The cast means the caller's auth context must be a DSSAuthCtx.
     */
    public FutureResponse<SortedSet<DatabricksWorkspaceDirectoryObject>> getDatabricksExperimentLocationSuggestions(@NonNull AuthCtx authCtx, @NonNull String connectionName,
                                                                                                                    int connectTimeout, int socketTimeout) throws Exception {
        return DatabricksUtils.startListExperimentLocationSuggestions_NT((DSSAuthCtx) authCtx, connectionName, connectTimeout, socketTimeout);
    }



    /**
     * After the read permission check, status checking is delegated to the manager obtained from
     * the infra itself, so each infra type supplies its own checks.
     */
    @Override
    public InfoMessage.InfoMessages checkInfraStatus_Check_NT(AuthCtx authCtx, String infraId) throws IOException, DKUSecurityException {
        final AbstractAPIDeploymentInfra infra = getApiNodeInfra_CheckRead(authCtx, infraId);
        final ApiNodeInfraManager infraManager = infra.getInfraManager(getLogger());

        return infraManager.checkInfraStatus_NT(authCtx);
    }

    @Override
    public AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo basicInfoUnsafe(AbstractAPIDeploymentInfra infra) {
        if (infra instanceof K8SAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.K8SAPIDeploymentInfraBasicInfo((K8SAPIDeploymentInfra) infra);
        } else if (infra instanceof StaticAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.StaticAPIDeploymentInfraBasicInfo((StaticAPIDeploymentInfra) infra);
        } else if (infra instanceof AzureMLAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.AzureMLAPIDeploymentInfraBasicInfo((AzureMLAPIDeploymentInfra) infra);
        } else if (infra instanceof DatabricksAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.DatabricksAPIDeploymentInfraBasicInfo((DatabricksAPIDeploymentInfra) infra);
        } else if (infra instanceof SageMakerAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.SageMakerAPIDeploymentInfraBasicInfo((SageMakerAPIDeploymentInfra) infra);
        } else if (infra instanceof SnowparkAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.SnowparkAPIDeploymentInfraBasicInfo((SnowparkAPIDeploymentInfra) infra);
        } else if (infra instanceof VertexAIAPIDeploymentInfra) {
            return new AbstractInfraBasicInfo.VertexAIAPIDeploymentInfraBasicInfo((VertexAIAPIDeploymentInfra) infra);
        } else {
            throw ErrorContext.iaef("Infrastructure type is invalid: %s", JSON.getType(infra));
        }
    }

    @Override
    public List<AbstractInfraBasicInfo.AbstractAPIDeploymentInfraBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
        // Loads every stored infra, keeps only those the caller may read, and converts each one to
        // basic info. An unreadable infra is dropped silently rather than causing an error.
        return (List) getDeploymentInfrasDAO().listUnsafe().stream().filter(infra -> hasReadPermission(infra, authCtx)).map(this::basicInfoUnsafe).collect(Collectors.toList());
    }

    /**
     * Loads an infra by id inside a read transaction, then checks read permission after the
     * transaction has closed. The denial code is the service prefix followed by
     * infrastructure-action-denied, giving mad-infrastructure-action-denied.
     */
    public AbstractAPIDeploymentInfra getApiNodeInfra_CheckRead(AuthCtx authCtx, String infraId) throws IOException, UnauthorizedException {
        AbstractAPIDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            infra = getDeploymentInfrasDAO().getMandatoryUnsafe(infraId);
        }

        if (!hasReadPermission(infra, authCtx)) {
            throw new UnauthorizedException("You may not read this infrastructure", this.getExceptionTypePrefix() + "infrastructure-action-denied");
        }

        return infra;
    }

    /**
     * The three event hooks are called by the base class. publishAfterTransaction lets listeners
     * learn of a creation, change or deletion only once the enclosing transaction is done.
     */
    @Override
    protected void publishInfraCreationEventAfterTransaction(String infraId) {
        pubSub.publishAfterTransaction(new APIDeployerInfraCreatedEvent(infraId));
    }

    @Override
    protected void publishInfraChangedEventAfterTransaction(String infraId) {
        pubSub.publishAfterTransaction(new APIDeployerInfraChangedEvent(infraId));
    }

    @Override
    protected void publishInfraDeletedEventAfterTransaction(String infraId, AbstractDeploymentInfra.InfraType infraType) {
        pubSub.publishAfterTransaction(new APIDeployerInfraDeletedEvent(infraId, infraType));
    }

    /**
     * Prefix prepended to exception type codes, such as the read denial code in
     * getApiNodeInfra_CheckRead.
     */
    @Override
    protected String getExceptionTypePrefix() {
        return "mad-";
    }

    /**
     * Fetches activity metrics from an infra only when it is configured to be pulled from.
     * Settings that are not a Pull instance, including null ones, return an empty None result, as
     * does a disabled mode. Neither case raises an error. Otherwise the infra's own manager does
     * the fetch with the given timeouts and optional connection override.
     */
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetricsIfNeeded(AuthCtx authCtx, String infraId, int connectTimeout, int socketTimeout, String overridingConnectionName) throws Exception {
        AbstractAPIDeploymentInfra infra = getApiNodeInfra_CheckRead(authCtx, infraId);

        if (!(infra.activityMonitoringSettings instanceof ActivityMonitoringSettings.Pull)) {
            getLogger().infoV("Infra %s is not in Pull mode, not pulling the metrics from it.", infraId);
            return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
        }

        if (infra.activityMonitoringSettings.mode == ActivityMonitoringSettings.Mode.DISABLED) {
            getLogger().infoV("Activity monitoring is disabled for infra %s, not pulling the metrics from it.", infraId);
            return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
        }

        ApiNodeInfraManager infraManager = infra.getInfraManager(getLogger());

        return infraManager.getActivityMetrics_NT(authCtx, connectTimeout, socketTimeout, overridingConnectionName);
    }

    /**
     * Unlike activity metrics, an unsupported infra type is an error here, raised via
     * ErrorContext.isef, rather than an empty result. For K8S and STATIC infras, a disabled
     * monitoring mode yields None. Any other mode goes to the infra manager. There is no Pull-mode
     * check on this path.
     */
    public SystemMetric.TimeAndMetricsByDeployment getSystemMetricsIfNeeded(AuthCtx authCtx, String infraId, int connectTimeout, int socketTimeout, String overridingConnectionName) throws Exception {
        AbstractAPIDeploymentInfra infra = getApiNodeInfra_CheckRead(authCtx, infraId);
        AbstractDeploymentInfra.InfraType infraType = infra.getInfraType();

        // system metrics are only supported for K8S/STATIC infras
        if (!hasSystemMetrics(infraType)) {
            throw ErrorContext.isef("System metrics collection is not available for infrastructures of type %s", infraType);
        }

        if (infra.activityMonitoringSettings.mode == ActivityMonitoringSettings.Mode.DISABLED) {
            getLogger().infoV("System monitoring is disabled for infra %s, not pulling the metrics from it.", infraId);
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }

        ApiNodeInfraManager infraManager = infra.getInfraManager(getLogger());

        return infraManager.getSystemMetrics_NT(authCtx, connectTimeout, socketTimeout, overridingConnectionName);
    }

    /**
     * Answers from the light status basic info instead of loading the full infra. A missing infra,
     * an unreadable one or an IO failure is logged and reported as false. Other exceptions are not
     * caught.
     */
    public boolean hasSystemMetrics(AuthCtx authCtx, String infraId) {
        AbstractInfraBasicInfo infra;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            infra = getLightStatusUnsafe_Check(infraId, authCtx).getInfraBasicInfo();
        } catch (IOException | UnauthorizedException e) {
            getLogger().warnV(e, "Failed to get infra %s", infraId);
            return false;
        }
        return hasSystemMetrics(infra);
    }

    /**
     * Null basic info counts as not having system metrics.
     */
    public boolean hasSystemMetrics(AbstractInfraBasicInfo infraBasicInfo) {
        return infraBasicInfo != null && hasSystemMetrics(infraBasicInfo.getInfraType());
    }

    /**
     * Only K8S and STATIC infras support system metrics; getSystemMetricsIfNeeded relies on this
     * same check.
     */
    public boolean hasSystemMetrics(AbstractDeploymentInfra.InfraType infraType) {
        return List.of(AbstractDeploymentInfra.InfraType.K8S, AbstractDeploymentInfra.InfraType.STATIC).contains(infraType);
    }

    /**
     * The logger is looked up by its fixed name on every call rather than kept in a field.
     */
    @Override
    protected DKULogger getLogger() {
        return DKULogger.getLogger("dku.mad.infras.service");
    }
}
