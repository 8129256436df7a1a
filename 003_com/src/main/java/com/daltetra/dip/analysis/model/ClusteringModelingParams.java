/*
 * Holds the settings for every clustering and anomaly-detection algorithm in one object, with one
 * nested parameter class per algorithm and an enabled flag on each. Algorithms that search over a
 * number of clusters extend KBasedModelingParams, which gives either an explicit k list or an
 * evenly spaced range through kValues. MetricParams picks the metric used to rank results, and the
 * custom Python and MLlib lists add user-supplied models. disableAll switches off every algorithm,
 * including each custom entry.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class ClusteringModelingParams {

    public static class ClusterNumbersLinearRange {
        public final int min;
        public final int max;
        public final int nbValues;

        /**
         * Rejects zero or negative bounds and an inverted range, so getClusters always has at
         * least one value to produce.
         */
        public ClusterNumbersLinearRange(int min, int max, int nbValues) {
            if (min <= 0 || max <= 0 || nbValues <= 0) {
                throw new IllegalArgumentException("min, max  or nbValues must be greater than 0.");
            } else if (min > max) {
                throw new IllegalArgumentException("min value must be less than max value");
            }
            this.min = min;
            this.max = max;
            this.nbValues = nbValues;
        }

        public int[] getClusters() {
            // Capped at the number of integers in [min, max], so asking for 10 values in 3..5
            // gives only 3 values and no duplicates.
            int[] k = new int[Math.max(0, Math.min(this.max - this.min + 1, this.nbValues))];

            float offset = 0;
            // When min == max the length is 1 and this is 0/0 = NaN, but the loop writes k[0] =
            // min before the NaN offset is used. Example: 1..10 with 4 values gives interval 3 and
            // k = 1, 4, 7, 10.
            float interval = (float) (this.max - this.min) / (k.length - 1);
            for (int i = 0; i < k.length; i++) {
                // Math.round rounds halves up, so 1..6 with 3 values (interval 2.5) gives 1, 4, 6.
                k[i] = Math.round(this.min + offset);
                offset += interval;
            }

            return k;
        }
    }

    static class KBasedModelingParams {
        public int[] k = new int[] {3, 5, 7};
        public boolean useClusterRange = false;
        public ClusterNumbersLinearRange range = new ClusterNumbersLinearRange(3, 7, 3);

        /**
         * With the factory defaults both branches give {3, 5, 7}; only the chosen source is read,
         * so edits to the other have no effect.
         */
        public int[] kValues() {
            return this.useClusterRange ? this.range.getClusters() : this.k;
        }

        /**
         * Resets all three fields to the same values as the field initializers, replacing the
         * arrays and range instead of editing them.
         */
        public void setFactoryKValues() {
            this.k = new int[] {3, 5, 7};
            this.useClusterRange = false;
            this.range = new ClusterNumbersLinearRange(3, 7, 3);
        }
    }


    public static class MiniBatchKMeansParams extends KBasedModelingParams {
        public boolean enabled;
        public int seed = 1337;
        public boolean allow_sparse_matrices = true;
        public Integer n_init = null;
    }

    public static class KMeansParams extends KBasedModelingParams {
        /**
         * Both statics are read once, when the class is initialized.
         */
        private static boolean isMacOSX = "Mac OS X".equals(System.getProperty("os.name"));
        /**
         * A value that is not an integer makes Integer.parseInt throw during class initialization,
         * so KMeansParams cannot be loaded.
         */
        private static int defaultNJobs = Integer.parseInt(DKUApp.getProperty("dku.kmeans.default_n_jobs", "2"));
        public boolean enabled;
        public int seed = 1337;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = isMacOSX ? 1 : defaultNJobs;
        public boolean allow_sparse_matrices = true;
        public Integer n_init = null;
    }


    public static class MLLibKMeansParams extends KBasedModelingParams {
        public boolean enabled;
        public int seed = 1337;
        public int max_iterations;
    }

    public static class H2OKMeansModelingParams extends KBasedModelingParams {
        public boolean enabled;
        public int seed = 1337;
        public int max_iterations;
        public String init;
    }

    public static class MLLibGaussianMixtureParams extends KBasedModelingParams {
        public int seed =  1337;
        public boolean enabled;
        public int max_iterations;
    }

    public static class WardParams extends KBasedModelingParams {
        public boolean enabled;
    }

    public static class SpectralParams extends KBasedModelingParams {
        public boolean enabled;
        public boolean affinity_rbf;
        public boolean affinity_nearest_neighbors;
        public boolean affinity_sigmoid;
        public boolean affinity_polynomial = true;
        public double[] gamma = new double[] {0};
        public double coef0;
        public int seed = 1337;
    }

    public static class DBScanParams {
        /**
         * Empty by default, so no epsilon values are set until the caller adds some.
         */
        public double[] epsilon = new double[0];
        public double min_sample_ratio;
        public boolean enabled;
    }

    public static class HDBScanParams {
        /**
         * Cluster sizes are given as ratios, four candidates by default.
         */
        public double[] min_cluster_size_ratio = new double[] { 0.01, 0.03, 0.10, 0.30 };
        public boolean enabled;
    }

    @Deprecated
    public static class VerticaKMeansParams {
        public boolean enabled;
        public int[] k = new int[] {5};
        public double[] epsilon = new double[] {0.0001};
        public int max_iterations = 50;
        public String description;
    }

    public static class GMMParams extends KBasedModelingParams {
        public boolean enabled;
        public int max_iterations;
        public int seed = 1337;
    }

    public static class TwoStepParams {
        public int kmeans_k = 50;
        public int n_clusters = 5;
        public int seed = 1337;
        public int max_iterations = 30;
        public boolean enabled;
    }


    /**
     * Anomaly-detection settings kept with the clustering settings so disableAll can switch them
     * off with the rest.
     */
    public static class IsolationForestParams {
        public int k = 2;
        public boolean enabled;
        public int n_estimators = 100;
        public float max_samples = 0.5f;
        public float max_features = 1.0f;
        public float contamination = 0.05f;
        public boolean use_auto_contamination = false;
        public boolean bootstrap = true;
        public int max_anomalies = 100;
        public int n_samples = 256;
        public int max_depth = 15;
        public int seed = 1337;
        public boolean allow_sparse_matrices = true;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 1;
    }

    /**
     * Every algorithm gets a default instance, so these fields are not null unless replaced after
     * construction.
     */
    public DBScanParams db_scan_clustering = new DBScanParams();
    public HDBScanParams hdb_scan_clustering = new HDBScanParams();
    public SpectralParams spectral_clustering = new SpectralParams();
    public WardParams ward_clustering = new WardParams();
    public KMeansParams kmeans_clustering = new KMeansParams();
    public MiniBatchKMeansParams mini_batch_kmeans_clustering = new MiniBatchKMeansParams();
    public GMMParams gmm_clustering = new GMMParams();
    public MLLibKMeansParams mllib_kmeans_clustering = new MLLibKMeansParams();
    public MLLibGaussianMixtureParams mllib_gaussian_mixture_clustering = new MLLibGaussianMixtureParams();
    public H2OKMeansModelingParams h2o_kmeans = new H2OKMeansModelingParams();
    public TwoStepParams two_step = new TwoStepParams();
    public IsolationForestParams isolation_forest = new IsolationForestParams();

    @Deprecated
    public VerticaKMeansParams vertica_kmeans_clustering = new VerticaKMeansParams();

    public MetricParams metrics = new MetricParams();

    public enum EvaluationMetric {
        SILHOUETTE,
        INERTIA,
        NB_CLUSTERS,
        CUSTOM
    }

    public static class MetricParams {
        /**
         * Silhouette is the default ranking metric.
         */
        public EvaluationMetric evaluationMetric = EvaluationMetric.SILHOUETTE;
        public String customEvaluationMetricName;
    }

    public static class ClusteringCustomPythonParams {
        public boolean enabled;
        public String code;
        public String name;
        public boolean custom_has_k;
        /**
         * Empty by default.
         */
        public int[] k = new int[0];
    }

    public List<ClusteringCustomPythonParams> custom_python = new ArrayList<>();

    public List<PredictionModelingParams.MLLibCustomGridParams> custom_mllib = new ArrayList<>();

    /**
     * Only the enabled flags change; every other setting is kept, so re-enabling an algorithm
     * restores its previous configuration.
     */
    public void disableAll() {
        db_scan_clustering.enabled = false;
        hdb_scan_clustering.enabled = false;
        spectral_clustering.enabled = false;
        ward_clustering.enabled = false;
        kmeans_clustering.enabled = false;
        mini_batch_kmeans_clustering.enabled = false;
        gmm_clustering.enabled = false;
        mllib_kmeans_clustering.enabled = false;
        mllib_gaussian_mixture_clustering.enabled = false;
        h2o_kmeans.enabled = false;
        two_step.enabled = false;
        isolation_forest.enabled = false;
        // Both custom lists are walked entry by entry; empty lists are simply skipped.
        for (ClusteringCustomPythonParams customPythonParams: custom_python) {
            customPythonParams.enabled = false;
        }
        for (PredictionModelingParams.MLLibCustomGridParams customMLLib: custom_mllib) {
            customMLLib.enabled = false;
        }
    }
}
