/*
 * Sets the in-memory Python backend for every scikit-based clustering algorithm that extends this
 * class.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.algorithms.ClusteringAlgorithmMeta;

public abstract class ScikitAlgorithmMeta extends ClusteringAlgorithmMeta {

    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.PY_MEMORY;
    }

}
