/*
 * Carries a dataset's name, its creation date string and a free-form details map for Govern;
 * toString prints all three.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * A dataset of a project as synced to Govern.
 */
public class DSSDataset {
	public String datasetName;
	public String datasetCreationDate;
	/**
	 * Starts empty rather than null, so entries can be put in directly.
	 */
	public Map<String, Object> details = new HashMap<>();

	@Override
	public String toString() {
		return "DSSDataset{" +
				"datasetName='" + datasetName + '\'' +
				", datasetCreationDate='" + datasetCreationDate + '\'' +
				", details=" + details +
				'}';
	}
}
