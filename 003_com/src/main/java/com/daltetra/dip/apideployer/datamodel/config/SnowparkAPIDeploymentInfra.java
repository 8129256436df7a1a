/*
 * Describes a Snowpark deployment target: which Snowflake database, schema, role, warehouse and
 * compute pool to use, the machine config, a default event-table log level, and how images are
 * addressed in the registry. Both constructors set the SCS pre-push mode and disable activity
 * monitoring. Database and schema fall back to the Snowflake connection's parameters when left
 * blank. Image locations are built from the registry host plus a repository path and then
 * lowercased. verifyFields freezes the connection-related fields once any deployment uses this
 * infra.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.apideployer.infra.SnowparkInfraManager;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkMachineConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SnowparkAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {

	/**
	 * Private; read only by getImageRepositoryURL, which requires it to be non-blank.
	 */
	@Nullable
	private String imageRepositoryPath;

	@Nullable
	public String databaseName;

	@Nullable
	public String schemaName;

	@Nullable
	public String roleName;

	@Nullable
	public String warehouseName;

	@Nullable
	public String computePoolName;

	@Nonnull
	public SnowparkMachineConfig machineConfig = new SnowparkMachineConfig();

	/**
	 * Used by every deployment whose override mask does not enable API node logging.
	 */
	@Nullable
	public String eventTableLogLevel;

	public boolean publicEndpoint = true;

	/**
	 * Enable the possibility to override resources name at deployment level
	 */
	public boolean allowOverrideResourcesNames = false;

	/**
	 * Keep in step with the public-facing constructor below; both set the same two defaults.
	 */
	private SnowparkAPIDeploymentInfra() {
		this.prePushMode = ImagePushConfig.ImagePrepushHookMode.SCS;
		this.activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
	}

	SnowparkAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
		super(id, stage, userIdentifier, governCheckPolicy);
		this.prePushMode = ImagePushConfig.ImagePrepushHookMode.SCS;
		this.activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
	}

	@Nullable
	public String getDatabaseName(SnowflakeConnection connection) {
		// Blank includes whitespace-only, so "  " also falls back to the connection's db
		// parameter.
		if (StringUtils.isNotBlank(databaseName)) {
			return databaseName;
		}
		return connection.getParams().db;
	}

	@Nullable
	public String getSchemaName(SnowflakeConnection connection) {
		if (StringUtils.isNotBlank(schemaName)) {
			return schemaName;
		}
		// Same fallback rule as getDatabaseName, using the connection's default schema.
		return connection.getParams().defaultSchema;
	}

	@Override
	public void trySetDefaultValues_NT() {
		// We don't set any default values
	}

	@Override
	EndpointType getEndpointType() {
		// Snowpark infra offers only the real-time mode, with no serverless choice.
		return EndpointType.REAL_TIME;
	}

	@Override
	public InfraType getInfraType() {
		return InfraType.SNOWPARK;
	}

	@Override
	public ApiNodeInfraManager getInfraManager(DKULogger logger) {
		return new SnowparkInfraManager(this);
	}

	@Nonnull
	public String getImageRepositoryURL() throws IllegalConfigurationException {
		// Host is checked before path, so when both are missing only the host error is raised.
		if (StringUtils.isBlank(getRegistryHost())) {
			throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
		}
		if (StringUtils.isBlank(imageRepositoryPath)) {
			throw ErrorContext.ice("The image repository path is not defined in the infrastructure settings.");
		}
		// Example: host "Host/" and path "/Db/Repo" give "host/db/repo"; the slash trimming avoids
		// a doubled separator.
		return String.format("%s/%s",
				StringUtils.stripEnd(getRegistryHost(), "/"),
				StringUtils.stripStart(imageRepositoryPath, "/")).toLowerCase();
	}

	@Nonnull
	@Override
	public String getImageAliasInRegistryHost(String imageName, String imageTag) throws IllegalConfigurationException {
		// Throws the same configuration errors as getImageRepositoryURL; example result
		// "host/db/repo/img:v1".
		String imageRepositoryURL = StringUtils.stripEnd(getImageRepositoryURL(), "/");
		return String.format("%s/%s:%s", imageRepositoryURL, imageName, imageTag).toLowerCase();
	}

	@Override
	public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldInfra) throws IOException {
		super.verifyFields(authCtx, oldInfra);
		APIServiceDeploymentsService apiServiceDeploymentsService = SpringUtils.getBean(APIServiceDeploymentsService.class);
		// Type check comes before the cast below and runs even when no deployment exists.
		if (!(oldInfra instanceof SnowparkAPIDeploymentInfra)) {
			throw ErrorContext.iaef("Old infra with id %s is not a Snowpark infra.", oldInfra.id);
		}
		// Fields are locked only once a deployment uses this infra; the stored values are
		// compared, not the ones resolved through the connection.
		if (apiServiceDeploymentsService.hasDeploymentForInfra(this.id)) {
			SnowparkAPIDeploymentInfra oldSnowparkInfra = (SnowparkAPIDeploymentInfra) oldInfra;
			verifyFieldExistingDeployments(oldSnowparkInfra.authConnection, this.authConnection, "Connection");
			verifyFieldExistingDeployments(oldSnowparkInfra.databaseName, this.databaseName, "Database");
			verifyFieldExistingDeployments(oldSnowparkInfra.schemaName, this.schemaName, "Schema");
			verifyFieldExistingDeployments(oldSnowparkInfra.roleName, this.roleName, "Role");
			verifyFieldExistingDeployments(oldSnowparkInfra.warehouseName, this.warehouseName, "Warehouse");
			verifyFieldExistingDeployments(oldSnowparkInfra.computePoolName, this.computePoolName, "Compute pool");
		}
	}
}
