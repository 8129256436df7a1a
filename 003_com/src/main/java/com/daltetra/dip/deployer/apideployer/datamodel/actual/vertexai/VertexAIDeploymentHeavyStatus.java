/*
 * Holds the heavy health status of a Vertex AI deployment and supplies the Vertex AI parts that
 * the shared fully managed base class needs. checkEndpointHealth asks a newly built reporter for a
 * basic check of the local summary against the remote endpoint. It then raises the health through
 * setHealthWithSeverity and merges the report's messages into healthMessages. The class also
 * supplies the reporter, the query adapter and the logger.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.lambda.client.VertexAILambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

    private VertexAIDeploymentHeavyStatus() {
    }

    public VertexAIDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    public void checkEndpointHealth(
        @NonNull VertexAIDeploymentLocalSummary localSummary,
        @Nullable Endpoint remoteEndpoint,
        boolean isDeploymentEnabled
    ) {
        // remoteEndpoint may be null and is passed unchanged, so the reporter has to handle a
        // missing remote endpoint.
        DeploymentStatusReport basicStatusReport = getDeploymentStatusReporter()
            .computeBasicCheck(
                localSummary,
                remoteEndpoint,
                isDeploymentEnabled
            );
        setHealthWithSeverity(basicStatusReport.getHealth());
        healthMessages.mergeFrom(basicStatusReport.statusMessages);
    }

    @Override
    protected VertexAIDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter bound to this deployment and infra id is created on every call; none is
        // cached.
        return new VertexAIDeploymentStatusReporter(this.deploymentId, this.infraId);
    }

    @Override
    public ApiEndpointQuery adaptQueryForInfraType(
        ApiEndpointQuery query,
        LambdaEndpointConfig.EndpointType endpointType
    ) {
        // Queries are rewritten into the shape Vertex AI expects before use, depending on the
        // endpoint type.
        return VertexAILambdaAPIClient.updateQueryToVertexAIExpectedFormat(
            query,
            endpointType
        );
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * One static logger is shared by all instances and returned through getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger(
        "dku.deployer.deployment.actual.vertex_ai.heavy-status"
    );
}
