/*
 * Adds the dataset name to the node and project fields it inherits.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a dataset of a project on a DSS node.
 */
public class DSSDatasetIdentifier extends DSSProjectIdentifier {

	public String datasetName;

	/**
	 * Overridden so that the visitor's overload for datasets is chosen instead of the project one.
	 */
	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSDatasetIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				", datasetName='" + datasetName + '\'' +
				'}';
	}
}
