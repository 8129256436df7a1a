/*
 * Reads a prediction type name from the model document with a fixed JsonPath and turns it into a
 * readable label. The path is compiled once in the constructor and reused for every extract call;
 * the raw string is kept only for the error message.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

public class PredictionTypeExtractor implements ModelExtractor<String> {
    private final String jsonPath;
    private final JsonPath compiled;

    public PredictionTypeExtractor(String jsonPath) {
        this.jsonPath = jsonPath;
        this.compiled = JsonPath.compile(jsonPath);
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        try {
            // A path missing from the document becomes an IOException naming the path.
            String predictionName = documentContext.read(compiled);
            return getFriendlyPredictionName(predictionName);

        } catch (PathNotFoundException e) {
            throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
        }
    }

    /**
     * Names that are not PredictionType constants, and constants without a case below, are
     * returned unchanged; REGRESSION, for example, gives "Regression".
     */
    private String getFriendlyPredictionName(String predictionName) {
        try {
            PredictionMLTask.PredictionType predictionType = PredictionMLTask.PredictionType.valueOf(predictionName);
            switch (predictionType) {
                case MULTICLASS: return "Multiclass classification";
                case REGRESSION: return "Regression";
                case BINARY_CLASSIFICATION: return "Binary classification";
                case TIMESERIES_FORECAST: return "Time series forecasting";
            }
            // by default, just return the name.
            return predictionName;
        } catch (IllegalArgumentException e) {
            // if prediction name does not exist as a type, just return name
            return predictionName;
        }
    }
}
