package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * A bundle of a project as synced to Govern. The creation date is epoch milliseconds as a string,
 * or empty when unknown.
 */
public class DSSBundle {
	public String bundleId;
	public String bundleCreationDate;
	public Map<String, Object> details = new HashMap<>();

	@Override
	public String toString() {
		return "DSSBundle{" +
				"bundleId='" + bundleId + '\'' +
				", bundleCreationDate='" + bundleCreationDate + '\'' +
				", details=" + details +
				'}';
	}
}
