/*
 * Reports "Yes" only for a model split from a single dataset with k-fold enabled; the JSON
 * document is never read.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.SplitParams;
import com.jayway.jsonpath.DocumentContext;

public class KFoldCrossTestingExtractor implements ModelExtractor<String> {
	@Override
	public String extract(DocumentContext documentContext, ModelDetailsBase model) {
		// A missing split description or params gives "No"; the null checks must stay ahead of the
		// field reads.
		if (model.splitDesc == null  
				|| model.splitDesc.params == null 
				|| !SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET.equals(model.splitDesc.params.ttPolicy)
				|| !model.splitDesc.params.kfold) {
			return "No";
		}
		return "Yes";
	}
}
