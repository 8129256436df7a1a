/*
 * Health-checks a Databricks deployment infrastructure and delegates its activity metrics to an
 * injected fetching service. The status check loads the connection named by the infra, validates
 * the connection's host and credentials for its auth type, then the infra's experiment location
 * and, with Unity Catalog, its catalog and schema names; each step returns as soon as it finds one
 * problem, so a reply carries at most one message. Only a fully valid setup reaches a live
 * endpoint listing. Any exception on that path becomes a single fatal message, with its code taken
 * from the exception when it carries one.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.connections.ConnectionWithDatabricksCredentials;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.DatabricksActivityMetricsFetchingService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class DatabricksInfraManager implements ApiNodeInfraManager {

    public DatabricksInfraManager(DatabricksAPIDeploymentInfra infra) {
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        try {
            return getStatusMessages(authCtx);
        } catch (Exception e) {
            // The code comes from the exception when it implements ICodedException and gives a
            // non-null code; every other case, including a failed cast of the connection, falls
            // back to the generic Databricks error code.
            InfoMessage.MessageCode code = null;
            if (e instanceof ICodedException) {
                code = ((ICodedException) e).getCode();
            }
            if (code == null) {
                code = DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_ERROR;
            }
            final String errorMessage = "Databricks request failed with error: " + e;
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            messages.withFatal(code, errorMessage);
            logger.error(errorMessage);
            return messages;
        }
    }

    /**
     * Returns an empty message list only when every check passes and the endpoint listing does not
     * throw; thrown exceptions are left for checkInfraStatus_NT to turn into a fatal message.
     */
    private InfoMessage.@NonNull InfoMessages getStatusMessages(AuthCtx authCtx) throws DKUSecurityException, IOException, URISyntaxException {
        // The cast assumes the named connection is a Databricks model deployment connection; any
        // other type throws ClassCastException, reported as fatal by the caller.
        DatabricksModelDeploymentConnection connection = (DatabricksModelDeploymentConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, infra.authConnection);
        if (connection == null) {
            return new InfoMessage.InfoMessages().withError(
                    DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_MISSING_CONNECTION,
                    String.format("it is not defined in the '%s' infrastructure's configuration.", infra.id)
            );
        }
        DatabricksModelDeploymentConnection.Params connectionParams = connection.params;

        // Connection checks run before infra checks, so a bad host is reported even when the infra
        // config is also incomplete.
        InfoMessage.@Nullable InfoMessages connectionConfigMessages = getConnectionConfigInfoMessages(connection.name, connectionParams);
        if (connectionConfigMessages != null) {
            return connectionConfigMessages;
        }

        InfoMessage.@Nullable InfoMessages infraConfigMessages = getInfraConfigInfoMessages();
        if (infraConfigMessages != null) {
            return infraConfigMessages;
        }

        // Only the success of this live call matters; its result is discarded and an empty list
        // means healthy.
        DatabricksUtils.listEndpoints(authCtx, connection.name, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return new InfoMessage.InfoMessages();
    }

    /**
     * Problems here are warnings, not errors, and only the first one found is returned; null means
     * nothing to report.
     */
    private InfoMessage.@Nullable InfoMessages getInfraConfigInfoMessages() {
        if (StringUtils.isBlank(infra.defaultExperimentLocation)) {
            return new InfoMessage.InfoMessages().withWarningV(
                    DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_MISSING_EXPERIMENT_LOCATION,
                    "it is not defined in the '%s' infrastructure's configuration.",
                    infra.id
            );
        }
        // Catalog and schema names are required only when Unity Catalog is used; otherwise blank
        // values pass.
        if (infra.usesUnityCatalog) {
            if (StringUtils.isBlank(infra.defaultCatalogName)) {
                return new InfoMessage.InfoMessages().withWarningV(
                        DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_MISSING_CATALOG_NAME,
                        "it is not defined in the '%s' infrastructure's configuration.",
                        infra.id
                );
            }
            if (StringUtils.isBlank(infra.defaultSchemaName)) {
                return new InfoMessage.InfoMessages().withWarningV(
                        DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_MISSING_SCHEMA_NAME,
                        "it is not defined in the '%s' infrastructure's configuration.",
                        infra.id
                );
            }
        }
        return null;
    }

    /**
     * Returns the first error found, or null when the connection looks usable; the host is always
     * required.
     */
    private InfoMessage.@Nullable InfoMessages getConnectionConfigInfoMessages(
            String connectionName,
            DatabricksModelDeploymentConnection.Params connectionParams
    ) {
        if (StringUtils.isBlank(connectionParams.host)) {
            return new InfoMessage.InfoMessages()
                    .withError(
                            DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_INVALID_CONNECTION,
                            String.format("host is not defined in the '%s' connection.", connectionName)
                    );
        }

        // Extra credential checks apply only to personal access token and OAuth2 app auth; any
        // other auth type passes with just a host.
        if (connectionParams.authType == ConnectionWithDatabricksCredentials.AuthType.PERSONAL_ACCESS_TOKEN) {
            if (StringUtils.isBlank(connectionParams.personalAccessToken)) {
                return new InfoMessage.InfoMessages()
                        .withError(
                                DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_INVALID_CONNECTION,
                                String.format("personal access token is not defined in the '%s' connection.", connectionName)
                        );
            }
        } else if (connectionParams.authType == ConnectionWithDatabricksCredentials.AuthType.OAUTH2_APP) {
            if (StringUtils.isBlank(connectionParams.oauth2ClientId)) {
                return new InfoMessage.InfoMessages()
                        .withError(
                                DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_INVALID_CONNECTION,
                                String.format("Databricks OAuth on Azure client id is not defined in the '%s' connection.", connectionName)
                        );
            }
            if (StringUtils.isBlank(connectionParams.oauth2ClientSecret)) {
                return new InfoMessage.InfoMessages()
                        .withError(
                                DeployerCodes.ERR_API_DEPLOYER_DATABRICKS_INVALID_CONNECTION,
                                String.format("Databricks OAuth on Azure client secret is not defined in the '%s' connection.", connectionName)
                        );
            }
        }

        return null;
    }

    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(
            AuthCtx authCtx,
            int connectTimeout,
            int socketTimeout,
            String overridingConnectionName
    ) throws Exception {
        // Here the overriding connection name comes before the timeouts, unlike the AzureML
        // fetching call.
        return activityMetricsFetchingService.getInfraActivityMetrics_NT(
                authCtx,
                infra,
                overridingConnectionName,
                connectTimeout,
                socketTimeout
        );
    }

    private final DatabricksAPIDeploymentInfra infra;
    @Autowired
    private DatabricksActivityMetricsFetchingService activityMetricsFetchingService;

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.infra.databricks.manager");
}
