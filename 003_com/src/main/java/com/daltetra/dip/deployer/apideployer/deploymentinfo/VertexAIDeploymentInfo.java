/*
 * Holds the GCP project and region plus the Vertex AI model, endpoint and deployed model ids for
 * one API deployment. The five-argument constructor derives them from the Vertex AI API objects,
 * while getExternalEndpointIdentifier needs only the project, region and endpoint id.
 */
package com.daltetra.dip.deployer.apideployer.deploymentinfo;

import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.savedmodels.externalmodelidentifier.VertexAIEndpointIdentifier;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployedModel;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model;

import org.jspecify.annotations.Nullable;

public class VertexAIDeploymentInfo extends AbstractDeploymentInfo{

    public String gcpRegion;
    public String gcpProjectId;

    public @Nullable String vertexAIModelId;
    public @Nullable String vertexAIEndpointId;
    public @Nullable String vertexAIDeployedModelId;

    public VertexAIDeploymentInfo() {
    }

    /**
     * Copies only the project and region; the three Vertex AI ids stay null and the image is null.
     */
    public VertexAIDeploymentInfo(VertexAIAPIDeploymentInfra infra, VertexAIAPIDeployment deployment) {
        super(infra.id, deployment.id, null);
        this.gcpProjectId = infra.gcpProjectId;
        this.gcpRegion = infra.gcpRegion;
    }

    public VertexAIDeploymentInfo(VertexAIAPIDeploymentInfra infra,
                                  VertexAIAPIDeployment deployment,
                                  Model vertexAIModel,
                                  Endpoint vertexAIEndpoint,
                                  DeployedModel vertexAIDeployedModel) {
        // The image handed to the base class is the model's container image URI.
        super(infra.id, deployment.id, vertexAIModel.getContainerSpec().getImageUri());
        this.gcpProjectId = infra.gcpProjectId;
        this.gcpRegion = infra.gcpRegion;
        // Model and endpoint ids are extracted from the full resource names by VertexAIUtils,
        // whereas the deployed model id is read directly.
        this.vertexAIModelId = VertexAIUtils.extractModelId(vertexAIModel.getName());
        this.vertexAIEndpointId = VertexAIUtils.extractEndpointId(vertexAIEndpoint.getName());
        this.vertexAIDeployedModelId = vertexAIDeployedModel.getId();
    }

    @Override
    public VertexAIEndpointIdentifier getExternalEndpointIdentifier() {
        // Neither model id is used; after the two-argument constructor the endpoint id is null.
        return new VertexAIEndpointIdentifier(this.gcpProjectId, this.gcpRegion, this.vertexAIEndpointId);
    }

}
