package com.daltetra.dip.analysis.ml.clustering.flow;

import java.util.List;

/**
 * Column filtering applies only when filterInputColumns is true and keptInputColumns is non-null.
 */
public class ClusteringClusterRecipePayloadParams extends ClusteringTrainingRecipePayloadParams {

	/** if true, only keep the list in keptInputColumns from the input dataset in output*/
	public boolean filterInputColumns;
	
	/**
	 * the list of columns of the input dataset to keep in output.
	 * In other words, the remaining columns are not kept in output
	 */
	public List<String> keptInputColumns;
}
