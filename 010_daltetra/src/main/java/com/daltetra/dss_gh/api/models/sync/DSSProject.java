package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java class for storing information about projects.
 */
public class DSSProject implements LoggableAPIResource {

	/** Project identifier */
	public DSSProjectIdentifier dssProjectIdentifier;

	/** Project name */
	public String name;

	/** Project creation date */
	public String projectCreationDate;

	/** Project key of template project if initialized from one */
	public String templateProjectKey;

	/** Project details */
	public Map<String, Object> details = new HashMap<>();

	/** Project datasets */
	public List<DSSDataset> datasets = new ArrayList<>();

	/** Project bundles */
	public List<DSSBundle> bundles = new ArrayList<>();

	/** Project saved models */
	public List<DSSSavedModel> savedModels = new ArrayList<>();

	/** Project augmented model versions */
	public List<DSSAugmentedModelVersion> augmentedModelVersions = new ArrayList<>();

	/** Project retrievable knowledges */
	public List<DSSRetrievableKnowledge> retrievableKnowledges = new ArrayList<>();

	@Override
	public String toString() {
		// The nested lists are printed in full, so the output grows with the number of datasets,
		// bundles and models.
		return "DSSProject{" +
				"dssProjectIdentifier=" + dssProjectIdentifier +
				", name='" + name + '\'' +
				", projectCreationDate='" + projectCreationDate + '\'' +
				", details=" + details +
				", datasets=" + datasets +
				", bundles=" + bundles +
				", savedModels=" + savedModels +
				", augmentedModelVersions=" + augmentedModelVersions +
				", retrievableKnowledges=" + retrievableKnowledges +
				'}';
	}

	/**
	 * Only the identifier is logged. The singleton map cannot be modified, and a null identifier
	 * is logged as a null value rather than throwing.
	 */
	@Override
	public Map<String, Object> getLoggableIdentifiers() {
		return Collections.singletonMap("dssProjectIdentifier", dssProjectIdentifier);
	}
}
