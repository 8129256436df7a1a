package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * Special extractor that can be used only for time series forecasting models.
 * This extractor outputs a simple Yes or No representing if this model is forecasting
 * multiple timeseries or not.
 */
public class HasMultipleTimeseriesExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        // Only time series forecasting details carry time series identifiers; any other model type
        // makes the report fail with an IOException naming the extractor and the model class.
        if (model instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails timeseriesModel = (TimeseriesForecastingModelDetails) model;
            // A non-empty identifier list means the data is split into several series. An empty
            // list means a single series.
            if (timeseriesModel.coreParams.timeseriesIdentifiers.size() > 0) {
                return "Yes";
            } else {
                return "No";
            }
        } else {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'",
                    this.getClass().getSimpleName(), model.getClass().getSimpleName()));
        }
    }
}
