/*
 * Describes HDBSCAN for the scikit-based backend, where the only tuned setting is the minimum
 * cluster size ratio. Validation bounds the listed ratios, and expansion makes one training
 * candidate per ratio in list order.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.HDBScanParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;

import java.util.ArrayList;
import java.util.List;

public class HDBScanMeta extends ScikitAlgorithmMeta {

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		// The name uses the mcsr abbreviation, while the description spells out the parameter.
		return "HDBScan (mcsr=" + rpmp.min_cluster_size_ratio + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "min_cluster_size_ratio=" + rpmp.min_cluster_size_ratio;
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		HDBScanParams hdbscan = task.modeling.hdb_scan_clustering;
		if (hdbscan.enabled) {
			// The whole list is checked in one call against 0.0 and 0.5, so every ratio must fall
			// in range, not just the first.
			checks.checkAllStrictlyBetween(hdbscan.min_cluster_size_ratio, 0.0, 0.5,
					"HDBSCAN requires a cluster size ratio between 0 and 0.5");
		}
	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		HDBScanParams hdbscan = task.modeling.hdb_scan_clustering;
		if (hdbscan.enabled) {
			// For example, ratios [0.01, 0.05] yield two candidates, each carrying only its own
			// ratio.
			for (double min_cluster_size_ratio : hdbscan.min_cluster_size_ratio) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.HDBSCAN);
				rcmp.min_cluster_size_ratio = min_cluster_size_ratio;
				ret.add(new ModelingSet(rcmp));
			}
		}
		return ret;
	}

}
