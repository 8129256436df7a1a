/*
 * Describes the MLLib Gaussian Mixture clustering algorithm to the modeling pipeline: it builds
 * the display name and description from a candidate's K, validates the task's Gaussian Mixture
 * settings, and expands them into one training candidate per K. validateParameters and
 * expandModeling both read task.modeling.mllib_gaussian_mixture_clustering and do nothing when it
 * is disabled. The name and description methods take the PreTrainClusteringModelingParams objects
 * that expandModeling produces.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.spark;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;

import java.util.ArrayList;
import java.util.List;

public class MLLibGMMMeta extends MLLibAlgorithmMeta {

	/**
	 * Builds the name from K alone, so two candidates with the same K get the same name.
	 */
	@Override
    public String generateName(PreTrainClusteringModelingParams rpmp) {
    	return "Gaussian Mixture (MLLib, K=" + rpmp.k + ")";
    }

	@Override
    public String generateDescription(PreTrainClusteringModelingParams rpmp) {
    	return "K=" + rpmp.k;
    }

	@Override
	public ParameterAutoCompleter autoCompleter() {
		return new ParameterAutoCompleter.DummyDropAutoCompleter();
	}


	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		// Only the task's Gaussian Mixture settings are read here; pmp plays no part in the
		// checks.
		ClusteringModelingParams.MLLibGaussianMixtureParams gmm = task.modeling.mllib_gaussian_mixture_clustering;

		if (gmm.enabled) {
			// Adds at most one warning, no matter how many features match, because the loop breaks
			// at the first INPUT feature typed CATEGORY or TEXT.
			for (FeaturePreprocessingParams p : task.preprocessing.per_feature.values()) {
				// Features in other roles are not checked, so a categorical feature that is not an
				// input gives no warning.
				if (p.role == FeaturePreprocessingParams.Role.INPUT && (p.type == FeaturePreprocessingParams.FeatureType.CATEGORY || p.type == FeaturePreprocessingParams.FeatureType.TEXT)) {
					checks.addWarning("Categorical/Text in Gaussian Mixture", "Warning: you have selected categorical or text features to train a Gaussian Mixture Model. This may result in poor or even undefined clusterings. You may want to select only proper numerical features.");
					break;
				}
			}
			// This runs whether or not the warning was added; each value returned by kValues()
			// must be positive.
			checks.checkAllPositive(gmm.kValues(), "Gaussian Mixture (MLLib) requires a (positive) number of clusters");
		}
	}

	@Override
	public List<WorkSet.ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<WorkSet.ModelingSet> ret = new ArrayList<>();

		ClusteringModelingParams.MLLibGaussianMixtureParams gmm = task.modeling.mllib_gaussian_mixture_clustering;

		if (gmm.enabled) {
			// Each K gives its own candidate, all sharing the same seed and iteration limit; for
			// example, K values 3 and 5 give two ModelingSets with k=3 and k=5.
			for (int k : gmm.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(PreTrainClusteringModelingParams.Algorithm.MLLIB_GAUSSIAN_MIXTURE);
				rcmp.k = k;
				rcmp.seed = gmm.seed;
				rcmp.max_iterations = gmm.max_iterations;
				ret.add(new WorkSet.ModelingSet(rcmp));
			}
		}

		// When Gaussian Mixture is disabled, the list returned is empty rather than null.
		return ret;
	}
}
