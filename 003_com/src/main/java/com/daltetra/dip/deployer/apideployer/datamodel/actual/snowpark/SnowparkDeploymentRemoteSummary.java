/*
 * Captures what actually exists in Snowflake for a Snowpark deployment: the service, its statuses,
 * the UDF and the public endpoint. buildFromRemoteConfig_NT looks each one up through the given
 * SQL connection, using the names in the deployment info. All fields are nullable. The lookups run
 * one after another, so an SQL, IO or interrupt failure in any of them propagates and no summary
 * is returned.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDeployedEndpoint;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDeployedUserFunction;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkServiceStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkDeploymentRemoteSummary {
	public final @Nullable SnowparkDetailedService service;
	public final @Nullable SnowparkDeployedUserFunction udf;
	public final @Nullable SnowparkDeployedEndpoint endpoint;
	public final @Nullable List<SnowparkServiceStatus> serviceStatuses;

	private SnowparkDeploymentRemoteSummary(@Nullable SnowparkDetailedService service, @Nullable SnowparkDeployedUserFunction udf, @Nullable SnowparkDeployedEndpoint endpoint, @Nullable List<SnowparkServiceStatus> serviceStatuses) {
		this.service = service;
		this.udf = udf;
		this.endpoint = endpoint;
		this.serviceStatuses = serviceStatuses;
	}

	public static @NonNull SnowparkDeploymentRemoteSummary buildFromRemoteConfig_NT(
			SnowparkDeploymentInfo deploymentInfo,
			SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper) throws SQLException, IOException, InterruptedException {

		// The service and its statuses are fetched by the configured service name in two separate
		// lookups, and the UDF by the configured UDF name.
		SnowparkDetailedService snowparkService = SnowparkUtils.getService_NT(sqlConnectionWrapper, deploymentInfo.snowparkServiceName);
		List<SnowparkServiceStatus> serviceStatuses = SnowparkUtils.getServiceStatuses_NT(sqlConnectionWrapper, deploymentInfo.snowparkServiceName);
		SnowparkDeployedUserFunction udf = SnowparkUtils.getUserFunction_NT(sqlConnectionWrapper, deploymentInfo.snowparkUdfName);
		SnowparkDeployedEndpoint endpoint;
		// The endpoint is queried only when the service was found, using the name returned
		// remotely and the fixed endpoint name prediction-endpoint. Otherwise endpoint stays null.
		if (snowparkService != null) {
			// the service may not have been created yet
			endpoint = SnowparkUtils.getPublicEndpoint_NT(sqlConnectionWrapper, snowparkService.name, "prediction-endpoint");
		} else {
			endpoint = null;
		}
		return new SnowparkDeploymentRemoteSummary(snowparkService, udf, endpoint, serviceStatuses);
	}
}
