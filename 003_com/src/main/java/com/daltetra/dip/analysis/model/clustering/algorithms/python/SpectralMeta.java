/*
 * Describes spectral clustering for the scikit-based backend. Four boolean flags select affinity
 * names, and expansion crosses every cluster count with every selected affinity. For rbf, sigmoid
 * and polynomial it adds a gamma dimension as well. Validation requires positive cluster counts
 * and at least one affinity.
 */
package com.daltetra.dip.analysis.model.clustering.algorithms.python;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ClusteringModelingParams.SpectralParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringParameterChecks;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SpectralMeta extends ScikitAlgorithmMeta {

	@Override
	public String generateName(PreTrainClusteringModelingParams rpmp) {
		return "Spectral clustering (k=" + rpmp.k + ")";
	}

	@Override
	public String generateDescription(PreTrainClusteringModelingParams rpmp) {
		// The affinity is printed without a label; gamma and coef0 print whatever the candidate
		// holds, even for affinities that never set them.
		return "K=" + rpmp.k + ", " + rpmp.affinity + ", gamma=" + rpmp.gamma + ", c0=" + rpmp.coef0;
	}

	@Override
	public void validateParameters(ClusteringModelingParams pmp, ClusteringMLTask task, ClusteringParameterChecks checks) {

		SpectralParams sc = task.modeling.spectral_clustering;
		if (sc.enabled) {
			checks.checkAllPositive(sc.kValues(), "Spectral clustering requires a (positive) number of clusters");
			List<String> affinities = expandSpectralAffinities(task.modeling.spectral_clustering);
			ErrorContext.checkNotEmpty(affinities, "Spectral clustering requires an affinity measure");
		}
	}

	/**
	 * Builds the affinity names in the fixed order nearest_neighbors, polynomial, sigmoid, rbf,
	 * which becomes the inner loop order in expansion. If no flag is set, the list is empty.
	 */
	private static List<String> expandSpectralAffinities(SpectralParams sp) {
		List<String> affinities = new ArrayList<String>();
		if (sp.affinity_nearest_neighbors) {
			affinities.add("nearest_neighbors");
		}
		if (sp.affinity_polynomial) {
			affinities.add("polynomial");
		}
		if (sp.affinity_sigmoid) {
			affinities.add("sigmoid");
		}
		if (sp.affinity_rbf) {
			affinities.add("rbf");
		}
		return affinities;
	}

	@Override
	public List<ModelingSet> expandModeling(ClusteringModelingParams pmp, ClusteringMLTask task) {
		List<ModelingSet> ret = new ArrayList<>();
		SpectralParams sc = task.modeling.spectral_clustering;
		if (sc.enabled) {
			List<String> affinities = expandSpectralAffinities(task.modeling.spectral_clustering);
			// Each selected affinity is logged once, before any candidate is built.
			for (String s : affinities) {
				Logger.getLogger(getClass()).info("found affinity : " + s);
			}
			for (int k : sc.kValues()) {
				for (String affinity : affinities) {
					// This is a substring test: rbf, sigmoid and polynomial are found in the
					// literal, but nearest_neighbors is not, so it takes the single-candidate
					// branch.
					if ("rbf-sigmoid-polynomial".contains(affinity)) {
						// One candidate is made per gamma. For example, k [3, 5] with affinities
						// nearest_neighbors and rbf and gamma [1.0, 0.1] gives 3 candidates per k,
						// 6 in all.
						for (double gamma : task.modeling.spectral_clustering.gamma) {
							PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.SPECTRAL);
							rcmp.k = k;
							rcmp.affinity = affinity;
							rcmp.gamma = gamma;
							if (sc.seed != 0) {
								rcmp.seed = sc.seed;
							}
							// coef0 is set only for sigmoid and polynomial; rbf candidates keep
							// their initial coef0.
							if ("sigmoid-polynomial".contains(affinity)) {
								rcmp.coef0 = task.modeling.spectral_clustering.coef0;
								ret.add(new ModelingSet(rcmp));
							} else {
								ret.add(new ModelingSet(rcmp));
							}
						}
					} else {
						PreTrainClusteringModelingParams rcmp = new PreTrainClusteringModelingParams(Algorithm.SPECTRAL);
						rcmp.k = k;
						rcmp.affinity = affinity;
						if (sc.seed != 0) {
							rcmp.seed = sc.seed;
						}
						ret.add(new ModelingSet(rcmp));
					}
				}
			}
		}
		return ret;
	}

}
