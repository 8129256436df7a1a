/*
 * Builds the clustering algorithm settings for user-written custom models, picking the kind of
 * entries by the task's backend. guessAlgorithms sends MLLIB tasks to the custom MLlib path and
 * PY_MEMORY tasks to the custom Python path, and rejects any other backend. Each path either
 * re-enables the custom entries the task already has or replaces the list with one sample entry.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CustomClusteringGuesser extends ClusteringGuesser {

	public CustomClusteringGuesser(ClusteringMLTask task, MemTable table) {
		super(task, table);
	}

	protected ClusteringModelingParams.ClusteringCustomPythonParams buildDefaultCustomPythonParams() {
		ClusteringModelingParams.ClusteringCustomPythonParams cpp = new ClusteringModelingParams.ClusteringCustomPythonParams();
		cpp.enabled = true;
		// The single k value of 5 matches n_clusters=5 in the sample Python code below.
		cpp.k = new int[]{5};
		cpp.name = "Custom Python model";
		cpp.code = "# This sample code uses a standard scikit-learn algorithm, the Birch clustering.\n\n"
					+ "# Your code must create a 'clf' variable. This clf must be a scikit-learn compatible\n"
					+ "# model, ie, it should:\n"
					+ "#  1. have at least fit(X), fit_predict(X) and predict(X) methods\n"
					+ "#  2. inherit sklearn.base.BaseEstimator\n"
					+ "#  3. handle the attributes in the __init__ function\n"
					+ "#     See: https://docs.example/dss/latest/machine-learning/custom-models.html\n\n"
					+ "from sklearn.cluster import Birch\n\n"
					+ "clf = Birch(n_clusters=5)\n";

		return cpp;
	}

	protected ClusteringModelingParams guessPythonAlgorithms(boolean keepExistingParams) {
		// When keepExistingParams is true, params is the task's own modeling object. Every change
		// below then alters task.modeling in place, not a copy.
		ClusteringModelingParams params = keepExistingParams ? task.modeling : new ClusteringModelingParams();
		// Existing entries are kept and switched on only if keeping was asked for and the list has
		// at least one entry. An empty kept list falls through to the default sample.
		if (keepExistingParams && !params.custom_python.isEmpty()) {
			for (ClusteringModelingParams.ClusteringCustomPythonParams customPython : params.custom_python) {
				customPython.enabled = true;
			}
		} else {
			// A fresh list is built, so any entries already in params.custom_python are dropped
			// and exactly one default entry remains.
			params.custom_python = new ArrayList<>();
			params.custom_python.add(buildDefaultCustomPythonParams());
		}
		return params;
	}

	protected PredictionModelingParams.MLLibCustomGridParams buildDefaultMLLibCustomGridParams() {
		PredictionModelingParams.MLLibCustomGridParams mlcgp = new PredictionModelingParams.MLLibCustomGridParams();
		mlcgp.name = "Custom MLlib model";
		mlcgp.enabled = true;

		// The sample Scala snippet fixes the feature and prediction column names, as its own
		// comments state, and uses k = 5 like the Python sample.
		mlcgp.initializationCode =
				"// This sample code uses a standard MLlib algorithm, the KMeans.\n\n"
				+ "// import the Estimator from spark.ml\n"
				+ "import org.apache.spark.ml.clustering.KMeans\n\n"
				+ "// instantiate the Estimator\n"
				+ "new KMeans()\n"
				+ "  .setFeaturesCol(\"__dku_features\") // Must always be __dku_features\n"
				+ "  .setPredictionCol(\"cluster\") // Must always be cluster\n"
				+ "  .setK(5)\n";
		return mlcgp;
	}

	protected ClusteringModelingParams guessMLLibAlgorithms(boolean keepExistingParams) {
		ClusteringModelingParams params = keepExistingParams ? task.modeling : new ClusteringModelingParams();
		// This follows the same rule as the Python path: existing custom MLlib entries are
		// re-enabled only when keeping was asked for and the list is non-empty.
		if (keepExistingParams && !params.custom_mllib.isEmpty()) {
			for (PredictionModelingParams.MLLibCustomGridParams customMLLib : params.custom_mllib) {
				customMLLib.enabled = true;
			}
		} else {
			params.custom_mllib = new ArrayList<>();
			params.custom_mllib.add(buildDefaultMLLibCustomGridParams());
		}
		return params;
	}

	@Override
	public ClusteringModelingParams guessAlgorithms(boolean keepExistingParams) {
		switch (task.backendType) {
			case MLLIB:
				return guessMLLibAlgorithms(keepExistingParams);
			case PY_MEMORY:
				return guessPythonAlgorithms(keepExistingParams);
			default:
				// Backends other than MLLIB and PY_MEMORY have no custom-model defaults here, so
				// the guess fails instead of returning empty params.
				throw new IllegalArgumentException(task.backendType + " not supported.");
		  }
	 }
	private static Logger logger = Logger.getLogger("dku.analysis.guess");


}
