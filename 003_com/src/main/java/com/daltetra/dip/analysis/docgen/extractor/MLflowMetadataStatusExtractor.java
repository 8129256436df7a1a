/*
 * Reports "Yes" when a fixed JSON path resolves to a non-null value and "No" otherwise, compiling
 * the path once in the constructor.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

public class MLflowMetadataStatusExtractor implements ModelExtractor<String> {

	private final JsonPath compiled;

	public MLflowMetadataStatusExtractor(String jsonPath) {
		compiled = JsonPath.compile(jsonPath);
	}

	@Override
	public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
		try {
			Object out =   documentContext.read(compiled);
			return out == null ? "No" : "Yes";
		} catch (PathNotFoundException e) {
			return "No";
		}
	}
}
