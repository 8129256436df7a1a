/*
 * Builds anomaly-detection defaults for a clustering task. guessAlgorithms turns on isolation
 * forest with four jobs, either in a new parameter set or in the task's current modeling after
 * resetting its isolation-forest entry. guessOutliersAndReduction turns off outlier handling and
 * dimensionality reduction. ClusteringGuesser's guessAllSettings and reguessAlgorithms call both
 * overrides.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class AnomalyDetectionGuesser extends ClusteringGuesser {

    public AnomalyDetectionGuesser(ClusteringMLTask task, MemTable table) {
        super (task, table);
    }

    /**
     * When keepExistingParams is true, the task's own modeling object is edited and returned, not
     * a copy, and only isolation_forest is reset to defaults. When false, the new
     * ClusteringModelingParams must already hold a non-null isolation_forest, because
     * guessAlgorithms writes into it.
     */
    private ClusteringModelingParams initAlgorithmsParams(boolean keepExistingParams) {
        ClusteringModelingParams params;

        if (keepExistingParams) {
            params = task.modeling;
            params.isolation_forest = new ClusteringModelingParams.IsolationForestParams();
        } else {
            params = new ClusteringModelingParams();
        }

        return params;
    }

    @Override
    public ClusteringModelingParams guessAlgorithms(boolean keepExistingParams) {
        ClusteringModelingParams params = initAlgorithmsParams(keepExistingParams);

        params.isolation_forest.enabled = true;
        params.isolation_forest.n_jobs = 4;

        return params;
    }

    /**
     * This replaces the base version entirely, so outliers are set to NONE on every backend, not
     * only Spark ones, and outliers.min_n is never set here.
     */
    @Override
    public void guessOutliersAndReduction() {
        task.preprocessing.outliers.method = ClusteringPreprocessingParams.OutliersHandlingMethod.NONE;
        task.preprocessing.reduce.disable = true;
        task.preprocessing.reduce.enable = false;
    }

}
