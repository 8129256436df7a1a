/*
 * Builds default k-means-style algorithm settings for a clustering task, choosing the set by
 * backend. MLlib gets k-means and Gaussian mixture, H2O gets k-means, and every other backend
 * except VERTICA gets the in-memory suite: k-means, mini-batch k-means, Ward, spectral, DBSCAN,
 * HDBSCAN and GMM. initAlgorithmsParams either starts from a new parameter object or resets only
 * this backend's entries inside the task's existing modeling. guessAlgorithms then fills in those
 * entries. Outlier and reduction handling comes unchanged from ClusteringGuesser.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import org.apache.log4j.Logger;

public class DefaultClusteringGuesser extends ClusteringGuesser {
    public DefaultClusteringGuesser(ClusteringMLTask task, MemTable table) {
        super (task, table);
    }

    /**
     * With keepExistingParams, task.modeling itself is edited and only the current backend's
     * entries are replaced by defaults; the other entries keep their values. These backend
     * branches must match the ones in guessAlgorithms, which writes into exactly these entries.
     */
    private ClusteringModelingParams initAlgorithmsParams(boolean keepExistingParams) {
        ClusteringModelingParams params;

        if (keepExistingParams) {
            params = task.modeling;
            if (task.backendType == MLTask.BackendType.MLLIB) {
                params.mllib_kmeans_clustering = new ClusteringModelingParams.MLLibKMeansParams();
                params.mllib_gaussian_mixture_clustering = new ClusteringModelingParams.MLLibGaussianMixtureParams();
            } else if (task.backendType == MLTask.BackendType.H2O) {
                params.h2o_kmeans = new ClusteringModelingParams.H2OKMeansModelingParams();
            } else {
                params.kmeans_clustering = new ClusteringModelingParams.KMeansParams();
                params.mini_batch_kmeans_clustering = new ClusteringModelingParams.MiniBatchKMeansParams();
                params.ward_clustering = new ClusteringModelingParams.WardParams();
                params.spectral_clustering = new ClusteringModelingParams.SpectralParams();
                params.db_scan_clustering = new ClusteringModelingParams.DBScanParams();
                params.hdb_scan_clustering = new ClusteringModelingParams.HDBScanParams();
                params.gmm_clustering = new ClusteringModelingParams.GMMParams();
            }
        } else {
            params = new ClusteringModelingParams();
        }

        return params;
    }

    @Override
    public ClusteringModelingParams guessAlgorithms(boolean keepExistingParams) {
        ClusteringModelingParams params = initAlgorithmsParams(keepExistingParams);

        // Only MLlib k-means is enabled here. The Gaussian mixture gets k and iteration values,
        // but its enabled flag is left as the defaults set it.
        if (task.backendType == MLTask.BackendType.MLLIB) {
            params.mllib_kmeans_clustering.enabled = true;
            params.mllib_kmeans_clustering.k = new int[] { 3, 5, 7 };
            params.mllib_kmeans_clustering.max_iterations = 25;

            params.mllib_gaussian_mixture_clustering.k = new int[] { 5 };
            params.mllib_gaussian_mixture_clustering.max_iterations = 25;
            params.mllib_gaussian_mixture_clustering.setFactoryKValues();
        } else if (task.backendType == MLTask.BackendType.H2O) {
            // H2O k-means tries k of 3, 5 and 7 with up to 50 iterations and PlusPlus
            // initialisation.
            params.h2o_kmeans.k = new int[] { 3, 5, 7 };

            params.h2o_kmeans.max_iterations = 50;
            params.h2o_kmeans.init = "PlusPlus";
            params.h2o_kmeans.enabled = true;
        } else {
            // VERTICA is rejected only after initAlgorithmsParams has run. In keep mode,
            // task.modeling's in-memory entries are therefore already reset, and reguessAlgorithms
            // has already disabled everything, when this throws.
            if (task.backendType == MLTask.BackendType.VERTICA) throw new IllegalArgumentException(task.backendType + " not supported.");

            // Of the in-memory algorithms, only plain k-means is enabled; the rest receive
            // parameter values but keep their default enabled state.
            params.kmeans_clustering.enabled = true;
            params.kmeans_clustering.setFactoryKValues();

            params.mini_batch_kmeans_clustering.setFactoryKValues();

            params.ward_clustering.setFactoryKValues();
            params.spectral_clustering.setFactoryKValues();

            params.gmm_clustering.setFactoryKValues();

            params.db_scan_clustering.epsilon = new double[] { 0.5 };
            params.db_scan_clustering.min_sample_ratio = 0.1;

            // HDBSCAN gets four candidate minimum cluster sizes as row ratios, while DBSCAN gets a
            // single epsilon and sample ratio.
            params.hdb_scan_clustering.min_cluster_size_ratio = new double[] { 0.01, 0.03, 0.1, 0.3 };

            // The GMM iteration limit is set after setFactoryKValues on the same object.
            params.gmm_clustering.max_iterations = 100;
        }

        return params;
    }

    private static Logger logger = Logger.getLogger("dku.analysis.guess");

}
