/*
 * Gathers what is known about one trained clustering model (resolved preprocessing and core
 * parameters, modeling choices, performance, cluster facts, heatmap and profiling) and answers
 * whether it can be scored or exported in Java, Python or SQL. Each check first asks the
 * preprocessing parameters about the algorithm's backend type, then asks the algorithm's metadata,
 * so the first failing reason is the one returned.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.google.gson.JsonArray;

public class ClusteringModelDetails extends ModelDetailsBase {
	public ResolvedClusteringPreprocessingParams preprocessing;
	public PreTrainClusteringModelingParams modeling;
	public ResolvedClusteringCoreParams coreParams;
	public ClusteringModelPerf perf;
	public ClusteringModelIntrinsicPerf iperf;
	public ClustersFacts facts;
	public HeatMap heatmap;
	public JsonArray clustersProfiling;

	@Override
	public ResolvedClusteringCoreParams getCoreParams() {
		return coreParams;
	}

	@Override
	public ResolvedClusteringPreprocessingParams getPreprocessing() {
		return preprocessing;
	}

	/**
	 * Returns the preprocessing refusal as it is, so its reason takes precedence over the
	 * algorithm check; ok comes back only when both stages pass.
	 */
	public CompatibilityWithReason getJavaScoreCompatibility() {
		// modeling.algorithm supplies both the backend type handed to preprocessing and the meta
		// consulted below.
		CompatibilityWithReason compat = preprocessing.getJavaCompatibility(modeling.algorithm.backendType);
		if (!compat.compatible) {
			return compat;
		}

		if (!modeling.algorithm.meta.isJavaCompatible()) {
			return CompatibilityWithReason.nok("Algorithm " + modeling.algorithm + " is not compatible with Java scoring");
		}

		return CompatibilityWithReason.ok();
	}

	public CompatibilityWithReason getJavaExportCompatibility() {
		// java compat currently equal to java scoring compat
		return getJavaScoreCompatibility();
	}

	public CompatibilityWithReason getPythonExportCompatibility() {
		CompatibilityWithReason compat = preprocessing.getPythonCompatibility(modeling.algorithm.backendType);
		if (!compat.compatible) {
			return compat;
		}

		if (!modeling.algorithm.meta.isJavaCompatible()) {
			return CompatibilityWithReason.nok("Algorithm " + modeling.algorithm + " is not compatible with Python export");
		}

		return CompatibilityWithReason.ok();
	}

	/**
	 * Same two-stage order as Java scoring, but with the SQL variants of both the preprocessing
	 * and the algorithm checks.
	 */
	public CompatibilityWithReason getSQLScoreCompatibility() {
		CompatibilityWithReason compat = preprocessing.getSQLCompatibility(modeling.algorithm.backendType);
		if (!compat.compatible) {
			return compat;
		}

		if (!modeling.algorithm.meta.isSQLCompatible()) {
			return CompatibilityWithReason.nok("Algorithm " + modeling.algorithm + " is not compatible with SQL scoring");
		}

		return CompatibilityWithReason.ok();
	}

	public CompatibilityWithReason getSQLExportCompatibility() {
		// sql compat currently equal to sql scoring compat
		return getSQLScoreCompatibility();
	}
}
