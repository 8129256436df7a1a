/*
 * Tracks the heavy status of a SageMaker deployment: each health check asks a status reporter to
 * build a report for an endpoint, then merges that report's messages and health into this status,
 * using the parent's severity rules. Test queries are rewritten into the format the SageMaker
 * endpoint expects before the parent sends them.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointSummary;
import com.daltetra.lambda.client.SageMakerLambdaTestAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;

import javax.annotation.Nullable;

public class SageMakerDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

	/** for serialization */
	public SageMakerDeploymentHeavyStatus() {}

	/**
	 * Both ids are passed to the parent, which keeps them as deploymentId and infraId for the
	 * reporters built later.
	 */
	public SageMakerDeploymentHeavyStatus(String deploymentId, String infraId) {
		super(deploymentId, infraId);
	}

	/**
	 * Computes the basic health check of the endpoint and merges its messages
	 * and health into this status.
	 */
	public void checkEndpointHealth(@Nullable EndpointSummary endpointSummary, @Nullable SageMakerDeploymentInfo deploymentInfo, boolean isDeploymentEnabled) {
		// The summary and the deployment info may each be null, and the reporter's basic check has
		// to cope with that.
		DeploymentStatusReport report = getDeploymentStatusReporter().computeBasicCheck(endpointSummary, deploymentInfo, isDeploymentEnabled);
		mergeMessagesAndHealthWithSeverity(report.statusMessages, report.getHealth());
	}

	/**
	 * Same flow as the overload above, but starting from an already-built SageMaker endpoint
	 * object.
	 */
	public void checkEndpointHealth(SageMakerEndpoint sageMakerEndpoint, boolean isDeploymentEnabled) {
		DeploymentStatusReport report = getDeploymentStatusReporter().computeBasicCheck(sageMakerEndpoint, isDeploymentEnabled);
		mergeMessagesAndHealthWithSeverity(report.statusMessages, report.getHealth());
	}

	@Override
	protected SageMakerDeploymentStatusReporter getDeploymentStatusReporter() {
		// A new reporter is built on every call, so it always reflects the current ids and holds
		// no state between checks.
		return new SageMakerDeploymentStatusReporter(this.deploymentId, this.infraId);
	}

	@Override
	protected TestQuery updateTestQuery(TestQuery testQuery, LambdaEndpointConfig.EndpointType endpointType) {
		// The shared client reshapes the query according to the endpoint type, so the same test
		// query can serve different endpoint kinds.
		return SageMakerLambdaTestAPIClient.updateQueryToSageMakerExpectedFormat(testQuery, endpointType);
	}

	@Override
	protected DKULogger getLogger() {
		return logger;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.heavy-status");
}
