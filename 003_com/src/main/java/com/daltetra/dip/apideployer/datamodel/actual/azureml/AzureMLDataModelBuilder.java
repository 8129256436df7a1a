/*
 * Builds the AzureML model, environment, online endpoint and online deployment objects in two
 * ways: from the local deployment settings, or by fetching what currently exists in AzureML. Each
 * local builder wraps the deployment, infra and variables context in a fresh
 * AzureMLDeploymentConfigManager, creates the object from the given identifier, sets a fixed
 * description, and copies tags and other settings from the manager. Each remote builder checks
 * that the identifier is filled in and asks the HTTP client for the resource. It returns null with
 * a warning when the resource is absent, and returns null silently when the identifier is blank.
 * Nothing is cached between calls, so the methods can be called in any order.
 */
package com.daltetra.dip.apideployer.datamodel.actual.azureml;

import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.AzureMLDeploymentConfigManager;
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper; the private constructor stops it from being instantiated.
 */
public class AzureMLDataModelBuilder {

    private AzureMLDataModelBuilder() {}

    @Nonnull
    public static AzureMLModel buildModelFromLocalConfig(@Nonnull AzureMLAPIDeployment deployment,
                                                         @Nonnull AzureMLAPIDeploymentInfra infra,
                                                         @Nonnull VariablesContext vc,
                                                         @Nonnull AzureMLVersionedResourceIdentifier modelId) {
        // A new manager is built on every call, so the tags reflect the deployment, infra and
        // variables passed in this time.
        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);
        AzureMLModel model = new AzureMLModel(modelId);
        model.name = modelId.name;
        model.description = "Model created from DSS";
        model.tags = deploymentConfigManager.prepareTags();
        return model;
    }

    public static AzureMLModel buildModelFromRemoteConfig_NT(@Nonnull AzureMLHttpClient azureMLClient,
                                                             @Nonnull AzureMLVersionedResourceIdentifier modelId)
            throws IOException {
        // Models are versioned, so both parts are required. For example, name "m" with a blank
        // version skips the remote call and returns null without logging.
        if (StringUtils.isNotBlank(modelId.name) && StringUtils.isNotBlank(modelId.version)) {
            Optional<AzureMLModel> deployedModel = azureMLClient.retrieveModel_NT(modelId);
            if (!deployedModel.isPresent()) {
                // Absence is only logged as a warning, not raised, since the caller gets null back
                // and can go on to create the model.
                logger.warn(String.format("Model '%s' is not present in AzureML. Updating the deployment should create it.", modelId.name));
            }
            return deployedModel.orElse(null);
        }
        return null;
    }

    @Nonnull
    public static AzureMLEnvironment buildEnvironmentFromLocalConfig(@Nonnull AzureMLAPIDeployment deployment,
                                                                     @Nonnull AzureMLAPIDeploymentInfra infra,
                                                                     @Nonnull VariablesContext vc,
                                                                     @Nonnull AzureMLVersionedResourceIdentifier environmentId,
                                                                     String containerImageUri) {
        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);
        // Unlike the other resources, the environment is also tied to the deployment's
        // publishedServiceId.
        AzureMLEnvironment environment = new AzureMLEnvironment(environmentId, deployment.publishedServiceId);
        environment.name = environmentId.name;
        environment.description = "Environment created from DSS";
        environment.tags = deploymentConfigManager.prepareTags();
        // containerImageUri is not annotated and is assigned as given, so the environment's image
        // may be null.
        environment.image = containerImageUri;

        return environment;
    }

    public static AzureMLEnvironment buildEnvironmentFromRemoteConfig_NT(@Nonnull AzureMLHttpClient azureMLClient,
                                                                         @Nonnull AzureMLVersionedResourceIdentifier environmentId)
            throws IOException {
        if (StringUtils.isNotBlank(environmentId.name) && StringUtils.isNotBlank(environmentId.version)) {
            Optional<AzureMLEnvironment> deployedEnvironment = azureMLClient.retrieveEnvironment_NT(environmentId);
            if (!deployedEnvironment.isPresent()) {
                // This message formats the whole identifier through its string form, while the
                // other remote builders print only the name.
                logger.warn(String.format("Environment '%s' is not present in AzureML. Updating the deployment should create it.", environmentId));
            }
            return deployedEnvironment.orElse(null);
        }
        return null;
    }

    @Nonnull
    public static AzureMLOnlineEndpoint buildOnlineEndpointFromLocalConfig(@Nonnull AzureMLAPIDeployment deployment,
                                                                           @Nonnull AzureMLAPIDeploymentInfra infra,
                                                                           @Nonnull VariablesContext vc,
                                                                           @Nonnull AzureMLResourceIdentifier onlineEndpointId,
                                                                           @Nullable String onlineDeploymentName) {
        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);
        AzureMLOnlineEndpoint onlineEndpoint = new AzureMLOnlineEndpoint(onlineEndpointId);
        onlineEndpoint.name = onlineEndpointId.name;
        onlineEndpoint.description = "Online Endpoint created from DSS";
        onlineEndpoint.tags = deploymentConfigManager.prepareTags();
        // Authentication mode and inbound network access come from the infra and deployment
        // settings held by the manager.
        onlineEndpoint.authMode = deploymentConfigManager.getAuthMode();
        onlineEndpoint.publicNetworkAccess = deploymentConfigManager.getMappedPublicInboundNetworkAccess();

        // Traffic is only assigned when a deployment name is given. A null or blank name leaves
        // the traffic map as the endpoint was constructed with it.
        if (StringUtils.isNotBlank(onlineDeploymentName)) {
            // AzureML traffic values are percentages, so 100 routes every request to this single
            // deployment.
            onlineEndpoint.traffic.put(onlineDeploymentName, 100);
        }

        return onlineEndpoint;
    }

    public static AzureMLOnlineEndpoint buildOnlineEndpointFromRemoteConfig_NT(@Nonnull AzureMLHttpClient azureMLClient,
                                                                               @Nonnull AzureMLResourceIdentifier onlineEndpointId)
            throws IOException {
        // Endpoints are not versioned, so only the name has to be present before querying AzureML.
        if (StringUtils.isNotBlank(onlineEndpointId.name)) {
            Optional<AzureMLOnlineEndpoint> deployedOnlineEndpoint = azureMLClient.retrieveOnlineEndpoint_NT(onlineEndpointId);
            if (!deployedOnlineEndpoint.isPresent()) {
                logger.warn(String.format("Online Endpoint '%s' is not present in AzureML. Updating the deployment should create it.", onlineEndpointId.name));
            }
            return deployedOnlineEndpoint.orElse(null);
        }
        return null;
    }

    @Nonnull
    public static AzureMLOnlineDeployment buildOnlineDeploymentFromLocalConfig(@Nonnull AzureMLAPIDeployment deployment,
                                                                               @Nonnull AzureMLAPIDeploymentInfra infra,
                                                                               @Nonnull VariablesContext vc,
                                                                               @Nonnull AzureMLResourceIdentifier onlineDeploymentId,
                                                                               String endpointName,
                                                                               String modelRef,
                                                                               String environmentRef) {
        AzureMLDeploymentConfigManager deploymentConfigManager = new AzureMLDeploymentConfigManager(deployment, infra, vc);
        AzureMLOnlineDeployment onlineDeployment = new AzureMLOnlineDeployment(onlineDeploymentId);
        onlineDeployment.name = onlineDeploymentId.name;
        onlineDeployment.description = "Online Deployment created from DSS";
        onlineDeployment.tags = deploymentConfigManager.prepareTags();
        // The model, endpoint and environment references are stored exactly as passed; no check is
        // made that they point to existing resources.
        onlineDeployment.modelURI = modelRef ;
        onlineDeployment.endpointName = endpointName;
        onlineDeployment.environment = environmentRef;
        onlineDeployment.instanceType = deploymentConfigManager.getInstanceType();
        onlineDeployment.instanceCount = deploymentConfigManager.getInstanceCount();
        onlineDeployment.appInsightsEnabled = deploymentConfigManager.getAppInsightsEnabled();
        onlineDeployment.egressPublicNetworkAccess = deploymentConfigManager.getMappedPublicOutboundNetworkAccess();
        // Collectors.toMap throws IllegalStateException if two variables share a key, and
        // NullPointerException if a value is null. Such settings fail here instead of being
        // silently merged.
        onlineDeployment.environmentVariables = deploymentConfigManager.getEnvironmentVariables()
                .stream()
                .collect(Collectors.toMap(skv -> skv.key, skv -> skv.value));
        onlineDeployment.livenessProbe = deploymentConfigManager.getLivenessProbe();
        onlineDeployment.readinessProbe = deploymentConfigManager.getReadinessProbe();

        return onlineDeployment;
    }

    public static AzureMLOnlineDeployment buildOnlineDeploymentFromRemoteConfig_NT(@Nonnull AzureMLHttpClient azureMLClient,
                                                                                   @Nonnull AzureMLResourceIdentifier onlineDeploymentId)
            throws IOException {
        // As with endpoints, the online deployment is looked up by name alone, and a blank name
        // returns null without a remote call.
        if (StringUtils.isNotBlank(onlineDeploymentId.name)) {
            Optional<AzureMLOnlineDeployment> deployedOnlineDeployment = azureMLClient.retrieveOnlineDeployment_NT(onlineDeploymentId);
            if (!deployedOnlineDeployment.isPresent()) {
                logger.warn(String.format("Online Deployment '%s' is not present in AzureML. Updating the deployment should create it.", onlineDeploymentId.name));
            }
            return deployedOnlineDeployment.orElse(null);
        }
        return null;
    }

    /**
     * One logger shared by every static method above for the not-found warnings.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.azureml.data-model-builder");
}
