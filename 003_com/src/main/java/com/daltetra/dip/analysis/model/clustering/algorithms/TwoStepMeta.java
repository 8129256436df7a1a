/*
 * Describes two-step clustering for one backend, which is fixed when the instance is built.
 * Validation warns when the pre-cluster count is large. expansion turns enabled settings into at
 * most one pre-training modeling set, choosing the MLLIB variant for the MLLIB backend and the
 * Python variant for any other backend. A task whose backend differs from this instance's backend
 * contributes nothing, so each backend's instance adds only its own set.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;

import java.util.ArrayList;
import java.util.List;

public class TwoStepMeta extends ClusteringAlgorithmMeta {
    private final MLTask.BackendType backendType;
    
    public TwoStepMeta(MLTask.BackendType backendType) {
        this.backendType = backendType;
    }

    @Override
    public MLTask.BackendType backendType() {
        return backendType;
    }

    @Override
    public String generateName(PreTrainClusteringModelingParams rcmp) {
        // The name is fixed and ignores the parameters; the description is empty.
        return "Interactive Clustering";
    }

    @Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
        return "";
    }

    @Override
    public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {
        // Settings are read from task.modeling, not from pmp.
        ClusteringModelingParams.TwoStepParams ts = task.modeling.two_step;
        // The comparison is strict, so 300 pre-clusters pass silently and 301 warn, and only when
        // two-step is enabled.
        if (ts.enabled && ts.kmeans_k > 300) {
            checks.addWarning("Many clusters for two step",
                    "You have selected " + ts.kmeans_k
                            + " pre-clusters for two-step clustering, which will result in a poorly readable model.");
        }
        
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
        // Expand the two-step algorithm.
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        ClusteringModelingParams.TwoStepParams ts = task.modeling.two_step;
        if (!ts.enabled) return ret;
        if (task.backendType != backendType) return ret;
        

        boolean isMLLib = backendType == MLTask.BackendType.MLLIB;
        PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(isMLLib? PreTrainClusteringModelingParams.Algorithm.MLLIB_TWO_STEP : PreTrainClusteringModelingParams.Algorithm.PY_TWO_STEP);
        // kmeans_k sets the pre-cluster count and n_clusters sets the final k.
        rcmp.ts_kmeans_k = ts.kmeans_k;
        rcmp.k = ts.n_clusters;
        // A seed of 0 counts as unset, so the seed default from PreTrainClusteringModelingParams
        // is kept.
        if (ts.seed != 0) {
            rcmp.seed = ts.seed;
        }
        rcmp.max_iterations = ts.max_iterations;
        
        ret.add(new WorkSet.ModelingSet(rcmp));
        return ret;
    }
}
