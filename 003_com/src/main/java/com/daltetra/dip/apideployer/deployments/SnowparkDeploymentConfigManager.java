/*
 * Gives the shared fully managed base a Snowpark deployment and infrastructure, so naming, image,
 * tag and environment logic all come from that base. The only addition is the UDF name, which is
 * the service name with "_UDF" appended; "SCORER" becomes "SCORER_UDF".
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.variables.VariablesContext;

public class SnowparkDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

	private final SnowparkAPIDeployment deployment;
	private final SnowparkAPIDeploymentInfra infra;

	public SnowparkDeploymentConfigManager(SnowparkAPIDeployment deployment, SnowparkAPIDeploymentInfra infra,
			VariablesContext vc) {
		super(vc);
		this.deployment = deployment;
		this.infra = infra;
	}

	@Override
	protected SnowparkAPIDeployment getDeployment() {
		return deployment;
	}

	@Override
	protected SnowparkAPIDeploymentInfra getInfra() {
		return infra;
	}

	public String generateUdfName(String serviceName) {
		return serviceName + "_UDF";
	}
}
