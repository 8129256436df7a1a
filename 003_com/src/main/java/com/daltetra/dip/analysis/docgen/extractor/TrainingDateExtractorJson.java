/*
 * Reads a training date from the JSON document using a path compiled once at construction. Numeric
 * results become a formatted date-time string, and other values are returned through toString. A
 * missing path and a null result both surface as an IOException naming the path.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrainingDateExtractorJson implements ModelExtractor<String> {

    private final String jsonPath;
    private final JsonPath compiled;

    public TrainingDateExtractorJson(String jsonPath) {
        this.jsonPath = jsonPath;
        // An invalid path expression fails here, at construction, rather than on the first
        // extract.
        this.compiled = JsonPath.compile(jsonPath);
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        try {
            Object out = documentContext.read(compiled);
            if (out instanceof Number) {
                // Numeric values are treated as epoch milliseconds
                long outAsLong = ((Number) out).longValue();
                // longValue() drops any fractional milliseconds.
                // Formats in the JVM default time zone.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(outAsLong));
            } else if (out == null) {
                throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
            } else {
                // Non-numeric values, such as dates already stored as text, are returned as text
                // without reformatting.
                return out.toString();
            }
        } catch (PathNotFoundException e) {
            // A missing path is reported with the same message as a null value, so callers see one
            // error type.
            throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
        }
    }

}
