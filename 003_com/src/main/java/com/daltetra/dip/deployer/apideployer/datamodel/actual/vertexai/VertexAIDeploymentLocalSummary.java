/*
 * Holds the Vertex AI model, endpoint and deployed model as the local configuration expects them
 * to exist remotely. buildFromLocalConfig fills each field through VertexAIDataModelBuilder. Any
 * field is null when deployment info holds no id for that resource, so readers must check each
 * field on its own.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.variables.VariablesContext;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIDeploymentLocalSummary {

    /**
     * The fields can be null independently; for example, an endpoint id stored without a model id
     * gives a set endpoint and a null model.
     */
    public final @Nullable VertexAIModel model;
    public final @Nullable VertexAIEndpoint endpoint;
    public final @Nullable VertexAIDeployedModel deployedModel;

    public VertexAIDeploymentLocalSummary(
        @Nullable VertexAIModel model,
        @Nullable VertexAIEndpoint endpoint,
        @Nullable VertexAIDeployedModel deployedModel
    ) {
        this.model = model;
        this.endpoint = endpoint;
        this.deployedModel = deployedModel;
    }

    public static VertexAIDeploymentLocalSummary buildFromLocalConfig(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra,
        VariablesContext vc,
        @NonNull VertexAIDeploymentInfo deploymentInfo
    ) {
        // The three builds read the same inputs, do not depend on one another and can run in any
        // order.
        VertexAIModel model = VertexAIDataModelBuilder.buildModel(deployment, infra, vc, deploymentInfo);
        VertexAIEndpoint endpoint = VertexAIDataModelBuilder.buildEndpoint(deployment, infra, vc, deploymentInfo);
        VertexAIDeployedModel deployedModel = VertexAIDataModelBuilder.buildDeployedModel(deployment, infra, deploymentInfo);

        return new VertexAIDeploymentLocalSummary(model, endpoint, deployedModel);
    }
}
