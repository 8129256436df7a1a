/*
 * Describes mini-batch KMeans for the scikit-based backend. Java and SQL export are both reported
 * only when the inherited backend is the in-memory Python one. Expansion makes one candidate per
 * cluster count, and each candidate shares the sparse-matrix flag, the init count and the seed.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.MiniBatchKMeansParams;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;

import java.util.ArrayList;
import java.util.List;

public class MiniBatchKmeansMeta extends ScikitAlgorithmMeta {

	@Override
	public boolean isJavaCompatible() {
		return backendType() == BackendType.PY_MEMORY;
	}
	
	@Override
	public boolean isSQLCompatible() {
		return backendType() == BackendType.PY_MEMORY;
	}

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		return "Mini-batch KMeans (k=" + rpmp.k + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "k=" + rpmp.k;
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		MiniBatchKMeansParams mbkm = task.modeling.mini_batch_kmeans_clustering;
		if (mbkm.enabled) {
			checks.checkAllPositive(mbkm.kValues(), "Mini-Batch KMeans requires a (positive) number of clusters");
			// A null n_init passes and leaves the count unset; any set value must be at least 1,
			// so 0 is rejected.
			checks.check(mbkm.n_init == null || mbkm.n_init > 0,
					"Mini-Batch KMeans requires a non-zero number of initial centroids");
		}
	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		MiniBatchKMeansParams mbkm = task.modeling.mini_batch_kmeans_clustering;
		if (mbkm.enabled) {
			// For k values [2, 4, 8] this builds three candidates that differ only in k.
			for (int k : mbkm.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.MiniBatchKMeans);
				rcmp.k = k;
				rcmp.allow_sparse_matrices = mbkm.allow_sparse_matrices;
				rcmp.n_init = mbkm.n_init;
				// A seed of 0 is not copied, so the candidate keeps the seed it was created with;
				// any other value is passed through.
				if (mbkm.seed != 0) {
					rcmp.seed = mbkm.seed;
				}
				ret.add(new ModelingSet(rcmp));
			}
		}
		return ret;
	}

}
