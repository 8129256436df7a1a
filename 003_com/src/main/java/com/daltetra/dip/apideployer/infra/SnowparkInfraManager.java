/*
 * Validates a Snowpark deployment infrastructure in two stages. The first stage checks
 * configuration only: a Snowflake connection must exist, and each of database, schema, role and
 * warehouse must be set on the connection or the infrastructure. A compute pool name must also be
 * set on the infrastructure. The second stage opens a SQL session and checks the resolved session
 * values, the compute pool and the image repository. checkInfraStatus_NT turns any exception from
 * these steps into one fatal message. Activity metrics are not collected for Snowpark.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkComputePool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class SnowparkInfraManager implements ApiNodeInfraManager {

    private final SnowparkAPIDeploymentInfra infra;

    public SnowparkInfraManager(SnowparkAPIDeploymentInfra infra) {
        this.infra = infra;
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        try {
            return getStatusMessages(authCtx);
        } catch (Exception e) {
            // An exception that carries its own code through ICodedException keeps that code in
            // the fatal message. Any other exception gets the generic Snowpark error code.
            InfoMessage.MessageCode code;
            if (e instanceof ICodedException) {
                ICodedException ce = (ICodedException) e;
                code = ce.getCode();
            } else {
                code = DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_ERROR;
            }
            String errorMessage = "Snowpark request failed with error: " + e;

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            messages.withFatal(code, errorMessage);
            logger.error(errorMessage);

            return messages;
        }
    }

    /**
     * Configuration problems are returned as messages, while IO, SQL and security failures
     * propagate to checkInfraStatus_NT, which makes them fatal.
     */
    @Nonnull
    private InfoMessage.InfoMessages getStatusMessages(AuthCtx authCtx) throws DKUSecurityException, IOException, SQLException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

        SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);

        // A null connection gives an error before any parameter is read, which avoids
        // dereferencing it below.
        if (connection == null) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION, "No connection defined in the infrastructure.");
            return messages;
        }

        SnowflakeConnection.Params params = connection.getParams();
        // A value is missing only when both sources are blank. For example, a blank params.db with
        // infra.databaseName set to SALES passes.
        boolean isMissingDatabase = StringUtils.isBlank(params.db) && StringUtils.isBlank(infra.databaseName);
        boolean isMissingSchema = StringUtils.isBlank(params.defaultSchema) && StringUtils.isBlank(infra.schemaName);
        boolean isMissingRole = StringUtils.isBlank(params.role) && StringUtils.isBlank(infra.roleName);
        boolean isMissingWarehouse = StringUtils.isBlank(params.warehouse) && StringUtils.isBlank(infra.warehouseName);
        boolean isMissingComputePool = StringUtils.isBlank(infra.computePoolName);

        // The checks run in a fixed order and each returns at once, so only the first missing
        // setting is reported.
        if (isMissingDatabase) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_DATABASE, "Database should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingSchema) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_SCHEMA, "Schema should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingRole) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_ROLE, "Role should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingWarehouse) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_WAREHOUSE, "Warehouse should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingComputePool) {
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_MISSING_COMPUTE_POOL, "Compute pool should be defined in the infrastructure.");
            return messages;
        }

        // Try-with-resources closes the SQL wrapper on every path, including the early returns and
        // the thrown exception below.
        try (SQLConnectionProvider.SQLConnectionWrapper wrapper = SnowparkUtils.createSQLWrapper_NT(connection, authCtx, infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
            // A blank current database in the open session means the configured name did not
            // resolve for this role. Schema and warehouse are checked the same way.
            if (StringUtils.isBlank(SnowparkUtils.getCurrentDatabase(wrapper))) {
                messages.withError(
                        DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_DATABASE,
                        "You can update the database in the connection or in the infrastructure."
                );

                return messages;
            }

            if (StringUtils.isBlank(SnowparkUtils.getCurrentSchema(wrapper))) {
                messages.withError(
                        DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_SCHEMA,
                        "You can update the schema in the connection or in the infrastructure."
                );

                return messages;
            }

            if (StringUtils.isBlank(SnowparkUtils.getCurrentWarehouse(wrapper))) {
                messages.withError(
                        DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_INVALID_WAREHOUSE,
                        "You can update the warehouse in the connection or in the infrastructure."
                );

                return messages;
            }

            SnowparkComputePool computePool = SnowparkUtils.getComputePool_NT(wrapper, infra.computePoolName);
            // A missing pool only adds an error and does not return, so the image repository is
            // still checked and both errors can be reported together.
            if (computePool == null) {
                messages.withErrorV(
                        DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_COMPUTE_POOL_NOT_FOUND,
                        "Compute pool '%s' does not exist or not authorized.",
                        infra.computePoolName
                );
            } else if (!computePool.name.equals(infra.computePoolName)) {
                String errorMessage = String.format(
                        "Compute pool in infrastructure settings is named '%s' but its name in Snowflake is '%s'. Update your settings to match exactly the Snowflake name, including the case.",
                        infra.computePoolName, computePool.name
                );
                throw new CodedSQLException(DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_COMPUTE_POOL_NOT_FOUND, errorMessage);
            }

            // The repository URL is derived by the infrastructure object and checked through the
            // same session.
            String imageRepositoryURL = infra.getImageRepositoryURL();
            if (!SnowparkUtils.isImageRepositoryAccessible_NT(wrapper, imageRepositoryURL)) {
                messages.withErrorV(
                        DeployerCodes.ERR_API_DEPLOYER_SNOWPARK_IMAGE_REPOSITORY_NOT_FOUND,
                        "Image repository %s does not exist or not authorized.",
                        imageRepositoryURL
                );
            }
        }

        return messages;
    }

    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // Always returns an empty result, so callers see no metrics for Snowpark deployments.
        return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint.None();
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.infra.snowpark.manager");

}
