package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The full list of the projects of a node: Govern deletes those of the node that are not in it.
 */
public class DSSProjectList {
	public String nodeId;
	public List<DSSProjectIdentifier> projects = new ArrayList<>();

	@Override
	public String toString() {
		return "DSSProjectList{" +
				"nodeId='" + nodeId + '\'' +
				", projects=" + projects +
				'}';
	}
}
