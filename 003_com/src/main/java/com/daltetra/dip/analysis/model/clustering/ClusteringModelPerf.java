/*
 * Holds clustering performance results and exposes the four headline metrics as a name-to-value
 * map.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.MetricMapProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ClusteringModelPerf implements MetricMapProvider {

	public static class Metrics {
		public double silhouette;
		public double inertia;
		public double nbClusters;
		public double ssRatio;
	}

	public Metrics metrics;
	public JsonObject variables_importance;
	public long train_nb_features;
	public long train_nb_records;
	public long train_nb_outliers;
	public JsonArray cluster_description;
	public JsonArray reduce_vars;

	public String[] processed_feature_names;

	@Override
	public Map<String, Double> getMetricMap(boolean withStdMetrics) {
		// A new map is built on each call, so callers may change it freely.
		Map<String, Double> result = new HashMap<>();
		result.put("silhouette", metrics.silhouette);
		result.put("inertia", metrics.inertia);
		result.put("nbClusters", metrics.nbClusters);
		result.put("ssRatio", metrics.ssRatio);
		return result;
	}
}
