/*
 * Holds the clustering parameters as they stand after training, with largely the same fields as
 * the pre-train set, and reports the algorithm name for the trained model.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;

public class PostTrainClusteringModelingParams implements PostTrainModelingParams {
	public PreTrainClusteringModelingParams.Algorithm algorithm;
	public int k;
	public int n_jobs = 2;
	public int max_iterations;
	public double epsilon;
	public double min_cluster_size_ratio;
	public double min_sample_ratio;
	public double gamma;
	public double coef0;
	public String affinity; // {nearest_neighbors, rbf, precompute} for Spectral
	public Integer seed;
	public String init; // {k-means++ , random}
	public Integer n_init;
	public String scikit_clf; // only used by custom scikit model
	public String custom_model_name; // only used by mllib custom model
	public boolean custom_has_k;
	public PredictionModelingParams.MLLibCustomGridParams mllib_custom;
	/**
	 * isolation_forest and metrics start non-null, so their fields can be read without null checks
	 * even when never assigned.
	 */
	public ClusteringModelingParams.IsolationForestParams isolation_forest = new ClusteringModelingParams.IsolationForestParams();

	public int ts_kmeans_k;
	public ClusteringModelingParams.MetricParams metrics = new ClusteringModelingParams.MetricParams();

	@Override
	public ModelTrainInfo.PostSearchDescription generatePostSearchDescription(ModelTrainInfo.PreSearchDescription preSearchDescription, PreTrainModelingParams before) {
		// Clustering models do not generate a post-search description
		return null;
	}

	@Override
	public String getAlgorithmName() {
		return algorithm.name();
	}
}
