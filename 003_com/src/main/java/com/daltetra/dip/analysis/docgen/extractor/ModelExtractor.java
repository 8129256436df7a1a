/*
 * Contract for reading one value of type T from a model's JSON document and details, failing with
 * IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public interface ModelExtractor<T> {
	T extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException;
}
