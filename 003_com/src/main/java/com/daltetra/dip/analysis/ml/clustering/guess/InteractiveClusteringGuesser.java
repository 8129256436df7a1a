/*
 * Guesses settings for interactive clustering, which enables only the two-step algorithm. It also
 * turns off outlier handling and dimensionality reduction on the task's preprocessing.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemTable;

public class InteractiveClusteringGuesser extends ClusteringGuesser {
	public InteractiveClusteringGuesser(ClusteringMLTask task, MemTable table) {
		super(task, table);
	}

	private ClusteringModelingParams initAlgorithmsParams(boolean keepExistingParams) {
		ClusteringModelingParams params;
		if (keepExistingParams) {
			params = task.modeling;
			// The kept modeling object gets fresh TwoStepParams, so earlier two-step settings are
			// lost while the other algorithm settings stay as they were.
			params.two_step = new ClusteringModelingParams.TwoStepParams();
		} else {
			params = new ClusteringModelingParams();
		}
		return params;
	}

	@Override
	public ClusteringModelingParams guessAlgorithms(boolean keepExistingParams) {
		ClusteringModelingParams params = initAlgorithmsParams(keepExistingParams);
		params.two_step.enabled = true;
		return params;
	}

	@Override
	public void guessOutliersAndReduction() {
		// This writes straight into task.preprocessing and returns nothing.
		task.preprocessing.outliers.method = ClusteringPreprocessingParams.OutliersHandlingMethod.NONE;
		// Both the disable and the enable flags are set, so the reduction step reads as off
		// through either flag.
		task.preprocessing.reduce.disable = true;
		task.preprocessing.reduce.enable = false;
	}
}
