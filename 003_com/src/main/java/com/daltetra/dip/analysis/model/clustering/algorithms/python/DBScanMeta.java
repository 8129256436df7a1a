/*
 * Describes DBSCAN for the scikit-based backend. Validation rejects a missing or non-positive
 * epsilon and an out-of-range sample ratio. Expansion makes one training candidate per epsilon,
 * and every candidate shares the single min sample ratio.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.DBScanParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class DBScanMeta extends ScikitAlgorithmMeta {

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		// The name shows only epsilon; the ratio appears only in the description.
		return "DBScan (eps=" + rpmp.epsilon + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "epsilon=" + rpmp.epsilon + ", msr=" + rpmp.min_sample_ratio;
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		DBScanParams dbscan = task.modeling.db_scan_clustering;
		if (dbscan.enabled) {
			// Emptiness is checked first because an empty list would pass the per-value loop below
			// without raising any error.
			ErrorContext.checkNotEmpty(dbscan.epsilon, "DBSCAN requires an epsilon value");
			for (double epsilon: dbscan.epsilon) {
				checks.checkPositive(epsilon, "DBSCAN requires a positive epsilon value");
			}
			// The accepted range is (0, 1]: a ratio of 0 fails, while 0.5 and 1 pass.
			checks.check(dbscan.min_sample_ratio > 0 && dbscan.min_sample_ratio <= 1,
					"DBSCAN requires a min sample ratio between 0 (excluded) and 1 (included)");
		}
	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		DBScanParams dbscan = task.modeling.db_scan_clustering;
		if (dbscan.enabled) {
			// For example, epsilon [0.5, 1.0] with ratio 0.2 gives two candidates, (0.5, 0.2) and
			// (1.0, 0.2), in list order.
			for (double epsilon: dbscan.epsilon) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.DBSCAN);
				rcmp.epsilon = epsilon;
				rcmp.min_sample_ratio = dbscan.min_sample_ratio;
				ret.add(new ModelingSet(rcmp));
			}
		}
		return ret;
	}

}
