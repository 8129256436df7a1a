/*
 * Builds the local model of a Vertex AI deployment's resources (deployed model, endpoint and
 * model) and their configs from the deployment, its infra and the recorded deployment info. Each
 * resource builder returns null when the matching ID in the deployment info is blank. Otherwise it
 * pairs an ID or computed resource name with a config made by the matching config builder. The
 * endpoint and model config builders each create their own config manager to get tags, plus
 * environment variables for the model. The internal config fixes the container port and derives
 * the routes from the deployed item ID.
 */
package com.daltetra.dip.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.apideployer.deployments.VertexAIDeploymentConfigManager;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpointConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelConfig;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModelInternalConfig;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.EndpointName;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.ModelName;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class VertexAIDataModelBuilder {

	private VertexAIDataModelBuilder() {}

	/**
	 * A blank deployed model ID means no deployed model is recorded, so null is returned and no
	 * config is built.
	 */
	@Nullable
	public static VertexAIDeployedModel buildDeployedModel(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra,
			@Nonnull VertexAIDeploymentInfo deploymentInfo) {
		String deployedModelId = deploymentInfo.vertexAIDeployedModelId;
		if (StringUtils.isBlank(deployedModelId)) {
			return null;
		}

		VertexAIDeployedModelConfig config = buildDeployedModelConfig(deployment, infra);
		return new VertexAIDeployedModel(deployedModelId, config);
	}

	@Nonnull
	public static VertexAIDeployedModelConfig buildDeployedModelConfig(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra) {
		// The machine config is resolved by the deployment against the given infra.
		return new VertexAIDeployedModelConfig(deployment.getMachineConfig(infra));
	}

	@Nullable
	public static VertexAIEndpoint buildEndpoint(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra, VariablesContext vc,
			@Nonnull VertexAIDeploymentInfo deploymentInfo) {
		String endpointId = deploymentInfo.vertexAIEndpointId;
		if (StringUtils.isBlank(endpointId)) {
			return null;
		}

		// The full resource name is composed from the GCP project, the region and the endpoint ID,
		// all read from the deployment info.
		EndpointName name = VertexAIUtils.computeEndpointName(deploymentInfo.gcpProjectId, deploymentInfo.gcpRegion, endpointId);
		VertexAIEndpointConfig config = buildEndpointConfig(deployment, infra, vc);
		return new VertexAIEndpoint(name, config);
	}

	@Nonnull
	public static VertexAIEndpointConfig buildEndpointConfig(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra,
			VariablesContext vc) {
		// A fresh config manager is built on every call, so buildEndpoint and buildModel do not
		// share one.
		VertexAIDeploymentConfigManager configManager = new VertexAIDeploymentConfigManager(deployment, infra, vc);
		Map<String, String> tags = configManager.prepareTags();
		// Along with the tags, the endpoint config carries the network full name taken from the
		// infra.
		return new VertexAIEndpointConfig(tags, infra.networkFullName);
	}

	@Nullable
	public static VertexAIModel buildModel(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra, VariablesContext vc,
			@Nonnull VertexAIDeploymentInfo deploymentInfo) {
		String modelId = deploymentInfo.vertexAIModelId;
		if (StringUtils.isBlank(modelId)) {
			return null;
		}

		ModelName name = VertexAIUtils.computeModelName(deploymentInfo.gcpProjectId, deploymentInfo.gcpRegion, modelId);
		VertexAIModelConfig config = buildModelConfig(deployment, infra, vc, deploymentInfo.containerImageUri);
		return new VertexAIModel(name, config);
	}

	@Nonnull
	public static VertexAIModelConfig buildModelConfig(VertexAIAPIDeployment deployment, VertexAIAPIDeploymentInfra infra,
			VariablesContext vc, String containerImageUri) {
		VertexAIDeploymentConfigManager configManager = new VertexAIDeploymentConfigManager(deployment, infra, vc);
		Map<String, String> tags = configManager.prepareTags();
		// The environment variables stay a list of key/value pairs and are passed through
		// unchanged.
		List<SimpleKeyValue> environmentVariables = configManager.getEnvironmentVariables();
		return new VertexAIModelConfig(tags, environmentVariables, containerImageUri);
	}

	@Nonnull
	public static VertexAIModelInternalConfig buildModelInternalConfig(VertexAIAPIDeployment deployment,
			VertexAIAPIDeploymentInfra infra) {
		String serviceId = deployment.basicInfoUnsafe().getDeployedItemId();
		// Example: deployed item ID "abc" and endpoint ID "ep1" give
		// "/public/api/v1/vertex-ai/abc/ep1/predict".
		String predictRoute = String.format("/public/api/v1/vertex-ai/%s/%s/predict", serviceId, deployment.endpointId);
		String isAliveRoute = "/isAlive";
		// The plain "/isAlive" route is kept only when the deployed item ID is null. With ID
		// "abc", the route becomes "/monitoring/api/abc/isAliveSimple".
		if (Objects.nonNull(serviceId)) {
			isAliveRoute = String.format("/monitoring/api/%s/isAliveSimple", serviceId);
		}
		return new VertexAIModelInternalConfig(isAliveRoute,
				8080, // port
				predictRoute);
	}
}
