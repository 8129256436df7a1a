/*
 * Adds the bundle id to the node and project fields it inherits.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * Identifies a bundle of a project on a DSS node.
 */
public class DSSBundleIdentifier extends DSSProjectIdentifier {

	public String bundleId;

	/**
	 * Overridden so that the visitor's overload for bundles is chosen; without it, the project
	 * overload would run.
	 */
	@Override
	public void accept(IDSSItemIdentifierVisitor v) {
		v.visit(this);
	}

	@Override
	public String toString() {
		return "DSSBundleIdentifier{" +
				"nodeId='" + nodeId + '\'' +
				", projectKey='" + projectKey + '\'' +
				", bundleId='" + bundleId + '\'' +
				'}';
	}
}
