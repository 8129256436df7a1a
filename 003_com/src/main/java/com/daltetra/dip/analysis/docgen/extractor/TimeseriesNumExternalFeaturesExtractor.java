/*
 * Counts how many per-feature preprocessing entries of a time series forecasting model have an
 * input role, and returns that count as a string for generated documentation. Any other kind of
 * model details is rejected with an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.Collection;

/**
 * Return the number of external features for a time series, providing additional data for forecasting.
 *
 */
public class TimeseriesNumExternalFeaturesExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase modelDetails) throws IOException {
        if (!(modelDetails instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), modelDetails.getClass().getSimpleName()));
        }

        TimeseriesForecastingModelDetails timeseriesModel = (TimeseriesForecastingModelDetails) modelDetails;

        // Only the values of the per-feature map are read, and the feature names used as keys are
        // ignored.
        Collection<FeaturePreprocessingParams> allFeatures = timeseriesModel.preprocessing.per_feature.values();

        int numExternalFeatures = 0;
        // Every entry whose role reports isInput adds one. For example, three features whose roles
        // give true, true and false produce "2", and an empty map produces "0".
        for (FeaturePreprocessingParams feature: allFeatures) {
            if (feature.role.isInput()) {
                numExternalFeatures++;
            }
        }
        return String.valueOf(numExternalFeatures);
    }
}
