/*
 * Tracks the detailed health of a Vertex AI deployment by plugging Vertex AI specifics into the
 * shared fully managed status base: a status reporter, reformatting of test queries, and a logger.
 * The endpoint health check compares the local summary with the remote endpoint, which may be
 * null. It then stores the resulting health and messages on this status.
 */
package com.daltetra.dip.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.lambda.client.VertexAILambdaTestAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VertexAIDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

	private VertexAIDeploymentHeavyStatus() {}

	public VertexAIDeploymentHeavyStatus(String deploymentId, String infraId) {
		super(deploymentId, infraId);
	}

	public void checkEndpointHealth(@Nonnull VertexAIDeploymentLocalSummary localSummary,
			@Nullable Endpoint remoteEndpoint,
			boolean isDeploymentEnabled) {
		// The remote endpoint may be null, and the reporter's basic check receives it as is,
		// together with whether the deployment is enabled.
		DeploymentStatusReport basicStatusReport = getDeploymentStatusReporter().computeBasicCheck(localSummary, remoteEndpoint,
				isDeploymentEnabled);

		setHealthWithSeverity(basicStatusReport.getHealth());
		// The report's messages are merged into the existing healthMessages rather than replacing
		// them.
		healthMessages.mergeFrom(basicStatusReport.statusMessages);
	}

	@Override
	protected VertexAIDeploymentStatusReporter getDeploymentStatusReporter() {
		// A new reporter is built on each call from this status's deployment and infra IDs.
		return new VertexAIDeploymentStatusReporter(deploymentId, infraId);
	}

	@Override
	protected TestQuery updateTestQuery(TestQuery query, LambdaEndpointConfig.EndpointType endpointType) {
		// Test queries are rewritten according to the endpoint type into the format the Vertex AI
		// client expects.
		return VertexAILambdaTestAPIClient.updateQueryToVertexAIExpectedFormat(query, endpointType);
	}

	@Override
	protected DKULogger getLogger() {
		return logger;
	}

	/**
	 * One static logger is shared by every instance and returned by getLogger.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.vertex_ai.heavy-status");

}
