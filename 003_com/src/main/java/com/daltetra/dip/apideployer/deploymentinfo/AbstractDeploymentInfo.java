/*
 * Base of the per-platform records that describe a deployment on an external service: infra id,
 * deployment id and an optional container image URI. The PolyJSON mappings pair each type name
 * with its subclass. Each subclass supplies the identifier of its external endpoint.
 */
package com.daltetra.dip.apideployer.deploymentinfo;

import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import javax.annotation.Nullable;

/**
 * Each type name is paired with the subclass it stands for, one entry per subclass.
 */
@PolyJSON({
    @Mapping(type = "AZURE_ML", value = AzureMLDeploymentInfo.class),
    @Mapping(type = "SAGEMAKER", value = SageMakerDeploymentInfo.class),
    @Mapping(type = "SNOWPARK", value = SnowparkDeploymentInfo.class),
    @Mapping(type = "VERTEX_AI", value = VertexAIDeploymentInfo.class)
})
public abstract class AbstractDeploymentInfo {

    @JSON.FileTransient
    public String deploymentId;
    
    @JSON.FileTransient
    public String infraId;
    
    @Nullable
    public String containerImageUri;
    
    @SuppressWarnings("unused")
    protected AbstractDeploymentInfo() {}
    
    protected AbstractDeploymentInfo(String infraId, String deploymentId, @Nullable String containerImageUri) {
        this.infraId = infraId;
        this.deploymentId = deploymentId;
        this.containerImageUri = containerImageUri;
    }
    
    // May return null, as declared; subclasses decide how the identifier is built.
    @Nullable
    public abstract ExternalEndpointIdentifier getExternalEndpointIdentifier();
}
