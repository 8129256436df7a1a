/*
 * Turns a time series forecasting model's list of identifier columns into one display string for
 * generated documentation. The identifiers are joined with a comma and a space, and an empty list
 * gives a fixed phrase instead.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.List;

/**
 * Extract the time series identifiers list and join them if they exist. If they don't exist, return "Single time series".
 *
 */
public class TimeseriesIdentifiersExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase modelDetails) throws IOException {
        // Only time series forecasting model details have core params with identifiers, so any
        // other type is rejected with an IOException that names both classes.
        if (!(modelDetails instanceof TimeseriesForecastingModelDetails)) {
            throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'", this.getClass().getSimpleName(), modelDetails.getClass().getSimpleName()));
        }

        TimeseriesForecastingModelDetails timeseriesModel = (TimeseriesForecastingModelDetails) modelDetails;

        List<String> timeseriesIdentifiers = timeseriesModel.coreParams.timeseriesIdentifiers;
        // An empty list means one series with no identifier columns. For example, ["store",
        // "region"] gives "store, region", while [] gives "Single time series".
        if (timeseriesIdentifiers.size() == 0) {
            return "Single time series";
        }
        return String.join(", ", timeseriesIdentifiers);
    }
}
