package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a API deployer infrastructure on a DSS node.
 */
public class DSSAPIDeployerInfraIdentifier extends DSSItemIdentifier {

	/** Id of the DSS node that holds the deployer */
	public String nodeId;

	public String infraId;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSAPIDeployerInfraIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", infraId='" + infraId + '\'' +
				'}';
	}
}
