package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a project deployer deployment on a DSS node.
 */
public class DSSProjectDeployerDeploymentIdentifier extends DSSItemIdentifier {

	/** Id of the DSS node that holds the deployer */
	public String nodeId;

	public String deploymentId;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSProjectDeployerDeploymentIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", deploymentId='" + deploymentId + '\'' +
				'}';
	}
}
