/*
 * A heavy status check for a Databricks deployment, built on the shared fully managed status
 * logic. checkEndpointHealth asks a reporter to run a basic check of the local summary against the
 * remote endpoint and the enabled flag. It then merges the resulting messages and health into this
 * status. Queries to the endpoint are rewritten into the format the Databricks client expects for
 * the endpoint type.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.client.DatabricksLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

    /**
     * Private no-argument constructor; unlike the public one, it sets no deployment or infra id.
     */
    private DatabricksDeploymentHeavyStatus() {}

    public DatabricksDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    /**
     * remoteEndpoint may be null and is passed to the reporter unchanged.
     */
    public void checkEndpointHealth(@NonNull DatabricksDeploymentLocalSummary localSummary, @Nullable DatabricksServingEndpointBase remoteEndpoint, boolean isDeploymentEnabled) {
        DeploymentStatusReport basicStatusReport = getDeploymentStatusReporter().computeBasicCheck(localSummary, remoteEndpoint, isDeploymentEnabled);
        mergeMessagesAndHealthWithSeverity(basicStatusReport.statusMessages, basicStatusReport.getHealth());
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected DatabricksDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter is created on each call, using the deployment and infra ids held by this
        // status.
        return new DatabricksDeploymentStatusReporter(deploymentId, infraId);
    }

    @Override
    public ApiEndpointQuery adaptQueryForInfraType(ApiEndpointQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        return DatabricksLambdaAPIClient.updateQueryExpectedFormat(query, endpointType);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.databricks.heavy-status");
}
