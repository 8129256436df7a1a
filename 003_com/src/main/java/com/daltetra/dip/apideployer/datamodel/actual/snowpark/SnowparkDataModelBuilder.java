package com.daltetra.dip.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.SnowparkDeploymentConfigManager;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkMachineConfig;
import com.daltetra.dip.variables.VariablesContext;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helper that turns a Snowpark deployment and its infra into the service description; it
 * has no instances.
 */
public class SnowparkDataModelBuilder {

	private SnowparkDataModelBuilder() {}

	@Nonnull
	public static SnowparkDetailedService buildDetailedService(
			@Nonnull SnowparkAPIDeployment deployment,
			@Nonnull SnowparkAPIDeploymentInfra infra,
			@Nonnull VariablesContext vc,
			@Nonnull String serviceName,
			@Nonnull String databaseName,
			@Nonnull String schemaName,
			@Nullable String containerImageUri) {
		// The deployed item id names the health route, e.g. id "svc1" gives
		// "/monitoring/api/svc1/isAliveSimple".
		String serviceId = deployment.basicInfoUnsafe().getDeployedItemId();
		String healthUrl = String.format("/monitoring/api/%s/isAliveSimple", serviceId);

		SnowparkDeploymentConfigManager configManager = new SnowparkDeploymentConfigManager(deployment, infra, vc);

		SnowparkMachineConfig machineConfig = infra.machineConfig;
		// Collectors.toMap throws IllegalStateException if two variables share a key, and fails on
		// a null value.
		Map<String, String> environmentVariables = configManager.getEnvironmentVariables().stream()
				.collect(Collectors.toMap(skv -> skv.key, skv -> skv.value));
		// Arguments are positional; keep this order in step with the SnowparkDetailedService
		// constructor.
		return new SnowparkDetailedService(serviceName, // service name
				databaseName, // service database
				schemaName, // service schema
				infra.computePoolName, // service compute pool
				machineConfig.minInstances, // service compute pool min instances
				machineConfig.maxInstances, // service compute pool max instances
				environmentVariables, // service environment variables
				healthUrl, // service health url
				containerImageUri, // service image to use
				infra.publicEndpoint, // public endpoint
				machineConfig.requests, // container "requests" resources
				machineConfig.limits, // container "limits" resources
				deployment.getEventTableLogLevel(infra)); // service container log level
	}

}
