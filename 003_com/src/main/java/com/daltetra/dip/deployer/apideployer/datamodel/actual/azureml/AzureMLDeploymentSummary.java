/*
 * Holds the Azure subscription, resource group, workspace and tenant identifiers and the model,
 * environment, online endpoint and online deployment of one deployment, and converts between this
 * summary and an AzureMLDeploymentInfo. The nested builder fills a summary in one of two ways:
 * from local configuration through AzureMLDataModelBuilder's local-config methods with a
 * VariablesContext, or from the live workspace through an AzureMLHttpClient. Both paths copy the
 * four identifiers from the deployment info first, then build the resources in the order model,
 * environment, endpoint, deployment. asDeploymentInfo goes the other way and reads all four
 * resources.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;

import org.jspecify.annotations.NonNull;

public class AzureMLDeploymentSummary extends AbstractFullyManagedDeploymentSummary {
    // Identification
    public String azSubscription;
    public String azResourceGroup;
    public String azWorkspace;
    public String azTenantId;

    // Resources
    public AzureMLModel model;
    public AzureMLEnvironment environment;
    public AzureMLOnlineEndpoint onlineEndpoint;
    public AzureMLOnlineDeployment onlineDeployment;

    /**
     * Builds a new info from this summary's infra and deployment ids and copies names, versions,
     * provisioning states and system data from each resource. All four resource fields must be
     * set: a null model, environment, endpoint or deployment fails with a NullPointerException
     * when it is dereferenced.
     */
    public AzureMLDeploymentInfo asDeploymentInfo() {
        AzureMLDeploymentInfo deploymentInfo = new AzureMLDeploymentInfo(this.infraId, this.deploymentId);

        // The container image URI is not stored on its own in the summary, so it is taken from the
        // environment's image.
        deploymentInfo.containerImageUri = this.environment.image;

        deploymentInfo.azSubscription = this.azSubscription;
        deploymentInfo.azResourceGroup = this.azResourceGroup;
        deploymentInfo.azWorkspace = this.azWorkspace;
        deploymentInfo.azTenantId = this.azTenantId;

        deploymentInfo.azModelName = this.model.name;
        // Versions come from getVersion() rather than a field, unlike the names and states read
        // beside them.
        deploymentInfo.azModelVersion = this.model.getVersion();

        deploymentInfo.modelProvisioningState = this.model.provisioningState;
        deploymentInfo.modelSystemData = this.model.systemData;

        deploymentInfo.azEnvironmentName = this.environment.name;
        deploymentInfo.azEnvironmentVersion = this.environment.getVersion();

        deploymentInfo.environmentProvisioningState = this.environment.provisioningState;
        deploymentInfo.environmentSystemData = this.environment.systemData;

        deploymentInfo.azOnlineEndpointName = this.onlineEndpoint.name;

        deploymentInfo.onlineEndpointProvisioningState = this.onlineEndpoint.provisioningState;
        deploymentInfo.onlineEndpointSystemData = this.onlineEndpoint.systemData;

        deploymentInfo.azOnlineDeploymentName = this.onlineDeployment.name;

        deploymentInfo.onlineDeploymentProvisioningState = this.onlineDeployment.provisioningState;
        deploymentInfo.onlineDeploymentSystemData = this.onlineDeployment.systemData;

        return deploymentInfo;
    }

    /**
     * Holds only static factories, and its private constructor keeps it from being instantiated.
     * Both factories use the summary's private two-argument constructor, which the nested class
     * can reach.
     */
    public static class AzureMLDeploymentSummaryBuilder {
        private AzureMLDeploymentSummaryBuilder() {}

        /**
         * Build the Azure ML deployment summary using only locally available information in the configuration and
         * the deployment info.
         */
        public static AzureMLDeploymentSummary buildFromLocalConfig(
                @NonNull AzureMLAPIDeployment deployment,
                @NonNull AzureMLAPIDeploymentInfra infra,
                @NonNull VariablesContext vc,
                @NonNull AzureMLDeploymentInfo deploymentInfo) {
            // Ids come from the configured deployment (infraId and id), not from the deployment
            // info, so the summary reflects the configuration being applied.
            AzureMLDeploymentSummary deploymentSummary = new AzureMLDeploymentSummary(deployment.infraId, deployment.id);

            deploymentSummary.azSubscription = deploymentInfo.azSubscription;
            deploymentSummary.azResourceGroup = deploymentInfo.azResourceGroup;
            deploymentSummary.azWorkspace = deploymentInfo.azWorkspace;
            deploymentSummary.azTenantId = deploymentInfo.azTenantId;

            deploymentSummary.model = AzureMLDataModelBuilder.buildModelFromLocalConfig(
                    deployment, infra, vc, deploymentInfo.getModelIdentifier()
            );
            deploymentSummary.environment = AzureMLDataModelBuilder.buildEnvironmentFromLocalConfig(
                    deployment, infra, vc, deploymentInfo.getEnvironmentIdentifier(), deploymentInfo.containerImageUri
            );
            // The endpoint builder also receives the online deployment's name, taken from the
            // deployment identifier.
            deploymentSummary.onlineEndpoint = AzureMLDataModelBuilder.buildOnlineEndpointFromLocalConfig(
                    deployment, infra, vc,
                    deploymentInfo.getOnlineEndpointIdentifier(),
                    deploymentInfo.getOnlineDeploymentIdentifier().name
            );
            // The online deployment is linked to the others by the endpoint name and the model and
            // environment references stored in the deployment info, not by the objects built just
            // above.
            deploymentSummary.onlineDeployment = AzureMLDataModelBuilder.buildOnlineDeploymentFromLocalConfig(
                    deployment, infra, vc,
                    deploymentInfo.getOnlineDeploymentIdentifier(),
                    deploymentInfo.azOnlineEndpointName,
                    deploymentInfo.getModelRef(),
                    deploymentInfo.getEnvironmentRef()
            );

            return deploymentSummary;
        }

        /**
         * Build the Azure ML deployment summary from the remote configuration of the resources.
         */
        public static AzureMLDeploymentSummary buildFromRemoteConfig_NT(
                AzureMLHttpClient azureMLClient,
                AzureMLDeploymentInfo deploymentInfo) throws IOException {
            // In this path the ids come from the deployment info because no configured deployment
            // is passed in.
            AzureMLDeploymentSummary deploymentSummary = new AzureMLDeploymentSummary(deploymentInfo.infraId, deploymentInfo.deploymentId);

            deploymentSummary.azSubscription = deploymentInfo.azSubscription;
            deploymentSummary.azResourceGroup = deploymentInfo.azResourceGroup;
            deploymentSummary.azWorkspace = deploymentInfo.azWorkspace;
            deploymentSummary.azTenantId = deploymentInfo.azTenantId;

            // Each remote call may throw IOException. The exception propagates and the partly
            // filled summary is dropped, so callers never receive a summary with only some
            // resources fetched.
            deploymentSummary.model = AzureMLDataModelBuilder.buildModelFromRemoteConfig_NT(
                    azureMLClient,
                    deploymentInfo.getModelIdentifier()
            );
            deploymentSummary.environment = AzureMLDataModelBuilder.buildEnvironmentFromRemoteConfig_NT(
                    azureMLClient,
                    deploymentInfo.getEnvironmentIdentifier()
            );
            deploymentSummary.onlineEndpoint = AzureMLDataModelBuilder.buildOnlineEndpointFromRemoteConfig_NT(
                    azureMLClient,
                    deploymentInfo.getOnlineEndpointIdentifier()
            );
            deploymentSummary.onlineDeployment = AzureMLDataModelBuilder.buildOnlineDeploymentFromRemoteConfig_NT(
                    azureMLClient,
                    deploymentInfo.getOnlineDeploymentIdentifier()
            );

            return deploymentSummary;
        }
    }

    /**
     * Public constructor that sets the identifiers only; the four resource fields stay null until
     * they are assigned.
     */
    public AzureMLDeploymentSummary(String infraId, String deploymentId, String azSubscription, String azResourceGroup, String azWorkspace, String azTenantId) {
        super(infraId, deploymentId);
        this.azSubscription = azSubscription;
        this.azResourceGroup = azResourceGroup;
        this.azWorkspace = azWorkspace;
        this.azTenantId = azTenantId;
    }

    private AzureMLDeploymentSummary() { super(); }

    /**
     * Used by both builder factories, which set the identifiers and resources afterwards.
     */
    private AzureMLDeploymentSummary(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }
}
