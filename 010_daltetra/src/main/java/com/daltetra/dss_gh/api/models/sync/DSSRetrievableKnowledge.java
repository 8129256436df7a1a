/*
 * Carries a retrievable knowledge's id, its display name, its creation date string and free-form
 * details for Govern; toString prints all four.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * A retrievable knowledge of a project as synced to Govern.
 */
public class DSSRetrievableKnowledge {
	public String retrievableKnowledgeId;
	public String name;
	public String retrievableKnowledgeCreationDate;
	/**
	 * Starts empty rather than null, so entries can be put in directly.
	 */
	public Map<String, Object> details = new HashMap<>();

	@Override
	public String toString() {
		return "DSSRetrievableKnowledge{" +
				"retrievableKnowledgeId='" + retrievableKnowledgeId + '\'' +
				", name='" + name + '\'' +
				", retrievableKnowledgeCreationDate='" + retrievableKnowledgeCreationDate + '\'' +
				", details=" + details +
				'}';
	}
}
