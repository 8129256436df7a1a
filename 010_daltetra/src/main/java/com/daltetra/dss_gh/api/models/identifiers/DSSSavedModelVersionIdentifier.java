package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a version of a saved model. It extends the saved model identifier, so a test on
 * DSSSavedModelIdentifier also matches versions and must come after this one.
 */
public class DSSSavedModelVersionIdentifier extends DSSSavedModelIdentifier {

	/** The full model id of the version, as FullModelId.toString gives it */
	public String fullModelVersionId;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSSavedModelVersionIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				", savedModelId='" + savedModelId + '\'' +
				", fullModelVersionId='" + fullModelVersionId + '\'' +
				'}';
	}
}
