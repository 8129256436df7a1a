/*
 * Holds the saved settings of an API deployment infrastructure on Snowpark: Snowflake database,
 * schema, role, warehouse, compute pool, image repository and machine settings. Both constructors
 * set the image pre-push mode to SCS and disable activity monitoring. Database and schema fall
 * back to the Snowflake connection's defaults when left blank, and getImageRepositoryURL joins
 * registry host and repository path into one lower-case URL. On save, verifyFields runs the
 * inherited checks, rejects a non-Snowpark old infra, and keeps the connection and Snowflake
 * resource fields fixed while deployments use this infra.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.apideployer.infra.SnowparkInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkMachineConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {

    public @Nullable String imageRepositoryPath;
    public @Nullable String databaseName;
    public @Nullable String schemaName;
    public @Nullable String roleName;
    public @Nullable String warehouseName;
    public @Nullable String computePoolName;
    public @NonNull SnowparkMachineConfig machineConfig = new SnowparkMachineConfig();
    /**
     * Default event-table log level for deployments that do not override node logging. It is
     * copied into them by SnowparkAPIDeploymentOverrideMask.applyToDeployment.
     */
    public @Nullable String eventTableLogLevel;
    public boolean publicEndpoint = true;
    /**
     * Gates whether deployments' custom service and UDF names are used at all. When false, their
     * getters return null.
     */
    public boolean allowOverrideResourcesNames = false;

    private SnowparkAPIDeploymentInfra() {
        // Both constructors apply the same SCS pre-push mode and disabled activity monitoring, so
        // either way of building gives the same starting state.
        this.setPrepushMode(ImagePushConfig.ImagePrepushHookMode.SCS);
        this.activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
    }

    SnowparkAPIDeploymentInfra(String infraName, String status, String owner, GovernCheckPolicy initialGovernCheckPolicy) {
        super(infraName, status, owner, initialGovernCheckPolicy);
        this.setPrepushMode(ImagePushConfig.ImagePrepushHookMode.SCS);
        this.activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
    }

    public @Nullable String getDatabaseName(SnowflakeConnection connection) {
        // Whitespace-only names count as unset. For example, "  " falls back to the connection's
        // db parameter, which may itself be null.
        if (StringUtils.isNotBlank(databaseName)) {
            return databaseName;
        } else {
            return connection.getParams().db;
        }
    }

    public @Nullable String getSchemaName(SnowflakeConnection connection) {
        // Same fallback as for the database, using the connection's defaultSchema.
        if (StringUtils.isNotBlank(schemaName)) {
            return schemaName;
        } else {
            return connection.getParams().defaultSchema;
        }
    }

    @Override
    public void trySetDefaultValues_NT() {
    }

    @Override
    AbstractFullyManagedAPIDeploymentInfra.EndpointType getEndpointType() {
        return EndpointType.REAL_TIME;
    }

    @Override
    public AbstractDeploymentInfra.InfraType getInfraType() {
        return InfraType.SNOWPARK;
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        // The logger argument is ignored. Only this infra is handed to the manager.
        return new SnowparkInfraManager(this);
    }

    public @NonNull String getImageRepositoryURL() throws IllegalConfigurationException {
        // Both parts are required, so a missing one fails with a configuration error rather than
        // producing a partial URL.
        if (StringUtils.isBlank(getRegistryHost())) {
            throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
        }
        if (StringUtils.isBlank(imageRepositoryPath)) {
            throw ErrorContext.ice("The image repository path is not defined in the infrastructure settings.");
        }
        // Trailing slashes of the host and leading slashes of the path are dropped before joining,
        // then everything is lower-cased. For example, "HOST/" and "/DB/REPO" give "host/db/repo".
        return String.format("%s/%s", StringUtils.stripEnd(getRegistryHost(), "/"), StringUtils.stripStart(imageRepositoryPath, "/")).toLowerCase();
    }

    @Override
    public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldAbstractInfra) throws IOException {
        super.verifyFields(authCtx, oldAbstractInfra);
        APIServiceDeploymentsService apiServiceDeploymentsService = SpringUtils.getBean(APIServiceDeploymentsService.class);
        if (oldAbstractInfra instanceof SnowparkAPIDeploymentInfra) {
            // Fields are only checked against the old infra when deployments already use this infra
            if (apiServiceDeploymentsService.hasDeploymentForInfra(this.id)) {
                SnowparkAPIDeploymentInfra oldSnowparkInfra = (SnowparkAPIDeploymentInfra) oldAbstractInfra;
                verifyFieldExistingDeployments(oldSnowparkInfra.authConnection, authConnection, "Connection");
                verifyFieldExistingDeployments(oldSnowparkInfra.databaseName, databaseName, "Database");
                verifyFieldExistingDeployments(oldSnowparkInfra.schemaName, schemaName, "Schema");
                verifyFieldExistingDeployments(oldSnowparkInfra.roleName, roleName, "Role");
                verifyFieldExistingDeployments(oldSnowparkInfra.warehouseName, warehouseName, "Warehouse");
                verifyFieldExistingDeployments(oldSnowparkInfra.computePoolName, computePoolName, "Compute pool");
            }

        } else {
            // An old infra of any other type is rejected, so an update cannot switch the infra's
            // type.
            throw ErrorContext.iaef("Old infra with id %s is not a Snowpark infra.", oldAbstractInfra.id);
        }
    }

}
