/*
 * Describes standard KMeans for the scikit-based backend, mirroring the mini-batch variant but
 * adding a parallel-jobs setting. Java and SQL export are reported only for the in-memory Python
 * backend. Expansion makes one candidate per cluster count.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.KMeansParams;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;

import java.util.ArrayList;
import java.util.List;

public class PyKMeansMeta extends ScikitAlgorithmMeta {

	@Override
	public boolean isJavaCompatible() {
		// Both export flags follow backendType() from the parent class rather than being fixed
		// values.
		return backendType() == BackendType.PY_MEMORY;
	}
	
	@Override
	public boolean isSQLCompatible() {
		return backendType() == BackendType.PY_MEMORY;
	}

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		return "KMeans (k=" + rpmp.k + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "k=" + rpmp.k;
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		KMeansParams km = task.modeling.kmeans_clustering;
		if (km.enabled) {
			checks.checkAllPositive(km.kValues(), "KMeans requires a (positive) number of clusters");
			// A null n_init is accepted; a set value of 0 or below fails.
			checks.check(km.n_init == null || km.n_init > 0, "KMeans requires a non-zero number of initial centroids");
		}
	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		KMeansParams km = task.modeling.kmeans_clustering;
		if (km.enabled) {
			// Each k gets its own candidate. For example, k values [5, 10] give two candidates
			// that share the sparse flag, n_init, the seed and n_jobs.
			for (int k : km.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.KMEANS);
				rcmp.k = k;
				rcmp.allow_sparse_matrices = km.allow_sparse_matrices;
				rcmp.n_init = km.n_init;
				// A seed of 0 is not copied, so the candidate keeps its initial seed.
				if (km.seed != 0) {
					rcmp.seed = km.seed;
				}
				// n_jobs is copied as it is, and validation does not check it.
				rcmp.n_jobs = km.n_jobs;
				ret.add(new ModelingSet(rcmp));
			}
		}
		return ret;
	}

}
