/*
 * Holds the heavy health status of a Snowpark deployment. checkEndpointHealth runs the Snowpark
 * reporter's full check over a local and a remote summary, then copies the resulting health and
 * messages into this object.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.NonNull;

public class SnowparkDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

	private SnowparkDeploymentHeavyStatus() {}

	public SnowparkDeploymentHeavyStatus(String deploymentId, String infraId) {
		super(deploymentId, infraId);
	}

	public void checkEndpointHealth(@NonNull SnowparkDeploymentLocalSummary localSummary, @NonNull SnowparkDeploymentRemoteSummary remoteSummary, boolean isDeploymentEnabled) {
		// A fresh reporter is built on each call from this object's infra and deployment IDs, so
		// no reporter state carries over between checks.
		DeploymentStatusReport basicStatusReport = getDeploymentStatusReporter().computeFullCheck(localSummary, remoteSummary, isDeploymentEnabled);
		// Health goes through setHealthWithSeverity, and the report's messages are merged into the
		// existing healthMessages rather than replacing them.
		setHealthWithSeverity(basicStatusReport.getHealth());
		this.healthMessages.mergeFrom(basicStatusReport.statusMessages);
	}

	@Override
	protected DKULogger getLogger() {
		return logger;
	}

	@Override
	protected SnowparkDeploymentStatusReporter getDeploymentStatusReporter() {
		return new SnowparkDeploymentStatusReporter(infraId, deploymentId);
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.snowpark.heavy-status");
}
