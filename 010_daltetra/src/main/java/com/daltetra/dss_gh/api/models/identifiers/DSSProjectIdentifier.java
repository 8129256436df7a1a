package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a project on a DSS node. The identifiers of items inside a project extend it.
 */
public class DSSProjectIdentifier extends DSSItemIdentifier {

	/** Id of the DSS node the project lives on */
	public String nodeId;

	public String projectKey;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSProjectIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				'}';
	}
}
