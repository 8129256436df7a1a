/*
 * Extends the base name, description and labels with per-model user data: a star flag, tags,
 * custom metadata, cluster display entries keyed by string, a classifier threshold, hierarchy
 * choices and a session name. All collections start empty except the two hierarchy fields.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.coremodel.ObjectCustomMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata attached to a model.
 */
public class ModelUserMeta extends BaseUserMeta {
	public boolean starred;

	public List<String> tags = new ArrayList<>();
	
	/**
	 * Custom metadata
	 */
	public ObjectCustomMetadata customMeta = new ObjectCustomMetadata();
	
	public static class ClusterMeta {
		public String color;
		public String name;
		public String description;
	}
	public Map<String, ClusterMeta> clusterMetas = new HashMap<>();

	public double activeClassifierThreshold;
		
	/**
	 * These two fields start null, unlike the other collections, so readers must handle their
	 * absence.
	 */
	public List<Integer> kept_hierarchy_node_ids;
	public Map<Integer, String> hierarchy_labels;
	
	public String sessionName;
	
}
