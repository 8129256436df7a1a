/*
 * Describes KMeans run through Sparkling Water (H2O) for the MLLib algorithm family. It reads
 * task.modeling.h2o_kmeans instead of the MLLib KMeans settings, validates positive K values, and
 * expands them into SPARKLING_KMEANS candidates that, unlike the MLLib ones, also carry the init
 * setting.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.spark;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;

import java.util.ArrayList;
import java.util.List;

public class SparklingKMeansMeta extends MLLibAlgorithmMeta {

	@Override
    public String generateName(PreTrainClusteringModelingParams rpmp) {
    	// Uses a lowercase k in the label, unlike the MLLib metas.
    	return "KMeans (H2O, k="+rpmp.k+")";
    }

	@Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
    	return "k=" + rpmp.k;
    }

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {
		// Only the h2o_kmeans block of the task is consulted, so toggling the MLLib KMeans block
		// has no effect on this algorithm.
		ClusteringModelingParams.H2OKMeansModelingParams km = task.modeling.h2o_kmeans;

		if (km.enabled) {
			checks.checkAllPositive(km.kValues(), "KMeans requires a positive number of clusters !");
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();

		ClusteringModelingParams.H2OKMeansModelingParams km = task.modeling.h2o_kmeans;

		if (km.enabled) {
			for (int k : km.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.SPARKLING_KMEANS);
				rcmp.k = k;
				// The init strategy is copied as well, so each candidate trains with the same
				// initialization as the task settings.
				rcmp.init = km.init;
				rcmp.seed = km.seed;
				rcmp.max_iterations = km.max_iterations;
				ret.add(new WorkSet.ModelingSet(rcmp));
			}
		}

		return ret;
	}
}
