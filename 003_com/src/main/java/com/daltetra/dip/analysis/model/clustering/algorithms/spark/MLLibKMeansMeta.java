/*
 * Describes the MLLib KMeans clustering algorithm: it builds names and descriptions from K, checks
 * that the requested cluster counts are positive, and expands the task's KMeans settings into one
 * training candidate per K. Both validation and expansion read
 * task.modeling.mllib_kmeans_clustering and do nothing when it is disabled.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.spark;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;

import java.util.ArrayList;
import java.util.List;

public class MLLibKMeansMeta extends MLLibAlgorithmMeta {

	@Override
    public String generateName(PreTrainClusteringModelingParams rpmp) {
    	return "KMeans (MLLib, K=" + rpmp.k + ")";
    }

	@Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
    	return "K=" + rpmp.k;
    }

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		ClusteringModelingParams.MLLibKMeansParams km = task.modeling.mllib_kmeans_clustering;

		if (km.enabled) {
			// No check is made here on the feature types, only on K.
			checks.checkAllPositive(km.kValues(), "KMeans (MLLib) requires a (positive) number of clusters");
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();

		ClusteringModelingParams.MLLibKMeansParams km = task.modeling.mllib_kmeans_clustering;

		if (km.enabled) {
			// For example, K values 2, 4 and 8 give three candidates tagged MLLIB_KMEANS, which
			// differ only in k and share seed and max_iterations.
			for (int k : km.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.MLLIB_KMEANS);
				rcmp.k = k;
				rcmp.seed = km.seed;
				rcmp.max_iterations = km.max_iterations;
				ret.add(new WorkSet.ModelingSet(rcmp));
			}
		}

		// When KMeans is disabled the list is empty, so this algorithm adds no work to the set.
		return ret;
	}
}
