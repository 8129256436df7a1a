/*
 * Base record kept per deployment as JSON, with the type tag choosing one of five
 * platform-specific subclasses. The two ids are marked FileTransient and name the file instead.
 * DeploymentInfoCRUDService.save requires both ids to be non-blank, and its get fills them in from
 * its arguments after parsing. Each subclass supplies its external endpoint identifier, which may
 * be null.
 */
package com.daltetra.dip.deployer.common.deploymentinfo;

import com.daltetra.dip.deployer.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import org.jspecify.annotations.Nullable;

/**
 * Serialized information stored per deployment, read and written by {@link DeploymentInfoCRUDService}.
 */
@PolyJSON({
        @Mapping(type = "AZURE_ML", value = AzureMLDeploymentInfo.class),
        @Mapping(type = "DATABRICKS", value = DatabricksDeploymentInfo.class),
        @Mapping(type = "SAGEMAKER", value = SageMakerDeploymentInfo.class),
        @Mapping(type = "SNOWPARK", value = SnowparkDeploymentInfo.class),
        @Mapping(type = "VERTEX_AI", value = VertexAIDeploymentInfo.class)

})
public abstract class AbstractDeploymentInfo {

    @JSON.FileTransient
    public String deploymentId;

    @JSON.FileTransient
    public String infraId;

    /**
     * Uri of the served container image
     */
    public @Nullable String containerImageUri;

    // For JSON Serialization only
    protected AbstractDeploymentInfo() {
    }

    // No checks happen here; blank ids are only rejected later, when the record is saved.
    protected AbstractDeploymentInfo(String infraId, String deploymentId, @Nullable String containerImageUri) {
        this.infraId = infraId;
        this.deploymentId = deploymentId;
        this.containerImageUri = containerImageUri;
    }

    /**
     * @return identifier of the external endpoint, if any
     */
    public abstract @Nullable ExternalEndpointIdentifier getExternalEndpointIdentifier();
}
