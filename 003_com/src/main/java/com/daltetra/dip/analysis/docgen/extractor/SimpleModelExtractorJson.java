/*
 * Reads any value at a JSON path compiled once in the constructor and renders it as text. Values
 * whose string form is "true" or "false" become "Yes" or "No", and every other value uses its
 * toString. A null value or an absent path becomes an IOException that names the path.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

/**
 * Extract a value given a model and a json path. If the <code>JsonPath</code> is not found, an
 * exception is thrown.
 */
public class SimpleModelExtractorJson implements ModelExtractor<String> {

    private final JsonPath compiled;
    private final String jsonPath;

    public SimpleModelExtractorJson(String jsonPath) {
        compiled = JsonPath.compile(jsonPath);
        this.jsonPath = jsonPath;
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        try {
            Object out = documentContext.read(compiled);
            if (out == null) {
                throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
            } else if ("true".equals(out.toString())) {
                return "Yes";
            } else if ("false".equals(out.toString())) {
                return "No";
            }
            return out.toString();
        } catch (PathNotFoundException e) {
            throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
        }
    }
}
