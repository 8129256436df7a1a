package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a saved model of a project on a DSS node.
 */
public class DSSSavedModelIdentifier extends DSSProjectIdentifier {

	public String savedModelId;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSSavedModelIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				", savedModelId='" + savedModelId + '\'' +
				'}';
	}
}
