/*
 * Returns the names of the features whose preprocessing role reports isInput, joined with ", ".
 * Models that are not time-series forecasting details are refused. Names follow the iteration
 * order of per_feature, and a model with no such feature gives an empty string.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeseriesExternalFeaturesExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        if (!(model instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
        final TimeseriesForecastingModelDetails timeseriesModel = (TimeseriesForecastingModelDetails) model;
        List<String> externalFeatures = new ArrayList<>();
        for (Map.Entry<String, FeaturePreprocessingParams> entry: timeseriesModel.preprocessing.per_feature.entrySet()) {
            String featureName = entry.getKey();
            FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
            // Inclusion depends only on the role's isInput result; any other setting of the
            // feature is ignored.
            if (featurePreprocessingParams.role.isInput()) {
                externalFeatures.add(featureName);
            }
        }
        return String.join(", ", externalFeatures);
    }
}
