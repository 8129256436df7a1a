package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Java class for storing identifiers of augmented model version elements. The declared type name is used for polymorphic deserialization of actual types.
 */
public class DSSAugmentedModelVersionIdentifier extends DSSProjectIdentifier {

	/**
	 * Type tag used by the PolyJSON mapping in DSSItemIdentifier; changing it stops identifiers
	 * already serialized with the old tag from being read.
	 */
	static final public String NAME = "augmented-model-version";

	/** Identifier of the augmented model version's LLM */
	public String llmId;

	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		// Selects the visit overload for this exact type.
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSAugmentedModelVersionIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				", llmId='" + llmId + '\'' +
				'}';
	}
}
