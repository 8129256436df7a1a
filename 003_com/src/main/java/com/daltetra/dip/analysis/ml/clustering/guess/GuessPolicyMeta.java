/*
 * Describes the setup choices offered for a clustering task. Each policy gives its supported
 * backends, a default analysis name with a {dataset} placeholder, a display name, a description,
 * thumbnail and icon keys, and a factory for the guesser that fills in the task's settings. Five
 * nested implementations are shown. The k-means and choose-algorithms policies both build
 * DefaultClusteringGuesser, while the interactive, anomaly detection and custom policies each
 * build their own guesser. Every metadata method returns a constant and none of the classes has
 * fields, so one instance gives the same answers on every call.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.Arrays;
import java.util.List;

public interface GuessPolicyMeta {
    /**
     * getGuesser does not check the task's backend against this list, so any such check falls to
     * the caller.
     */
    List<MLTask.BackendType> supportedBackends();

    /**
     * The returned text contains the literal {dataset}, which is not substituted here.
     */
    String analysisDefaultName();

    String name();

    String description();

    /**
     * Both return plain string keys, not image data.
     */
    String thumbnail();
    String icon();

    /**
     * Returns a new guesser on each call, bound to the given task and table; that guesser writes
     * its guesses into the task.
     */
    ClusteringGuesser getGuesser(ClusteringMLTask task, MemTable table);

    /**
     * Lists exactly the three backends DefaultClusteringGuesser fills in; VERTICA, which that
     * guesser rejects with an exception, is left out.
     */
    public static class DefaultClusteringGuessPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<MLTask.BackendType> supportedBackends() {
            // Arrays.asList builds a new fixed-size list on each call, so callers cannot add or
            // remove entries.
            return Arrays.asList(MLTask.BackendType.PY_MEMORY,
                                 MLTask.BackendType.MLLIB,
                                 MLTask.BackendType.H2O);
        }

        @Override
        public String analysisDefaultName() {
            return "Clustering on {dataset}";
        }

        @Override
        public String name() {
            return "K-Means";
        }

        @Override
        public String thumbnail() {
            return "kmeans";
        }

        @Override
        public String icon() {
            return "dku-icon-recipe-clustering-circle-fill";
        }

        @Override
        public String description() {
            return "Create a k-means clustering of the dataset";
        }

        @Override
        public ClusteringGuesser getGuesser(ClusteringMLTask task, MemTable table) {
             return new DefaultClusteringGuesser(task, table);
        }
    }

    /**
     * Offered only on PY_MEMORY and MLLIB, unlike the k-means policy, which also lists H2O.
     */
    public static class InteractiveClusteringGuessPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<MLTask.BackendType> supportedBackends() {
            return Arrays.asList(MLTask.BackendType.PY_MEMORY,
                                 MLTask.BackendType.MLLIB);
        }

        @Override
        public String analysisDefaultName() {
            return "Interactive Clustering on {dataset}";
        }

        @Override
        public String name() {
            return "Interactive Clustering";
        }

        @Override
        public String thumbnail() {
            return "interactive-clustering";
        }

        @Override
        public String icon() {
            return "dku-icon-hand-pointing-down";
        }

        @Override
        public String description() {
            return "Build a two-step clustering model which allows to manually modify the clustering after training.";
        }

        @Override
        public ClusteringGuesser getGuesser(ClusteringMLTask task, MemTable table) {
            return new InteractiveClusteringGuesser(task, table);
        }
    }

    /**
     * AnomalyDetectionGuesser sets the same isolation-forest values whatever the backend, so this
     * list is the only place where the backends for this policy are narrowed.
     */
    public static class AnomalyDetectionGuessPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<MLTask.BackendType> supportedBackends() {
            return Arrays.asList(MLTask.BackendType.PY_MEMORY,
                                 MLTask.BackendType.MLLIB);
        }

        @Override
        public String analysisDefaultName() {
            return "Anomaly detection on {dataset}";
        }

        @Override
        public String name() {
            return "Anomaly Detection";
        }

        @Override
        public String thumbnail() {
            return "anomaly";
        }

        @Override
        public String icon() {
            return "dku-icon-search";
        }

        @Override
        public String description() {
            return "Build a model to detect outliers (anomalies) in the data.";
        }

        @Override
        public ClusteringGuesser getGuesser(ClusteringMLTask task, MemTable table) {
            return new AnomalyDetectionGuesser(task, table);
        }
    }

    /**
     * Uses the same guesser and backends as the k-means policy and differs only in its name,
     * description and image keys. getGuesser therefore produces identical initial settings for
     * both policies.
     */
    public static class AlgorithmsPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<MLTask.BackendType> supportedBackends() {
            return Arrays.asList(MLTask.BackendType.PY_MEMORY,
                                 MLTask.BackendType.MLLIB,
                                 MLTask.BackendType.H2O);
        }

        @Override
        public String analysisDefaultName() {
            return "Choose Algorithms to use on {dataset}";
        }

        @Override
        public String name() {
            return "Choose Algorithms";
        }

        @Override
        public String thumbnail() {
            return "algorithms";
        }

        @Override
        public String icon() {
            return "dku-icon-menu-grid-dots";
        }

        @Override
        public String description() {
            return "Select the algorithms and the hyper parameters to use in cross-validation.";
        }

        @Override
        public ClusteringGuesser getGuesser(ClusteringMLTask task, MemTable table) {
            return new DefaultClusteringGuesser(task, table);
        }
    }

    /**
     * Offered on PY_MEMORY and MLLIB, and builds a CustomClusteringGuesser bound to the given task
     * and table.
     */
    public static class CustomPolicyMeta implements GuessPolicyMeta {
        @Override
        public List<MLTask.BackendType> supportedBackends() {
            return Arrays.asList(MLTask.BackendType.PY_MEMORY,
                                 MLTask.BackendType.MLLIB);
        }

        @Override
        public String analysisDefaultName() {
            return "Write your own estimator for {dataset}";
        }

        @Override
        public String name() {
            return "Write Your Own Estimator";
        }

        @Override
        public String thumbnail() {
            return "predictors";
        }

        @Override
        public String icon() {
            return "dku-icon-keyboard";
        }

        @Override
        public String description() {
            return "Train your own Python or Scala models.";
        }

        @Override
        public ClusteringGuesser getGuesser(ClusteringMLTask task, MemTable table) {
            return new CustomClusteringGuesser(task, table);
        }
    }
}
