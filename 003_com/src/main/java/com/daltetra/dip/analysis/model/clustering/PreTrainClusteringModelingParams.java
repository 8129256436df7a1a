/*
 * Holds the clustering parameters chosen before training and defines the Algorithm enum, which
 * ties each supported algorithm to a metadata object giving its backend type, its naming and its
 * Java and SQL compatibility. Algorithms from several backends share this one enum and are told
 * apart by each meta's backend type. generateName hands the whole parameter object to the selected
 * algorithm's meta, and the evaluation metric name comes from the metrics block.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.algorithms.ClusteringAlgorithmMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.IsolationForestMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.TwoStepMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.CustomScikitModel;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.DBScanMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.HDBScanMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.MiniBatchKmeansMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.PyGMMMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.PyKMeansMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.SpectralMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.python.WardMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.spark.MLLibCustomMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.spark.MLLibGMMMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.spark.MLLibKMeansMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.spark.SparklingKMeansMeta;
import com.daltetra.dip.analysis.model.clustering.algorithms.vertica.VerticaKMeansMeta;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;

public class PreTrainClusteringModelingParams implements PreTrainModelingParams {
	/**
	 * Each constant owns one meta instance, created when the enum class is initialised;
	 * backendType is copied from that meta so callers need not go through it.
	 */
	public enum Algorithm {
		KMEANS(new PyKMeansMeta()),
		MiniBatchKMeans(new MiniBatchKmeansMeta()),
		SPECTRAL(new SpectralMeta()),
		WARD(new WardMeta()),
		DBSCAN(new DBScanMeta()),
		HDBSCAN(new HDBScanMeta()),
		GMM(new PyGMMMeta()),
		SCIKIT_MODEL(new CustomScikitModel()),
		/**
		 * TwoStepMeta and IsolationForestMeta take the backend as an argument, so one meta class
		 * serves both a PY_MEMORY and an MLLIB constant.
		 */
		PY_TWO_STEP(new TwoStepMeta(MLTask.BackendType.PY_MEMORY)),
		PY_ISOLATION_FOREST(new IsolationForestMeta(MLTask.BackendType.PY_MEMORY)),
		MLLIB_KMEANS(new MLLibKMeansMeta()),
		MLLIB_GAUSSIAN_MIXTURE(new MLLibGMMMeta()),
		MLLIB_CUSTOM(new MLLibCustomMeta()),
		MLLIB_TWO_STEP(new TwoStepMeta(MLTask.BackendType.MLLIB)),
		MLLIB_ISOLATION_FOREST(new IsolationForestMeta(MLTask.BackendType.MLLIB)),
		VERTICA_KMEANS(new VerticaKMeansMeta()),
		SPARKLING_KMEANS(new SparklingKMeansMeta());
		public final MLTask.BackendType backendType;
		public final ClusteringAlgorithmMeta meta;

		Algorithm(ClusteringAlgorithmMeta meta) {
			this.backendType = meta.backendType();

			this.meta = meta;
		}

	}

	public Algorithm algorithm;
	public int k;
	/**
	 * n_jobs defaults to 2, and isolation_forest and metrics to fresh objects, so an object made
	 * by either constructor already has them set.
	 */
	public int n_jobs = 2;
	public int max_iterations;
	public double epsilon;
	public double min_sample_ratio;
	public double min_cluster_size_ratio;
	public boolean allow_sparse_matrices;
	public Integer n_init;
	public double gamma;
	public double coef0;
	public String affinity; // {nearest_neighbors, rbf, precompute} for Spectral
	public Integer seed;
	public String init;
	public String scikit_clf;
	public String custom_model_name;
	public boolean custom_has_k;
	public PredictionModelingParams.MLLibCustomGridParams mllib_custom;
	public ClusteringModelingParams.IsolationForestParams isolation_forest = new ClusteringModelingParams.IsolationForestParams();
	public int ts_kmeans_k;
	public ClusteringModelingParams.MetricParams metrics = new ClusteringModelingParams.MetricParams();

	/**
	 * Leaves algorithm null; generateName throws NullPointerException until algorithm is assigned.
	 */
	public PreTrainClusteringModelingParams() {
	}

	public PreTrainClusteringModelingParams(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public ModelTrainInfo.PreSearchDescription generatePreTrainDescription() {
		return null;
	}

	@Override
	public String generateName() {
		return algorithm.meta.generateName(this);
	}

	@Override
	public String getEvaluationMetricName() {
		return metrics.evaluationMetric.toString();
	}
}
