/*
 * Holds the Azure ML coordinates of one API deployment: the subscription, resource group and
 * workspace that scope every resource, plus name and version pairs for the model and environment
 * and names for the online endpoint and its deployment. The getters combine these public fields
 * into typed identifiers or "azureml:name:version" reference strings, so each getter is only
 * meaningful once the fields it reads have been filled. Provisioning states and system data are
 * stored per resource and are not read by any method here.
 */
package com.daltetra.dip.deployer.apideployer.deploymentinfo;

import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.AzureMLEndpointIdentifier;

import org.jspecify.annotations.NonNull;

public class AzureMLDeploymentInfo extends AbstractDeploymentInfo {
    public String azSubscription;
    public String azResourceGroup;
    public String azWorkspace;
    /**
     * Not set by any constructor here, including the infra-based one; it is only filled by direct
     * assignment.
     */
    public String azTenantId;

    public String azModelName;
    public String azModelVersion;

    public String azEnvironmentName;
    public String azEnvironmentVersion;

    public String azOnlineEndpointName;
    public String azOnlineDeploymentName;

    /**
     * The online deployment keeps its state in AzureMLOnlineDeployment's own enum, while the other
     * three resources share AzureMLResource's.
     */
    public AzureMLResource.ResourceProvisioningState modelProvisioningState;
    public AzureMLResource.ResourceProvisioningState environmentProvisioningState;
    public AzureMLResource.ResourceProvisioningState onlineEndpointProvisioningState;
    public AzureMLOnlineDeployment.DeploymentProvisioningState onlineDeploymentProvisioningState;

    public AzureMLResource.SystemData modelSystemData;
    public AzureMLResource.SystemData environmentSystemData;
    public AzureMLResource.SystemData onlineEndpointSystemData;
    public AzureMLResource.SystemData onlineDeploymentSystemData;

    @Override
    public AzureMLEndpointIdentifier getExternalEndpointIdentifier() {
        // Built from the same four values as getOnlineEndpointIdentifier, but as the identifier
        // type shared with the other infrastructures.
        return new AzureMLEndpointIdentifier(this.azOnlineEndpointName, this.azWorkspace,
                                             this.azResourceGroup, this.azSubscription);
    }

    private String formatAsResourceReference(@NonNull String name, @NonNull String version) {
        // For name "churn" and version "3" this yields "azureml:churn:3"; the NonNull annotations
        // are not checked at run time, so an unset field is formatted as the text "null".
        return String.format("azureml:%s:%s", name, version);
    }

    public String getModelRef() {
        return formatAsResourceReference(this.azModelName, this.azModelVersion);
    }

    public String getEnvironmentRef() {
        return formatAsResourceReference(this.azEnvironmentName, this.azEnvironmentVersion);
    }

    public AzureMLVersionedResourceIdentifier getModelIdentifier() {
        return new AzureMLVersionedResourceIdentifier(this.azModelName, this.azWorkspace,
                                                      this.azResourceGroup, this.azSubscription, this.azModelVersion);
    }

    public AzureMLVersionedResourceIdentifier getEnvironmentIdentifier() {
        return new AzureMLVersionedResourceIdentifier(this.azEnvironmentName, this.azWorkspace,
                                                      this.azResourceGroup, this.azSubscription, this.azEnvironmentVersion);
    }

    public AzureMLResourceIdentifier getOnlineEndpointIdentifier() {
        return new AzureMLResourceIdentifier(this.azOnlineEndpointName, this.azWorkspace, this.azResourceGroup, this.azSubscription);
    }

    public AzureMLResourceIdentifier getOnlineDeploymentIdentifier() {
        // The endpoint name sits between the deployment name and the workspace, adding one more
        // level than the endpoint's own identifier.
        return new AzureMLResourceIdentifier(this.azOnlineDeploymentName, this.azOnlineEndpointName,
                                             this.azWorkspace, this.azResourceGroup, this.azSubscription);
    }

    public AzureMLDeploymentInfo() {
    }

    public AzureMLDeploymentInfo(@NonNull String infraId, @NonNull String deploymentId) {
        super(infraId, deploymentId, null);
    }

    public AzureMLDeploymentInfo(@NonNull AzureMLAPIDeploymentInfra infra, @NonNull String deploymentId) {
        // Only the three scoping values are copied from the infra; the tenant, resource names,
        // versions and states stay null.
        super(infra.id, deploymentId, null);
        this.azSubscription = infra.azSubscription;
        this.azResourceGroup = infra.azResourceGroup;
        this.azWorkspace = infra.azWorkspace;
    }
}
