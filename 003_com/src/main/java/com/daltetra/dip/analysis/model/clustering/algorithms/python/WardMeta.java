/*
 * Describes agglomerative (Ward) clustering for the scikit-based backend, which is tuned only by
 * cluster count. Validation requires every count to be positive, and expansion builds one
 * candidate per count that carries nothing but k.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.WardParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;

import java.util.ArrayList;
import java.util.List;

public class WardMeta extends ScikitAlgorithmMeta {

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		return "Agglomerative Clustering (K=" + rpmp.k + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "k=" + rpmp.k;
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		WardParams wc = task.modeling.ward_clustering;
		if (wc.enabled) {
			// Counts are checked only when the algorithm is enabled, so a disabled entry with bad
			// values passes.
			checks.checkAllPositive(wc.kValues(),
					"Agglomerative clustering requires a (positive) number of clusters");
		}

	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		WardParams wc = task.modeling.ward_clustering;
		if (wc.enabled) {
			// For example, k values [2, 3, 4] give three candidates in list order.
			for (int k : wc.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.WARD);
				rcmp.k = k;
				ret.add(new ModelingSet(rcmp));
			}
		}
		// When the algorithm is disabled, an empty list is returned and the task gains no
		// candidates from it.
		return ret;
	}

}
