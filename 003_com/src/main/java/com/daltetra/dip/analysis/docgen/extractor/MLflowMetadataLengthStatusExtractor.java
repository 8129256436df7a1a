/*
 * Reports "Yes" or "No" for whether the value at a JSON path is present and not zero, with the
 * path compiled once in the constructor and reused for every document.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

public class MLflowMetadataLengthStatusExtractor implements ModelExtractor<String> {

	private final JsonPath compiled;

	public MLflowMetadataLengthStatusExtractor(String jsonPath) {
		compiled = JsonPath.compile(jsonPath);
	}

	@Override
	public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
		try {
			Object out =   documentContext.read(compiled);
			// equals(0) compares against an Integer zero, so a count of 0 gives "No" and 3 gives
			// "Yes".
			return out != null && !out.equals(0)
					? "Yes"
					: "No";
		} catch (PathNotFoundException e) {
			return "No";
		}
	}
}
