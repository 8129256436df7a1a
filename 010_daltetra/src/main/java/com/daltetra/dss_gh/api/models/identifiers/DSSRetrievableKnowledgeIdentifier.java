/*
 * Adds the retrievable knowledge id to the node and project fields it inherits; toString prints
 * all three.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a retrievable knowledge of a project on a DSS node.
 */
public class DSSRetrievableKnowledgeIdentifier extends DSSProjectIdentifier {

	public String retrievableKnowledgeId;

	/**
	 * Overridden so that the visitor's overload for retrievable knowledge is chosen instead of the
	 * project one.
	 */
	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSRetrievableKnowledgeIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				", retrievableKnowledgeId='" + retrievableKnowledgeId + '\'' +
				'}';
	}
}
