/*
 * Reports whether a model came from a saved model: "Yes" when smOrigin is set, otherwise "No".
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

public class IsSavedModelValueExtractor implements ModelExtractor<String> {
	@Override
	public String extract(DocumentContext documentContext, ModelDetailsBase model) {
		return model.smOrigin == null ? "No" : "Yes";
	}
	
}
