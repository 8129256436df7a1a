/*
 * Captures what a Snowpark deployment should look like according to local configuration: the
 * expected service, the UDF name and the endpoint URL. buildFromLocalConfig reads names from the
 * deployment info and builds the expected service only when enough of them are present. Any field
 * may be null.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.variables.VariablesContext;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkDeploymentLocalSummary {
	public final @Nullable SnowparkDetailedService service;
	public final @Nullable String udfName;
	public final @Nullable String endpointUrl;

	private SnowparkDeploymentLocalSummary(
			@Nullable SnowparkDetailedService service,
			final @Nullable String udfName,
			final @Nullable String endpointUrl) {
		this.service = service;
		this.udfName = udfName;
		this.endpointUrl = endpointUrl;
	}

	public static @NonNull SnowparkDeploymentLocalSummary buildFromLocalConfig(
			SnowparkAPIDeployment deployment,
			SnowparkAPIDeploymentInfra infra,
			VariablesContext vc,
			@NonNull SnowparkDeploymentInfo deploymentInfo) {

		String serviceName = deploymentInfo.snowparkServiceName;
		String databaseName = deploymentInfo.snowflakeDatabaseName;
		String schemaName = deploymentInfo.snowflakeSchemaName;

		SnowparkDetailedService snowparkService;
		// The service, database and schema names must all be non-blank. If any is null, empty or
		// whitespace, for example a schema of "", the expected service is null rather than built
		// from a partial name.
		if (StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(databaseName) && StringUtils.isNotBlank(schemaName)) {
			snowparkService = SnowparkDataModelBuilder.buildDetailedService(
					deployment,
					infra,
					vc,
					serviceName,
					databaseName,
					schemaName,
					deploymentInfo.containerImageUri);
		} else {
			snowparkService = null;
		}

		// The UDF name and endpoint URL are copied as they are, even when no service was built.
		String udfName = deploymentInfo.snowparkUdfName;
		String endpointUrl = deploymentInfo.snowparkEndpointUrl;

		return new SnowparkDeploymentLocalSummary(snowparkService, udfName, endpointUrl);
	}
}
