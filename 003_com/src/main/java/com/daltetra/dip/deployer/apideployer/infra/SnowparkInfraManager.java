/*
 * Validates a Snowpark deployment infrastructure by merging the Snowflake connection's parameters
 * with the infrastructure's own settings, then querying Snowflake to confirm what the session
 * actually resolves to. checkInfraStatus_NT wraps getStatusMessages and turns any thrown exception
 * into one fatal message, keeping the exception's own code when it carries one. getStatusMessages
 * stops at the first missing setting. It then opens a SQL wrapper with the infra timeouts and
 * stops at the first blank database, schema or warehouse reported by the session. After that it
 * checks the compute pool and the image repository. No activity metrics are fetched for this
 * infrastructure.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import static com.daltetra.dip.deployer.common.DeployerCodes.*;
import static com.daltetra.dip.deployer.common.DeployerUtils.getInfraConnectTimeout;
import static com.daltetra.dip.deployer.common.DeployerUtils.getInfraSocketTimeout;
import static com.daltetra.dip.externalinfras.snowpark.SnowparkUtils.createSQLWrapper_NT;
import static com.daltetra.dip.externalinfras.snowpark.SnowparkUtils.getComputePool_NT;
import static com.daltetra.dip.externalinfras.snowpark.SnowparkUtils.getCurrentDatabase;
import static com.daltetra.dip.externalinfras.snowpark.SnowparkUtils.getCurrentSchema;
import static com.daltetra.dip.externalinfras.snowpark.SnowparkUtils.getCurrentWarehouse;
import static com.daltetra.dip.externalinfras.snowpark.SnowparkUtils.isImageRepositoryAccessible_NT;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkComputePool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class SnowparkInfraManager implements ApiNodeInfraManager {
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.infra.snowpark.manager");
    private final SnowparkAPIDeploymentInfra infra;

    public SnowparkInfraManager(SnowparkAPIDeploymentInfra infra) {
        this.infra = infra;
    }

    @Override
    public InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        try {
            return getStatusMessages(authCtx);
        } catch (Exception e) {
            // Coded exceptions keep their specific code, such as the CodedSQLException thrown
            // below for a compute-pool name that differs only in case. A coded exception with a
            // null code, or any other exception, falls back to the generic Snowpark error code.
            MessageCode code = null;
            if (e instanceof ICodedException) {
                code = ((ICodedException) e).getCode();
            }
            if (code == null) {
                code = ERR_API_DEPLOYER_SNOWPARK_ERROR;
            }

            final String errorMessage = "Snowpark request failed with error: " + e;
            InfoMessages messages = new InfoMessages();
            messages.withFatal(code, errorMessage);
            logger.error(errorMessage);

            return messages;
        }
    }

    private @NonNull InfoMessages getStatusMessages(AuthCtx authCtx) throws DKUSecurityException, IOException, SQLException, InterruptedException {
        InfoMessages messages = new InfoMessages();
        // The cast assumes the infrastructure's connection is a Snowflake one. Any other type
        // raises ClassCastException, which checkInfraStatus_NT reports as a fatal error.
        final SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        if (connection == null) {
            messages.withError(ERR_API_DEPLOYER_SNOWPARK_INVALID_CONNECTION, "No connection defined in the infrastructure.");
            return messages;
        }
        final SnowflakeConnection.Params params = connection.getParams();

        // A setting counts as present when either the connection or the infrastructure gives a
        // non-blank value. For example, a blank params.db with databaseName set passes. The
        // compute pool has no connection-level fallback.
        final boolean isMissingDatabase = StringUtils.isBlank(params.db) && StringUtils.isBlank(infra.databaseName);
        final boolean isMissingSchema = StringUtils.isBlank(params.defaultSchema) && StringUtils.isBlank(infra.schemaName);
        final boolean isMissingRole = StringUtils.isBlank(params.role) && StringUtils.isBlank(infra.roleName);
        final boolean isMissingWarehouse = StringUtils.isBlank(params.warehouse) && StringUtils.isBlank(infra.warehouseName);
        final boolean isMissingComputePool = StringUtils.isBlank(infra.computePoolName);

        // Each check returns at once, so only the first missing setting is reported even when
        // several are absent, checked in the order database, schema, role, warehouse, compute
        // pool.
        if (isMissingDatabase) {
            messages.withError(ERR_API_DEPLOYER_SNOWPARK_MISSING_DATABASE,
                    "Database should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingSchema) {
            messages.withError(ERR_API_DEPLOYER_SNOWPARK_MISSING_SCHEMA,
                    "Schema should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingRole) {
            messages.withError(ERR_API_DEPLOYER_SNOWPARK_MISSING_ROLE,
                    "Role should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingWarehouse) {
            messages.withError(ERR_API_DEPLOYER_SNOWPARK_MISSING_WAREHOUSE,
                    "Warehouse should be defined in the connection or in the infrastructure.");
            return messages;
        }
        if (isMissingComputePool) {
            messages.withError(ERR_API_DEPLOYER_SNOWPARK_MISSING_COMPUTE_POOL,
                    "Compute pool should be defined in the infrastructure.");
            return messages;
        }

        // Try-with-resources closes the wrapper on every exit from this block, including the early
        // returns and the thrown CodedSQLException.
        try (final SQLConnectionWrapper wrapper = createSQLWrapper_NT(
                connection, authCtx, infra, getInfraConnectTimeout(), getInfraSocketTimeout())) {
            // These read what the live session resolved to. A configured name that passed the
            // blank check above can still come back blank here, and is then reported as invalid.
            String database = getCurrentDatabase(wrapper);
            if (StringUtils.isBlank(database)) {
                messages.withError(ERR_API_DEPLOYER_SNOWPARK_INVALID_DATABASE,
                        "You can update the database in the connection or in the infrastructure.");
                return messages;
            }
            String schema = getCurrentSchema(wrapper);
            if (StringUtils.isBlank(schema)) {
                messages.withError(ERR_API_DEPLOYER_SNOWPARK_INVALID_SCHEMA,
                        "You can update the schema in the connection or in the infrastructure.");
                return messages;
            }
            String warehouse = getCurrentWarehouse(wrapper);
            if (StringUtils.isBlank(warehouse)) {
                messages.withError(ERR_API_DEPLOYER_SNOWPARK_INVALID_WAREHOUSE,
                        "You can update the warehouse in the connection or in the infrastructure.");
                return messages;
            }
            // A missing pool adds an error without returning, so the image repository is still
            // checked and both errors can appear together.
            SnowparkComputePool computePool = getComputePool_NT(wrapper, infra.computePoolName);
            if (computePool == null) {
                messages.withErrorV(ERR_API_DEPLOYER_SNOWPARK_COMPUTE_POOL_NOT_FOUND,
                        "Compute pool '%s' does not exist or not authorized.", infra.computePoolName);
            } else {
                // The pool may be found with a differently-cased name; require an exact match
                if (!computePool.name.equals(infra.computePoolName)) {
                    final String errorMessage = String.format("Compute pool in infrastructure settings is named '%s' " +
                            "but its name in Snowflake is '%s'. Update your settings to match exactly the Snowflake name, including the case.", infra.computePoolName, computePool.name);
                    // A case mismatch is thrown rather than added to messages, so it ends the
                    // check at once and skips the repository test. For example, settings naming
                    // 'pool1' against Snowflake's 'POOL1' take this path, and checkInfraStatus_NT
                    // reports it as fatal with the COMPUTE_POOL_NOT_FOUND code.
                    throw new CodedSQLException(ERR_API_DEPLOYER_SNOWPARK_COMPUTE_POOL_NOT_FOUND, errorMessage);
                }
            }

            String imageRepositoryURL = infra.getImageRepositoryURL();
            if (!isImageRepositoryAccessible_NT(wrapper, imageRepositoryURL)) {
                messages.withErrorV(ERR_API_DEPLOYER_SNOWPARK_IMAGE_REPOSITORY_NOT_FOUND,
                        "Image repository %s does not exist or not authorized.", imageRepositoryURL);
            }
        }

        // Reaching here with no messages added means every check passed.
        return messages;
    }

    @Override
    public TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(
            AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // Returns the None variant instead of null, whatever timeouts or connection name are
        // passed.
        return new TimeAndMetricsByDeploymentAndEndpoint.None();
    }
}
