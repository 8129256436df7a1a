/*
 * Abstract base for clustering algorithm descriptions whose models run on the MLlib backend;
 * subclasses supply naming, validation and expansion.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.spark;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.algorithms.ClusteringAlgorithmMeta;

public abstract class MLLibAlgorithmMeta extends ClusteringAlgorithmMeta {

	@Override
	public MLTask.BackendType backendType() {
		return MLTask.BackendType.MLLIB;
	}

}
