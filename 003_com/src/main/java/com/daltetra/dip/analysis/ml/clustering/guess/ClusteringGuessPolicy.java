/*
 * Lists the clustering guess policies. Each one carries a GuessPolicyMeta, and toMap flattens that
 * meta into a string-keyed map.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import java.util.HashMap;
import java.util.Map;

public enum ClusteringGuessPolicy {

	KMEANS(new GuessPolicyMeta.DefaultClusteringGuessPolicyMeta()),
	INTERACTIVE(new GuessPolicyMeta.InteractiveClusteringGuessPolicyMeta()),
	ANOMALY_DETECTION(new GuessPolicyMeta.AnomalyDetectionGuessPolicyMeta()),
	ALGORITHMS(new GuessPolicyMeta.AlgorithmsPolicyMeta()),
	CUSTOM(new GuessPolicyMeta.CustomPolicyMeta());

	public final GuessPolicyMeta meta;
	private ClusteringGuessPolicy(GuessPolicyMeta meta) {
		this.meta = meta;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The enum does not override toString(), so the id is the constant name, for example
		// "KMEANS" or "CUSTOM".
		map.put("id", toString());
		map.put("name", meta.name());
		map.put("thumbnail", meta.thumbnail());
		map.put("icon", meta.icon());
		map.put("analysis_name", meta.analysisDefaultName());
		map.put("description", meta.description());
		map.put("supported_backends", meta.supportedBackends());
		return map;
	}
}
