package com.daltetra.dss_gh.api.models.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A saved model of a project as synced to Govern, with its versions. The versions are of the
 * subclass of DSSSavedModelVersion that matches the kind of model.
 */
public class DSSSavedModel {
	public String savedModelId;
	public String savedModelCreationDate;
	public String name;
	public Map<String, Object> details = new HashMap<>();
	public List<DSSSavedModelVersion> savedModelVersions = new ArrayList<>();

	@Override
	public String toString() {
		return "DSSSavedModel{" +
				"savedModelId='" + savedModelId + '\'' +
				", savedModelCreationDate='" + savedModelCreationDate + '\'' +
				", name='" + name + '\'' +
				", details=" + details +
				", savedModelVersions=" + savedModelVersions +
				'}';
	}
}
