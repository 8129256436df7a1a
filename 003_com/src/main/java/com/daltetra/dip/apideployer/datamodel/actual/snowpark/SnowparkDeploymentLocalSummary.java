/*
 * Records what the local configuration says about the Snowflake objects behind a Snowpark
 * deployment: a detailed service description, a function name and a function URL, any of which may
 * be null. The static factory reads the names from the deployment info and builds the service
 * description only when enough naming data is present.
 */
package com.daltetra.dip.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.variables.VariablesContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SnowparkDeploymentLocalSummary {

	/**
	 * If not null, SF Service used by the deployment.
	 */
	@Nullable
	public final SnowparkDetailedService service;
	/**
	 * If not null, SF Function used by the deployment.
	 */
	@Nullable
	public final String udfName;
	/**
	 * If not null, URL of the SF Function used by the deployment.
	 */
	@Nullable
	public final String endpointUrl;

	/**
	 * Private, so instances come only from buildFromLocalConfig.
	 */
	private SnowparkDeploymentLocalSummary(@Nullable SnowparkDetailedService service,
			@Nullable String udfName,
			@Nullable String endpointUrl) {
		this.service = service;
		this.udfName = udfName;
		this.endpointUrl = endpointUrl;
	}

	@Nonnull
	public static SnowparkDeploymentLocalSummary buildFromLocalConfig(SnowparkAPIDeployment deployment,
			SnowparkAPIDeploymentInfra infra,
			VariablesContext vc,
			@Nonnull SnowparkDeploymentInfo deploymentInfo) {
		String serviceName = deploymentInfo.snowparkServiceName;
		String databaseName = deploymentInfo.snowflakeDatabaseName;
		String schemaName = deploymentInfo.snowflakeSchemaName;

		SnowparkDetailedService snowparkService;
		// All three names must be non-blank, meaning not null, empty or whitespace-only. For
		// example, if the schema name is blank, service ends up null, yet udfName and endpointUrl
		// are still copied from the deployment info.
		if (StringUtils.isNotBlank(serviceName) && StringUtils.isNotBlank(databaseName) && StringUtils.isNotBlank(schemaName)) {
			snowparkService = SnowparkDataModelBuilder.buildDetailedService(deployment, infra, vc, serviceName, databaseName,
					schemaName, deploymentInfo.containerImageUri);
		} else {
			snowparkService = null;
		}
		return new SnowparkDeploymentLocalSummary(snowparkService, deploymentInfo.snowparkUdfName,
				deploymentInfo.snowparkEndpointUrl);
	}

}
