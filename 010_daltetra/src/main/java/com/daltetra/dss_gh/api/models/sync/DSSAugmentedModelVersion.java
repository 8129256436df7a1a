/*
 * Holds one augmented model version of a project: its LLM id plus a free-form details map that
 * starts empty, not null.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSAugmentedModelVersion {
	public String llmId;
	public Map<String, Object> details = new HashMap<>();

	@Override
	public String toString() {
		return "DSSAugmentedModelVersion{" +
				"llmId='" + llmId + '\'' +
				", details=" + details +
				'}';
	}
}
