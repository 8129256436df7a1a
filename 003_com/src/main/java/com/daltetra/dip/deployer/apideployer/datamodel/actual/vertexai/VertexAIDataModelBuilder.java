/*
 * Turns a Vertex AI API deployment, its infra and stored deployment info into local descriptions
 * of the model, the endpoint and the deployed model. Each builder returning a resource first reads
 * the matching id from deployment info and returns null when it is blank. Otherwise the model and
 * endpoint builders compute a qualified name from project, region and id, and every builder
 * attaches the config from its companion build*Config method. The config builders each create a
 * fresh VertexAIDeploymentConfigManager to produce tags and environment variables.
 * buildModelInternalConfig derives the container's health and predict routes and its port.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deployments.VertexAIDeploymentConfigManager;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpointConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelInternalConfig;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.EndpointName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ModelName;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIDataModelBuilder {

    private VertexAIDataModelBuilder() {
        // static builder class
    }

    public static @Nullable VertexAIDeployedModel buildDeployedModel(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra,
        @NonNull VertexAIDeploymentInfo deploymentInfo
    ) {
        String deployedModelId = deploymentInfo.vertexAIDeployedModelId;
        // A blank id yields null instead of an object with an empty id, and callers store that
        // null as is.
        if (StringUtils.isBlank(deployedModelId)) {
            return null;
        }
        VertexAIDeployedModelConfig config = buildDeployedModelConfig(deployment, infra);
        return new VertexAIDeployedModel(deployedModelId, config);
    }

    public static @NonNull VertexAIDeployedModelConfig buildDeployedModelConfig(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra
    ) {
        // Machine config comes from the deployment, resolved against the given infra.
        return new VertexAIDeployedModelConfig(deployment.getMachineConfig(infra));
    }

    public static @Nullable VertexAIEndpoint buildEndpoint(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra,
        VariablesContext vc,
        @NonNull VertexAIDeploymentInfo deploymentInfo
    ) {
        String endpointId = deploymentInfo.vertexAIEndpointId;
        if (StringUtils.isBlank(endpointId)) {
            return null;
        }
        // The qualified name combines project, region and the stored id, so all three must refer
        // to the same remote resource.
        EndpointName name = VertexAIUtils.computeEndpointName(
            deploymentInfo.gcpProjectId,
            deploymentInfo.gcpRegion,
            endpointId
        );
        VertexAIEndpointConfig config = buildEndpointConfig(deployment, infra, vc);
        return new VertexAIEndpoint(name, config);
    }

    public static @NonNull VertexAIEndpointConfig buildEndpointConfig(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra,
        VariablesContext vc
    ) {
        // A new manager is built on each call, so calling both config builders computes tags twice
        // from the same inputs.
        VertexAIDeploymentConfigManager configManager = new VertexAIDeploymentConfigManager(
            deployment,
            infra,
            vc
        );
        Map<String, String> tags = configManager.prepareTags();

        // Endpoint network is taken straight from the infra, not from the deployment.
        return new VertexAIEndpointConfig(tags, infra.networkFullName);
    }

    public static @Nullable VertexAIModel buildModel(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra,
        VariablesContext vc,
        @NonNull VertexAIDeploymentInfo deploymentInfo
    ) {
        String modelId = deploymentInfo.vertexAIModelId;
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        ModelName name = VertexAIUtils.computeModelName(
            deploymentInfo.gcpProjectId,
            deploymentInfo.gcpRegion,
            modelId
        );
        // The image URI comes from deployment info rather than from the deployment config passed
        // in.
        VertexAIModelConfig config = buildModelConfig(
            deployment,
            infra,
            vc,
            deploymentInfo.containerImageUri
        );
        return new VertexAIModel(name, config);
    }

    public static @NonNull VertexAIModelConfig buildModelConfig(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra,
        VariablesContext vc,
        String containerImageUri
    ) {
        VertexAIDeploymentConfigManager configManager = new VertexAIDeploymentConfigManager(
            deployment,
            infra,
            vc
        );
        Map<String, String> tags = configManager.prepareTags();
        List<SimpleKeyValue> environmentVariables =
            configManager.getEnvironmentVariablesList();

        return new VertexAIModelConfig(tags, environmentVariables, containerImageUri);
    }

    public static @NonNull VertexAIModelInternalConfig buildModelInternalConfig(
        VertexAIAPIDeployment deployment,
        VertexAIAPIDeploymentInfra infra
    ) {
        String serviceId = deployment.basicInfoUnsafe().getDeployedItemId();
        // With serviceId "svc" and endpointId "ep" this gives
        // "/public/api/v1/vertex-ai/svc/ep/predict"; the route is formatted before serviceId is
        // checked for null.
        String predictRoute = String.format("/public/api/v1/vertex-ai/%s/%s/predict", serviceId, deployment.endpointId);
        String isAliveRoute = "/isAlive";
        // For serviceId "svc" the health route becomes "/monitoring/api/svc/isAliveSimple"; a null
        // serviceId keeps "/isAlive".
        if (Objects.nonNull(serviceId)) {
            isAliveRoute = String.format("/monitoring/api/%s/isAliveSimple", serviceId);
        }
        // The container port is fixed at 8080 whatever the deployment or infra.
        return new VertexAIModelInternalConfig(isAliveRoute, 8080, predictRoute);
    }
}
