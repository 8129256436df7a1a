/*
 * Produces the four AzureML resource objects a deployment needs (model, environment, online
 * endpoint and online deployment), each in two ways: built from the deployer's local
 * configuration, or fetched as currently deployed through the AzureML HTTP client. Each local
 * builder wraps the deployment, infra and variables context in a new
 * AzureMLDeploymentConfigManager and copies its tags and settings onto a new object keyed by the
 * given identifier. Each remote builder returns null instead of throwing when the identifier is
 * incomplete or the resource does not exist, so callers must treat null as "not deployed". Network
 * failures surface as IOException from the client.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.AzureMLDeploymentConfigManager;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureMLDataModelBuilder {

    /**
     * The private constructor keeps this a static-only helper that cannot be instantiated.
     */
    private AzureMLDataModelBuilder() {
    }

    /**
     * Builds model from deployer configuration and infra information.
     */
    public static @NonNull AzureMLModel buildModelFromLocalConfig(@NonNull AzureMLAPIDeployment deployment,
                                                                  @NonNull AzureMLAPIDeploymentInfra infra,
                                                                  @NonNull VariablesContext vc,
                                                                  @NonNull AzureMLVersionedResourceIdentifier modelId) {

        // A new config manager is built on every call, so nothing derived from the configuration
        // is reused across the builder methods.
        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);

        AzureMLModel model = new AzureMLModel(modelId);
        // The identifier goes to the constructor and its name is also copied into the name field,
        // so both carry the same value.
        model.name = modelId.name;
        model.description = "Model created from DSS";
        model.tags = deploymentConfigManager.prepareTags();

        return model;
    }

    /**
     * Builds model from remote API call.
     */
    public static AzureMLModel buildModelFromRemoteConfig_NT(@NonNull AzureMLHttpClient azureMLClient,
                                                             @NonNull AzureMLVersionedResourceIdentifier modelId) throws IOException {

        // Both name and version must be non-blank (not null, not empty and not only whitespace)
        // before the client is asked; for example, a name with a null version skips the call, logs
        // nothing and returns null.
        if(StringUtils.isNotBlank(modelId.name) && StringUtils.isNotBlank(modelId.version)) {
            Optional<AzureMLModel> deployedModel = azureMLClient.retrieveModel_NT(modelId);
            if (deployedModel.isPresent()) {
                return deployedModel.get();
            }

            // This is reached only when the lookup ran and found nothing; after the warning the
            // method falls through to return null.
            logger.warn(String.format("Model '%s' is not present in AzureML. Updating the deployment should create it.", modelId.name));
        }

        // Null covers both an incomplete identifier and an absent model, and the caller cannot
        // tell them apart.
        return null;
    }

    /**
     * Builds environment from deployer configuration and infra information.
     */
    public static @NonNull AzureMLEnvironment buildEnvironmentFromLocalConfig(@NonNull AzureMLAPIDeployment deployment,
                                                                              @NonNull AzureMLAPIDeploymentInfra infra,
                                                                              @NonNull VariablesContext vc,
                                                                              @NonNull AzureMLVersionedResourceIdentifier environmentId,
                                                                              String containerImageUri) {

        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);

        // Unlike the model, the environment also records the deployment's published service id.
        AzureMLEnvironment environment = new AzureMLEnvironment(environmentId, deployment.publishedServiceId);
        environment.name = environmentId.name;
        environment.description = "Environment created from DSS";
        environment.tags = deploymentConfigManager.prepareTags();
        // The image URI is stored as given with no check, so a null argument yields an environment
        // with no image.
        environment.image = containerImageUri;

        return environment;
    }

    /**
     * Builds environment from remote API call.
     */
    public static AzureMLEnvironment buildEnvironmentFromRemoteConfig_NT(@NonNull AzureMLHttpClient azureMLClient,
                                                                         @NonNull AzureMLVersionedResourceIdentifier environmentId) throws IOException {

        // The same rule as for models applies: the lookup runs only when both name and version are
        // non-blank.
        if(StringUtils.isNotBlank(environmentId.name) && StringUtils.isNotBlank(environmentId.version)) {
            Optional<AzureMLEnvironment> deployedEnvironment = azureMLClient.retrieveEnvironment_NT(environmentId);
            if (deployedEnvironment.isPresent()) {
                return deployedEnvironment.get();
            }

            // A missing environment is logged at warn level, as a missing model is, and then null
            // is returned.
            logger.warn(String.format("Environment '%s' is not present in AzureML. Updating the deployment should create it.", environmentId));
        }

        return null;
    }

    /**
     * Builds online endpoint from deployer configuration and infra information.
     */
    public static @NonNull AzureMLOnlineEndpoint buildOnlineEndpointFromLocalConfig(@NonNull AzureMLAPIDeployment deployment,
                                                                                    @NonNull AzureMLAPIDeploymentInfra infra,
                                                                                    @NonNull VariablesContext vc,
                                                                                    @NonNull AzureMLResourceIdentifier onlineEndpointId,
                                                                                    @Nullable String onlineDeploymentName) {

        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);
        AzureMLOnlineEndpoint onlineEndpoint = new AzureMLOnlineEndpoint(onlineEndpointId);

        onlineEndpoint.name = onlineEndpointId.name;
        onlineEndpoint.description = "Online Endpoint created from DSS";
        onlineEndpoint.tags = deploymentConfigManager.prepareTags();
        onlineEndpoint.authMode = deploymentConfigManager.getAuthMode();
        // The endpoint takes the inbound network setting, while the online deployment built below
        // takes the outbound one.
        onlineEndpoint.publicNetworkAccess = deploymentConfigManager.getMappedPublicInboundNetworkAccess();

        // when a deployment name is given, route all traffic to it; otherwise leave traffic untouched
        if (StringUtils.isNotBlank(onlineDeploymentName)) {
            // The put adds or overwrites only this key; for example, the name "blue" maps blue to
            // 100.
            onlineEndpoint.traffic.put(onlineDeploymentName, 100);
        }

        return onlineEndpoint;
    }

    /**
     * Builds online endpoint from remote API call.
     */
    public static AzureMLOnlineEndpoint buildOnlineEndpointFromRemoteConfig_NT(@NonNull AzureMLHttpClient azureMLClient,
                                                                               @NonNull AzureMLResourceIdentifier onlineEndpointId) throws IOException {

        // Only the name is checked here, whereas the model and environment lookups also require a
        // version.
        if(StringUtils.isNotBlank(onlineEndpointId.name)) {
            Optional<AzureMLOnlineEndpoint> deployedOnlineEndpoint = azureMLClient.retrieveOnlineEndpoint_NT(onlineEndpointId);
            if (deployedOnlineEndpoint.isPresent()) {
                return deployedOnlineEndpoint.get();
            }

            // A missing endpoint is logged only at trace level, and the message is passed as a
            // supplier so the string is formatted only when the logger calls it.
            logger.trace(() -> String.format("Online Endpoint '%s' is not present in AzureML. Updating the deployment should create it.", onlineEndpointId.name));
        }

        return null;
    }

    /**
     * Builds online deployment from deployer configuration and infra information.
     */
    public static @NonNull AzureMLOnlineDeployment buildOnlineDeploymentFromLocalConfig(@NonNull AzureMLAPIDeployment deployment,
                                                                                        @NonNull AzureMLAPIDeploymentInfra infra,
                                                                                        @NonNull VariablesContext vc,
                                                                                        @NonNull AzureMLResourceIdentifier onlineDeploymentId,
                                                                                        String endpointName,
                                                                                        String modelRef,
                                                                                        String environmentRef) {

        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);

        AzureMLOnlineDeployment onlineDeployment = new AzureMLOnlineDeployment(onlineDeploymentId);
        onlineDeployment.name = onlineDeploymentId.name;
        onlineDeployment.description = "Online Deployment created from DSS";
        onlineDeployment.tags        = deploymentConfigManager.prepareTags();

        // The model, endpoint and environment are linked only through the reference strings
        // supplied by the caller, which are stored unchanged.
        onlineDeployment.modelURI    = modelRef;
        onlineDeployment.endpointName    = endpointName;
        onlineDeployment.environment = environmentRef;

        // Sizing, monitoring, outbound network access and environment variables are each read once
        // from the config manager.
        onlineDeployment.instanceType               = deploymentConfigManager.getInstanceType();
        onlineDeployment.instanceCount              = deploymentConfigManager.getInstanceCount();
        onlineDeployment.appInsightsEnabled         = deploymentConfigManager.getAppInsightsEnabled();
        onlineDeployment.egressPublicNetworkAccess  = deploymentConfigManager.getMappedPublicOutboundNetworkAccess();
        onlineDeployment.environmentVariables       = deploymentConfigManager.getEnvironmentVariablesMap();

        // The liveness and readiness probes also come from the deployment configuration, not from
        // the caller's arguments.
        onlineDeployment.livenessProbe              = deploymentConfigManager.getLivenessProbe();
        onlineDeployment.readinessProbe             = deploymentConfigManager.getReadinessProbe();

        return onlineDeployment;
    }

    /**
     * Builds online deployment from remote API call.
     */
    public static AzureMLOnlineDeployment buildOnlineDeploymentFromRemoteConfig_NT(@NonNull AzureMLHttpClient azureMLClient,
                                                                               @NonNull AzureMLResourceIdentifier onlineDeploymentId) throws IOException {

        // Only the name is required, as for the online endpoint lookup.
        if(StringUtils.isNotBlank(onlineDeploymentId.name)) {
            Optional<AzureMLOnlineDeployment> deployedOnlineDeployment = azureMLClient.retrieveOnlineDeployment_NT(onlineDeploymentId);
            if (deployedOnlineDeployment.isPresent()) {
                return deployedOnlineDeployment.get();
            }

            // As with endpoints, an absent deployment is traced rather than warned, and null is
            // returned.
            logger.trace(() -> String.format("Online Deployment '%s' is not present in AzureML. Updating the deployment should create it.", onlineDeploymentId.name));
        }

        return null;
    }

    /**
     * The logger is declared last, but as a static final field it is initialised when the class
     * loads, before any static method can run.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.azureml.data-model-builder");
}
