package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a API deployer deployment on a DSS node.
 */
public class DSSAPIDeployerDeploymentIdentifier extends DSSItemIdentifier {

	/** Id of the DSS node that holds the deployer */
	public String nodeId;

	public String deploymentId;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSAPIDeployerDeploymentIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", deploymentId='" + deploymentId + '\'' +
				'}';
	}
}
