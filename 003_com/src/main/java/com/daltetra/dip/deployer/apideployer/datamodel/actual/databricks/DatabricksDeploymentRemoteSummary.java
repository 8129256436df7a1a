/*
 * Holds the endpoint as currently found on Databricks for a deployment, or null.
 * buildFromRemoteConfig_NT looks up the endpoint by the name recorded in the deployment info,
 * using the given auth context and connection. The lookup uses the deployer's infra connect and
 * socket timeouts, and any exception it throws is passed on to the caller.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksDeploymentRemoteSummary {

    /**
     * Null when the lookup returns no endpoint.
     */
    public final @Nullable DatabricksServingEndpointDetails endpoint;

    public static DatabricksDeploymentRemoteSummary buildFromRemoteConfig_NT(DatabricksDeploymentInfo deploymentInfo, @NonNull AuthCtx authCtx, @NonNull String connectionName) throws Exception {
        // The endpoint name is passed as recorded, without a blank check here.
        DatabricksServingEndpointDetails endpoint = DatabricksUtils.getEndpointOrNull(
                authCtx,
                connectionName,
                deploymentInfo.dbxEndpointName,
                DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout()
        );

        return new DatabricksDeploymentRemoteSummary(endpoint);
    }

    public DatabricksDeploymentRemoteSummary(@Nullable DatabricksServingEndpointDetails endpoint) {
        this.endpoint = endpoint;
    }
}
