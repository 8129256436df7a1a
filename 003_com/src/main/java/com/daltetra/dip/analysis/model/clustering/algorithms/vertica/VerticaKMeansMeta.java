/*
 * Describes k-means clustering run on the Vertica backend. It names a model by its k and does no
 * parameter validation. It expands the task's k-means settings into one modeling set for each
 * combination of k and epsilon.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.vertica;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.algorithms.ClusteringAlgorithmMeta;
import com.daltetra.dip.analysis.model.core.WorkSet;

import java.util.ArrayList;
import java.util.List;

public class VerticaKMeansMeta extends ClusteringAlgorithmMeta {

    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.VERTICA;
    }

    @Override
    public String generateName(PreTrainClusteringModelingParams rpmp) {
        // The name carries only k, so candidates that differ only in epsilon share a name, such as
        // "KMeans (Vertica, k=3)".
        return "KMeans (Vertica, k=" + rpmp.k + ")";
    }

    @Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
        return "";
    }


    @Override
    public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        ClusteringModelingParams.VerticaKMeansParams km = task.modeling.vertica_kmeans_clustering;
        // When the k-means settings are disabled, no sets are produced and the empty list is
        // returned.
        if (km.enabled) {
            // Builds the cartesian product of the k and epsilon lists. For example, k values {2,
            // 5} with epsilons {0.01, 0.001} give four sets, and an empty list on either side
            // gives none.
            for (int k : km.k) {
                for (double e : km.epsilon) {
                    PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.VERTICA_KMEANS);
                    rcmp.k = k;
                    rcmp.epsilon = e;
                    // The iteration cap is a single value copied into every combination rather
                    // than being one of the grid's dimensions.
                    rcmp.max_iterations = km.max_iterations;
                    ret.add(new WorkSet.ModelingSet(rcmp));
                }
            }
        }
        return ret;
    }
}
