/*
 * Turns a Snowpark API deployment's configuration into a SnowparkDetailedService, the same type
 * the remote summary reads back from Snowflake. Only a static builder is offered, and the private
 * constructor blocks instances.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.SnowparkDeploymentConfigManager;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkMachineConfig;
import com.daltetra.dip.variables.VariablesContext;

import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkDataModelBuilder {

	private SnowparkDataModelBuilder() {}

	/**
	 * Takes the compute pool, public endpoint flag, instance bounds, and resource requests and
	 * limits from the infra. Environment variables come from a config manager built for this
	 * deployment, and the event-table log level comes from the deployment. Values reach the
	 * constructor by position, so their order must match its parameters.
	 */
	public static @NonNull SnowparkDetailedService buildDetailedService(
			@NonNull SnowparkAPIDeployment deployment,
			@NonNull SnowparkAPIDeploymentInfra infra,
			@NonNull VariablesContext vc,
			@NonNull String serviceName,
			@NonNull String databaseName,
			@NonNull String schemaName,
			@Nullable String containerImageUri) {
		
		String serviceId = deployment.basicInfoUnsafe().getDeployedItemId();
		// The health path embeds the deployed item ID, so an ID of my-api yields
		// /monitoring/api/my-api/isAliveSimple.
		String healthUrl = String.format("/monitoring/api/%s/isAliveSimple", serviceId);
		SnowparkDeploymentConfigManager configManager = new SnowparkDeploymentConfigManager(deployment, infra, vc);
		SnowparkMachineConfig machineConfig = infra.machineConfig;
		Map<String, String> environmentVariables = configManager.getEnvironmentVariablesMap();
		return new SnowparkDetailedService(
				serviceName,
				databaseName,
				schemaName,
				infra.computePoolName,
				machineConfig.minInstances,
				machineConfig.maxInstances,
				environmentVariables,
				healthUrl,
				containerImageUri,
				infra.publicEndpoint,
				machineConfig.requests,
				machineConfig.limits,
				deployment.getEventTableLogLevel(infra)
		);
	}

}
