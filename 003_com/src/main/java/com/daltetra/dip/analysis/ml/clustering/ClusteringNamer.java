/*
 * Fills in a model's name and description from its clustering settings. A blank name is replaced
 * by one that the chosen algorithm generates from the modelling parameters, and the description is
 * then rebuilt from that name plus one line for each active preprocessing option.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;

import org.apache.commons.lang.StringUtils;

public class ClusteringNamer {
	
	public static void fill(ModelUserMeta meta, ResolvedClusteringPreprocessingParams pp, PreTrainClusteringModelingParams rcmp) {
	    if (StringUtils.isBlank(meta.name)) {
	        meta.name = rcmp.algorithm.meta.generateName(rcmp);
	    }
	    // Assignment rather than append, so any earlier description is discarded; every part added
	    // ends with a newline.
	    meta.description = meta.name + "\n";

	    // Outlier methods other than CLUSTER or DROP add no line.
	    if (pp.outliers.method == ClusteringPreprocessingParams.OutliersHandlingMethod.CLUSTER) {
	    	meta.description += "Cluster outliers\n";
	    } else if (pp.outliers.method == ClusteringPreprocessingParams.OutliersHandlingMethod.DROP) {
	    	meta.description += "Drop outliers\n";
	    }

	    // With DROP and reduction on, the description reads the name, then "Drop outliers", then
	    // "PCA enabled".
	    if(pp.reduce.enabled) {
	    	meta.description += "PCA enabled\n";
	    }
	}
}
