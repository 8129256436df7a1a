/*
 * Describes the Gaussian mixture model for the scikit-based backend. It swaps in a dummy-dropping
 * auto-completer and validates the cluster counts. It also warns, without failing, when
 * categorical or text inputs are present. Expansion makes one candidate per cluster count,
 * carrying the iteration limit and any nonzero seed.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter.DummyDropAutoCompleter;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.GMMParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;

import java.util.ArrayList;
import java.util.List;

public class PyGMMMeta extends ScikitAlgorithmMeta {

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		return "Gaussian Mixture (k=" + rpmp.k + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		return "k=" + rpmp.k;
	}

	@Override
	public ParameterAutoCompleter autoCompleter() {
		// Replaces the default completer from the base class with the dummy-drop variant for this
		// algorithm.
		return new DummyDropAutoCompleter();
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		GMMParams gmm = task.modeling.gmm_clustering;
		if (gmm.enabled) {
			checks.checkAllPositive(gmm.kValues(), "Gaussian Mixture requires a (positive) number of clusters");
			// Scans every per-feature setting, but only features with the INPUT role count, so a
			// categorical column with another role raises no warning.
			for (FeaturePreprocessingParams p: task.preprocessing.per_feature.values()) {
				if (p.role == Role.INPUT && (p.type == FeatureType.CATEGORY || p.type == FeatureType.TEXT)) {
					checks.addWarning("Categorical/Text in Gaussian Mixture",
						"Warning: you have selected categorical or text features to train a Gaussian Mixture Model." + 
							" This may result in poor or even undefined clusterings. You may want to select only proper numerical features.");
					// Stops at the first match, so the warning is added once however many
					// categorical or text inputs there are.
					break;
				}
			}

		}
	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		GMMParams gmm = task.modeling.gmm_clustering;
		if (gmm.enabled) {
			// For example, k values [3, 6] yield two candidates that share max_iterations.
			for (int k : gmm.kValues()) {
				PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.GMM);
				rcmp.k = k;
				rcmp.max_iterations = gmm.max_iterations;
				// A zero seed is skipped, so the candidate keeps the seed it was created with.
				if (gmm.seed != 0) {
					rcmp.seed = gmm.seed;
				}
				ret.add(new ModelingSet(rcmp));
			}
		}
		return ret;
	}

}
